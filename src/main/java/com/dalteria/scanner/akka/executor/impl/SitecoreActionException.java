/*
 * Checked exception that carries only a message and can be used only within this package.
 */
package com.dalteria.scanner.akka.executor.impl;

class SitecoreActionException extends Exception {
    SitecoreActionException(String msg){
        super(msg);
    }
}
