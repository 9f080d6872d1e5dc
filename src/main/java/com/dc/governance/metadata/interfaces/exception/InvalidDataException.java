/*
 * A ParserException for bad input data; the cause-only constructor inherits the parent's fixed
 * failure message.
 */
package com.dc.governance.metadata.interfaces.exception;

public class InvalidDataException extends ParserException {

    public InvalidDataException(Throwable cause) {
        super(cause);
    }
    
    public InvalidDataException(String error) {
        super(error);
    }
    
}
