/*
 * Checked exception declared by the packer and parser managers for compile failures, built from a
 * message, a cause, or both.
 */
package com.dc.governance.metadata.interfaces.exception;

public class JavaCompilerException extends Exception {

	public JavaCompilerException(String cause){
		super(cause);
	}
	
	public JavaCompilerException(Throwable cause) {
		super(cause);
	}
	
	public JavaCompilerException(String cause,Throwable reason) {
		super(cause,reason);
	}
}
