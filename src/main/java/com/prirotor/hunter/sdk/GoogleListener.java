/*
 * Drives in-app billing around IabHelper: a successful purchase is consumed at once, a successful
 * consume sends the signed receipt to LuaCApi.verifyReceiptData, and an inventory query consumes
 * every owned in-app item. All state is static, so every listener handed out uses the one helper
 * captured on the first getInstance call. Failures go to LuaCApi.payFailLog with 1 for a purchase
 * and 2 for a consume.
 */
package com.prirotor.hunter.sdk;

import com.prirotor.hunter.LuaCApi;
import com.prirotor.hunter.sdk.util.IabHelper;
import com.prirotor.hunter.sdk.util.IabResult;
import com.prirotor.hunter.sdk.util.Inventory;
import com.prirotor.hunter.sdk.util.Purchase;
import com.prirotor.hunter.sdk.util.SkuDetails;
import com.prirotor.hunter.update.Api;

import java.util.ArrayList;

public class GoogleListener {
	private static IabHelper mIabHelper = null;
	private static IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = null;
	private static IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = null;
	private static IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = null;
	private static GoogleListener sInstance = null;
	private static SkuDetails mSkuDetails = null;
	
	public static GoogleListener getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleListener();
			// Read only when the singleton is first made; if SDKOper's helper is still null then,
			// every listener returns at once.
			mIabHelper = SDKOper.getInst().mHelper;
		}
		
		return sInstance;
	}
	
	public IabHelper.OnIabPurchaseFinishedListener getOnIabPurchaseFinishedListener() {
		// Each call builds a new listener and overwrites the static field, so the field holds only
		// the latest one.
		onIabPurchaseFinishedListener = null;
		onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	        public void onIabPurchaseFinished(IabResult result, 
	        		Purchase purchase) 
	        {	     
	        	if (mIabHelper == null) return;
	    		
	        	if (result.isFailure())
                {
	        	    LuaCApi.payFailLog(1, result.getResponse(), result.getMessage());
                    Api.logE(" pay the errcode is "+result.getResponse()+" the errmsg is "+result.getMessage());
                }
	        	else if(result.isSuccess())
	        	{
	        		try{
	        			// If another async operation is running, the purchase stays owned until
	        			// the inventory listener below consumes it on a later query.
	        			mIabHelper.consumeAsync(purchase, getOnConsumeFinishedListener());
				    }catch(IabHelper.IabAsyncInProgressException e){
				            Api.logE("Error consumeAsync. Another async operation in progress.");
				    }
	        	}

	        }
		};	
		
		return onIabPurchaseFinishedListener;
	}
	
	public IabHelper.OnConsumeFinishedListener getOnConsumeFinishedListener()
	{	
		onConsumeFinishedListener = null;
		onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	        public void onConsumeFinished(Purchase purchase, IabResult result) 
	        {
	            Api.logD("Consumption finished. Purchase: " + purchase + ", result: " + result);
	    		
	        	if (mIabHelper == null) return;
	        	
	            if (result.isFailure()) 
	            {
	            	LuaCApi.payFailLog(2, result.getResponse(), result.getMessage());
	            	Api.logE(" consume the errcode is "+result.getResponse()+" the errmsg is "+result.getMessage());
	            }
	            else if(result.isSuccess())
	            {
	                Api.logD("Consumption successful. Provisioning.");
	                // For signature S and JSON J the receipt is S, then ";", then the Base64 of J.
	                String successData = purchase.getSignature()+";"+SDKOper.myBase64encode(purchase.getOriginalJson());
                    LuaCApi.verifyReceiptData(successData);
	            }
	            
	        }
	    };
		
		return onConsumeFinishedListener;
		
	}
	
	public IabHelper.QueryInventoryFinishedListener getQueryInventoryFinishedListener()
	{
		queryInventoryFinishedListener = null;
        queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result,
	        		Inventory inv) 
	        {
	        	if (mIabHelper == null || result.isFailure())  return;
	          
	        	// Each owned "inapp" SKU gets its own consume listener; a SKU whose consumeAsync
	        	// throws is skipped for this query and the loop goes on.
	        	ArrayList<String> skuOwnedList = (ArrayList<String>)inv.getAllOwnedSkus("inapp");   
			    
			    for(int i=0 ; i<skuOwnedList.size(); ++i)
                {
                	try {
                            Purchase gasPurchase = inv.getPurchase(skuOwnedList.get(i));  
                            mIabHelper.consumeAsync(gasPurchase, getOnConsumeFinishedListener());
                    } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                    }
	            
        		}
        	}
	    };

		return queryInventoryFinishedListener;
		
	}
	
}
