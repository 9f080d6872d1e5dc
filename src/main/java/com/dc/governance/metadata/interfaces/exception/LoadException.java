/*
 * Checked exception for load failures declared by the managers, accepting a reason, a cause, or
 * both.
 */
package com.dc.governance.metadata.interfaces.exception;

public class LoadException extends Exception {

	public LoadException(String reason, Throwable cause) {
		super(reason, cause);
	}
	public LoadException(Throwable cause) {
		super(cause);
	}
	
	public LoadException(String reason){
	    super(reason);
	}

}
