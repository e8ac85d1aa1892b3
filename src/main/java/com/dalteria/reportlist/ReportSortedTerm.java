/*
 * Extends a report term with an integer position number and keeps one static boolean flag shared
 * by all callers; loading the class sets the flag to true, and the static accessors let other code
 * read or flip it.
 */
package com.dalteria.reportlist;

import com.dalteria.report.ReportTerm;

public class ReportSortedTerm extends ReportTerm {

    private static final long serialVersionUID       = 1;
    private static       boolean inverted            = false;

    private int number;

    // the flag is switched on once, when the class is loaded
    static {
        if ( !ReportSortedTerm.isInverted() ) {
            ReportSortedTerm.setInverted(true);
        }
    }

    public ReportSortedTerm(String term, int count, int number) {
        super(term, count);
        setNumber(number);
    }
    
    public void setNumber(int number) {
        this.number = number;
    }
    
    public int getNumber() {
        return this.number;
    }
    
    public static void setInverted(boolean inverted) {
        ReportSortedTerm.inverted = inverted;
    }
    
    public static boolean isInverted() {
        return ReportSortedTerm.inverted;
    }

    /**
     * Returns the negation of the shared flag, for callers that branch on its false case.
     */
    public static boolean isNotInverted() {
        return !ReportSortedTerm.isInverted();
    }
}
