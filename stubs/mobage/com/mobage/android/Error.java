/*
 * Stand-in for the social platform SDK's Error (the SDK is not served): a code and a description.
 */
package com.mobage.android;

public class Error {
	private final int mCode;
	private final String mDescription;

	public Error(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	@Override
	public String toString() {
		return "Error(" + mCode + ": " + mDescription + ")";
	}
}
