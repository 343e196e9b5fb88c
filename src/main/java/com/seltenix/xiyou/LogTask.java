/*
 * Background task that starts a logcat process dumping the last 500 log lines with thread
 * timestamps. On completion it destroys the process, dismisses the caller's progress dialog and
 * finishes the caller's activity; if cancellation comes first, only the process is destroyed.
 */
package com.seltenix.xiyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

class LogTask extends AsyncTask<Void, Void, Void>
{
	Process process;
	String logText;
	Activity activity;
	ProgressDialog progress;

	LogTask(Activity activity, ProgressDialog progress)
	{
		this.activity = activity;
		this.progress = progress;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			Log.e("crash", "doInBackground begin");
			//logcat -d -t 500 保存最新的500条记录
			process = Runtime.getRuntime().exec(new String[]{"logcat" ,"-d" ,"-t" ,"500" ,"-v", "threadtime"});
			Log.e("crash", "doInBackground end");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Copied into a final local so the UI-thread runnable can capture it, since Toast must
			// be shown on the main thread.
			final String error = e.toString();
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
				}
			});
		}
		return null;
	}

	@Override
	protected void onCancelled()
	{
		Log.e("crash", "onCancelled");
		if (process != null) // null when doInBackground never ran
			process.destroy();
	}

	@Override
	protected void onPostExecute(Void result)
	{
		Log.e("crash", "onPostExecute");
		// Null if exec threw, in which case a toast already reported the error.
		if (process != null)
			process.destroy();
		progress.setMessage("email..");
		progress.dismiss();
		activity.finish();
		Log.e("crash", "onPostExecute over");
	}


}
