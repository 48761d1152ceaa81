/*
 * Maps each property the application reads from the native API to the key string that GetProperty
 * sends.
 */
package com.garvovia.api;

public enum PropertyName {
	
	VERSION("c_version"),
	LOG_PATH("c_system_storage_dir_logpath"),
	CONFIG_PATH("c_configpath"),
	LOG_ENABLED("c_system_log_services_sip");
	
	private String propertyName;
	
	PropertyName(String property) {
		propertyName = property;
	}

	public String propertyName() {
		return propertyName;
	}
}
