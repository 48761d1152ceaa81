/*
 * Callbacks that CallTransferer invokes when the transfer call succeeds, fails or ends.
 */
package com.garvovia.echovoicemail.call.processing;

public interface ITransferStateListener {

	public void transferSuccessful();
	public void transferUnsuccessful();
	public void transferFinished();
}
