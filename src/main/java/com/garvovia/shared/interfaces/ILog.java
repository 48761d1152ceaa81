package com.garvovia.shared.interfaces;

/**
 * A log of one service or of the whole application. No method may throw.
 */
public interface ILog {
    /** Normal information. */
    void doSummaryLog(String message);

    /** Verbose output, e.g. raw SIP messages. */
    void doDebugLog(String message);

    /** Configuration dumps. */
    void doExtendedLog(String message);

    void doErrorLog(String message);

    void doErrorLog(String message, Exception e);
}
