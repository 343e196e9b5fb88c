/*
 * Activity that, on creation, shows a non-cancelable spinner while a LogTask dumps recent logcat
 * output, and gives that task five seconds before cancelling it and showing a failure alert. On
 * success, LogTask dismisses the spinner and finishes this activity itself. A static helper reads
 * the app's version name.
 */
package com.seltenix.xiyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.text.MessageFormat;

public class CrashHandler extends Activity{
	
	public static final String TAG = "CrashHandler";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		Log.d("test crash...","");
		
		
		final ProgressDialog progress = new ProgressDialog(CrashHandler.this);
		progress.setMessage("log");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		
		// The task gets the dialog and this activity because its onPostExecute dismisses one and
		// finishes the other.
		final AsyncTask<Void, Void, Void> task = new LogTask(this, progress).execute();
		
		final Runnable cancelIfUnfinished = new Runnable() {
			
			
			@Override
			public void run() {
				if (task.getStatus() != AsyncTask.Status.FINISHED) {
					
					progress.dismiss();
					task.cancel(true);
					
					new AlertDialog.Builder(CrashHandler.this)
					.setMessage(MessageFormat.format("获取log失败", "email address.."))
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
				}
			}
		};
		// Runs on this thread's looper after 5000 ms; if the task has already finished by then,
		// the runnable does nothing.
		new Handler().postDelayed(cancelIfUnfinished, 5000);
	}
	/**
	 * 获得当前版本号
	 */
	static String getVersion(Context context) {
		// Returned unchanged if the package lookup throws.
		String version = "未知版本";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;

		} catch (Exception e) {
		}
		return version;
	}
}
