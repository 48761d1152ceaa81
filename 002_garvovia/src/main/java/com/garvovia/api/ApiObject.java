/*
 * Loads the two native libraries once and forwards named calls with five string arguments to
 * native code, returning its string reply. getInstance keeps one lazily built instance, and
 * callMethod and finish are synchronized on it.
 */
package com.garvovia.api;

public class ApiObject {
	public native void init();
	public synchronized native String callMethod(String name,String param1,String param2,String param3,String param4,String param5);
	public synchronized native void finish();
	
	private static ApiObject instance = null;
	
	public static ApiObject getInstance() throws UnsatisfiedLinkError {
		if (instance == null) {
			instance = new ApiObject();
		}
		return instance;
	}
	
	/**
	 * A failure to load a library is rethrown as UnsatisfiedLinkError, keeping the original
	 * message text. init runs only after both libraries have loaded.
	 */
	private ApiObject() throws UnsatisfiedLinkError {
		try {
			System.loadLibrary("api");
			System.loadLibrary("javaapi");
			init();
		} catch (UnsatisfiedLinkError ex) {
			throw new UnsatisfiedLinkError("Can't load API libraries " + ex.getMessage());
		}
	}
	
	public String proxyCall(ApiCall call) {
		String result = callMethod(call.getMethod(), call.getParameter1(), 
				call.getParameter2(), call.getParameter3(), call.getParameter4(), 
				call.getParameter5());
		call = null;
		return result;
	}
	
	public static void main(String[] args) {
		ApiObject o = new ApiObject();
		o.init();
		o.finish();
	}
}
