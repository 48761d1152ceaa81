package com.garvovia.shared.logs;

import com.garvovia.shared.interfaces.ILog;

/**
 * Wraps the log of a service, so classes can hold one type whatever log they are given.
 */
public class LoggerHelper implements ILog {
    private final ILog m_log;

    public LoggerHelper(ILog log) {
        m_log = log;
    }

    @Override
    public void doSummaryLog(String message) {
        m_log.doSummaryLog(message);
    }

    @Override
    public void doDebugLog(String message) {
        m_log.doDebugLog(message);
    }

    @Override
    public void doExtendedLog(String message) {
        m_log.doExtendedLog(message);
    }

    @Override
    public void doErrorLog(String message) {
        m_log.doErrorLog(message);
    }

    @Override
    public void doErrorLog(String message, Exception e) {
        m_log.doErrorLog(message, e);
    }
}
