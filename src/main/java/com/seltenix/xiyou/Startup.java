/*
 * Runs the launch sequence that readies the game's files before handing off to the main activity.
 * A timer thread fetches the remote version text and resource list, then posts message 2 so that
 * startSystem continues on the UI thread. From there each stage runs in turn: copy bundled assets
 * to external storage when the app version changed, optionally download a newer APK, download and
 * unzip missing resource packs, then download the native library archive when its version is
 * newer. Background threads report only through msgHandler message codes, and mProgressType
 * decides which finish step runs when the progress bar reaches its maximum.
 */
package com.seltenix.xiyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seltenix.xiyou.download.DownloadProgressListener;
import com.seltenix.xiyou.download.FileDownloader;
import com.seltenix.xiyou.main.R;
import com.seltenix.xiyou.util.FileUtils;
import com.seltenix.xiyou.util.HttpUtils;
import com.seltenix.xiyou.util.MapUtils;
import com.seltenix.xiyou.util.PackageUtils;
import com.seltenix.xiyou.util.PreferencesUtils;
import com.seltenix.xiyou.util.ResourceUtils;
import com.seltenix.xiyou.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 启动UI，主要是负责系统进入游戏前的各种初始化工作
 */
public class Startup extends Activity {

	private static final String TAG = "Startup";
	public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
	public static final String KEY_NAME_SO_VER = "soVersion";
	public static final String XIYOURES_FOLDER = "XIYOURes";
	/**
	 * Name under the app's private files directory that unzipSOFiles writes the library entry to.
	 */
	public static final String SO_FILE_NAME = "libgame.so";
	public static final String DOWNLOAD_FOLDER_NAME = XIYOURES_FOLDER
			+ File.separator + "download";
	private static final String KEY_NAME_APP_VER = "APP_VERSION";
	/**
	 * URL of the current download; initApk, startNewResDownload and checkSOUpdate each overwrite
	 * it, and finishUnzipDownloadRes records its value, so it must still hold the resource URL
	 * when unzipping ends.
	 */
	public static String mDownloadUrl = "";
	public static String mVersionUrl = "";
	/**
	 * Asset path of the key=value settings file that getValueFromAppFile and
	 * getSOVersionFromAppFile parse on every call.
	 */
	public static final String APP_SETTING_FILE = "100" + File.separator
			+ "app";
	/**
	 * Parsed remote version text; RES_URL, APK_VERSION, APK_URL, SO_URL and SO_VERSION are read
	 * from it, and it stays null until initData runs.
	 */
	private static Map<String, String> mVersionMaps = null;
	private static Map<String, String> mNetworkResMaps = null;
	/**
	 * Resource keys still to fetch, mapped to their URLs; an entry is removed only after its
	 * archive has been unzipped.
	 */
	private static Map<String, String> mUndownloadedResMaps = null;
	private TextView downloadFileNameTextView;
	private static String mCurrentDownloadingResKey;
	private static String FULL_RES_NAME = "fullRes.zip";
	/**
	 * Running count of extracted entries, shared by both unzip methods and reset at the start of
	 * each, and sent as the progress value.
	 */
	private static int mCurUnzipCount = 0;
	/**
	 * Stage the progress bar belongs to; msgHandler reads it when progress reaches the maximum to
	 * choose the finish step, and the COPYFILE and UNZIP_RES stages trigger nothing there.
	 */
	private static ProgressType mProgressType = ProgressType.NONE;
	public static final int KB_2_BYTE = 1024;
	public static final int MB_2_BYTE = 1048576;
	private static int mCurAppVersion = 0;
	/**
	 * Static flag that unzipSOFiles sets only when at least two entries are written, and that
	 * finishSODownload reads afterwards.
	 */
	private static boolean isSussDownloadAndUnzipSO = false;

	private enum ProgressType {
		NONE, COPYFILE, DOWNLOAD_APK, DOWNLOAD_SO, DOWNLOAD_RES, UNZIP_RES
	}

	private MyHandler handler;
	private ProgressBar downloadProgress;
	private TextView downloadSize;
	private TextView downloadPrecent;
	private TextView mCenterTextView;
	private TextView mainVersionTextView;
	private TextView subVersionTextView;

	private boolean isDownloadFile = false;
	/**
	 * Full path of the file the last download writes; the APK, resource and library finish steps
	 * all read it.
	 */
	public String mDownloadedFilePath = "";
	private Context context;
	/**
	 * Remote library version that checkSOUpdate accepted, stored by updateSetting once the archive
	 * unzips correctly.
	 */
	public int nSOVersion;
	private InputStream mCurInputStream = null;
	/**
	 * Both strings are written on the timer thread and read on the UI thread only after message 2
	 * has been handled.
	 */
	private String mVersionInfo = null;
	private String mResInfos = null;
	private Timer mTimer = null;
	/**
	 * Formats with at most two decimal places, e.g. 1.5 becomes "1.5" and 2.0 becomes "2".
	 */
	static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat(
			"0.##");

