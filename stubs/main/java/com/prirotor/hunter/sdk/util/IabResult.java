package com.prirotor.hunter.sdk.util;

/**
 * Stand-in for the result type of Google Play's in-app billing helper (see IabHelper): a response
 * code (0 is success) and its message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	/**
	 * Unlike the sample's IabResult, the message gets no response description appended.
	 */
	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
