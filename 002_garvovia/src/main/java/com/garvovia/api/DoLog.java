/*
 * Packages a log message as a DoLog native call with fixed leading arguments.
 */
package com.garvovia.api;

public class DoLog extends ApiCall {

	public DoLog(String msg) {
		super("DoLog","0","12","SYSTEM",msg,"1|1");
	}

}
