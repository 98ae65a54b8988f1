/*
 * A single shared instance from getInst holds the platform id, the signed-in uid and sid, and the
 * billing helper. init runs first and creates mHelper. pay and the inventory query do nothing
 * before that or after release, and purchase results only arrive if the activity forwards them to
 * GameActivityResult. login only shows the buttons; toSDKLoginActivity does the actual sign-in.
 */
package com.prirotor.hunter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.prirotor.hunter.HunterUtil;
import com.prirotor.hunter.LuaCApi;
import com.prirotor.hunter.MainActivity;
import com.prirotor.hunter.SDKRelated;
import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.log.NewUserLog;
import com.prirotor.hunter.sdk.util.IabHelper;
import com.prirotor.hunter.sdk.util.IabResult;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.lib.Natives;
import com.prirotor.stubs.PlatformSignIn;

/**
 * 平台SDK操作: the game's glue to the platform's sign-in, Google billing, share and Adjust. It
 * alone finishes SDK init and login: SDKRelated's init and login flags, and MainActivity's message
 * 8 that starts the game.
 */
public class SDKOper {

	// Adjust app token of this build. It is unknown, so it stays empty and Adjust stays off.
	private static final String ADJUST_APP_TOKEN = "";

	/**
	 * Passed to launchPurchaseFlow, so it comes back with the activity result forwarded to
	 * GameActivityResult.
	 */
	private static final int PAY_REQUEST_CODE = 10001;

	// cmd of the relogin info handed to the engine (LuaCApi.getReloginSdkInfo)
	private static final int RELOGIN_CMD_TYPE = 1;

	/**
	 * Created lazily under the class lock in getInst and never reset.
	 */
	private static SDKOper inst = null;

	public IabHelper mHelper = null;

	/**
	 * Loaded in init from the Api.CURRENT_PLATFORM preference, with 0 as the default.
	 * setCurPlatform changes it in memory only.
	 */
	private int curPlatform = 0;
	/**
	 * uid and sid are filled by signIn from the account array and stay "" until a sign-in
	 * succeeds.
	 */
	private String uid = "";
	private String sid = "";
	private boolean logined = false;
	/**
	 * Set by setCollectData and passed as-is to collect; it is null until set.
	 */
	private String[] collectInfo = null;

	public static synchronized SDKOper getInst() {
		if (inst == null) {
			inst = new SDKOper();
		}
		return inst;
	}

	public static String getAdjustToken() {
		return ADJUST_APP_TOKEN;
	}

