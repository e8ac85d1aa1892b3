/*
 * Holds the date range for an analytics purge. A static purging flag, shared by every instance,
 * decides whether a new purge may start.
 */
package com.dalteria.api.web.ui.analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsPurgeItem {

    private String startDate;
    private String endDate;

    /**
     * The static block sets this to true only when it is already true, so it is false after class
     * load until setPurging(true) is called.
     */
    private static boolean purging = false;

    static {
        if (isPurging()) {
            setPurging(true);
        }
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public static void setPurging(boolean purging) {
        AnalyticsPurgeItem.purging = purging;
    }

    public static boolean isPurging() {
        return purging;
    }

    /**
     * Returns the negation of isPurging, so it is true only while no purge is flagged.
     */
    public static boolean canStartPurge() {
        if (isPurging() == false) return true;
        else return false;
    }
}
