/*
 * Callback that receives a growing byte total while a download runs.
 */
package com.seltenix.xiyou.download;

public interface DownloadProgressListener {
	/**
	 * @param size 已下载的总字节数
	 */
	void onDownloadSize(int size);
}
