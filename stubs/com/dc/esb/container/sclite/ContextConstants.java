package com.dc.esb.container.sclite;

/**
 * Stand-in for the bus container's context keys (used by generated code only).
 */
public class ContextConstants {

	/**
	 * Context key of the raw backend data (a ResultSet, or a tree of Map and List).
	 */
	public static final String ORIGINALDATA = "originalData";
}
