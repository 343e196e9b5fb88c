/*
 * Robolectric tests for the native game library, loaded by building the game activity before each
 * test. One test checks the payment callback through the log line it writes under libgame. The
 * other checks the APK patch routine against a patch produced by the bsdiff command found on the
 * PATH.
 */
package com.seltenix.xiyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** The game library stand-in, loaded by the game activity: the payment callback and the APK patch. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void gameActivityLoadsBundledLibrary() {
		Robolectric.buildActivity(xiyou.class).setup();
		assertEquals("game library loaded: bundled", ShadowLog.getLogsForTag("xiyou").get(0).msg);
	}

	@Test
	public void payFinishReportsSuccessToTheGame() {
		new MyPay().payFinish("order");
		assertEquals("payFinishSuccCall()", ShadowLog.getLogsForTag("libgame").get(0).msg);
	}

	@Test
	public void patchMakesTheNewApk() throws Exception {
		File oldApk = tmp.newFile("old.apk");
		File newApk = tmp.newFile("new.apk");
		File patch = new File(tmp.getRoot(), "apk.patch");
		File made = new File(tmp.getRoot(), "made.apk");
		// Repeated shared phrases give both files common content for bsdiff to diff.
		Files.write(oldApk.toPath(), "version one of the game, with its resources".repeat(50).getBytes());
		Files.write(newApk.toPath(), "version two of the game, with more resources".repeat(60).getBytes());
		Process bsdiff = new ProcessBuilder("bsdiff", oldApk.getPath(), newApk.getPath(), patch.getPath()).start();
		// bsdiff exits with 0 once the patch file is written.
		assertEquals(0, bsdiff.waitFor());

		// A return of 0 means success, and the rebuilt file must match new.apk byte for byte.
		assertEquals(0, new bsdiff().applyPatchToOldApk(oldApk.getPath(), made.getPath(), patch.getPath()));
		assertArrayEquals(Files.readAllBytes(newApk.toPath()), Files.readAllBytes(made.toPath()));
		// A patch path that does not exist must give a nonzero result.
		assertNotEquals(0, new bsdiff().applyPatchToOldApk(oldApk.getPath(), made.getPath(), tmp.getRoot() + "/none"));
	}
}
