/*
 * Maps a folder entry of a SharePoint REST JSON answer to its ServerRelativeUrl through Jackson,
 * ignoring every other property.
 */
package com.dalteria.sharepoint;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A sub folder of a SharePoint folder, as the SharePoint REST API lists it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointFolderObject implements Serializable {

	@JsonProperty("ServerRelativeUrl")
	private String serverRelativeUrl;

	public String getServerRelativeUrl() {
		return serverRelativeUrl;
	}
}
