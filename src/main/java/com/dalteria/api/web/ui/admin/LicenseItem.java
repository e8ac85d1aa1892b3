/*
 * Carries license and host details as a Jackson bean. On output, any field that is null is left
 * out; on input, unknown properties are ignored. Only the reference-typed fields can be omitted
 * this way, because the int and boolean fields always have a value.
 */
package com.dalteria.api.web.ui.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseItem {
	private String customer;
	private String edition;
	private String version;
	/**
	 * Held as text, so no numeric check or parsing happens here.
	 */
	private String documentLimit;
	private String javaVersion;
	private String apiKey;
	private String memory;
	private String ip;
	/**
	 * Written in the mapper's configured date form; an unconfigured Jackson ObjectMapper writes
	 * epoch milliseconds.
	 */
	private Date buildDate;
	private Date subscriptionEnd;
	
	/**
	 * A primitive, so it is always serialized and stays 0 when the input omits it; getDaysleft
	 * makes the property name daysleft.
	 */
	private int daysleft;
	private String os;
	private String licenseType;
	private int cores;
	/**
	 * Starts false, so output carries false unless setEncrypted is called; the boolean getter
	 * isEncrypted gives the property name encrypted.
	 */
	private boolean encrypted = false;
	
	public String getCustomer() {
		return customer;
	}
	public void setCustomer(String customer) {
		this.customer = customer;
	}
	public String getEdition() {
		return edition;
	}
	public void setEdition(String edition) {
		this.edition = edition;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getDocumentLimit() {
		return documentLimit;
	}
	public void setDocumentLimit(String documentLimit) {
		this.documentLimit = documentLimit;
	}
	public int getDaysleft() {
		return daysleft;
	}
	public void setDaysleft(int daysleft) {
		this.daysleft = daysleft;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getJavaVersion() {
		return javaVersion;
	}
	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public String getMemory() {
		return memory;
	}
	public void setMemory(String memory) {
		this.memory = memory;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getLicenseType() {
		return licenseType;
	}
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	public Date getBuildDate() {
		return buildDate;
	}
	public void setBuildDate(Date buildDate) {
		this.buildDate = buildDate;
	}
	public Date getSubscriptionEnd() {
		return subscriptionEnd;
	}
	public void setSubscriptionEnd(Date subscriptionEnd) {
		this.subscriptionEnd = subscriptionEnd;
	}
	public int getCores() {
		return cores;
	}
	public void setCores(int cores) {
		this.cores = cores;
	}
	public boolean isEncrypted() {
		return encrypted;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
