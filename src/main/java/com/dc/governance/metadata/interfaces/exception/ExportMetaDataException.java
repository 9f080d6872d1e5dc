/*
 * Checked exception for failed metadata export, wrapping a cause with an optional reason.
 */
package com.dc.governance.metadata.interfaces.exception;

public class ExportMetaDataException extends Exception {

	public ExportMetaDataException(String reason, Throwable cause) {
		super(reason, cause);
	}
	
	public ExportMetaDataException(Throwable cause) {
		super(cause);
	}

}
