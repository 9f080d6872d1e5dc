/*
 * Base checked exception for message parsing, extended by InvalidDataException; the cause-only
 * constructor uses the fixed message "parse message failed..." in place of the cause's own.
 */
package com.dc.governance.metadata.interfaces.exception;

public class ParserException extends Exception {

    public ParserException(Throwable cause) {
        super("parse message failed...",cause);
    }
    
    public ParserException(String message) {
        super(message);
    }
    public ParserException(String msg,Throwable cause) {
        super(msg,cause);
    }

}
