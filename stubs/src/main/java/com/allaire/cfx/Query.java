/*
 * This stub lacks the real interface's readers, such as getRowCount and getData.
 */
package com.allaire.cfx;

/**
 * Stand-in for the ColdFusion CFX Java API (package com.allaire.cfx), provided by the ColdFusion
 * server: a result query a custom tag fills row by row (rows and columns count from 1).
 */
public interface Query {

    int addRow();

    void setData(int row, int column, String data);
}
