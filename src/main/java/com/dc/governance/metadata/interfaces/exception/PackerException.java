/*
 * Checked exception for message packing; the cause-only constructor always uses the fixed message
 * "pack message error...".
 */
package com.dc.governance.metadata.interfaces.exception;

public class PackerException extends Exception{

	public PackerException(Throwable cause) {
		super("pack message error...",cause);
	}

	public PackerException(String message) {
		super(message);
	}
}
