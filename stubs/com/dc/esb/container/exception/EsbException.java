package com.dc.esb.container.exception;

/**
 * Stand-in for the bus container's unchecked exception.
 */
public class EsbException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EsbException(String message) {
		super(message);
	}
}
