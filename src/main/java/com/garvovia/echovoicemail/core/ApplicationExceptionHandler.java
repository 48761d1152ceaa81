/*
 * Logs any uncaught throwable to the root application log, one stack frame per line followed by
 * the throwable's message; it only logs and takes no other action.
 */
package com.garvovia.echovoicemail.core;

import com.garvovia.shared.interfaces.ILog;
import com.garvovia.shared.logs.ApplicationLogger;

public class ApplicationExceptionHandler implements Thread.UncaughtExceptionHandler {
    private ILog m_log = ApplicationLogger.getInstance().getRootLogger();



    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        StackTraceElement[] stackTrace = t.getStackTrace();
        StringBuilder sb = new StringBuilder();
        // Each frame goes on its own line, so the logged trace keeps the usual one-frame-per-line
        // layout.
        for (StackTraceElement stack : stackTrace) {
            sb.append(String.format("%s\n", stack));
        }

        m_log.doErrorLog(String.format("Unknown error occured, check the log file for more information, \nStack trace: %s, \nReason: %s",sb.toString(),t.getMessage()));

    }
}
