/*
 * Describes a folder or file of an on-premises SharePoint site, with the authenticated client to
 * fetch it and its crawl state.
 */
package com.dalteria.scanner.akka.to.sharepointonprem;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

import com.dalteria.scanner.akka.to.sharepoint.SharePointPageStore;

import lombok.Getter;
import lombok.Setter;

/** A folder or file of an on-premises SharePoint site to crawl through its REST API. */
@Getter
@Setter
public class SharePointOnPremURLToIndex {

	private String siteURL;
	private String rootUrl;
	private String fileUrl;
	private String title;
	private String filename;
	private String created;
	private String modified;
	private String foldername;
	private String root_folder;
	private String folder_level;
	private int total_urls;
	/**
	 * Marked transient, so serialization leaves the client out.
	 */
	private transient CloseableHttpClient httpClient;
	/** One of the states of {@link SharePointPageStore}. */
	private String status;
	private SharePointPageStore sharePointPageStore;
}
