/*
 * Holds one user account as a bean that Jackson maps to and from JSON. Unknown incoming properties
 * are ignored, and null fields are left out of the output, while empty strings and the two
 * booleans are always written. Each constructor fills a different subset of fields, and any field
 * it skips keeps its default. A static registry array is shared by every instance and is read by
 * ServletInputStreamWrapper and UserUtil to choose their behavior.
 */
package com.dalteria.api.web.ui.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.api.web.ui.DalteRiaUserRoles;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DalteRiaUser {
	private String username;
	private String password ;
	/**
	 * No constructor sets confirmPassword or oldPassword, so only setters or JSON binding fill
	 * them.
	 */
	private String confirmPassword ;
	private String oldPassword;
	private DalteRiaUserRoles userRole ;
	/**
	 * groupName, pkey and pskey start as empty strings rather than null, so under NON_NULL they
	 * still appear in JSON unless null is stored in them.
	 */
	private String groupName = "";
	private boolean sensitive = false;
	private boolean searchOnly = false;
	private String pkey = "";
	private String pskey = "";

	/**
	 * Dates and times are kept as plain strings, and nothing here parses or checks their format.
	 */
	private String createdDate;
	private String expiryDate;
	private String addedTime;

	/**
	 * Because this is static, one array is seen by every instance and by every caller of
	 * getRegistry.
	 */
	private static String[] registry;

	static {
		// This runs after the field takes its implicit null, so the test is false when the class
		// loads and registry stays null until setRegistry is called.
		if(DalteRiaUser.getRegistry()!=null){
			DalteRiaUser.setRegistry(new String[2]);

		}
	}


	public DalteRiaUser(){

	}
	/**
	 * This leaves password null and pskey empty, and sets no addedTime.
	 */
	public DalteRiaUser(String username, DalteRiaUserRoles userRole, String group, boolean sensitive, boolean searchOnly,
						  String pkey,String createdDate,String expiryDate) {
		super();
		this.username = username;
		this.userRole = userRole;
		this.groupName = group;
		this.sensitive = sensitive;
		this.searchOnly = searchOnly;
		this.pkey = pkey;
		this.createdDate = createdDate;
		this.expiryDate = expiryDate;
	}
	/**
	 * Takes no key values, so pkey and pskey stay empty and expiryDate stays null; password is the
	 * last argument here.
	 */
	public DalteRiaUser(String username, DalteRiaUserRoles userRole, String group, boolean sensitive, boolean searchOnly,
			 String createdDate,String password) {
		super();
		this.username = username;
		this.userRole = userRole;
		this.groupName = group;
		this.sensitive = sensitive;
		this.searchOnly = searchOnly;
		this.createdDate = createdDate;
		this.password = password;
	}

	/**
	 * Sets every field except confirmPassword, oldPassword and expiryDate.
	 */
	public DalteRiaUser(String username, String password, DalteRiaUserRoles userRole, String groupName,
			boolean sensitive, boolean searchOnly,
			String pkey,String pskey,String createdDate, String addedTime) {
		super();
		this.username = username;
		this.password = password;
		this.userRole = userRole;
		this.groupName = groupName;
		this.sensitive = sensitive;
		this.searchOnly =searchOnly;
		this.pkey = pkey;
		this.pskey = pskey;
		this.createdDate = createdDate;
		this.addedTime = addedTime;
	}

	public String getPskey() {
		return pskey;
	}

	public void setPskey(String pskey) {
		this.pskey = pskey;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getConfirmPassword() {
		return confirmPassword;
	}
	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
	public String getOldPassword() {
		return oldPassword;
	}
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	public DalteRiaUserRoles getUserRole() {
		return userRole;
	}
	public void setUserRole(DalteRiaUserRoles userRole) {
		this.userRole = userRole;
	}
	public boolean isSensitive() {
		return sensitive;
	}
	public void setSensitive(boolean sensitive) {
		this.sensitive = sensitive;
	}
	public boolean isSearchOnly() {
		return searchOnly;
	}
	public void setSearchOnly(boolean searchOnly) {
		this.searchOnly = searchOnly;
	}
	public String getGroupName() {
		return groupName;
	}

	public String getPkey() {
		return pkey;
	}

	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(String addedTime) {
		this.addedTime = addedTime;
	}

	/**
	 * Replaces the shared array for all users of the class; passing null returns to the state the
	 * static block leaves.
	 */
	public static void setRegistry(String[] registry) {
		DalteRiaUser.registry = registry;
	}

	public static String[] getRegistry() {
		return registry;
	}
}
