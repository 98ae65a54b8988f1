/*
 * Passes a request for a text-input dialog to a Handler as message 1, carrying the old text, the
 * input type and the length limit. The handler is static, so the last one given serves every
 * instance; with none set, requests are dropped.
 */
package com.prirotor.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.prirotor.hunter.update.Api;

public class InputHandler {
	public static Handler handler = null;

	public InputHandler() {

	}

	public InputHandler(Handler handler) {
		InputHandler.handler = handler;
	}

	public void showEditTextDialog(String oldmsg, int inputType, int inputNum) {
		Api.Log("oldmsg = " + oldmsg);
		Message msg;
		if (handler != null) {
			msg = handler.obtainMessage();
			msg.what = 1; /* input mode */

			/* Prepare the message */
			Bundle bdl = new Bundle();
			bdl.putCharSequence("OLDMSG", oldmsg);
			bdl.putInt("inputType", inputType);
			bdl.putInt("inputNum", inputNum);
			msg.setData(bdl);
			handler.sendMessage(msg);
		}
	}
}
