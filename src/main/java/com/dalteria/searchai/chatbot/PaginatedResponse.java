/*
 * Holds one page of a list of items of any type T, together with its page number, the last page
 * number and a total count. All four are set by the constructor and can be changed later through
 * setters, with nothing checking that they agree with each other.
 */
package com.dalteria.searchai.chatbot;

import java.util.List;

public class PaginatedResponse<T> {
    private int currentPage;
    private int lastPage;
    /**
     * Stores the same list reference it is given, so changes made to that list elsewhere show up
     * here.
     */
    private List<T> chatBots;
    private int totalCount;

    public PaginatedResponse(int currentPage, int lastPage, List<T> chatBots, int totalCount) {
        this.currentPage = currentPage;
        this.lastPage = lastPage;
        this.chatBots = chatBots;
        this.totalCount = totalCount;
    }

    // Getters and setters
    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public List<T> getChatBots() {
        return chatBots;
    }

    public void setChatBots(List<T> chatBots) {
        this.chatBots = chatBots;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

}
