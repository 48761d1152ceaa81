/*
 * Callback contract that the SIP layer calls once per incoming request, chosen by its method, and
 * for the two REGISTER outcomes it forwards, 200 OK and a 401 challenge. Each request handler gets
 * the event and the server transaction the stack attached to it; the implementations shown create
 * their own transaction when that one is null.
 */
package com.garvovia.echovoicemail.core;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;

public interface ISipMessageProcessor {
	
	public abstract void processInvite(RequestEvent evt, ServerTransaction st);
	public abstract void processAck(RequestEvent evt, ServerTransaction st);
	public abstract void processBye(RequestEvent evt, ServerTransaction st);
	
	public abstract void processCancel(RequestEvent evt, ServerTransaction st);
	public abstract void processUpdate(RequestEvent evt, ServerTransaction st);
	public abstract void processNotify(RequestEvent evt, ServerTransaction st);
	public abstract void processInfo(RequestEvent evt, ServerTransaction st);
	public abstract void processMessage(RequestEvent evt, ServerTransaction st);
	public abstract void processUnknown(RequestEvent evt, ServerTransaction st);
	
	/**
	 * Called only for 2xx responses whose CSeq method is REGISTER; other responses go to
	 * per-dialog handlers instead.
	 */
	public abstract void processRegisterOK(ResponseEvent evt);
	public abstract void processUnauthorized(ResponseEvent evt);
}
