/*
 * Checked exception for reading failures, built from a reason, a cause, or both; each constructor
 * passes straight to Exception.
 */
package com.dc.governance.metadata.interfaces.exception;

public class ReaderException extends Exception {

    public ReaderException(String reason,Throwable cause){
        super(reason,cause);
    }
    
    public ReaderException(Throwable cause){
        super(cause);
    }
    public ReaderException(String reason){
        super(reason);
    }
    
}
