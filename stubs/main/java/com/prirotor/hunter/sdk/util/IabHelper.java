package com.prirotor.hunter.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Google Play's in-app billing helper (IabHelper of the Play billing sample), whose
 * billing service cannot be had here. It keeps the player's owned purchases itself and answers
 * as Play does for a player who pays nothing: setup succeeds, every purchase flow ends unpaid
 * (cancelled), and the inventory holds nothing. Only a test's own call to addOwnedPurchase puts
 * an owned purchase in it; consuming removes it. As with the real helper, answers come on the
 * main thread, one asynchronous operation runs at a time, and a disposed helper answers nothing.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private final Handler mHandler;
	private final Map<String, Purchase> mOwned = new LinkedHashMap<String, Purchase>();
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context ctx) {
		mHandler = new Handler(ctx.getMainLooper());
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// Unlike the billing sample's helper, no billing service is bound and a second setup call
		// is not refused; setup always reports success.
		mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	/** No payment is ever made here: the flow ends as Play's does when the player leaves unpaid. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		// The listener is called from a task posted to the main thread, not from
		// handleActivityResult after the purchase screen returns, as in the sample.
		answer(() -> listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null));
	}

	/** The stand-in opens no purchase screen, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		final Inventory inv = new Inventory();
		for (Purchase p : mOwned.values()) {
			inv.addPurchase(p);
		}
		answer(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv));
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		final boolean owned = mOwned.remove(purchase.getSku()) != null;
		answer(() -> listener.onConsumeFinished(purchase, owned
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku())));
	}

	public void disposeWhenFinished() {
		mDisposed = true;
	}

	/** For tests only: a purchase paid earlier on the store and not yet consumed. */
	public void addOwnedPurchase(Purchase purchase) {
		mOwned.put(purchase.getSku(), purchase);
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// Unlike the sample, an async operation starts without first checking that setup has
		// completed.
		checkNotDisposed();
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void answer(final Runnable listenerCall) {
		mHandler.post(() -> {
			mAsyncInProgress = false;
			if (!mDisposed) {
				listenerCall.run();
			}
		});
	}
}
