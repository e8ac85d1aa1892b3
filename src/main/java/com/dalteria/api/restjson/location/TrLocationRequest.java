/*
 * Carries a location lookup request (location type, address, option list and a nullable result
 * size) as a bean that TrLocatorService receives from the POSTed JSON body.
 */
package com.dalteria.api.restjson.location;

import java.util.List;

public class TrLocationRequest {

	private String locationType;
	private String address;
	private List<String> options;
	private Integer size;
	public String getLocationType() {
		return locationType;
	}
	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public List<String> getOptions() {
		return options;
	}
	public void setOptions(List<String> options) {
		this.options = options;
	}
	public Integer getSize() {
		return size;
	}
	public void setSize(Integer size) {
		this.size = size;
	}
	

	
}
