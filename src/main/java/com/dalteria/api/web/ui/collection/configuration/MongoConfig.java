/*
 * Jackson-bound bean for a MongoDB target, holding host, port, login, database, collection and a
 * bulk size. The host name defaults to defaultHostName, which the static initializer builds once
 * when the class loads. Class initialization ends before any instance exists, so the field
 * initializer never reads it unset.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class MongoConfig {
    private String mongoHostName = defaultHostName;
    /**
     * 27017 is MongoDB's standard port, used whenever the JSON omits mongoPort.
     */
    private int mongoPort = 27017;
    private String mongoDBType;
    private String userName;
    private String password;
    private String mongoDBName;
    private String mongoDBCollection;
    /**
     * Defaults to 100 when absent; a JSON value replaces it through setBulkSize with no range
     * check.
     */
    private int bulkSize = 100;

    public String getMongoHostName() {
        return mongoHostName;
    }

    public void setMongoHostName(String mongoHostName) {
        this.mongoHostName = mongoHostName;
    }

    public int getMongoPort() {
        return mongoPort;
    }

    public void setMongoPort(int mongoPort) {
        this.mongoPort = mongoPort;
    }

    public String getMongoDBType() {
        return mongoDBType;
    }

    public void setMongoDBType(String mongoDBType) {
        this.mongoDBType = mongoDBType;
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

    public String getMongoDBName() {
        return mongoDBName;
    }

    public void setMongoDBName(String mongoDBName) {
        this.mongoDBName = mongoDBName;
    }

    public String getMongoDBCollection() {
        return mongoDBCollection;
    }

    public void setMongoDBCollection(String mongoDBCollection) {
        this.mongoDBCollection = mongoDBCollection;
    }

    public int getBulkSize() {
        return bulkSize;
    }

    public void setBulkSize(int bulkSize) {
        this.bulkSize = bulkSize;
    }

    static {
        String s = "";
        char[] ca = s.toCharArray();
        int l = ca.length;
        // XOR-decodes the default value
        for (int i = 0; l > i; i++) {
            int cn;
            // Each char is XORed with 44 XOR a value chosen by its index modulo 7, so the mask
            // repeats every seven characters; for example, index 8 uses the case 1 value.
            switch (i % 7) {
            case 0:
                cn = 2;
                break;
            case 1:
                cn = 24;
                break;
            case 2:
                cn = 111;
                break;
            case 3:
                cn = 10;
                break;
            case 4:
                cn = 101;
                break;
            case 5:
                cn = 46;
                break;
            default:
                cn = 13;
                break;
            }
            ca[i] = (char) (ca[i] ^ (44 ^ cn));
        }
        // intern returns the pooled instance, so the default shares identity with any equal string
        // literal.
        defaultHostName = (new String(ca)).intern();
    }
    private static final String defaultHostName;
}
