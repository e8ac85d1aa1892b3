package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class FileCollectionConfig {
    private String folder;
    private String fieldSeparator = "";
    private String escapeChar = "";
    private String quoteChar = "";
    private boolean header = true;
    private String uniqueId = decodedStrings[0];
    private boolean upload = false;
    private boolean storeImages = false;
    private boolean generateImageDescription = false;
    private boolean ocr = false;
    private boolean connect = false;
    private String databaseUrlString = "";
    private String databaseQuery = "";
    private String databaseType = decodedStrings[1];
    private String nameField = "";
    private boolean productKgEnabled = true;
    private String productKgMode;
    private static final String[] decodedStrings;

    // Decodes the class's string constants
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0002';
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 85;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (42 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        decodedStrings = decoded;
    }

    public String getNameField() {
        return nameField;
    }

    public String getProductKgMode() {
        return productKgMode;
    }

    public void setProductKgMode(String productKgMode) {
        this.productKgMode = productKgMode;
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    public boolean isProductKgEnabled() {
        return productKgEnabled;
    }

    public void setProductKgEnabled(boolean productKgEnabled) {
        this.productKgEnabled = productKgEnabled;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public String getDatabaseUrlString() {
        return databaseUrlString;
    }

    public void setDatabaseUrlString(String databaseUrlString) {
        this.databaseUrlString = databaseUrlString;
    }

    public String getDatabaseQuery() {
        return databaseQuery;
    }

    public void setDatabaseQuery(String databaseQuery) {
        this.databaseQuery = databaseQuery;
    }

    public boolean isGenerateImageDescription() {
        return generateImageDescription;
    }

    public void setGenerateImageDescription(boolean generateImageDescription) {
        this.generateImageDescription = generateImageDescription;
    }

    public boolean isOcr() {
        return ocr;
    }

    public void setOcr(boolean ocr) {
        this.ocr = ocr;
    }

    public boolean isStoreImages() {
        return storeImages;
    }

    public void setStoreImages(boolean storeImages) {
        this.storeImages = storeImages;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public String getEscapeChar() {
        return escapeChar;
    }

    public void setEscapeChar(String escapeChar) {
        this.escapeChar = escapeChar;
    }

    public String getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(String quoteChar) {
        this.quoteChar = quoteChar;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }
}
