/*
 * Robolectric tests for CrashHandler. Each test holds the screen's AsyncTask on a paused executor
 * and chooses when its background part runs: fully, fully with the logcat file made unrunnable, or
 * never while five seconds of main-looper time pass. The progress dialog and the activity's
 * finishing state show how each path ends.
 */
package com.seltenix.xiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The log-collection screen: LogTask runs logcat, or the task is cancelled when it takes too long. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	private final PausedExecutorService background = new PausedExecutorService();
	private CrashHandler screen;
	private ProgressDialog progress;

	@Before
	public void startByIntent() {
		// This must come before the activity is built, so the task started during setup waits in
		// this executor instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(background);
		screen = Robolectric.buildActivity(CrashHandler.class,
				new Intent(RuntimeEnvironment.getApplication(), CrashHandler.class)).setup().get();
		// The task has not run yet, so the latest dialog is still the progress dialog.
		progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("log", shadowOf(progress).getMessage());
	}

	@Test
	public void logCollectedThenScreenCloses() {
		background.runAll();
		// The results are posted back to the main looper, so it must be idled after the background
		// work for the dialog to close.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("crash").stream().anyMatch(log -> log.msg.equals("doInBackground end")));
		assertFalse(progress.isShowing());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void logcatThatCannotStartIsToastedThenScreenCloses() {
		File logcat = new File("stubs/logcat");
		// Clearing execute permission for everyone makes starting this file fail. The finally
		// restores it so later tests can run it.
		assertTrue(logcat.setExecutable(false, false));
		try {
			background.runAll();
		} finally {
			logcat.setExecutable(true, false);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("logcat"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unfinishedTaskIsCancelledAndAlertShown() {
		// The background part never runs here, so only delayed main-looper work fires within these
		// five seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(progress.isShowing());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("获取log失败", shadowOf(alert).getMessage());
		assertTrue(alert.isShowing());
		assertTrue(ShadowLog.getLogsForTag("crash").stream().anyMatch(log -> log.msg.equals("onCancelled")));
		// The screen stays open while the failure alert is showing.
		assertFalse(screen.isFinishing());
	}
}
