/*
 * Checked exception for function configuration errors, with or without a cause.
 */
package com.dc.governance.metadata.impls.expression;

public class ConfigException extends Exception
{
	public ConfigException(String reason, Throwable e) {
		super(reason, e);
	}

	public ConfigException(String reason) {
		super(reason);
	}

}