	public static String myBase64encode(String str) {
		// getBytes uses the platform default charset. NO_WRAP keeps the encoded output on a single
		// line.
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Runs on the main thread with Api.gameContx set. Init is complete once billing setup has
	 * answered, whether or not billing is available, since login does not need it.
	 */
	public void init() {
		// Api.gameContx must already be set, since both the preference read and the helper use it.
		curPlatform = PreferenceUtil.getDefaultSharedPreferences(Api.gameContx).getInt(Api.CURRENT_PLATFORM, 0);
		mHelper = new IabHelper(Api.gameContx);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Api.logE("billing setup failed: " + result.getMessage());
				}
				// Called for both outcomes, so a failed billing setup never blocks login.
				SDKRelated.getInst().setInitCompleted(true);
			}
		});
	}

	// 显示平台logo (res/drawable/sdk_logo)
	public boolean isNeedThirdLogo() {
		return true;
	}

	public void setCurPlatform(int platform) {
		curPlatform = platform;
	}

	public int getCurPlatform() {
		return curPlatform;
	}

	// 显示登录按钮, MainActivity.UpdateReceiver shows both for type 100
	public void login() {
		Intent intent = new Intent(Api.UPDATE_UI_COMPONENT);
		intent.putExtra("type", 100);
		Api.gameContx.sendBroadcast(intent);
	}

	/**
	 * Signs in on the current platform. On success the buttons go, the login log is posted and
	 * message 8 starts the game; on failure a toast, and the buttons stay for another try.
	 */
	public void toSDKLoginActivity(Context context) {
		// On failure signIn has already shown the toast and nothing else changes, so the buttons
		// stay for another try.
		if (!signIn()) {
			return;
		}
		// The local and SDKRelated flags are set before message 8 is sent, so the game it starts
		// already sees the logged-in state.
		logined = true;
		SDKRelated.getInst().setLogined(true);
		SDKRelated.getInst().setLogging(false);
		MainActivity.getIns().compShowState(View.INVISIBLE);
		NewUserLog.postMsg(context, 2);
		MainActivity.getIns().getHandler().sendEmptyMessage(8);
	}

	private boolean signIn() {
		String[] account = PlatformSignIn.signIn(getCurPlatform(), SDKRelated.getInst().getDeviceImei());
		if (account == null) {
			HunterUtil.showToastMsg("登入失敗，請重新登入");
			return false;
		}
		// The array must carry the uid and then the sid; a shorter array throws here.
		uid = account[0];
		sid = account[1];
		return true;
	}

	public boolean isLogined() {
		return logined;
	}

	// 切换帐号: signs in again and hands the new account to the engine
	public void relogin() {
		// switchUser runs only after a successful new sign-in; on failure uid and sid keep their
		// previous values.
		PlatformSignIn.signOut();
		if (signIn()) {
			SDKRelated.getInst().switchUser();
		}
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSid() {
		return sid;
	}

	public String getSdkVersion() {
		return PlatformSignIn.SDK_VERSION;
	}

	public int getReloginCmdType() {
		return RELOGIN_CMD_TYPE;
	}

	/**
	 * paymentInfo from Lua: the product id, then optionally ';' and data kept with the purchase.
	 */
	public void pay(String paymentInfo) {
		if (mHelper == null) {
			return;
		}
		// A limit of 2 keeps any further ';' inside the data. For example, "gem_100;a;b" gives
		// product "gem_100" and data "a;b"; without any ';' the data is "".
		String[] info = paymentInfo.split(";", 2);
		try {
			// Api.gameContx is cast to Activity, so it must be one.
			mHelper.launchPurchaseFlow((Activity) Api.gameContx, info[0], PAY_REQUEST_CODE,
					GoogleListener.getInstance().getOnIabPurchaseFinishedListener(), info.length > 1 ? info[1] : "");
		} catch (IabHelper.IabAsyncInProgressException e) {
			Api.logE("Error launching purchase flow. Another async operation in progress.");
		}
	}

	public void queryOwnGoogleItem() {
		if (mHelper == null) {
			return;
		}
		try {
			mHelper.queryInventoryAsync(GoogleListener.getInstance().getQueryInventoryFinishedListener());
		} catch (IabHelper.IabAsyncInProgressException e) {
			Api.logE("Error querying inventory. Another async operation in progress.");
		}
	}

	// 用户中心
	public void userCenter(String type) {
		Api.Log("userCenter " + type);
		PlatformSignIn.showAccount(Api.gameContx);
	}

	public void setCollectData(String[] info) {
		collectInfo = info;
	}

	// type 1 角色创建, 2 角色进入游戏
	public void collectData(int type) {
		// Sends whatever collectInfo was last set, even when it is null.
		PlatformSignIn.collect(type, collectInfo);
		// Type 2 also posts NewUserLog message 4.
		if (type == 2) {
			NewUserLog.postMsg(Api.gameContx, 4);
		}
	}

	public void sendLoginedServer(Context context, String server) {
		PlatformSignIn.setLoginedServer(server);
	}

	/**
	 * Shares msg through Android's share sheet, where the player picks the app, so mode (the
	 * WeChat scene) picks nothing here. Reports 0 once the sheet opens, -1 when nothing can share.
	 */
	public void wxShare(int mode, String msg) {
		Api.Log("wxShare mode " + mode);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, msg);
		try {
			// A null title leaves the chooser with its default title. Reporting 0 means the sheet
			// opened, not that anything was actually shared.
			Api.gameContx.startActivity(Intent.createChooser(send, null));
			LuaCApi.shareResult(0);
		} catch (ActivityNotFoundException e) {
			LuaCApi.shareResult(-1);
		}
	}

	public void adjustLogJava(int type, String eventToken, String extra) {
		Api.Log("adjust event " + type + " " + eventToken);
		AdjustEvent event = new AdjustEvent(eventToken);
		// With a null extra, no callback parameter is added to the event.
		if (extra != null) {
			event.addCallbackParameter("extra", extra);
		}
		Adjust.trackEvent(event);
	}

	public void adjustLogLua(String value) {
		// The type 1 only appears in the log line.
		adjustLogJava(1, value, null);
	}

	// 返回键: confirm, then exit as the engine's QuitGame does
	public void onKeyQuit() {
		new AlertDialog.Builder(Api.gameContx).setTitle(R.string.app_name).setMessage("確定要退出遊戲嗎？")
				.setPositiveButton(R.string.commit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button quits; the negative button just dismisses the
						// dialog.
						Natives.QuitGame();
					}
				}).setNegativeButton("取消", null).show();
	}

	public void release() {
		if (mHelper != null) {
			// Nulling mHelper turns pay and the inventory query into no-ops, so init must run
			// again before billing works.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	public void GameActivOnCreate(Context context) {
	}

	public void GameActivOnStart(Context context) {
	}

	public void GameActivOnPause(Context context) {
	}

	public void GameActivOnResume(Context context) {
	}

	public void GameActivOnStop(Context context) {
	}

	public void GameActivOnDestroy(Context context) {
		// The only lifecycle hook here that does anything.
		NewUserLog.postMsg(context, 5);
	}

	public void GameActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			// Forwarded whatever the request code; the helper decides whether the result belongs
			// to it.
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void GameActivOnNewIntent(Context context, Intent intent) {
	}
}
