package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device: starts the app the way a user does and prints what the user sees.
 * It holds no app logic. The device has an SD card, a network and room on the card unless
 * -Dphone.sdcard=removed or -Dphone.network=off says otherwise; it serves the update folder
 * (stubs/update, or -Dphone.update=DIR) as the update server, starts the launcher activity (or
 * -Dphone.start=NAME by intent), runs the main looper in real time and starts each activity the
 * app starts, as the system would. -Dphone.back=cancel|confirm presses the back key once the
 * screen shows, then that button of the dialog. It stops when the game activity has loaded its
 * library, when the app waits on a toast or dialog with nothing more to do, or after a time limit.
 * Run: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	private static final long TIME_LIMIT_MS = 120000;
	private static final long QUIET_MS = 5000;
	private static final String GAME_ACTIVITY = game.Game.mainActivityName;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Dialog> openDialogs = new ArrayList<>();
	private Activity activity;
	private int toastsSeen;
	private int dialogsSeen;
	private boolean gameRunning;
	private boolean textChanged;

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(System.getProperty("phone.sdcard", Environment.MEDIA_MOUNTED));
		// The card always reports these fixed block counts, so free space never shrinks as the app
		// writes files, unlike a real device.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		if ("off".equals(System.getProperty("phone.network"))) {
			shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		}
		Server server = UpdateServer.start(app, new File(System.getProperty("phone.update", "stubs/update")));
		try {
			String start = System.getProperty("phone.start");
			launch(start == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
					: new Intent().setClassName(app, start.contains(".") ? start : app.getPackageName() + "." + start));
			report();
			String back = System.getProperty("phone.back");
			if (back == null || !pressBack("confirm".equals(back))) {
				runLooper();
			}
		} finally {
			server.stop();
		}
	}

	private void runLooper() throws Exception {
		long now = System.currentTimeMillis();
		long end = now + TIME_LIMIT_MS;
		long lastEvent = now;
		while (now < end) {
			Thread.sleep(50);
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			now = System.currentTimeMillis();
			if (runTasks()) {
				lastEvent = now;
			}
			if (gameRunning) {
				System.out.println("[phone] the game is running: stop");
				return;
			}
			if (activity.isFinishing()) {
				System.out.println("[phone] " + activity.getClass().getSimpleName() + " closed: stop");
				return;
			}
			if ((toastsSeen > 0 || dialogsSeen > 0) && now - lastEvent > QUIET_MS) {
				System.out.println("[phone] the app waits with nothing more to do: stop");
				return;
			}
		}
		System.out.println("[phone] time limit reached: stop");
	}

	/** Runs the main looper's due tasks one at a time, reporting after each; true when anything changed. */
	private boolean runTasks() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean changed = report();
		while (!looper.isIdle()) {
			looper.runOneTask();
			changed |= report();
		}
		return changed;
	}

	/** Presses the back key, then a button of the dialog; true when the app quit. */
	private boolean pressBack(boolean confirm) {
		System.out.println("[phone] press the back key");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		report();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView button = dialog.getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		System.out.println("[phone] press " + button.getText());
		if (confirm) { // the app quits with System.exit: end the run here instead of the test JVM
			// On a real device System.exit ends the app's process. Here the exit becomes a
			// SecurityException caught below, and the run continues in the same JVM.
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(java.security.Permission permission) {
				}

				public void checkExit(int status) {
					throw new SecurityException("System.exit(" + status + ")");
				}
			});
		}
		try {
			button.performClick();
			runTasks();
		} catch (SecurityException exit) {
			System.setSecurityManager(null);
			report();
			System.out.println("[phone] the app quit the process with " + exit.getMessage() + ": stop");
			return true;
		}
		return false;
	}

	private void launch(Intent intent) throws Exception {
		System.out.println("[phone] start activity " + intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		activity = controller.get();
		report();
		controller.start().postCreate(null).resume().visible();
		watchTexts(activity.getWindow().getDecorView());
		if (intent.getComponent().getClassName().equals(GAME_ACTIVITY)) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("xiyou")) {
				System.out.println("[game] " + item.msg);
			}
			gameRunning = true;
		}
	}

	/** Prints what changed on the screen; true when anything did. */
	private boolean report() {
		boolean changed = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
			// Install intents are only printed. A real device would open the system package
			// installer for the APK.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				System.out.println("[phone] install intent: " + intent.getData() + " (" + intent.getType() + ")");
			} else {
				try {
					launch(intent);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		changed |= textChanged;
		textChanged = false;
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++, changed = true) {
			System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++, changed = true) {
			Dialog dialog = dialogs.get(dialogsSeen);
			System.out.println("[dialog] " + describe(dialog));
			openDialogs.add(dialog);
		}
		for (Dialog dialog : new ArrayList<>(openDialogs)) {
			if (!dialog.isShowing()) {
				System.out.println("[dialog closed] " + describe(dialog));
				openDialogs.remove(dialog);
				changed = true;
			}
		}
		return changed;
	}

	private static String describe(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			org.robolectric.shadows.ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
			return (TextUtils.isEmpty(shadow.getTitle()) ? "" : shadow.getTitle() + ": ") + shadow.getMessage();
		}
		return dialog.toString();
	}

	/** Prints each text of the screen as it changes. */
	private void watchTexts(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				watchTexts(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && view.getId() > 0) {
			final String name = view.getResources().getResourceEntryName(view.getId());
			printText(name, ((TextView) view).getText());
			((TextView) view).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence text, int start, int before, int count) {
				}

				public void afterTextChanged(Editable text) {
					printText(name, text);
				}
			});
		}
	}

	private void printText(String name, CharSequence text) {
		if (text.length() > 0) {
			System.out.println("[screen] " + name + ": " + text);
			textChanged = true;
		}
	}
}
