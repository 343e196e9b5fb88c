/*
 * Checks free space on external storage against a size in megabytes.
 */
package com.seltenix.xiyou.util;

import android.os.Environment;
import android.os.StatFs;

public class SystemUtils {

	/**
	 * SD卡上是否还有 sizeMb 兆的可用空间
	 */
	public static boolean isAvaiableSpace(int sizeMb) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The long cast stops the product overflowing int from 2048 MB upward.
		return stat.getAvailableBytes() >= (long) sizeMb * 1024 * 1024;
	}
}
