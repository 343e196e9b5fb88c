/*
 * Fetches a URL body with a plain GET. Any exception or non-200 status becomes null.
 */
package com.seltenix.xiyou.util;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * 以GET方式取得url的内容，失败时返回 null
	 */
	public static String httpGetString(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return ResourceUtils.readText(conn.getInputStream());
			} finally {
				// finally also runs after the early null return, so the connection is always
				// released.
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
