/*
 * Launches the game activity, sets up a connected mobile network through Robolectric shadows, and
 * sends handler message 2 twice. With the wap extra info it expects the update text to ask for an
 * APN switch and an alert naming the current network; after only the extra info is changed to the
 * net one, the same message moves the text on to the next step.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.update.Configs;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 8: with istonetapn 1, a wap APN asks the player to switch; any other network goes on. */
@RunWith(RobolectricTestRunner.class)
public class ApnCheckTest {

	@Test
	public void wapApnAsksToSwitchOtherwiseTheGameGoesOn() {
		StandInServers.start();
		Context app = RuntimeEnvironment.getApplication();
		Device.prepare(RuntimeEnvironment.getApplication());
		GameActivity activity = Device.launch(true).get();
		TextView info = activity.findViewById(R.id.textView_updateinfo);
		// The setting and the network are both changed after launch, so only the handler messages
		// sent below run against them.
		Configs.setIsToNetAPN(1);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA, true, NetworkInfo.State.CONNECTED);
		// The extra info carries the APN name; it is changed later on this same NetworkInfo
		// object, which stays the active network throughout.
		shadowOf(network).setExtraInfo("3gwap");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(network);

		MainActivity.getIns().getHandler().sendEmptyMessage(2);
		Device.idle();
		assertEquals("需要切换APN", info.getText().toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您当前網絡是3gwap，遊戲需要在3gnet或WIFI網絡下运行。", shadowOf(dialog).getMessage().toString());

		shadowOf(network).setExtraInfo("3gnet");
		// The same message as before is sent, so the only difference between the two outcomes is
		// the extra info.
		MainActivity.getIns().getHandler().sendEmptyMessage(2);
		Device.idle();
		assertEquals("正在初始化資源包...", info.getText().toString());
	}
}
