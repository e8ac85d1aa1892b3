/*
 * Describes one Salesforce object to scan as a mutable bean: its name, a SOQL query, a list of
 * field names and whether attachments are included.
 */
package com.dalteria.scanner.akka.to.salesforce;

import java.util.ArrayList;
import java.util.List;

public class SalesforceObjectConfig {
    private String objectName;
    private String soqlQuery;
    /**
     * The list starts empty and the three-argument constructor leaves it that way, so it is null
     * only if setFields is given null.
     */
    private List<String> fields = new ArrayList<>();
    private boolean includeAttachments;

    public SalesforceObjectConfig() {
    }

    public SalesforceObjectConfig(String objectName, String soqlQuery, boolean includeAttachments) {
        this.objectName = objectName;
        this.soqlQuery = soqlQuery;
        this.includeAttachments = includeAttachments;
    }
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getSoqlQuery() {
        return soqlQuery;
    }

    public void setSoqlQuery(String soqlQuery) {
        this.soqlQuery = soqlQuery;
    }

    /**
     * This returns the live list, so changes made by a caller alter this config.
     */
    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    public void setIncludeAttachments(boolean includeAttachments) {
        this.includeAttachments = includeAttachments;
    }
}
