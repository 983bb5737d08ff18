/*
 * Jackson maps the JSON keys db_name and update_seq onto these camel-case fields.
 */
package net.beltatia.sofa.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DatabaseInfo {

	@JsonProperty("db_name")
	public String dbName;

	@JsonProperty("update_seq")
	public String updateSeq;
}
