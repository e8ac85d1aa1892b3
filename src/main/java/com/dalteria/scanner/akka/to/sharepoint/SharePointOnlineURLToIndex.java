/*
 * Describes a SharePoint Online site, batch or file crawled through the Graph API. It carries the
 * HTTP client and token for the download and a status telling the master how to treat it.
 */
package com.dalteria.scanner.akka.to.sharepoint;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.json.JSONObject;

import com.azure.core.credential.AccessToken;

import lombok.Getter;
import lombok.Setter;

/** A SharePoint Online site or file to crawl through the Graph API. */
@Getter
@Setter
public class SharePointOnlineURLToIndex {

	private String url;
	private String webUrl;
	private String site_name;
	@Setter(lombok.AccessLevel.NONE)
	private String rootURL;
	/** Whether this is the root url of a site (its first batch) rather than a next batch or a file. */
	@Getter(lombok.AccessLevel.NONE)
	@Setter(lombok.AccessLevel.NONE)
	private boolean root;
	private String nextUrl;
	/**
	 * Marked transient, so serialization leaves the client out.
	 */
	private transient CloseableHttpClient client;
	private AccessToken token;
	/** One of the states of {@link SharePointPageStore}. */
	private Object status;
	private SharePointPageStore sharePointPageStore;
	/** List item fields of the file. */
	private JSONObject sp_fields;

	/**
	 * setRootURL is overloaded: this one stores the root url string.
	 */
	public void setRootURL(String rootURL) {
		this.rootURL = rootURL;
	}

	/**
	 * This overload sets only the root flag and leaves the root url string untouched.
	 */
	public void setRootURL(boolean root) {
		this.root = root;
	}

	public boolean isRootURL() {
		return root;
	}
}
