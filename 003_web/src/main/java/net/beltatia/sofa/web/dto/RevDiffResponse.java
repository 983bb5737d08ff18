/*
 * Response body for one document in a revision-diff reply, serialized under the keys "missing" and
 * "possible_ancestors".
 */
package net.beltatia.sofa.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RevDiffResponse {

	@JsonProperty("missing")
	final List<String> missing;

	@JsonProperty("possible_ancestors")
	final List<String> possibleAncestors;

	public RevDiffResponse(List<String> missing, List<String> possibleAncestors) {
		this.missing = missing;
		this.possibleAncestors = possibleAncestors;
	}

}
