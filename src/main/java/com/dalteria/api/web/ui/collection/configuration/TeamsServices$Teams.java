package com.dalteria.api.web.ui.collection.configuration;

public class TeamsServices$Teams
{
    private String clientId;
    private String clientSecret;
    private String tenantId;
    private String accessToken;
    private String refreshToken;
    private boolean indexMessages;
    private boolean indexFiles;
    private boolean indexWiki;
    private boolean includePrivateChannels;
    private boolean includeSharedChannels;
    private boolean indexAllTeams;
    private boolean includeReplies;
    private boolean includeAttachments;
    private int messageHistoryDays;
    private String teamsToIndex;
    
    public TeamsServices$Teams() {
        this.indexMessages = true;
        this.indexFiles = true;
        this.indexWiki = true;
        this.includePrivateChannels = false;
        this.includeSharedChannels = false;
        this.indexAllTeams = true;
        this.includeReplies = true;
        this.includeAttachments = true;
        this.messageHistoryDays = 365;
    }
    
    public String getClientId() {
        return this.clientId;
    }
    
    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }
    
    public String getClientSecret() {
        return this.clientSecret;
    }
    
    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }
    
    public String getTenantId() {
        return this.tenantId;
    }
    
    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }
    
    public String getAccessToken() {
        return this.accessToken;
    }
    
    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }
    
    public String getRefreshToken() {
        return this.refreshToken;
    }
    
    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }
    
    public boolean isIndexMessages() {
        return this.indexMessages;
    }
    
    public void setIndexMessages(final boolean indexMessages) {
        this.indexMessages = indexMessages;
    }
    
    public boolean isIndexFiles() {
        return this.indexFiles;
    }
    
    public void setIndexFiles(final boolean indexFiles) {
        this.indexFiles = indexFiles;
    }
    
    public boolean isIndexWiki() {
        return this.indexWiki;
    }
    
    public void setIndexWiki(final boolean indexWiki) {
        this.indexWiki = indexWiki;
    }
    
    public boolean isIncludePrivateChannels() {
        return this.includePrivateChannels;
    }
    
    public void setIncludePrivateChannels(final boolean includePrivateChannels) {
        this.includePrivateChannels = includePrivateChannels;
    }
    
    public boolean isIncludeSharedChannels() {
        return this.includeSharedChannels;
    }
    
    public void setIncludeSharedChannels(final boolean includeSharedChannels) {
        this.includeSharedChannels = includeSharedChannels;
    }
    
    public boolean isIndexAllTeams() {
        return this.indexAllTeams;
    }
    
    public void setIndexAllTeams(final boolean indexAllTeams) {
        this.indexAllTeams = indexAllTeams;
    }
    
    public boolean isIncludeReplies() {
        return this.includeReplies;
    }
    
    public void setIncludeReplies(final boolean includeReplies) {
        this.includeReplies = includeReplies;
    }
    
    public boolean isIncludeAttachments() {
        return this.includeAttachments;
    }
    
    public void setIncludeAttachments(final boolean includeAttachments) {
        this.includeAttachments = includeAttachments;
    }
    
    public int getMessageHistoryDays() {
        return this.messageHistoryDays;
    }
    
    public void setMessageHistoryDays(final int messageHistoryDays) {
        this.messageHistoryDays = messageHistoryDays;
    }
    
    public String getTeamsToIndex() {
        return this.teamsToIndex;
    }
    
    public void setTeamsToIndex(final String teamsToIndex) {
        this.teamsToIndex = teamsToIndex;
    }
}
