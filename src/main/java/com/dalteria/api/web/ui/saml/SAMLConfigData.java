/*
 * Carries SAML sign-in settings as a plain mutable bean: an on/off flag, a context path, an
 * identity provider metadata URL and an uploaded multipart form for the metadata, each with an
 * unchecked getter and setter.
 */
package com.dalteria.api.web.ui.saml;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

public class SAMLConfigData {
	
	private boolean enableSAML;
	
	private String dalteriaContextPath;
	
	private String idpMetaDataUrl;
	
	/**
	 * Kept as the raw multipart input; nothing here reads its parts.
	 */
	private MultipartFormDataInput idpMetaData;

	public boolean isEnableSAML() {
		return enableSAML;
	}

	public void setEnableSAML(boolean enableSAML) {
		this.enableSAML = enableSAML;
	}

	public String getDalteriaContextPath() {
		return dalteriaContextPath;
	}

	public void setDalteriaContextPath(String dalteriaContextPath) {
		this.dalteriaContextPath = dalteriaContextPath;
	}

	public String getIdpMetaDataUrl() {
		return idpMetaDataUrl;
	}

	public void setIdpMetaDataUrl(String idpMetaDataUrl) {
		this.idpMetaDataUrl = idpMetaDataUrl;
	}

	public MultipartFormDataInput getIdpMetaData() {
		return idpMetaData;
	}

	public void setIdpMetaData(MultipartFormDataInput idpMetaData) {
		this.idpMetaData = idpMetaData;
	}

}
