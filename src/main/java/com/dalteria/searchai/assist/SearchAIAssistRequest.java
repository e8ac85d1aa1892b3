/*
 * Mutable request holder carrying a list of document references, a custom prompt text and an
 * operation name; every field stays null until its setter is called.
 */
package com.dalteria.searchai.assist;

import java.util.List;

public class SearchAIAssistRequest {
    
    private List<DocumentReference> documents;
    
    private String customPrompt;
    
    private String operation;
    
    /**
     * The empty constructor and the setters let code create the object first and fill it field by
     * field.
     */
    public SearchAIAssistRequest() {}
    
    public List<DocumentReference> getDocuments() { return documents; }
    public void setDocuments(List<DocumentReference> documents) { this.documents = documents; }
    
    public String getCustomPrompt() { return customPrompt; }
    public void setCustomPrompt(String customPrompt) { this.customPrompt = customPrompt; }
    
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
}
