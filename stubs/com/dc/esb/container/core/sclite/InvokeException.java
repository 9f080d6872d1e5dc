package com.dc.esb.container.core.sclite;

/**
 * Stand-in for the bus container's checked service exception.
 */
public class InvokeException extends Exception {

	private static final long serialVersionUID = 1L;
}
