/*
 * Stores an Azure DevOps organisation, project, scope and personal access token for Jackson
 * binding, and ignores unknown JSON keys.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class AzureDevOpsCredentials {
	private String organisation;
	private String project;
	private String scope;
	/**
	 * The token is kept as a plain string and is not checked anywhere in this class.
	 */
	private String pat;

	public String getOrganisation() {
		return organisation;
	}

	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getPat() {
		return pat;
	}

	public void setPat(String pat) {
		this.pat = pat;
	}
}
