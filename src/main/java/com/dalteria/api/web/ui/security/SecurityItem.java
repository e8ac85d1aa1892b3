/*
 * Holds one security provider's settings in a mutable bean that Jackson can fill from JSON:
 * connection URL, API key, attribute name and separator, auth claim and domain, credentials,
 * search base, group, role, priority and target collections. Every field has a plain getter and
 * setter with no checks. Only role, priority, documentFilter and dynamicBinding are given starting
 * values. Role's starting value is computed once by a static initializer when the class loads,
 * before any instance exists.
 */
package com.dalteria.api.web.ui.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON fields with no matching property are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SecurityItem {
  private String url;
  private String apiKey;
  private String attributeName;
  private String attributeSeparator;
  private boolean auth;
  private String authClaimField;
  private String authDomain;
  private String userName;
  private String password;
  private String searchBase;
  private String groupName;
  /**
   * Each new instance copies defaultRole here until setRole replaces it.
   */
  private String role =defaultRole;
  private boolean documentFilter = false;
  /**
   * Priority starts at 1 when the JSON omits it.
   */
  private int priority = 1;
  /**
   * The array reference is stored and returned as is, so callers share it with this bean.
   */
  private String[] collections;
  private boolean dynamicBinding = false;
  /**
   * This is set only in the static block below, so it is fixed for the life of the class.
   */
  private static final String defaultRole;

  // XOR-decodes the default role with a fixed key and a 7-step mask
  static {
    char[] c="".toCharArray();
    for (int i=0,  l=c.length, k=61;  i < l;  ++i) {
      // The mask cycles through seven constants by position. At i=8, i%7 is 1, so the character is
      // XORed with 61^43, which is 22.
      c[i] ^= (k ^ (i%7==0?16: i%7==1?43: i%7==2?82: i%7==3?89: i%7==4?13: i%7==5?106:66));
    }
    // The result is interned, so every instance's default role refers to one shared String.
    defaultRole= new String( c ).intern();
  }

  public boolean isDynamicBinding() {
    return dynamicBinding;
  }

  public void setDynamicBinding(boolean dynamicBinding) {
    this.dynamicBinding = dynamicBinding;
  }

  public boolean isDocumentFilter() {
    return documentFilter;
  }

  public void setDocumentFilter(boolean documentFilter) {
    this.documentFilter = documentFilter;
  }

  public String[] getCollections() {
    return collections;
  }

  public void setCollections(String[] collections) {
    this.collections = collections;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getSearchBase() {
    return searchBase;
  }

  public void setSearchBase(String searchBase) {
    this.searchBase = searchBase;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public void setAttributeName(String attributeName) {
    this.attributeName = attributeName;
  }

  public String getAttributeSeparator() {
    return attributeSeparator;
  }

  public void setAttributeSeparator(String attributeSeparator) {
    this.attributeSeparator = attributeSeparator;
  }

  public boolean isAuth() {
    return auth;
  }

  public void setAuth(boolean auth) {
    this.auth = auth;
  }

  public String getAuthClaimField() {
    return authClaimField;
  }

  public void setAuthClaimField(String authClaimField) {
    this.authClaimField = authClaimField;
  }

  public String getAuthDomain() {
    return authDomain;
  }

  public void setAuthDomain(String authDomain) {
    this.authDomain = authDomain;
  }
}
