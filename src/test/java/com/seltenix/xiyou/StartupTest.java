/*
 * End-to-end tests of the Startup launcher against UpdateServer, which serves whatever each test
 * writes into its temporary update folder. "version" holds key=value; settings such as
 * APK_VERSION, RES_URL, SO_VERSION and SO_URL. "reslist" names resource packs, and the zips carry
 * pack files or the game library. Each test writes these files, then starts Startup through run().
 * The main looper is pumped in real time until a condition holds. The test then checks files under
 * XIYOURes on the card, stored preferences, toasts and the next started intent.
 */
package com.seltenix.xiyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.seltenix.xiyou.main.R;
import com.seltenix.xiyou.util.PreferencesUtils;
import com.seltenix.xiyou.util.ResourceUtils;

import game.Game;

import org.eclipse.jetty.server.Server;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import phone.UpdateServer;

/** The launcher, run through Startup on the update-server stand-in with each test's own files. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Matched literally against the toast text, so it must equal Startup's message character for
	 * character.
	 */
	private static final String DOWNLOAD_FAILED = "亲，下载失败哦，麻烦检查一下网络连接情况或SDCard空间是否足够！";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private File update;
	private String url;
	private File res;

	@Before
	public void device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A mounted card with 2^19 of 2^20 blocks free, so the low-space warning stays away unless
		// a test resets these stats.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		update = tmp.newFolder("update");
		// The trailing slash lets each served file name be appended directly.
		url = "http://127.0.0.1:" + UpdateServer.port(app) + "/";
		res = new File(Environment.getExternalStorageDirectory(), "XIYOURes");
	}

	@Test
	public void firstRunCopiesUpdatesAndEntersTheGame() throws Exception {
		version("APK_VERSION=1;RES_URL=" + url + "reslist;SO_VERSION=2;SO_URL=" + url + "game.zip;");
		// The newline before pack2 is part of the text Startup must parse. Later checks expect
		// both packs to be extracted.
		serve("reslist", "pack1=" + url + "pack1.zip;\npack2=" + url + "pack2.zip;");
		// Entries come as name and content pairs. A folder entry comes first, then the file inside
		// it.
		serveZip("pack1.zip", "pack1/", "", "pack1/map.txt", "map");
		serveZip("pack2.zip", "pack2/", "", "pack2/sound.txt", "sound");
		// The libgame.so the JVM itself loads, so the game activity can later load the updated
		// copy for real.
		File library = new File(System.getProperty("java.library.path"), "libgame.so");
		// game.zip carries the library plus an "app" file whose text must end up at
		// XIYOURes/100/app.
		serveZip("game.zip", "libgame.so", Files.readAllBytes(library.toPath()), "app", "SO_VERSION=2;");
		Thread main = Thread.currentThread();
		List<URI> onMainThread = new ArrayList<>();
		ProxySelector system = ProxySelector.getDefault();
		// Every URI requested from the test's main thread, which is the main looper thread, is
		// recorded. The list must stay empty.
		ProxySelector.setDefault(new ProxySelector() { // asked on the thread that connects
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == main)
					onMainThread.add(uri);
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		Intent game;
		try {
			game = run(() -> shadowOf(app).peekNextStartedActivity() != null);
		} finally {
			// The default selector is restored even on failure, so later tests connect normally.
			ProxySelector.setDefault(system);
		}

		assertEquals("no request on the main thread", List.of(), onMainThread);

		assertTrue(new File(res, ".nomedia").exists());
		// Nothing served holds full/readme.txt, so this file comes from the app itself during the
		// first-run copy.
		assertEquals("full resources\n", read(new File(res, "full/readme.txt")));
		// APP_VERSION 1 records that the first-run copy is done.
		assertEquals(1, PreferencesUtils.getInt(app, "APP_VERSION"));
		assertEquals("map", read(new File(res, "pack1/map.txt")));
		assertEquals("sound", read(new File(res, "pack2/sound.txt")));
		// The fetched packs are listed here, so a later run can skip them (see
		// listedPackIsNotFetchedAgain).
		String listed = read(new File(res, "clientResVersion.ini"));
		assertTrue(listed, listed.contains("pack1=" + url + "pack1.zip;") && listed.contains("pack2="));
		File updated = new File(app.getFilesDir(), Startup.SO_FILE_NAME);
		assertArrayEquals(Files.readAllBytes(library.toPath()), Files.readAllBytes(updated.toPath()));
		assertEquals("SO_VERSION=2;", read(new File(res, "100/app")));
		assertEquals(2, PreferencesUtils.getInt(app, Startup.KEY_NAME_SO_VER));
		// The temporary download folder must be gone once updating finishes.
		assertFalse(new File(res, "download").exists());
		assertEquals(Game.mainActivityName, game.getComponent().getClassName());

		// Starting the game with the same intent must load the updated library from the files
		// directory, not the bundled one.
		Robolectric.buildActivity(xiyou.class, game).setup();
		assertEquals("game library loaded: " + updated.getAbsolutePath(), ShadowLog.getLogsForTag("xiyou").get(0).msg);
	}

	@Test
	public void failedCopyOrUnzipIsNotRecordedAsDone() throws Exception {
		version("APK_VERSION=1;RES_URL=" + url + "reslist;");
		File blocked = new File(res, "100/app");
		// A directory at the settings file's path makes writing that file fail.
		blocked.mkdirs(); // the settings file cannot be written
		String copyFailed = "亲，初始化数据失败了，请检查SD卡后重启再试试！";
		run(() -> ShadowToast.showedToast(copyFailed));
		assertTrue(ShadowToast.showedToast(copyFailed));
		// -1 means never saved, so the failed copy leaves the first-run copy pending.
		assertEquals(-1, PreferencesUtils.getInt(app, "APP_VERSION"));

		// Second run: the copy now succeeds, but the pack served is not a valid zip.
		blocked.delete();
		serve("reslist", "pack1=" + url + "pack1.zip;");
		serve("pack1.zip", "not a zip archive");
		String unzipFailed = "亲，不好意思啊，压缩文件有问题，请重启后再试试！";
		run(() -> ShadowToast.showedToast(unzipFailed));
		assertTrue(ShadowToast.showedToast(unzipFailed));
		assertEquals(1, PreferencesUtils.getInt(app, "APP_VERSION"));
		// The bad pack is not listed, so it stays pending, and the game is not started.
		assertFalse(new File(res, "clientResVersion.ini").exists());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void newerApkIsDownloadedAndInstalled() throws Exception {
		version("APK_VERSION=2;APK_URL=" + url + "new.apk;");
		byte[] apk = new byte[100000];
		// A seeded Random gives the same 100000 bytes each run. The final check needs every byte
		// to arrive in place.
		new Random(1).nextBytes(apk);
		Files.write(new File(update, "new.apk").toPath(), apk);

		Intent install = run(() -> shadowOf(app).peekNextStartedActivity() != null);

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is saved under XIYOURes/download and the install intent points at that file.
		assertEquals(new File(res, "download/new.apk").getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void failedDownloadShowsToast() throws Exception {
		// Nothing named missing.apk is in the update folder, so the server cannot supply it.
		version("APK_VERSION=2;APK_URL=" + url + "missing.apk;");
		run(() -> ShadowToast.showedToast(DOWNLOAD_FAILED));
		assertTrue(ShadowToast.showedToast(DOWNLOAD_FAILED));
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void noSdCardShowsToast() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String tip = app.getString(R.string.tip_findsdcard_fail);
		run(() -> ShadowToast.showedToast(tip));
		assertTrue(ShadowToast.showedToast(tip));
		// Without a card, nothing may be created under XIYOURes.
		assertFalse(res.exists());
	}

	@Test
	public void noNetworkShowsToast() throws Exception {
		// A null active network means the device is offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String tip = app.getString(R.string.tip_connection_fail);
		run(() -> ShadowToast.showedToast(tip));
		assertTrue(ShadowToast.showedToast(tip));
		assertFalse(res.exists());
	}

	@Test
	public void versionsShownAndMissingVersionInfoShowsToast() throws Exception {
		// Removing the registered stats leaves no room on the card.
		ShadowStatFs.reset(); // no room on the card: a warning, then on
		// The stored SO version must appear as the sub-version.
		PreferencesUtils.putInt(app, Startup.KEY_NAME_SO_VER, 5);
		String tip = app.getString(R.string.tip_connection_fail);
		// Built without run(), so no update server is listening and the version request cannot
		// succeed.
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		runUntil(() -> ShadowToast.showedToast(tip));

		assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_tosmall_space)));
		assertTrue(ShadowToast.showedToast(tip));
		assertEquals("主版本：1", ((TextView) startup.findViewById(R.id.textViewMainVersion)).getText().toString());
		assertEquals("子版本：5", ((TextView) startup.findViewById(R.id.textViewSubVersion)).getText().toString());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void backKeyCancelKeepsTheApp() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		startup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("退出游戏", shadowOf(dialog).getTitle());
		// The negative button of the exit dialog must only dismiss it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(startup.isFinishing());
		String tip = app.getString(R.string.tip_connection_fail);
		runUntil(() -> ShadowToast.showedToast(tip));
		assertTrue("the app goes on", ShadowToast.showedToast(tip));
	}

	@Test
	public void listedPackIsNotFetchedAgain() throws Exception {
		// Preset as if the first-run copy is done and pack1 was fetched before.
		PreferencesUtils.putInt(app, "APP_VERSION", 1);
		res.mkdirs();
		Files.write(new File(res, "clientResVersion.ini").toPath(), ("pack1=" + url + "pack1.zip;").getBytes());
		version("APK_VERSION=1;RES_URL=" + url + "reslist;SO_VERSION=1;SO_URL=" + url + "game.zip;");
		serve("reslist", "pack1=" + url + "pack1.zip;pack2=" + url + "pack2.zip;");
		serveZip("pack2.zip", "pack2/", "", "pack2/sound.txt", "sound");

		Intent game = run(() -> shadowOf(app).peekNextStartedActivity() != null);

		assertEquals(xiyou.class.getName(), game.getComponent().getClassName());
		assertTrue(new File(res, "pack2/sound.txt").exists());
		// pack1.zip is never served, so no download-failure toast proves pack1 was not requested
		// again.
		assertFalse(ShadowToast.showedToast(DOWNLOAD_FAILED));
		shadowOf(app).getNextStartedActivity();
		// Taking the game intent first means a second one would show up here.
		assertNull("the game is started once", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void soVersionThatIsNoNumberEntersTheGame() throws Exception {
		// Nothing is served at game.zip. The run must still reach the game, keep 100/app as in the
		// assets and record SO version 1.
		version("APK_VERSION=1;SO_VERSION=abc;SO_URL=" + url + "game.zip;");
		Intent game = run(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(xiyou.class.getName(), game.getComponent().getClassName());
		assertEquals(ResourceUtils.geFileFromAssets(app, "100/app"), read(new File(res, "100/app")));
		assertFalse(new File(app.getFilesDir(), Startup.SO_FILE_NAME).exists());
		assertEquals(1, PreferencesUtils.getInt(app, Startup.KEY_NAME_SO_VER));
	}

	/** Starts the launcher with the update server up, runs it until done; the next started intent. */
	private Intent run(BooleanSupplier done) throws Exception {
		// Started per run and stopped in finally, so the port is free for the next run in the same
		// test.
		Server server = UpdateServer.start(app, update);
		try {
			Robolectric.buildActivity(Startup.class).setup();
			runUntil(done);
			// peek leaves the intent queued, so callers can still take it with
			// getNextStartedActivity.
			return shadowOf(app).peekNextStartedActivity();
		} finally {
			server.stop();
		}
	}

	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Capped at 30 seconds of real time. On timeout it returns without failing, leaving the
		// caller's assertions to fail.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			// Sleeping lets background threads progress in real time. idleFor then advances the
			// looper clock by the same 50 ms, so delayed posts come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private void version(String content) throws Exception {
		serve("version", content);
	}

	private void serve(String name, String content) throws Exception {
		Files.write(new File(update, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** A zip of name and content pairs (content a String or byte[]); a name ending in / is a folder. */
	private void serveZip(String name, Object... entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(update, name)))) {
			// Arguments are read two at a time, so an odd count throws. Folder entries given ""
			// write zero bytes.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static String read(File file) throws Exception {
		// Decoded as UTF-8, matching how serve and serveZip encode text.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
