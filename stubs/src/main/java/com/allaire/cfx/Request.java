/*
 * This stub lacks the real interface's getAttributeList, getQuery and getSetting.
 */
package com.allaire.cfx;

/**
 * Stand-in for the ColdFusion CFX Java API (package com.allaire.cfx), provided by the ColdFusion
 * server: the attributes of a custom tag call.
 */
public interface Request {

    boolean attributeExists(String name);

    String getAttribute(String name);
}
