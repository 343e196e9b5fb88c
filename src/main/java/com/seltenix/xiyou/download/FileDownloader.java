/*
 * Downloads one URL with several threads. Each thread fetches one HTTP byte range and writes it at
 * its own offset in a file sized in advance. The constructor learns the size with a HEAD request
 * and keeps any failure in error, which download() rethrows before doing anything. download() then
 * splits the file into blocks and starts one thread per block. While it joins the threads, it
 * polls the shared downloadSize counter to report progress. Worker failures land in the same
 * volatile error field, which is checked once every thread has ended.
 */
package com.seltenix.xiyou.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多线程下载：每个线程用HTTP Range取文件的一段，写到 saveDir 下与URL同名的文件里
 */
public class FileDownloader {

	/**
	 * Milliseconds each join waits before the counter is polled again.
	 */
	private static final int REPORT_INTERVAL = 200;
	private final String downloadUrl;
	private final File saveFile;
	private final int threadNum;
	private int fileSize = 0;
	private final AtomicInteger downloadSize = new AtomicInteger();
	private volatile Exception error;

	public FileDownloader(Context context, String downloadUrl, File saveDir,
			int threadNum) {
		this.downloadUrl = downloadUrl;
		this.threadNum = threadNum;
		// getSaveFileName reads downloadUrl, so that field must be set first.
		this.saveFile = new File(saveDir, getSaveFileName());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl)
					.openConnection();
			conn.setRequestMethod("HEAD");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// A non-200 answer leaves 0. A missing length gives -1. Either way download()
				// refuses to start.
				fileSize = conn.getContentLength();
			}
			conn.disconnect();
		} catch (Exception e) {
			error = e;
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getSaveFileName() {
		// Query and fragment are cut off first, so "a/b/game.apk?v=2" gives "game.apk".
		String path = downloadUrl.split("[?#]")[0];
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 下载文件，listener 收到已下载的总字节数；等于文件大小的那次是最后一次。失败时抛出异常。
	 */
	public void download(DownloadProgressListener listener) throws Exception {
		if (error != null) {
			throw error;
		}
		if (fileSize <= 0) {
			throw new IOException("Unknown file size: " + downloadUrl);
		}
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.setLength(fileSize);
		file.close();
		// Ceiling division. fileSize 10 with 3 threads gives block 4 and the ranges 0-3, 4-7 and
		// 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			// end is inclusive. The last block is clipped to the file size.
			final int end = Math.min(fileSize, start + block) - 1;
			threads[i] = new Thread(new Runnable() {
				public void run() {
					try {
						downloadRange(start, end);
					} catch (Exception e) {
						// Only the last failure is kept, and the other threads keep running.
						error = e;
					}
				}
			}, "FileDownloader-" + i);
			threads[i].start();
		}
		int reported = 0;
		for (Thread thread : threads) {
			while (thread.isAlive()) {
				thread.join(REPORT_INTERVAL);
				int size = downloadSize.get();
				// The full total is held back, so the single report equal to fileSize comes only
				// after every check below has passed.
				if (size != reported && size < fileSize) {
					reported = size;
					listener.onDownloadSize(size);
				}
			}
		}
		if (error != null) {
			throw error;
		}
		// A range that ended early leaves the count short and fails here.
		if (downloadSize.get() != fileSize) {
			throw new IOException("Incomplete download: " + downloadUrl);
		}
		listener.onDownloadSize(fileSize);
	}

	private void downloadRange(int start, int end) throws IOException {
		// fileSize 2 with 3 threads gives block 1. The third thread gets start 2 and end 1, so it
		// has nothing to fetch.
		if (start > end) {
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl)
				.openConnection();
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		// A server that ignores Range answers 200 with the whole file, which would overwrite other
		// blocks.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
			conn.disconnect();
			throw new IOException("Range not served: " + downloadUrl);
		}
		InputStream in = conn.getInputStream();
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.seek(start);
		byte[] buffer = new byte[8192];
		int read;
		int position = start;
		while (position <= end && (read = in.read(buffer)) != -1) {
			// Clamping stops bytes beyond end from being written into the next thread's block.
			read = Math.min(read, end + 1 - position);
			file.write(buffer, 0, read);
			position += read;
			downloadSize.addAndGet(read);
		}
		file.close();
		in.close();
		conn.disconnect();
	}
}
