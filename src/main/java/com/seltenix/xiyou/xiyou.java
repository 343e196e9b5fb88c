/*
 * Chooses the library copy at every create and logs the choice under TAG, where tests read it. The
 * updated copy wins whenever it exists as a regular file.
 */
package com.seltenix.xiyou;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * 游戏的主活动：加载游戏库（有更新时用 Startup 解压到 files 目录的 libgame.so，否则用自带的）
 */
public class xiyou extends Activity {

	private static final String TAG = "xiyou";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File updatedLibrary = new File(getFilesDir(), Startup.SO_FILE_NAME);
		if (updatedLibrary.isFile()) {
			// System.load needs an absolute file path, whereas loadLibrary maps the bare name
			// "game" to libgame.so in the app's library directory.
			System.load(updatedLibrary.getAbsolutePath());
			Log.i(TAG, "game library loaded: " + updatedLibrary.getAbsolutePath());
		} else {
			System.loadLibrary("game");
			Log.i(TAG, "game library loaded: bundled");
		}
	}
}
