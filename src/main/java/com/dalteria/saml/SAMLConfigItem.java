package com.dalteria.saml;

/**
 * Holds SAML configuration settings.
 */
public class SAMLConfigItem {

    // ── SAML authentication toggle ────────────────────────────────────────
    /** Enable/disable SAML authentication */
    private boolean enablesamlauth;

    // ── Keystore ──────────────────────────────────────────────────────────
    /** Path to the Java keystore file */
    private String keystorepath;
    /** Password to open the keystore */
    private String keystorepassword;
    /** Password to access the private key inside the keystore */
    private String privatekeypassword;

    // ── Identity Provider ─────────────────────────────────────────────────
    /** Path to the IDP metadata XML file */
    private String identityprovidermetadatapath;

    // ── DalteRia / SAML context & identity ──────────────────────────────
    /** DalteRia context path */
    private String searchbloxcontext;
    /** SAML Entity ID for this DalteRia instance */
    private String entityid;
    /** Maximum authentication lifetime */
    private Integer authlifetime;

    // ── Getters & Setters ─────────────────────────────────────────────────

    public boolean isEnablesamlauth() { return enablesamlauth; }
    public void setEnablesamlauth(boolean enablesamlauth) { this.enablesamlauth = enablesamlauth; }

    public String getKeystorepath() { return keystorepath; }
    public void setKeystorepath(String keystorepath) { this.keystorepath = keystorepath; }

    public String getKeystorepassword() { return keystorepassword; }
    public void setKeystorepassword(String keystorepassword) { this.keystorepassword = keystorepassword; }

    public String getPrivatekeypassword() { return privatekeypassword; }
    public void setPrivatekeypassword(String privatekeypassword) { this.privatekeypassword = privatekeypassword; }

    public String getIdentityprovidermetadatapath() { return identityprovidermetadatapath; }
    public void setIdentityprovidermetadatapath(String identityprovidermetadatapath) { this.identityprovidermetadatapath = identityprovidermetadatapath; }

    public String getSearchbloxcontext() { return searchbloxcontext; }
    public void setSearchbloxcontext(String searchbloxcontext) { this.searchbloxcontext = searchbloxcontext; }

    public String getEntityid() { return entityid; }
    public void setEntityid(String entityid) { this.entityid = entityid; }

    public Integer getAuthlifetime() { return authlifetime; }
    public void setAuthlifetime(Integer authlifetime) { this.authlifetime = authlifetime; }
}
