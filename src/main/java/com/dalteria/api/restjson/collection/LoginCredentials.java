/*
 * Username and password pair bound to the keys "username" and "password". Unknown keys are ignored
 * on read.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class LoginCredentials {

    /**
     * Fields start as empty strings, so an absent key yields "" rather than null and is still
     * written out despite NON_NULL.
     */
    @JsonProperty("username")
    private String username = "";

    @JsonProperty("password")
    private String password = "";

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

}
