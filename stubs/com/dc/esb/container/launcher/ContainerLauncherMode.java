package com.dc.esb.container.launcher;

/**
 * Stand-in for the bus container's launch mode. In product mode nothing is generated; it is off
 * unless set with setProductMode.
 */
public class ContainerLauncherMode {

	private static final ContainerLauncherMode instance = new ContainerLauncherMode();

	private volatile boolean productMode;

	public static ContainerLauncherMode getInstance() {
		return instance;
	}

	public boolean isProductMode() {
		return productMode;
	}

	public void setProductMode(boolean productMode) {
		this.productMode = productMode;
	}
}
