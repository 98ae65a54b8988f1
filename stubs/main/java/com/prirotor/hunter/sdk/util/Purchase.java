package com.prirotor.hunter.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Google Play in-app purchase (see IabHelper): the purchase JSON as the store
 * signed it, its signature, and the product id ("productId") read from that JSON.
 */
public class Purchase {
	private final String mItemType;
	private final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Only productId is read, where the sample's Purchase also reads the order id, token,
		// purchase time, state and developer payload.
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
		mSignature = signature;
	}

	String getItemType() {
		return mItemType;
	}

	String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
