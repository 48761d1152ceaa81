/*
 * Builds a GetProperty native call whose only nonempty argument is the enum's key.
 */
package com.garvovia.api;

public class GetProperty extends ApiCall {

	public GetProperty(PropertyName propertyName) {
		super("GetProperty",propertyName.propertyName(),"","","","");
	}
}
