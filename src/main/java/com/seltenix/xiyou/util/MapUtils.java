/*
 * Builds a new HashMap in one pass over the entries. Entries without the separator or with an
 * empty key are skipped, and a later duplicate key overwrites an earlier one.
 */
package com.seltenix.xiyou.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析“键=值;”形式的文本
 */
public class MapUtils {

	/**
	 * 把 source 按 entrySeparator 分成条目，每个条目在第一个 keyAndValueSeparator 处分成键和值
	 * （所以值里还可以有它，如带参数的URL）。没有内容时返回 null。
	 */
	public static Map<String, String> parseKeyAndValueToMap(String source,
			String keyAndValueSeparator, String entrySeparator,
			boolean ignoreSpace) {
		if (source == null || source.isEmpty()) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		// split takes a regex, so separators such as "|" or "." need escaping. A trailing
		// separator yields no empty last entry. "a=1;b=x=y;" with "=" and ";" gives a=1 and b=x=y.
		for (String entry : source.split(entrySeparator)) {
			int index = entry.indexOf(keyAndValueSeparator);
			if (index < 0) {
				continue;
			}
			String key = entry.substring(0, index);
			String value = entry.substring(index + keyAndValueSeparator.length());
			if (ignoreSpace) {
				key = key.trim();
				value = value.trim();
			}
			// A blank key that trim reduced to nothing is also dropped.
			if (!key.isEmpty()) {
				map.put(key, value);
			}
		}
		return map;
	}
}
