package com.fenvetra.remoteservices.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Hands out every logger of the project from one logback LoggerContext, the one that
 * {@link com.fenvetra.remoteservices.client.impl.LogbackProxy} configures.
 */
public class LogbackFactory {

	private static LoggerContext s_defaultContext;

	/**
	 * The context that SLF4J is bound to, so that libraries logging through SLF4J share the
	 * configuration; a private context is created only when SLF4J is bound to something other
	 * than logback.
	 */
	public synchronized static LoggerContext getDefaultContext() {
		// The check runs under the class lock, so every caller gets the same context.
		if (s_defaultContext == null) {
			ILoggerFactory factory = LoggerFactory.getILoggerFactory();
			// When SLF4J is bound to logback, its factory is the LoggerContext itself, and sharing
			// it keeps one configuration.
			if (factory instanceof LoggerContext) {
				s_defaultContext = (LoggerContext)factory;
			}
			else {
				s_defaultContext = new LoggerContext();
				// Only a context created here is started here. The one taken from SLF4J is used as
				// SLF4J set it up.
				s_defaultContext.start();
			}
		}
		return s_defaultContext;
	}

	/** The logger named after the class, as logback names it. */
	public static Logger getLogger(Class cls) {
		return getDefaultContext().getLogger(cls);
	}

	public static Logger getLogger(String name) {
		return getDefaultContext().getLogger(name);
	}
}
