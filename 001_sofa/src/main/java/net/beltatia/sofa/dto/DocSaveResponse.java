/*
 * Immutable result of saving a document, holding its id, revision and ok flag.
 */
package net.beltatia.sofa.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DocSaveResponse {

	/**
	 * Jackson builds the object through this constructor because the fields are final; with
	 * default settings an absent ok arrives as false.
	 */
	@JsonCreator
	public DocSaveResponse(@JsonProperty("id") String id, @JsonProperty("rev") String rev,
	        @JsonProperty("ok") boolean ok) {
		this.id = id;
		this.rev = rev;
		this.ok = ok;
	}

	public final String id;

	public final String rev;

	public final boolean ok;
}
