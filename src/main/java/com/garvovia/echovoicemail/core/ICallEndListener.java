package com.garvovia.echovoicemail.core;

/**
 * Interface for all listeners so they can notify the container when a call has ended.
 */
public interface ICallEndListener {
    /**
     * Called with the ID of the call that has just ended.
     */
    void endCall(String callId);
}
