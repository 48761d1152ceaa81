/*
 * Per-call callbacks that SipLayer invokes when a response's or BYE request's Call-ID matches the
 * registered key: provisional, success, redirect, client error, server error, incoming BYE and BYE
 * success.
 */
package com.garvovia.echovoicemail.protocol.sip;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;

public interface IDialogMessageProcessor
{
	public void processRinging(ResponseEvent evt);
	public void processSessionProgress(ResponseEvent evt);
	public void processInviteOK(ResponseEvent evt);
	public void processRedirection(ResponseEvent evt);
	public void processClientError(ResponseEvent evt);
	public void processBye(RequestEvent evt, ServerTransaction st);
	public void processByeOK(ResponseEvent evt);
	public void processError(ResponseEvent evt);
}
