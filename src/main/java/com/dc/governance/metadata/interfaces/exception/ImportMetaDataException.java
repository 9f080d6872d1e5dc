/*
 * Checked exception thrown by metadata import, wrapping a cause with an optional reason.
 */
package com.dc.governance.metadata.interfaces.exception;

public class ImportMetaDataException extends Exception {

	public ImportMetaDataException(String reason, Throwable cause) {
		super(reason, cause);
	}
	
	public ImportMetaDataException(Throwable cause) {
		super(cause);
	}
	
	
}
