/*
 * Despite its name, this is a checked exception, since it extends Exception; it is built from a
 * cause or a reason.
 */
package com.dc.governance.metadata.interfaces.exception;

public class OperationRunntimeException extends Exception {

    public OperationRunntimeException(Throwable cause) {
        super(cause);
    }
    
    public OperationRunntimeException(String reason){
        super(reason);
    }

}
