/*
 * Carries an update for the item named by id: root URLs, allow and disallow paths as strings plus
 * an allow array, a synonym file, an encrypted password and a password field name. All of these
 * are plain get/set with no checks. Unknown JSON properties are ignored on read, and nulls are
 * written because no inclusion rule is set.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatePathItem {
    private String id;
    private String rootUrls;
    private String allowPath;
    private String disallowPath;
    /**
     * Kept separate from allowPath; nothing here keeps the string form and the array form in step.
     */
    private String[] allow;
    private String synonymFile;
    private String encryptedPass;
    private String passwordField;

    public UpdatePathItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRootUrls() {
        return rootUrls;
    }

    public void setRootUrls(String rootUrls) {
        this.rootUrls = rootUrls;
    }

    public String getAllowPath() {
        return allowPath;
    }

    public void setAllowPath(String allowPath) {
        this.allowPath = allowPath;
    }

    public void setDisallowPath(String disallowPath) {
        this.disallowPath = disallowPath;
    }

    public String getDisallowPath() {
        return disallowPath;
    }

    public String[] getAllow() {
        return allow;
    }

    public void setAllow(String[] allow) {
        this.allow = allow;
    }

    /**
     * Jackson takes the property name from the accessor, so this field is read and written as
     * synonym_file, not synonymFile.
     */
    public String getSynonym_file() {
        return synonymFile;
    }

    public void setSynonym_file(String synonym_file) {
        this.synonymFile = synonym_file;
    }

    public String getEncryptedPass() {
        return encryptedPass;
    }

    public void setEncryptedPass(String encryptedPass) {
        this.encryptedPass = encryptedPass;
    }

    public String getPasswordField() {
        return passwordField;
    }

    public void setPasswordField(String passwordField) {
        this.passwordField = passwordField;
    }
}
