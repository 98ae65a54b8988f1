/*
 * Base hooks named after a game activity's lifecycle stages, each of which only logs its own name
 * through Api.Log, so a subclass can override the hooks it needs and keep the log line for the
 * others.
 */
package com.prirotor.hunter;

import android.content.Context;
import android.content.Intent;

import com.prirotor.hunter.update.Api;

public abstract class ActivAttachOper {

	void GameActivOnCreate(Context context) {
		Api.Log("GameActivOnCreate");
	}

	void GameActivOnStart(Context context) {
		Api.Log("GameActivOnStart");
	}

	void GameActivOnPause(Context context) {
		Api.Log("GameActivOnPause");
	}

	void GameActivOnResume(Context context) {
		Api.Log("GameActivOnResume");
	}

	void GameActivOnNewIntent(Context context, Intent intent) {
		Api.Log("GameActivOnNewIntent");
	}

	/**
	 * Unlike the other hooks it receives no Context, only the request code, result code and result
	 * Intent.
	 */
	void GameActivityResult(int requestCode, int resultCode, Intent data) {
		Api.Log("GameActivityResult");
	}

	void GameActivOnStop(Context context) {
		Api.Log("GameActivOnStop");
	}

	void GameActivOnDestroy(Context context) {
		Api.Log("GameActivOnDestroy");
	}
}
