/*
 * Tests how the update code places game files on disk and reacts to package broadcasts. It drives
 * VersionCheck, DecompressingFile, Api and ApkBroadCastReceiver directly on the test thread.
 * Results are read from files, shared preferences and the newest broadcast of a given action,
 * whose SoftwareInfo extra carries the result text.
 */
package com.prirotor.hunter.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 4, 6 (unzip) and 16: resource preparation, patch unzip placement, the package receiver. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndResourcesTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Device.prepare(app);
		// Api.isAppFirstRun and the save flag outlive a single test, so both are set on every run.
		// Save flag 0 is the placement the unzip test expects first.
		Api.isAppFirstRun = false;
		Api.setSaveFlag(app, 0);
	}

	@Test
	public void firstRunDeletesOldFilesAndCopiesAssetsZipAgainOnSizeMismatch() throws IOException {
		String gameDir = Api.getGameDir(app);
		File old = new File(gameDir, "mylibs/old.so");
		old.getParentFile().mkdirs();
		old.createNewFile();
		// With the stored version at "0", deleOldFiles is expected to remove the old library and
		// copy assets.zip.
		PreferenceUtil.getDefaultEditor(app).putString(Api.CURRENTVERSION, "0").commit();

		new VersionCheck(app).deleOldFiles();

		File zip = new File(gameDir, "myAssets/assets.zip");
		// The packaged asset's size is the measure: the copy must have exactly that many bytes.
		long size = VersionCheck.getAssetsFileSize(app, "assets.zip");
		assertTrue(size > 0);
		assertFalse(old.exists());
		assertEquals(size, zip.length());
		assertEquals("success", lastInfo("copynewresprogress"));

		// A later run finds a damaged copy: the folder is deleted and the zip copied again.
		PreferenceUtil.getDefaultEditor(app).putString(Api.CURRENTVERSION, "1.0.1").commit();
		// A single byte leaves a 1-byte zip whose length no longer equals size. The next run must
		// then copy it again and wipe myAssets, stale.txt included.
		try (FileOutputStream out = new FileOutputStream(zip)) {
			out.write(1);
		}
		File stale = new File(gameDir, "myAssets/stale.txt");
		stale.createNewFile();
		new VersionCheck(app).deleOldFiles();
		assertEquals(size, zip.length());
		assertFalse(stale.exists());
	}

	@Test
	public void patchEntriesUnderSdcardGoToTheGameDirWithSaveFlag0ElseTheDataDir() throws IOException {
		String dataDir = app.getApplicationInfo().dataDir;
		Configs.checkPatch = 1;
		// The bare sdcard/ folder entry is included too. With save flag 0, sdcard/res/a.png lands
		// at gameDir/res/a.png with the prefix dropped, while lib/b.so goes under the data dir.
		unzip("p1.zip", "sdcard/", "sdcard/res/a.png", "lib/b.so");
		assertTrue(new File(Api.getGameDir(app), "res/a.png").isFile());
		assertTrue(new File(dataDir, "lib/b.so").isFile());
		assertEquals("success", lastInfo("update.data.decompress"));
		assertFalse(new File(Api.getUpdateDir(app)).exists());

		// With save flag 1, entries under sdcard/ go under the data dir instead.
		Api.setSaveFlag(app, 1);
		unzip("p2.zip", "sdcard/res/c.png");
		assertTrue(new File(dataDir, "res/c.png").isFile());
		assertEquals("success", lastInfo("update.data.decompress"));
	}

	@Test
	public void ownPackageReplacedOrRemovedClearsCurrentVersion() {
		String own = "package:" + app.getPackageName();
		// Each row holds an action, a data URI and the expected outcome. Only a replace or remove
		// that names this app's own package drops CURRENTVERSION.
		String[][] cases = { { Intent.ACTION_PACKAGE_ADDED, own, "kept" },
				{ Intent.ACTION_PACKAGE_REPLACED, "package:other.app", "kept" },
				{ Intent.ACTION_PACKAGE_REPLACED, own, "cleared" }, { Intent.ACTION_PACKAGE_REMOVED, own, "cleared" } };
		for (String[] c : cases) {
			// The version is written before every row, so each case starts with the key present.
			PreferenceUtil.getDefaultEditor(app).putString(Api.CURRENTVERSION, "1.0.5").commit();
			// As the system delivers it to the receiver the manifest declares.
			new ApkBroadCastReceiver().onReceive(app, new Intent(c[0], Uri.parse(c[1])));
			assertEquals(c[0] + " " + c[1], c[2].equals("kept"),
					PreferenceUtil.getDefaultSharedPreferences(app).contains(Api.CURRENTVERSION));
		}
	}

	/**
	 * Builds a zip in the update dir whose file entries hold their own names as bytes. Names
	 * ending in / are folder entries and get no data. The method then runs DecompressingFile
	 * synchronously on a one-item list naming that zip.
	 */
	private void unzip(String name, String... entries) throws IOException {
		File zip = new File(Api.getUpdateDir(app), name);
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				if (!entry.endsWith("/")) {
					out.write(entry.getBytes());
				}
				out.closeEntry();
			}
		}
		SoftwareInfo info = new SoftwareInfo();
		info.setName(name);
		ArrayList<SoftwareInfo> list = new ArrayList<SoftwareInfo>();
		list.add(info);
		new DecompressingFile(list, app).run();
	}

	private String lastInfo(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches from the newest broadcast back, so the latest result of that action wins. Gives
		// null when none was sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return ((SoftwareInfo) sent.get(i).getSerializableExtra("software")).getInfo();
			}
		}
		return null;
	}

	@Test
	public void roleIdOfMoreThan16CharactersIsReadBackWhole() {
		// 22 characters, six past 16.
		String id = "1234567890123456789012";
		Api.saveRoleId(app, id);
		Device.waitUntil("the role id", () -> id.equals(Api.getRoleId(app)), 5000);
	}

	@Test
	public void missingPackageInPatchModeIsReportedAsFailed() {
		Configs.checkPatch = 1;
		SoftwareInfo info = new SoftwareInfo();
		info.setName("missing.zip");
		ArrayList<SoftwareInfo> list = new ArrayList<SoftwareInfo>();
		list.add(info);
		// No missing.zip exists in the update dir, so the expected result text is "false".
		new DecompressingFile(list, app).run();
		assertEquals("false", lastInfo("update.data.decompress"));
	}
}
