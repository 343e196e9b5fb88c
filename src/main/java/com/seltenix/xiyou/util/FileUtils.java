/*
 * Static file helpers. Read and write failures are printed and turned into null or false instead
 * of being thrown.
 */
package com.seltenix.xiyou.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {

	/**
	 * 读取文件的全部内容，文件不存在或读取失败时返回 null
	 */
	public static StringBuilder readFile(String filePath, String charsetName) {
		File file = new File(filePath);
		// isFile is false for directories as well as missing paths, so both give null.
		if (!file.isFile()) {
			return null;
		}
		StringBuilder content = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), charsetName));
			char[] buffer = new char[8192];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				content.append(buffer, 0, read);
			}
			reader.close();
			return content;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean writeFile(String filePath, String content, boolean append) {
		try {
			// append false truncates the file. Output is always UTF-8, whatever charset readFile
			// was given.
			Writer writer = new OutputStreamWriter(new FileOutputStream(filePath,
					append), "UTF-8");
			writer.write(content);
			writer.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除目录及其下所有文件
	 */
	public static void deleteDirAndFiles(File dir) {
		// listFiles gives null for a plain file, which ends the recursion. Children are removed
		// first because File.delete removes only empty directories.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirAndFiles(file);
			}
		}
		dir.delete();
	}

	/**
	 * 去掉空格、制表符和换行
	 */
	public static String replaceBlank(String str) {
		// Only these four characters go. Other whitespace, such as form feeds or non-breaking
		// spaces, stays.
		return str == null ? null : str.replaceAll("[ \t\r\n]", "");
	}
}
