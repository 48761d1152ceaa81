package com.garvovia.echovoicemail.conference;

/*
* Interface used for call transfer issued on conference call
* for parking conference calls in conference room.
* @param audioFile
* */
public interface ICallTransferListener{
    /**
     * Implementations may throw any exception, so callers must handle the failure.
     */
    public void transferCall(String audioFile) throws Exception;
}
