/*
 * Walks MainActivity.checkMemory through three storage states by changing the external storage
 * state and free space on the device. A later run with save flag 0 and no SD card must stop the
 * game. A read-only SD card must warn that updates cannot be saved. A first run with no card must
 * pick save flag 1 and warn about low internal space. Each step checks the newest dialog's title
 * and message through assertDialog, which then clears the recorded dialogs.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the save flag chosen on the first run and MainActivity.checkMemory's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StorageCheckTest {

	@Test
	public void storageCheckWarnsOrStops() {
		Application app = RuntimeEnvironment.getApplication();
		StandInServers.start();
		Device.prepare(app);
		// Clears an activity left behind by an earlier test in the same JVM, so the launch below
		// records its own activity.
		MainApplication.getApplication().setCurrentActivity(null);
		// A later run (currentversion set) with save flag 0 and no SD card: the game cannot go on.
		PreferenceUtil.getDefaultEditor(app).putString(Api.CURRENTVERSION, "1.0.0").putInt(Api.SAVE_FLAG, 0).commit();
		Device.setExternalState(Environment.MEDIA_REMOVED);
		// The launch itself runs the check, so the missing-SD-card dialog must already exist when
		// launch returns.
		Device.launch(true);
		assertDialog("錯誤提示", "很抱歉!由於缺少SDCARD，程序無法繼續運行！");

		// An SD card that is there but not writable.
		Device.setExternalState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// This calls the check again on the same MainActivity instance, this time without a
		// relaunch.
		MainActivity.getIns().checkMemory();
		assertDialog("更新提示", "SDCARD未安装，无法保存更新文件！");

		// First run without SD card: save flag 1 (the data dir), where 100 MB is short of room.
		Device.setExternalState(Environment.MEDIA_REMOVED);
		Device.setFreeMb(100, 1024);
		// seletSaveFlag is called under its own name and picks flag 1 when no card is present.
		MainActivity.getIns().seletSaveFlag();
		assertEquals(1, Api.getSaveFlag(app));
		MainActivity.getIns().checkMemory();
		assertDialog("温馨提示", "您的內置存儲設備可用空間過小，建議清理空間后重啟手機，若繼續可能帶來不可預知的問題!");
	}

	/**
	 * Reads the newest dialog and then resets ShadowAlertDialog, so the next call cannot match a
	 * dialog from the step before.
	 */
	private static void assertDialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		ShadowAlertDialog.reset();
	}
}
