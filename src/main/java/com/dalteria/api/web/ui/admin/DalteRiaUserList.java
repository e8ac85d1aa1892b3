/*
 * Carries one page of users with paging counts: totalUsers, currentPage and lastPage default to 0,
 * and userList is null until set.
 */
package com.dalteria.api.web.ui.admin;

import java.util.List;

public class DalteRiaUserList {
    
    private int totalUsers = 0;
    private int currentPage = 0;
    private int lastPage = 0;
    /**
     * Holds whatever list the caller sets; nothing here checks it against totalUsers or the page
     * numbers.
     */
    private List<DalteRiaUser> userList;
    
    public int getTotalUsers() {
        return totalUsers;
    }
    
    public void setTotalUsers(int totalUsers) {
        this.totalUsers = totalUsers;
    }
    
    public List<DalteRiaUser> getUserList() {
        return userList;
    }
    
    public void setUserList(List<DalteRiaUser> userList) {
        this.userList = userList;
    }
    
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
    
}