	/**
	 * The views must be bound before the timer fires, because every later stage writes to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		context = this.getApplicationContext();
		initView();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// 联网请求不能在UI线程里做：版本信息和资源列表先在计时器线程里取好
				mVersionInfo = HttpUtils.httpGetString(getValueFromAppFile(
						context, "VERSION_URL"));
				// Only RES_URL is needed here; the full map is parsed again on the UI thread in
				// initData.
				Map<String, String> versionMaps = MapUtils.parseKeyAndValueToMap(
						mVersionInfo, "=", ";", true);
				String resUrl = versionMaps == null ? null : versionMaps.get("RES_URL");
				if (resUrl != null && !resUrl.isEmpty()) {
					mResInfos = HttpUtils.httpGetString(resUrl);
				}
				// Message 2 is sent even when a request returned nothing, so startSystem always
				// runs and reports the failure itself.
				Message msg = new Message();
				msg.what = 2;
				msgHandler.sendMessage(msg);
			}
		};
		mTimer = new Timer();
		// 延迟1秒后启动系统
		mTimer.schedule(timerTask, 1000);
	}

	/**
	 * 检查是否存在SDCard
	 * 
	 * @return
	 */
	public static boolean isExistSDCard() {
		// Only the mounted state counts; a card that is mounted read-only is treated as missing.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	/**
	 * 检查网络是否连通
	 * 
	 * @return
	 */
	public boolean isNetworkConnected() {
		// Returns false when there is no active network; otherwise it reports whether that network
		// is available.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager
				.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		return false;
	}

	/**
	 * 启动系统
	 * 
	 */

	private void startSystem() {
		// The timer was needed for one task only, so it is cancelled before the real work begins.
		this.mTimer.cancel();
		if (!isExistSDCard()) {// 检查SDCard
			Toast.makeText(this, getString(R.string.tip_findsdcard_fail), 5000)
					.show();
		} else if (!isNetworkConnected()) {// 检测联网状态
			Toast.makeText(this, getString(R.string.tip_connection_fail), 5000)
					.show();
		} else {
			// 检查存储空间是否足够
			boolean isAvaiable = SystemUtils.isAvaiableSpace(100);
			// Low space only shows a warning; startup carries on regardless.
			if (!isAvaiable) {
				Toast.makeText(this, getString(R.string.tip_tosmall_space),
						5000).show();
			}
			// Stops here when no remote version data could be parsed, leaving the activity on the
			// loading screen.
			if (initData()) {
				initAPPInterRes();
			}
		}
	}

	/**
	 * 初始化APP的版本信息，以及下载地址等信息
	 * 
	 * @return
	 */

	private boolean initData() {
		boolean result = true;
		String appVersion = Startup.getValueFromAppFile(context,
				KEY_NAME_APP_VER);
		// getIntFromString gives -1 when APP_VERSION is missing, which initAPPInterRes treats as a
		// failed config read.
		mCurAppVersion = getIntFromString(appVersion);
		setMainVersion(appVersion);
		// 1.获取当前版本信息
		int nInterSubVer = PreferencesUtils
				.getInt(context, KEY_NAME_SO_VER);
		// The larger of the installed library version and the bundled one is shown; e.g. stored 5
		// and bundled 3 shows "5". A non-numeric bundled value throws here.
		int nAppSubVer = -1;
		String strAppSubVer = getValueFromAppFile(context, "SO_VERSION");
		if (strAppSubVer != null) {
			nAppSubVer = Integer.parseInt(strAppSubVer);
		}
		int maxSubVer = nAppSubVer;
		if (nInterSubVer > nAppSubVer) {
			maxSubVer = nInterSubVer;
		}
		setSubVersion(String.valueOf(maxSubVer));

		// 2.获取网络上最新版本信息
		mVersionUrl = getValueFromAppFile(context, "VERSION_URL");
		// mVersionInfo was filled by the timer task; a failed request leaves the map null or empty
		// and this method returns false.
		mVersionMaps = MapUtils.parseKeyAndValueToMap(mVersionInfo, "=", ";", true);
		if (mVersionMaps == null || mVersionMaps.isEmpty()) {
			Toast.makeText(this, getString(R.string.tip_connection_fail), 5)
					.show();
			result = false;
		}
		return result;
	}

	private void setMainVersion(String mainVer) {
		String strVer = "主版本：" + mainVer;
		mainVersionTextView.setText(strVer);
	}

	private void setSubVersion(String subVer) {
		String strVer = "子版本：" + subVer;
		subVersionTextView.setText(strVer);
	}

	/**
	 * Decides whether to copy the bundled files again by comparing the bundled app version with
	 * the one saved after the last copy.
	 */
	private void initAPPInterRes() {
		int tmpAppVersion = PreferencesUtils.getInt(context,
				KEY_NAME_APP_VER);
		// Both values being -1 means neither the asset nor the preferences gave a version, so
		// startup halts with a message.
		if (mCurAppVersion == -1 && tmpAppVersion == -1) {
			Toast.makeText(this, "亲，获取配置信息失败哦！请联系游戏客服！",
					5).show();
		} else if (mCurAppVersion != tmpAppVersion) {
			// E.g. bundled 12 and stored 11 runs the copy; finishInitFiles then stores 12, so the
			// next launch goes straight to initApk.
			initCopyFileUI();
			copyFilesToSdCard();
		} else {
			initApk();
		}
	}

	private void initCopyFileUI() {
		resetUI();
		mCurUnzipCount = 0;
		// The expected file count from the settings file becomes the bar maximum for the copy
		// stage.
		String strFileNums = getValueFromAppFile(context, "FILES_NUM");
		int nFileNum = Startup.getIntFromString(strFileNums);
		downloadProgress.setMax(nFileNum);
		mProgressType = ProgressType.COPYFILE;
		mCenterTextView.setText("亲，我在初始化数据，请稍等！一点也不浪费流量哦！");

	}

	/**
	 * Checks for a newer APK only when IS_APK_DOWNLOAD is 1 or more; otherwise, and when no newer
	 * APK exists, it moves on to resources and then the library.
	 */
	private void initApk() {
		String strIsApkDownload = Startup.getValueFromAppFile(context,
				"IS_APK_DOWNLOAD");
		int bIsApkDownload = Startup.getIntFromString(strIsApkDownload);
		if (bIsApkDownload < 1) {
			boolean isUpdateRes = initNewRes();
			if (!isUpdateRes) {
				initSO();
			}
		} else {
			resetUI();
			initApkDownloadUI();
			String strNetworkAppVer = mVersionMaps.get("APK_VERSION");
			int nNetworkAppVer = Startup.getIntFromString(strNetworkAppVer);
			// E.g. remote APK_VERSION 13 against current 12 starts the APK download, and
			// finishDownloadApk installs it once the bar is full.
			if (nNetworkAppVer > mCurAppVersion) {
				mDownloadUrl = mVersionMaps.get("APK_URL");
				downloadFile(mDownloadUrl);
				mCenterTextView.setText(getString(R.string.tip_downloading_apk));
			} else {
				boolean isUpdateRes = initNewRes();
				if (!isUpdateRes) {
					initSO();
				}
			}
		}
	}

	private void initApkDownloadUI() {
		mProgressType = ProgressType.DOWNLOAD_APK;
		mCenterTextView.setText("亲，我在检测是否有新的版本哦！");
	}

	/**
	 * 检查SO是否需要更新，需要则下载，否则进入游戏
	 */
	private void initSO() {
		// When no update is needed the download folder is removed and the game starts at once.
		initSODownloadUI();
		boolean isUpdateSO = checkSOUpdate();
		if (isUpdateSO) {
			mCenterTextView.setText(getString(R.string.tip_update_so));
			downloadFile(mDownloadUrl);
		} else {
			finishAll();
			this.isDownloadFile = false;
		}
	}

	private void initSODownloadUI() {
		resetUI();
		mProgressType = ProgressType.DOWNLOAD_SO;
		mCenterTextView.setText("亲，我在检测是否有新的游戏资源！");
	}

	/**
	 * Returns true only when a resource download was started, since its completion chain then
	 * calls initSO itself; false lets the caller call initSO now.
	 */
	private boolean initNewRes() {
		boolean result = true;
		resetUI();
		initNewResUI();

		String strResUrl = mVersionMaps.get("RES_URL");
		// No RES_URL means the server offers no resource packs, which is not treated as an error.
		if (strResUrl == null || strResUrl.isEmpty()) {
			return false;
		}
		if (mResInfos == null || mResInfos.isEmpty()) {
			Toast.makeText(this, getString(R.string.tip_connection_fail), 3)
					.show();
			return false;
		}
		mNetworkResMaps = MapUtils.parseKeyAndValueToMap(mResInfos, "=", ";",
				true);
		if (mNetworkResMaps == null || mNetworkResMaps.isEmpty()) {
			Toast.makeText(this, getString(R.string.tip_connection_fail), 3)
					.show();
			return false;
		}

		// The static map is reused across calls and cleared so that keys from an earlier run do
		// not persist.
		if (mUndownloadedResMaps == null) {
			mUndownloadedResMaps = new HashMap<String, String>();
		}
		mUndownloadedResMaps.clear();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// clientResVersion.ini holds key=URL; pairs that finishUnzipDownloadRes appends; a
			// missing or unreadable file means every remote key is queued.
			StringBuilder sb = FileUtils.readFile(getSaveFolderPath(XIYOURES_FOLDER)
					+ File.separator + "clientResVersion.ini", "UTF-8");
			Map<String, String> curResMaps = null;
			if (sb != null) {
				curResMaps = MapUtils.parseKeyAndValueToMap(sb.toString(), "=",
						";", true);
			}

			Iterator<?> iter = mNetworkResMaps.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				System.out.println("key=" + key + " value=" + value);
				// Only keys are compared, so a key already in the ini file is skipped even when
				// its remote URL differs.
				if (curResMaps == null || curResMaps.isEmpty()
						|| !curResMaps.containsKey(key)) {
					mUndownloadedResMaps.put(key.toString(), value.toString());
				}
			}
			// A non-empty queue starts the first download; the rest follow one at a time from
			// finishUnzipDownloadRes.
			int count = mUndownloadedResMaps.size();
			if (mUndownloadedResMaps == null || mUndownloadedResMaps.isEmpty()
					|| count <= 0) {
				result = false;
			} else {
				startNewResDownload();
			}
		} else {
			Toast.makeText(this, getString(R.string.tip_findsdcard_fail), 3)
					.show();
			result = false;
		}

