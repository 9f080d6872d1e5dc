/*
 * Checked exception thrown when an IConfig reload fails, always wrapping a cause.
 */
package com.dc.governance.metadata.interfaces.exception;

public class LoadConfigException extends Exception {

	public LoadConfigException (Throwable cause){
		super(cause);
	}
	
	public LoadConfigException(String reason, Throwable cause) {
		super(reason,cause);
	}

}
