package com.dc.esb.monitor.impls.server;

/**
 * Stand-in for the monitor's per-thread value holder.
 */
public class InvokerUtil {

	private static final ThreadLocal<String> value = new ThreadLocal<String>();

	public static void setThreadLocalValue(String v) {
		value.set(v);
	}
}
