/*
 * Maps one revision lookup entry: the JSON key missing fills missingRevId, and ok fills doc.
 */
package net.beltatia.sofa.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import net.beltatia.sofa.doc.Document;

public class DocRevResponse {

	@JsonProperty("missing")
	public String missingRevId;

	@JsonProperty("ok")
	public Document doc;
}
