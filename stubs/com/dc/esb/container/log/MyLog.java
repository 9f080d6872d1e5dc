package com.dc.esb.container.log;

/**
 * Stand-in for the bus container's logger.
 */
public interface MyLog {

	public boolean isDebugEnabled();

	public boolean isInfoEnabled();

	public boolean isWarnEnabled();

	public boolean isErrorEnabled();

	public void debug(Object message);

	public void info(Object message);

	public void warn(Object message);

	public void error(Object message);

	public void error(Object message, Throwable t);
}
