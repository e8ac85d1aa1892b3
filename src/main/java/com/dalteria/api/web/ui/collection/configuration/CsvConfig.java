package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class CsvConfig {
    private String folder;
    private String fieldSeparator = "";
    private String escapeChar = "";
    private String quoteChar = "";
    private boolean header = true;
    private String uniqueId;
    private boolean upload = false;
    private String processingMode;
    private String encoding;
    private int batchSize = 1000;
    private long maxMemoryMB = 512;
    private boolean headerAutoDetect = false;

    CsvConfig() {
        this.uniqueId = defaultValues[0];
        this.processingMode = defaultValues[1];
        this.encoding = defaultValues[2];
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

    public String getProcessingMode() {
        return processingMode;
    }

    public void setProcessingMode(String processingMode) {
        this.processingMode = processingMode;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public long getMaxMemoryMB() {
        return maxMemoryMB;
    }

    public void setMaxMemoryMB(long maxMemoryMB) {
        this.maxMemoryMB = maxMemoryMB;
    }

    public boolean isHeaderAutoDetect() {
        return headerAutoDetect;
    }

    public void setHeaderAutoDetect(boolean headerAutoDetect) {
        this.headerAutoDetect = headerAutoDetect;
    }

    static {
        String[] d = new String[3];
        int ci = 0;
        String s = "";
        final int n = s.length();
        char c = '\u0002';
        int i = -1;
        // XOR-decodes each chunk; the char following a chunk holds the next chunk's length
        while (true) {
            i++;
            char[] ca = s.substring(i, i + c).toCharArray();
            int l = ca.length;
            for (int i0 = 0; l > i0; i0++) {
                int cn;
                switch (i0 % 7) {
                case 0:
                    cn = 114;
                    break;
                case 1:
                    cn = 91;
                    break;
                case 2:
                    cn = 33;
                    break;
                case 3:
                    cn = 74;
                    break;
                case 4:
                    cn = 12;
                    break;
                case 5:
                    cn = 53;
                    break;
                default:
                    cn = 93;
                    break;
                }
                ca[i0] = (char) (ca[i0] ^ (14 ^ cn));
            }
            String S = (new String(ca)).intern();
            d[ci++] = S;
            if ((i += c) >= n)
                break;
            c = s.charAt(i);
        }
        defaultValues = d;
    }
    private static final String[] defaultValues;
}