		return result;
	}

	private void initNewResUI() {
		mProgressType = ProgressType.DOWNLOAD_RES;
		mCenterTextView.setText("亲，我在检测是否有新的游戏资源！");
	}

	/**
	 * Starts a download for one queued entry, picked in HashMap iteration order, so packs are not
	 * fetched in any set order.
	 */
	private boolean startNewResDownload() {
		boolean result = true;
		if (mUndownloadedResMaps == null || mUndownloadedResMaps.isEmpty()) {
			return false;
		}
		Iterator<?> iter = mUndownloadedResMaps.entrySet().iterator();
		if (iter.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// The key and URL are kept so finishUnzipDownloadRes can record this pack once it has
			// been extracted.
			mCurrentDownloadingResKey = key.toString();
			mDownloadUrl = value.toString();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Set again because initSO and the unzip stage change the type between packs.
			mProgressType = ProgressType.DOWNLOAD_RES;
			downloadFile(mDownloadUrl);
			resetUI();
			downloadFileNameTextView.setText(mDownloadUrl);
			mCenterTextView.setText("亲，我正在下载资源中...");
		}
		return result;
	}

	private void resetUI() {
		downloadSize.setText("");
		downloadPrecent.setText("");
		mCenterTextView.setText("");
		downloadFileNameTextView.setText("");
		downloadProgress.setProgress(0);
	}

	private void finishInitFiles() {
		Toast.makeText(this, "太高兴了，初始化完成了！！", Toast.LENGTH_LONG).show();
		// Saving the version only after the copy thread reported success makes a failed copy run
		// again on the next launch.
		PreferencesUtils.putInt(context, KEY_NAME_APP_VER,
				mCurAppVersion);
		initApk();
	}

	private void finishDownloadApk() {
		Toast.makeText(this, "完成新的APK下载啦，不好意思，得启动安装了！",
				2).show();
		PackageUtils.installNormal(this, mDownloadedFilePath);
	}

	/**
	 * Clears the byte counters and hands the downloaded archive to the unzip thread.
	 */
	private void finishDownloadRes() throws FileNotFoundException {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		downloadSize.setText("");
		downloadProgress.setProgress(0);
		downloadPrecent.setText("");
		mCenterTextView.setText(getString(R.string.tip_unzip_files));
		unzipNewResFiles();
	}

	private void unzipNewResFiles() {
		// Switching away from DOWNLOAD_RES first keeps later full-bar progress messages from
		// calling finishDownloadRes again.
		mProgressType = ProgressType.UNZIP_RES;
		Runnable copyRun = new Runnable() {
			public void run() {
				try {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						msgHandler.obtainMessage(6,
								getString(R.string.tip_findsdcard_fail))
								.sendToTarget();
						return;
					}

					// The bar maximum is set from the entry count before extraction sends any
					// progress.
					getZipFilesCountAndNotifyProgressBarMax(mDownloadedFilePath);
					unzipWithInputStream(mDownloadedFilePath,
							getSaveFolderPath(XIYOURES_FOLDER));

				} catch (Exception e) {
					e.printStackTrace();
					msgHandler.obtainMessage(6,
							"亲，不好意思啊，压缩文件有问题，请重启后再试试！")
							.sendToTarget();
					return;
				}
				Log.d("unzipNewResFiles", mDownloadedFilePath);
				// Message 5 is sent only when extraction finished without throwing; any failure
				// sends message 6 with a text instead.
				Message msg = new Message();
				msg.what = 5;
				msgHandler.sendMessage(msg);
			}
		};
		Thread copyThread = new Thread(copyRun, "unzipNewResFile");
		copyThread.start();
	}

	/**
	 * Returns null when the path is not an existing regular file, rather than throwing.
	 */
	private InputStream getFileInputStream(String path)
			throws FileNotFoundException {
		InputStream input = null;
		File inFile = new File(path);
		if (inFile.isFile() && inFile.exists()) {
			input = new FileInputStream(inFile);
		}
		return input;
	}

	private void getZipFilesCountAndNotifyProgressBarMax(String path)
			throws IOException {

		ZipFile zipfile = new ZipFile(path);
		// ZipFile.size counts directory entries too, which matches unzipWithInputStream counting
		// both kinds toward progress.
		int zipFilesCount = zipfile.size();
		zipfile.close();
		if (zipFilesCount < 1) {
			throw new ZipException(path + " has no entries");
		} else {
			Message msg = new Message();
			msg.what = 3;
			msg.getData().putInt("zipFilesCount", zipFilesCount);
			msgHandler.sendMessage(msg);
		}
	}

	private void finishUnzipDownloadRes() {
		String strNewResVersion = getSaveFolderPath(Startup.XIYOURES_FOLDER)
				+ File.separator + "clientResVersion.ini";
		// Appended in the same key=URL; format that initNewRes parses, so a pack counts as
		// installed only after it unzipped.
		String strAppendContent = mCurrentDownloadingResKey + "=" + mDownloadUrl
				+ ";";
		FileUtils.writeFile(strNewResVersion, strAppendContent, true);
		mUndownloadedResMaps.remove(mCurrentDownloadingResKey);
		// Continues with the next queued pack, or moves to the library check once the queue is
		// empty.
		boolean isDownload = startNewResDownload();
		if (!isDownload) {
			initSO();
		}
	}

	/**
	 * Extracts the library archive and, only when both expected entries were written, saves the
	 * new version and enters the game; on failure it stays on this screen.
	 */
	private void finishSODownload() {
		Log.d("apkFIle: ", mDownloadedFilePath);
		try {
			unzipSOFiles(this, mDownloadedFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isSussDownloadAndUnzipSO) {
			Toast.makeText(this, "我擦，终于全部搞定啦，不容易啊！！",
					2).show();
		} else {
			Toast.makeText(this, "天啊，更新功能模块居然出错了！？请重启后再试试？",
					2000).show();
			isSussDownloadAndUnzipSO = false;
		}

		// The library version is stored only on success, so a failed update is offered again next
		// launch.
		if (isSussDownloadAndUnzipSO) {
			updateSetting(nSOVersion);
			finishAll();
		}
	}

	/**
	 * Removes the download folder with the archives in it before leaving for the main activity.
	 */
	private void finishAll() {
		FileUtils.deleteDirAndFiles(getSaveFolderFile(DOWNLOAD_FOLDER_NAME));
		this.startMainActivity();
	}

	/**
	 * Returns -1 when the key is missing or empty; a non-numeric value throws
	 * NumberFormatException.
	 */
	private int getSOVersionFromAppFile(String type) {
		String strFileIn = ResourceUtils.geFileFromAssets(context,
				APP_SETTING_FILE);

		Map<String, String> maps = MapUtils.parseKeyAndValueToMap(strFileIn,
				"=", ";", true);
		String version = maps.get(type);
		return version != null && !version.isEmpty() ? Integer
				.parseInt(version) : -1;
	}

	/**
	 * Reads the asset again on every call; the result is the raw text for the key, or null when
	 * the key is absent.
	 */
	public static String getValueFromAppFile(Context context, String type) {
		String strFileIn = ResourceUtils.geFileFromAssets(context,
				APP_SETTING_FILE);

		Map<String, String> maps = MapUtils.parseKeyAndValueToMap(strFileIn,
				"=", ";", true);
		String version = maps.get(type);
		return version;
	}

	/**
	 * The higher of the bundled and stored library versions, so a newer downloaded library is not
	 * replaced by an older bundled number.
	 */
	private int getMaxSOVersion() {
		int tmpSoVersionFromApp = this
				.getSOVersionFromAppFile("SO_VERSION");
		int tmpSoVersion = PreferencesUtils.getInt(context,
				Startup.KEY_NAME_SO_VER);
		return tmpSoVersionFromApp > tmpSoVersion ? tmpSoVersionFromApp : tmpSoVersion;
	}

	/**
	 * Returns true and sets nSOVersion when the remote SO_VERSION is above the local maximum; e.g.
	 * local 3 and remote "4" gives true, while "3" or a non-number gives false.
	 */
	private boolean checkSOUpdate() {
		boolean result = false;
		int soVersion = getMaxSOVersion();
		// The local maximum is stored first, so the preference never drops below the bundled
		// version.
		PreferencesUtils.putInt(context,
				Startup.KEY_NAME_SO_VER, soVersion);
		// The URL is set even when no update follows; initSO only downloads it when this method
		// returns true.
		mDownloadUrl = mVersionMaps.get("SO_URL");
		String tmpHttpSOVersion = mVersionMaps.get("SO_VERSION");
		// Blanks are stripped before parsing so stray whitespace in the remote text does not cause
		// a parse failure.
		tmpHttpSOVersion = FileUtils.replaceBlank(tmpHttpSOVersion);
		if (tmpHttpSOVersion != null && !tmpHttpSOVersion.isEmpty()) {
			if (tmpHttpSOVersion.length() > 0
					&& "" != tmpHttpSOVersion) {
				int ver;
				try {
					ver = Integer.parseInt(tmpHttpSOVersion);
					if (ver <= soVersion) {
						return false;
					}
				} catch (NumberFormatException e) {
					System.out.println("格式错误");
					return false;
				}
				nSOVersion = ver;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns -1 for null or empty text; any other non-numeric text throws NumberFormatException.
	 */
	public static int getIntFromString(String data) {
		int nVer = -1;
		if (data != null && !data.isEmpty()) {
			nVer = Integer.parseInt(data);
		}
		return nVer;
	}

	/**
	 * 复制文件到SDCard
	 * 
	 */
	private void copyFilesToSdCard() {
		// Runs on its own thread and reports back through messages 6 on failure and 4 on success.
		Runnable copyRun = new Runnable() {
			public void run() {
				try {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						msgHandler.obtainMessage(6,
								getString(R.string.tip_findsdcard_fail))
								.sendToTarget();
						return;
					}
					// Writes the .nomedia marker first, which Android's media scanner honours by
					// skipping the folder.
					createNomediaFile();
					// Mirrors the "100" asset tree under XIYOURes; any I/O error aborts the copy
					// through the catch below.
					copyFileOrDir("100");
					String strIsFullApp = Startup.getValueFromAppFile(
							context, "FULL_APP_VERSION");
					int isFull = Startup.getIntFromString(strIsFullApp);
					// The bundled full-resource zip is extracted only when FULL_APP_VERSION is 1
					// or more.
					if (isFull > 0) {
						unzip(FULL_RES_NAME,
								Startup.getSaveFolderPath(Startup.XIYOURES_FOLDER));
					}
				} catch (Exception e) {
					e.printStackTrace();
					msgHandler.obtainMessage(6,
							"亲，初始化数据失败了，请检查SD卡后重启再试试！")
							.sendToTarget();
					return;
				}
				Log.d("完成拷贝工作!!", "文件");
				Message msg = new Message();
				msg.what = 4;
				msgHandler.sendMessage(msg);
			}
		};
		Thread copyThread = new Thread(copyRun, "copyRun");
		copyThread.start();
	}

	private void createNomediaFile() {
		String filePath = getSaveFolderPath(Startup.XIYOURES_FOLDER)
				+ File.separator + ".nomedia";
		File nomediaFile = new File(filePath);
		if (!nomediaFile.exists()) {
			try {
				nomediaFile.createNewFile();
			} catch (IOException ex) {
				Log.e("tag", "I/O Exception", ex);
			}
		}
	}

	/**
	 * Extracts a zip from the file system, sending a progress message for every entry, folders
	 * included, to match the ZipFile count.
	 */
	private void unzipWithInputStream(String path, String outputDirectory)
			throws Exception {
		InputStream input = null;
		File inFile = new File(path);
		if (inFile.isFile() && inFile.exists()) {
			input = new FileInputStream(inFile);
		}

		ZipInputStream in = new ZipInputStream(input);
		try {
			ZipEntry entry = null;
			mCurUnzipCount = 0;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();

				Log.d("", "unzipping file: " + name);

				// is this a folder ?
				if (entry.isDirectory()) {
					Log.d("", name + "is a folder");
					/*
					 * handle folder sample name: Folder1/SubFolder/Another/
					 */

					// remove the trailing slash
					name = name.substring(0, name.length() - 1);

					// Each folder is made with mkdir, which creates only the last level, so a
					// parent folder entry must come earlier in the archive.
					File folder = resolveEntryFile(outputDirectory, name);
					folder.mkdir();
					mCurUnzipCount++;
					Message msg = new Message();
					msg.what = 1;
					msg.getData().putInt("size", mCurUnzipCount);
					msgHandler.sendMessage(msg);
					Log.d("", "mkdir " + outputDirectory + File.separator + name);

				} else {
					Log.d("", name + "is a normal file");

					/*
					 * handle normal file
					 */
					File file = resolveEntryFile(outputDirectory, name);
					// createNewFile needs the parent folder already present, either from an
					// earlier folder entry or from a previous run.
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);

					try {
						byte buffer[] = new byte[8192];
						for (;;) {
							int ch = in.read(buffer);
							if (ch == -1) {
								break;
							}
							out.write(buffer, 0, ch);
							out.flush();
						}
					} finally {
						out.close();
					}
					mCurUnzipCount++;
					Message msg = new Message();
					msg.what = 1;
					msg.getData().putInt("size", mCurUnzipCount);
					msgHandler.sendMessage(msg);
				}
			}
		} finally {
			in.close();
		}

	}

	/**
	 * Extracts a zip from the assets; unlike unzipWithInputStream only files add to progress,
	 * matching the FILES_NUM maximum set for the copy stage.
	 */
	private void unzip(String zipFileName, String outputDirectory)
			throws Exception {
		AssetManager assetManager = this.getAssets();
		InputStream input = assetManager.open(zipFileName);
		ZipInputStream in = new ZipInputStream(input);
		try {
			ZipEntry entry = null;
			// The shared counter restarts at zero so progress begins from the start of this
			// archive.
			mCurUnzipCount = 0;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();

				Log.d("", "unzipping file: " + name);

				// is this a folder ?
				if (entry.isDirectory()) {
					Log.d("", name + "is a folder");

					// remove the trailing slash
					name = name.substring(0, name.length() - 1);

					File folder = resolveEntryFile(outputDirectory, name);
					folder.mkdir();
					Log.d("", "mkdir " + outputDirectory + File.separator + name);

				} else {
					Log.d("", name + "is a normal file");

					File file = resolveEntryFile(outputDirectory, name);
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);

					try {
						byte buffer[] = new byte[8192];
						for (;;) {
							int ch = in.read(buffer);
							if (ch == -1) {
								break;
							}
							out.write(buffer, 0, ch);
							out.flush();
						}
					} finally {
						out.close();
					}
					mCurUnzipCount++;
					Message msg = new Message();
					msg.what = 1;
					msg.getData().putInt("size", mCurUnzipCount);
					msgHandler.sendMessage(msg);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Maps an entry name to a file under outputDirectory and throws IOException when the canonical
	 * result lies outside it, e.g. "../x" under /sdcard/XIYOURes resolves to /sdcard/x and is
	 * rejected.
	 */
	private static File resolveEntryFile(String outputDirectory, String name)
			throws IOException {
		File base = new File(outputDirectory).getCanonicalFile();
		File target = new File(outputDirectory + File.separator + name)
				.getCanonicalFile();
		// The trailing separator stops a sibling such as /sdcard/XIYOUResOther from passing the
		// prefix test.
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// A target equal to the base itself is allowed, which covers an entry that names the
		// output folder.
		if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
			throw new IOException("Zip entry outside output directory: " + name);
		}
		return target;
	}

	/**
	 * 在assets目录下拷贝文件到SDCard
	 * 
	 * @param path
	 */
	private void copyFileOrDir(String path) throws IOException {
		// Copies an asset path recursively: a path that lists no children is copied as a file;
		// otherwise its folder is created and each child is visited.
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		boolean bSuccsCopy = true;
		try {
			Log.i("tag", "copyFileOrDir() " + path);
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copySDCardFile(path);
			} else {
				String fullPath = getSaveFolderPath(Startup.XIYOURES_FOLDER)
						+ File.separator + path;
				Log.i("tag", "path=" + fullPath);
				File dir = new File(fullPath);
				// Trees under images, sounds or webkit get no folder and are not descended into.
				if (!dir.exists()
						&& !path.startsWith("images")
						&& !path.startsWith("sounds")
						&& !path.startsWith("webkit")) {
					dir.mkdirs();
				}
				Log.i("tag", "could not create dir " + fullPath);

				for (int i = 0; i < assets.length; ++i) {
					String p;
					if (path.equals(""))
						p = "";
					else
						p = path + "/";

					// Folders are created before their children are visited, which copySDCardFile
					// relies on because it opens the output file directly.
					if (!path.startsWith("images") && !path.startsWith("sounds")
							&& !path.startsWith("webkit"))
						copyFileOrDir(p + assets[i]);
				}

			}
		} catch (IOException ex) {
			bSuccsCopy = false;
			Log.e("tag", "I/O Exception", ex);
		}
		if (bSuccsCopy) {
			Log.d("成功复制", "文件");
		} else {
			Log.d("复制失败", "文件");
			throw new IOException("复制失败: " + path);
		}
	}

	private void copySDCardFile(String filename) throws IOException {
		AssetManager assetManager = this.getAssets();
		String newFileName = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			Log.i("tag", "copyFile() " + filename);
			in = assetManager.open(filename);

			// The output path mirrors the asset path under XIYOURes, e.g. "100/app" becomes
			// XIYOURes/100/app.
			newFileName = getSaveFolderPath(Startup.XIYOURES_FOLDER)
					+ File.separator + filename;
			out = new FileOutputStream(newFileName);

			// Transfer bytes from in to out
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.close();
			out = null;

		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + newFileName);
			Log.e("tag", "Exception in copyFile() " + e.toString());
			throw e;
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}

	}

	/**
	 * 下载文件
	 * 
	 * @param downloadUrl
	 */
	private void downloadFile(String downloadUrl) {
		// Downloads always go to XIYOURes/download, which finishAll removes after the last stage.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File saveDir = getSaveFolderFile(DOWNLOAD_FOLDER_NAME);
			download(downloadUrl, saveDir);
		} else {
			Toast.makeText(this, getString(R.string.tip_findsdcard_fail), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Both helpers create the folder under external storage when it is missing; this one returns
	 * the File, getSaveFolderPath returns the path string.
	 */
	private File getSaveFolderFile(String folderName) {
		String strSavePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + folderName;
		File folder = new File(strSavePath);
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}
		return folder;
	}

	public static String getSaveFolderPath(String folderName) {
		String strSavePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + folderName;
		File folder = new File(strSavePath);
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}
		return strSavePath;
	}

	/**
	 * 下载文件
	 * 
	 * @param path
	 * @param savedir
	 */
	private void download(final String path, final File savedir) {
		// FileDownloader runs on a new thread; the UI learns of progress and failure only through
		// msgHandler.
		new Thread(new Runnable() {
			public void run() {
				FileDownloader loader = new FileDownloader(Startup.this,
						path, savedir, 3);
				// The remote file size becomes the bar maximum, so the finish step runs when the
				// reported size reaches it.
				downloadProgress.setMax(loader.getFileSize());
				// Computed before the download so the finish step can find the saved file.
				mDownloadedFilePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ DOWNLOAD_FOLDER_NAME
						+ File.separator
						+ loader.getSaveFileName();
				try {
					loader.download(new DownloadProgressListener() {
						public void onDownloadSize(int size) {
							Message msg = new Message();
							msg.what = 1;
							msg.getData().putInt("size", size);
							// The flag makes the handler show the byte counts, which file-count
							// progress messages leave out.
							msg.getData().putInt("isNetworkDownload", 1);
							msgHandler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					// Any download exception becomes message -1, which only shows a toast and does
					// not advance the sequence.
					msgHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Runs on the UI thread and is the single place background work returns to; codes are -1
	 * download failed, 1 progress, 2 remote data ready, 3 zip entry count, 4 copy done, 5 unzip
	 * done and 6 show the text in obj.
	 */
	private Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				Toast.makeText(Startup.this, "亲，下载失败哦，麻烦检查一下网络连接情况或SDCard空间是否足够！",
						5).show();
				break;
			case 1:
				downloadProgress.setProgress(msg.getData().getInt("size"));
				float num = (float) downloadProgress.getProgress()
						/ (float) downloadProgress.getMax();
				// E.g. progress 250 of 1000 gives 0.25 and displays "25%".
				int result = (int) (num * 100); // 计算进度
				downloadPrecent.setText(result + "%");
				int isNetworkDownlaod = msg.getData().getInt(
						"isNetworkDownload");
				if (isNetworkDownlaod > 0) {
					String strSizeInfo = String.valueOf(downloadProgress
							.getProgress())
							+ "/"
							+ String.valueOf(downloadProgress.getMax());
					downloadSize.setText(strSizeInfo);
				}
				// ProgressBar keeps progress within the maximum, so this condition means the
				// current stage's work is complete.
				if (downloadProgress.getProgress() >= downloadProgress.getMax()) {
					// Only the three download stages act here; copy and unzip completion arrive as
					// messages 4 and 5 instead.
					switch (mProgressType) {
					case DOWNLOAD_APK:
						Startup.this.finishDownloadApk();
						break;
					case DOWNLOAD_SO:
						Startup.this.finishSODownload();
						break;
					case DOWNLOAD_RES:
						try {
							System.out.print("finishDownloadRes 下载资源完成。。。。");
							Startup.this.finishDownloadRes();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}

				}
				break;

			case 2:
				Startup.this.startSystem();
				break;
			case 3:
				int filesCount = msg.getData().getInt("zipFilesCount");
				downloadProgress.setMax(filesCount);
				break;
			case 4:
				Startup.this.finishInitFiles();
				break;
			case 5:
				Startup.this.finishUnzipDownloadRes();
				break;
			case 6:
				Toast.makeText(Startup.this, (String) msg.obj, 5).show();
				break;
			}
		}
	};

	public boolean existsFile(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	public String readFile(String fileName) throws IOException {
		// 先获得文件输入流
		FileInputStream fis = openFileInput(fileName);
		// The buffer is sized from available and reused until read returns no more bytes; the
		// result is decoded with the platform default charset.
		int len = fis.available();
		byte[] buffer = new byte[len];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read;
		while ((read = fis.read(buffer)) > 0) {
			baos.write(buffer, 0, read);
		}

		byte[] data = baos.toByteArray();
		baos.close();
		fis.close();
		return new String(data);
	}

	public void saveFile(String fileName, String str) throws IOException {
		// MODE_APPEND adds to any existing content in the app's private file instead of replacing
		// it.
		FileOutputStream fos = openFileOutput(fileName,
				Context.MODE_APPEND);
		byte[] bytes = str.getBytes();
		fos.write(bytes);
		fos.flush();
		fos.close();
	}

	/**
	 * 启动主界面
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, xiyou.class);
		// CLEAR_TOP removes activities above an existing main activity, and finish removes this
		// screen so back does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.isDownloadFile) {
			this.updateView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化界面
	 * 
	 */
	private void initView() {
		downloadProgress = findViewById(R.id.download_progress);
		downloadSize = findViewById(R.id.download_size);
		downloadPrecent = findViewById(R.id.download_precent);
		mCenterTextView = findViewById(R.id.centerTextView);
		downloadFileNameTextView = findViewById(R.id.textViewFileName);
		mainVersionTextView = findViewById(R.id.textViewMainVersion);
		subVersionTextView = findViewById(R.id.textViewSubVersion);
	}

	/**
	 * Extracts the library archive: entries whose name contains "so" become the private
	 * libgame.so, entries containing "app" replace XIYOURes/100/app, and all others are skipped.
	 */
	public static void unzipSOFiles(Context context, String zipFileString)
			throws Exception {
		Log.v("ZipFileUtils", "UnZipFolder(String, String)");

		InputStream inputStream = new FileInputStream(zipFileString);
		ZipInputStream inZip = new ZipInputStream(inputStream);
		try {
			ZipEntry zipEntry = null;
			int tmpSucc = 0;
			while ((zipEntry = inZip.getNextEntry()) != null) {
				String szName = zipEntry.getName();
				if (!zipEntry.isDirectory()) {
					FileOutputStream fos = null;
					if (szName.contains("so")) {
						fos = context.openFileOutput(SO_FILE_NAME,
								Context.MODE_PRIVATE);
						try {
							byte[] buffer = new byte[8192];
							for (;;) {
								int read = inZip.read(buffer);
								if (read == -1) {
									// Counted only after a full copy, so an entry that throws part
									// way through never counts toward success.
									tmpSucc++;
									break;
								}
								fos.write(buffer, 0, read);
							}
						} finally {
							fos.close();
						}
					} else if (szName.contains("app")) {
						// The 100 folder is expected to exist already from the asset copy stage,
						// since only the file is created here.
						String savePath = getSaveFolderPath(XIYOURES_FOLDER)
								+ File.separator + "100";
						File file = new File(savePath + File.separator + "app");
						file.createNewFile();
						FileOutputStream out = new FileOutputStream(file);
						try {
							byte buffer[] = new byte[8192];
							for (;;) {
								int ch = inZip.read(buffer);
								if (ch == -1) {
									tmpSucc++;
									break;
								}
								out.write(buffer, 0, ch);
								out.flush();
							}
						} finally {
							out.close();
						}
					}
				}
			}
			// Success needs at least two written entries, e.g. an archive with only the library
			// gives 1 and leaves the flag unchanged.
			if (tmpSucc > 1) {
				isSussDownloadAndUnzipSO = true;
			}
		} finally {
			inZip.close();
		}
	}

	/**
	 * Persists the accepted library version so the next checkSOUpdate compares against it.
	 */
	@SuppressWarnings("static-access")
	private void updateSetting(int soVersion) {
		PreferencesUtils.putInt(context,
				Startup.KEY_NAME_SO_VER, soVersion);
	}

	public void updateView() {
	}

	/**
	 * 返回应用程序大小 K = 1024; M = K * K;
	 * 
	 * @param size
	 * @return
	 */
	public static CharSequence getAppSize(long size) {
		// E.g. 1536 gives "1.5K", 2621440 gives "2.5M", 500 gives "500B", and 0 or a negative
		// value gives "0M".
		if (size <= 0)
			return "0M";
		if (size >= MB_2_BYTE)
			return new StringBuilder(16)
					.append(DOUBLE_DECIMAL_FORMAT.format((double) size
							/ MB_2_BYTE)).append("M");
		else if (size >= KB_2_BYTE)
			return new StringBuilder(16)
					.append(DOUBLE_DECIMAL_FORMAT.format((double) size
							/ KB_2_BYTE)).append("K");
		else
			return new StringBuilder().append(size).append("B").toString();
	}

	/**
	 * 得到已经下载的精度百分比 ， 如 10%， 80%。。。
	 * 
	 * @param progress
	 * @param max
	 * @return
	 */

	public static String getNotiPercent(long progress, long max) {

		// E.g. progress 3 of 8 gives 0.375, shown as "37%"; progress above max is capped at
		// "100%", and a zero or negative input gives "0%".
		int rate = 0;

		if (progress > 0 && max > 0) {

			if (progress > max)
				rate = 100;
			else
				rate = (int) (((double) progress / max) * 100);
		}
		return new StringBuilder(16).append(rate).append("%").toString();
	}

	/**
	 * Running, paused and pending all count as in progress, so the download views stay visible in
	 * those states.
	 */
	public static boolean isDownloading(int downloadManagerStatus) {
		return downloadManagerStatus == DownloadManager.STATUS_RUNNING
				|| downloadManagerStatus == DownloadManager.STATUS_PAUSED
				|| downloadManagerStatus == DownloadManager.STATUS_PENDING;
	}

	/**
	 * Handles message 0, with a DownloadManager status in obj, downloaded bytes in arg1 and total
	 * bytes in arg2, by showing or hiding the download views.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				final int status = (Integer) msg.obj;
				if (isDownloading(status)) {
					downloadProgress.setVisibility(View.VISIBLE);
					downloadProgress.setMax(0);
					downloadProgress.setProgress(0);
					downloadSize.setVisibility(View.VISIBLE);
					downloadPrecent.setVisibility(View.VISIBLE);
					// 总大小未知时显示不确定进度
					if (msg.arg2 < 0) {
						downloadProgress.setIndeterminate(true);
						downloadPrecent.setText("0%");
						downloadSize.setText("0M/0M");

					} else {
						// A known total shows exact progress, e.g. arg1 524288 and arg2 1048576
						// gives "50%" and "512K/1M".
						downloadProgress.setIndeterminate(false);
						downloadProgress.setMax(msg.arg2);
						downloadProgress.setProgress(msg.arg1);
						downloadPrecent.setText(getNotiPercent(msg.arg1,
								msg.arg2));
						downloadSize.setText(getAppSize(msg.arg1) + "/"
								+ getAppSize(msg.arg2));

					}
				}

				else {

					downloadProgress.setVisibility(View.GONE);
					downloadProgress.setMax(0);
					downloadProgress.setProgress(0);
					downloadSize.setVisibility(View.GONE);
					downloadPrecent.setVisibility(View.GONE);
				}

				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
		switch (pKeyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back asks for confirmation instead of closing this screen; cancel only dismisses the
			// dialog.
			new AlertDialog.Builder(this)
					.setTitle("退出游戏")
					.setMessage("亲，您确定要退出游戏么？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.out.println("退出...");
									Startup.this.finish();
									// System.exit ends the whole process, including any download
									// or copy thread still running.
									System.exit(0);
								}
							}).show();
			// Returning true consumes the back key so the default handling never closes the
			// activity.
			return true;
		default:
			return super.onKeyDown(pKeyCode, pKeyEvent);
		}
	}

}
