package net.beltatia.sofa.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import net.beltatia.sofa.doc.Document;

/**
 * The body of a _bulk_docs request.
 */
public class BulkUpdate {

	/**
	 * Document is an interface, so reading docs needs a registered deserializer such as
	 * JacksonModule's.
	 */
	private List<Document> docs;

	/**
	 * True when the key is absent.
	 */
	@JsonProperty("new_edits")
	private boolean newEdits = true;

	public List<Document> getDocs() {
		return docs;
	}

	public void setDocs(List<Document> docs) {
		this.docs = docs;
	}

	public boolean getNewEdits() {
		return newEdits;
	}

	public void setNewEdits(boolean newEdits) {
		this.newEdits = newEdits;
	}
}
