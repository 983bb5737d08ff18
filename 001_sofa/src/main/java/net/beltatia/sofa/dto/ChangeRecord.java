/*
 * Jackson-bound entry of a change listing with the document id, its sequence string, the listed
 * revisions and a deleted flag.
 */
package net.beltatia.sofa.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ChangeRecord {

	public static class ChangeRev {
		public String rev;
	}

	public String id;

	public String seq;

	public List<ChangeRev> changes;

	@JsonProperty(required = false, defaultValue = "false")
	public boolean deleted;
}
