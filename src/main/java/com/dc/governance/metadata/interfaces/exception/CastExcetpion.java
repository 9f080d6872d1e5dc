/*
 * Message-only checked exception declared by the SDO upward and downward cast methods.
 */
package com.dc.governance.metadata.interfaces.exception;

public class CastExcetpion extends Exception {

    public CastExcetpion(String msg) {
        super(msg);
    }
    
}
