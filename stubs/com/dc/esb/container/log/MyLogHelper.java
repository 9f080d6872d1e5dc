/*
 * Returns one shared factory whose getLog wraps the class's log4j Logger, passing every check and
 * message straight through.
 */
package com.dc.esb.container.log;

import org.apache.log4j.Logger;

/**
 * Stand-in for the bus container's log factory, over log4j 1.2.
 */
public class MyLogHelper {

	private static final MyLogHelper factory = new MyLogHelper();

	public static MyLogHelper getFactory() {
		return factory;
	}

	public MyLog getLog(Class<?> clazz) {
		final Logger logger = Logger.getLogger(clazz);
		return new MyLog() {
			public boolean isDebugEnabled() {
				return logger.isDebugEnabled();
			}

			public boolean isInfoEnabled() {
				return logger.isInfoEnabled();
			}

			public boolean isWarnEnabled() {
				return logger.isEnabledFor(org.apache.log4j.Level.WARN);
			}

			public boolean isErrorEnabled() {
				return logger.isEnabledFor(org.apache.log4j.Level.ERROR);
			}

			public void debug(Object message) {
				logger.debug(message);
			}

			public void info(Object message) {
				logger.info(message);
			}

			public void warn(Object message) {
				logger.warn(message);
			}

			public void error(Object message) {
				logger.error(message);
			}

			public void error(Object message, Throwable t) {
				logger.error(message, t);
			}
		};
	}
}
