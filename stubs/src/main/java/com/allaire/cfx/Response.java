package com.allaire.cfx;

/**
 * Stand-in for the ColdFusion CFX Java API (package com.allaire.cfx), provided by the ColdFusion
 * server: the output of a custom tag (page text, page variables, result queries).
 */
public interface Response {

    void write(String output);

    void setVariable(String name, String value);

    Query addQuery(String name, String[] columns);
}
