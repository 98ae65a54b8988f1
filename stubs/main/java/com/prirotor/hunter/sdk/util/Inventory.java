package com.prirotor.hunter.sdk.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the inventory Google Play's billing helper answers a query with (see IabHelper):
 * the purchases the player owns, by product id.
 */
public class Inventory {
	/**
	 * Holds purchases only; unlike the sample's inventory, it keeps no product details.
	 */
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	/** Product ids of the owned purchases of one item type ("inapp" or "subs"). */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType)) {
				result.add(p.getSku());
			}
		}
		return result;
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
