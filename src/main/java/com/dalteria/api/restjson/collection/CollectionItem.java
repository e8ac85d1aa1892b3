/*
 * Carries a collection's basic identity and feature flags in a JSON request or response, bound by
 * Jackson with unknown keys ignored and null strings omitted.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectionItem {

    /**
     * String fields stay null when their key is absent from the JSON, and are then left out of
     * serialized output.
     */
    private String apikey;
    private String colname;
    private String coltype;
    private String language;
    /**
     * All four flags are primitives that default to false, so missing keys read as false and every
     * response includes them; the explicit false on encrypted matches the Java default.
     */
    private boolean encrypted=false;
    private boolean publiccol;
    private boolean ragEnabled;
    private boolean kgEnabled;

    public boolean isPubliccol() {
        return publiccol;
    }

    public void setPubliccol(boolean publiccol) {
        this.publiccol = publiccol;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public String getColtype() {
        return coltype;
    }

    public void setColtype(String coltype) {
        this.coltype = coltype;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isRagEnabled() {
        return ragEnabled;
    }

    public void setRagEnabled(boolean ragEnabled) {
        this.ragEnabled = ragEnabled;
    }

    public boolean isKgEnabled() {
        return kgEnabled;
    }

    public void setKgEnabled(boolean kgEnabled) {
        this.kgEnabled = kgEnabled;
    }
}
