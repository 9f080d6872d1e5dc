package com.dc.esb.container.core.sclite.trans;

/**
 * Stand-in for the bus container's scope of a delocalized context value.
 */
public enum PropertyType {
	RGLOBALVAR
}
