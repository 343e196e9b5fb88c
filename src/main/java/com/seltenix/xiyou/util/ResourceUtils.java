/*
 * Reads a whole asset or stream into memory and decodes it as UTF-8. HttpUtils reuses readText for
 * response bodies.
 */
package com.seltenix.xiyou.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {

	/**
	 * 读取assets下文件的文本，失败时返回 null
	 */
	public static String geFileFromAssets(Context context, String fileName) {
		try {
			// A missing asset makes open throw IOException, which becomes null.
			return readText(context.getAssets().open(fileName));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读完并关闭流，返回其UTF-8文本
	 */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		// The bytes are decoded once at the end, so a multibyte character split across two buffer
		// reads still decodes correctly.
		return out.toString("UTF-8");
	}
}
