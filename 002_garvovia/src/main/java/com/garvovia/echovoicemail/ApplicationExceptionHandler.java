/*
 * Logs any exception that ends a thread at fatal level with its stack trace; Application installs
 * it as the default handler.
 */
package com.garvovia.echovoicemail;

import com.garvovia.utilities.ApplicationLogger;

import org.apache.log4j.Logger;

public class ApplicationExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Logger log = ApplicationLogger.getLogger();
	
	public void uncaughtException(Thread thread, Throwable t) {
		log.fatal("Unknown error occured, check the log file for more information", t);
	}
}
