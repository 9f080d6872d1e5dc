/*
 * Checked exception raised by the generator interfaces; its two-argument constructor takes the
 * cause first and the message second.
 */
package com.dc.governance.metadata.interfaces.exception;

public class GenerationException extends Exception {

	public GenerationException(String cause){
		super(cause);
	}
	
	public GenerationException(Throwable cause) {
		super(cause);
	}
	
	public GenerationException(Throwable cause,String message) {
		super(message,cause);
	}

}
