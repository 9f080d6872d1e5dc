/*
 * Narrows GenerationException, so catch blocks for GenerationException also receive it; it accepts
 * either a message or a cause.
 */
package com.dc.governance.metadata.interfaces.exception;

/***
 * 代码生成过程中发生的异常
 *
 */
public class PatternOperationException extends GenerationException {

    public PatternOperationException(String message){
        super(message);
    }
    
    public PatternOperationException(Throwable cause){
        super(cause);
    }
}
