/*
 * Callback taking a call key; both services here end and remove that call.
 */
package com.garvovia.echovoicemail;

public interface CallTimeListener
{
	void processCallTimeExceeded(String key);
}
