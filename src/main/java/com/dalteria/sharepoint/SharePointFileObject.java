/*
 * Maps a file entry of a SharePoint REST JSON answer to its Name and ServerRelativeUrl through
 * Jackson; every other property is ignored.
 */
package com.dalteria.sharepoint;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A file of a SharePoint folder, as the SharePoint REST API lists it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointFileObject implements Serializable {

	@JsonProperty("Name")
	private String name;
	@JsonProperty("ServerRelativeUrl")
	private String serverRelativeUrl;

	public String getName() {
		return name;
	}

	public String getServerRelativeUrl() {
		return serverRelativeUrl;
	}
}
