package com.prirotor.stubs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stands in for the platform's sign-in service (the account SDK behind the two login buttons:
 * platform 5 and platform 4), which is not part of this build. It signs the player in at once:
 * the account id is made from the platform and the device, so one device keeps its account per
 * platform, and every sign-in gets a new session token. It signs out, shows the account in its
 * user centre, and keeps the role data and the logged-in server the game reports to it.
 */
public class PlatformSignIn {
	public static final String SDK_VERSION = "platform-signin-standin-1";

	private static String account = null;
	private static String loginedServer = "";
	private static String roleData = "";

	/**
	 * Signs in on platform 4 or 5 and returns {account id, session token}; null (failed) for any
	 * other platform, which the service does not offer.
	 */
	public static synchronized String[] signIn(int platform, String device) {
		if (platform != 4 && platform != 5) {
			return null;
		}
		account = platform + "_" + UUID.nameUUIDFromBytes((platform + "|" + device).getBytes())
				.toString().replace("-", "").substring(0, 16);
		return new String[] { account, UUID.randomUUID().toString().replace("-", "") };
	}

	public static synchronized void signOut() {
		account = null;
	}

	/** Role data the game reports: type 1 role created, 2 role entered the game. */
	public static synchronized void collect(int type, String[] info) {
		roleData = type + ":" + (info == null ? "" : TextUtils.join(";", info));
	}

	public static synchronized void setLoginedServer(String server) {
		loginedServer = server;
	}

	/** The user centre: the signed-in account with its server and last reported role. */
	public static synchronized void showAccount(Context context) {
		new AlertDialog.Builder(context).setTitle("帳號中心")
				.setMessage(account == null ? "未登入" : "帳號: " + account + "\n伺服器: " + loginedServer + "\n角色: " + roleData)
				.setPositiveButton("確定", null).show();
	}
}
