/*
 * Forwards log4j events at ERROR level or above to the application API as DoLog calls. It turns
 * itself off when the native API library cannot be loaded.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.api.ApiObject;
import com.garvovia.api.DoLog;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class ApiAppender extends AppenderSkeleton {
	private ApiObject apiObject;
	/**
	 * False when the native link failed, and then both close and append do nothing.
	 */
	private boolean initialized;

	public ApiAppender() {
		super();
		try {
			apiObject = ApiObject.getInstance();
			initialized = true;
		} catch (UnsatisfiedLinkError e) {
			LogLog.error("Logging to API is not available", e);
			initialized = false;
		}
	}

	@Override
	public void close() {
		if (initialized) {
			apiObject.finish();
		}
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}

	@Override
	protected void append(LoggingEvent evt) {
		// Events below ERROR, such as WARN or INFO, are dropped.
		if (initialized && evt.getLevel().isGreaterOrEqual(Priority.ERROR)) {
			String message = evt.getMessage().toString();
			// Only a PatternLayout formats the event, and any other layout falls back to the raw
			// message text.
			if (getLayout() instanceof PatternLayout) {
				PatternLayout pl = (PatternLayout) getLayout();
				message = pl.format(evt);
			}
			apiObject.proxyCall(new DoLog(message));
		}
	}
}
