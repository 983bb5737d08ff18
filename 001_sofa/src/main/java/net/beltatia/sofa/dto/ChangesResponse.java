/*
 * Jackson-bound page of change records, with a pending count and a sequence read from last_seq.
 */
package net.beltatia.sofa.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ChangesResponse {

	@JsonProperty("last_seq")
	public String lastSeq;

	public long pending;

	public List<ChangeRecord> results;
}
