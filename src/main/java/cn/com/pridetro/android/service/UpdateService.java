/*
 * Checks a server XML file for a newer app version, asks the user, downloads the APK and opens the
 * installer. checkVersionTask runs the network check on a worker thread. The worker posts a result
 * code to handler, which runs on the looper of the thread that built this object. A positive
 * dialog answer starts downloadApk. That worker writes installfile and posts DOWNLOAD_OVER, and
 * the handler then checks the package signature before installing. The info field and installfile
 * are shared between these threads, so the steps must happen in this order.
 */
package cn.com.pridetro.android.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.Toast;

import cn.com.pridetro.android.model.UpdateInfo;
import cn.com.pridetro.android.ui.InfoDialogFragment;
import cn.com.pridetro.android.widget.InfoDialogListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

/**
 * 软件更新
 * 
 */
public class UpdateService {

	/**
	 * Written by the check thread before it posts any UPDATE message, and read later by the dialog
	 * and the download thread.
	 */
	public UpdateInfo info;
	public boolean isLastVersion = false;
	public static final String tag = "UpdateService";
	public static final int UPDATE = 1;// 有新版本更新，提示用户
	public static final int UPDATE_ERROR = 2;// 获取信息失败
	public static final int DOWNLOAD_ERROR = 3; // 下载新版本失败
	public static final int DOWNLOAD_OVER = 4; // 下载apk结束
	public static final int LATEST_VERSION = 5;// 已是最新版本
	public static final int UPDATEWITHUNINSTALLOLD = 6;// 有新版本更新，但要先卸载，再安装新版本
	/**
	 * Created on the calling thread in downloadApk and updated from the download thread.
	 */
	ProgressDialog pd; // 进度条
	/**
	 * 当前版本名称
	 */
	private String versionName;
	/**
	 * 当前版本号
	 */
	private int versionCode;
	/**
	 * 拦截标志,true拦截
	 */
	private boolean interceptFlag = false;
	/**
	 * Set by the download thread just before writing; read by installApk when DOWNLOAD_OVER
	 * arrives.
	 */
	File installfile;
	private Activity activity;
	private boolean isCom = true;

	public UpdateService(Activity activity) {
		this.activity = activity;
	}

	public UpdateService() {

	}

	/**
	 * Uses activity, so this and getVersionCode need the constructor that takes an Activity.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = activity.getPackageManager();
		// getPackageName()是当前应用的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(
				activity.getPackageName(), 0);
		return packInfo.versionName;
	}

	private int getVersionCode() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = activity.getPackageManager();
		// getPackageName()是当前应用的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(
				activity.getPackageName(), 0);
		return packInfo.versionCode;
	}

	/**
	 * xml 文件解析
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public UpdateInfo getUpdateInfo(InputStream is) throws Exception {
		// Pull parsing visits events one at a time; only START_TAG events with the five known
		// names are read, and others are skipped.
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(is, "utf-8"); // 设置输入流 并指明编码方式
		int type = parser.getEventType();
		UpdateInfo info = new UpdateInfo();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("version".equals(parser.getName())) {
					info.setVersion(parser.nextText()); // 获取版本号
				} else if ("versionCode".equals(parser.getName())) {
					// A non-numeric versionCode throws NumberFormatException out of this method.
					// The check thread catches it and reports UPDATE_ERROR.
					info.setVersionCode(Integer.parseInt(parser.nextText())); // 获取版本号
				} else if ("url".equals(parser.getName())) {
					info.setUrl(parser.nextText()); // 获取要升级的APK文件
				} else if ("description".equals(parser.getName())) {
					info.setDescription(parser.nextText()); // 获取该文件的信息
				} else if ("comVersion".equals(parser.getName())) {
					info.setComVersion(parser.nextText()); // 获取可直接覆盖安装的最低版本
				}
				break;
			}
			// nextText() above has already consumed the element's text and end tag, so next()
			// moves past the element that was just read.
			type = parser.next();
		}
		return info;
	}

	/**
	 * check version
	 */
	public void checkVersionTask() {
		// Runs on a new thread because Android forbids network access on the main thread.
		Thread checkThread = new Thread(checkVersionRunnable);
		checkThread.start();
	}

	/**
	 * 线程用于检测版本，因为要访问网络，所以在新线程中进行
	 */

	private Runnable checkVersionRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String path = ServiceParam.AutoUpdatePath; // 更新信息的路径
				URL url = new URL(path);
				// 取得inputStream
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Only the connect phase is limited to 50 s; no read timeout is set.
				conn.setConnectTimeout(50000); // 设置连接超时
				conn.connect();
				InputStream is = conn.getInputStream();
				info = getUpdateInfo(is); // 当前xml文件的实例，包括服务区版本号 新版本的Code，
											// 新版本的描述和下载url
				is.close();
				conn.disconnect();

				// If this lookup fails, versionName stays null. compareVersion then throws on
				// null.split, and the outer catch sends UPDATE_ERROR.
				try {
					versionName = getVersionName();
					versionCode = getVersionCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Example: server "1.10" against local "1.9" gives 1, so an update is offered.
				// Equal or older versions take the else branch.
				if (compareVersion(info.getVersion(), versionName) > 0) // 更新版本
				{
					// comVersion is the lowest installed version that can be overwritten in place.
					// With local "1.2" and comVersion "2.0" the result is -1, so the user must
					// uninstall first.
					if (compareVersion(versionName, info.getComVersion()) < 0) // 无法直接覆盖
					{
						Message msg = new Message();
						msg.what = UPDATEWITHUNINSTALLOLD;
						// handler was created when this object was built, so the dialog and toasts
						// run on that thread. Build UpdateService on the main thread.
						handler.sendMessage(msg);
					} else // 可直接覆盖
					{
						Message msg = new Message();
						msg.what = UPDATE;
						handler.sendMessage(msg);
					}
				} else {
					isLastVersion = true;// 表示是最新版本
					Message msg = new Message();
					msg.what = LATEST_VERSION;
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				Message msg = new Message();
				msg.what = UPDATE_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};

	/**
	 * 按点分开的各段数字比较版本名，缺少的段按0计，如1.10大于1.9；某段不是数字时抛出异常
	 */
	private static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// A segment missing on one side counts as 0: "2.0" against "2" gives 0, and "1.0.1"
			// against "1" gives 1.
			int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
			int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread; building it on a
	 * thread without a Looper throws.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case LATEST_VERSION:
				Toast.makeText(activity, "已是最新版本。", Toast.LENGTH_SHORT).show();

				break;
			case DOWNLOAD_OVER:// 下载apk结束，核对签名后安装
				installApk(installfile);
				break;
			case UPDATE:
				// isCom records which branch offered the update; both branches show the same
				// dialog.
				isCom = true;
				showUpdateDialog();
				break;
			case UPDATEWITHUNINSTALLOLD:

				isCom = false;
				showUpdateDialog();

				break;
			case DOWNLOAD_ERROR:
				Toast.makeText(activity, "下载新版本失败", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_ERROR:
				Toast.makeText(activity, "获取服务器更新信息失败", Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		}
	};

	private void showUpdateDialog() {
		InfoDialogFragment dialogFragment = new InfoDialogFragment();
		dialogFragment.setTitle("软件更新");
		// Reads info on the UI thread; the check thread assigned it before posting UPDATE.
		dialogFragment.setContent("　　发现新版本,确实要 升级 吗?\r\n"
				+ info.getDescription());
		dialogFragment.setListener(new InfoDialogListener() {

			@Override
			public void doPositive() {
				downloadApk();
			}

			@Override
			public void doNegative() {
				return;
			}
		});
		dialogFragment.show(activity.getFragmentManager(), "update");
	}

	/**
	 * 从服务器上下载apk
	 */
	private void downloadApk() {
		// The dialog is built and shown here, before the worker starts, because views must be
		// created on the UI thread.
		pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载，请稍等");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					// When external storage is not mounted, nothing is downloaded and no message
					// is posted.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						URL url = new URL(info.getUrl());
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setConnectTimeout(50000);
						// getContentLength returns -1 when the length is unknown, and over 2 GB it
						// can't be held in an int.
						long length = conn.getContentLength();
						pd.setMax((int) length);
						is = conn.getInputStream();
						File file = new File(ServiceParam.APPFOLDER);
						if (!file.exists()) {
							file.mkdir();
						}
						// Fixed name, so each download overwrites the previous APK.
						installfile = new File(file, "XXML.apk");

						fos = new FileOutputStream(installfile);
						BufferedInputStream bis = new BufferedInputStream(is);

						byte[] buffer = new byte[1024];
						int len;
						int total = 0;
						// Reads 1 KB chunks and pauses 2 ms after each. A 5,000,000-byte file is
						// about 4,883 chunks, which adds roughly 9.8 s.
						while (!interceptFlag && (len = bis.read(buffer)) != -1) // 读取直到文件结束或被拦截
						{
							fos.write(buffer, 0, len);
							total += len;
							pd.setProgress(total);
							sleep(2);
						}
						fos.flush();
						if (fos != null) {
							fos.close();
						}
						bis.close();
						is.close();
						// 长度未知(-1，如分块传输)时读到末尾即下载结束
						if (!interceptFlag && (length < 0 || total == length)) {
							// Reached only for a complete read: with Content-Length 1000 and total
							// 1000 it posts DOWNLOAD_OVER. A short read of 900 posts nothing.
							pd.cancel();
							Message msg = new Message();
							msg.what = DOWNLOAD_OVER; // 下载结束
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					pd.cancel();
					Message msg = new Message();
					msg.what = DOWNLOAD_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * 安装apk
	 * 
	 * @param file
	 */
	private void installApk(File file) {
		// A missing file does nothing and shows no message.
		if (file.exists()) {
			// Installs only an APK whose package name and signatures match the running app, so a
			// replaced file is rejected.
			if (!isSignedAsThisApp(file)) {
				Toast.makeText(activity, "安装包签名与本软件不符，已取消安装", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Needed when starting an activity from a context outside an existing task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			activity.startActivity(intent);
		}
	}

	/**
	 * 下载的安装包与本软件包名相同，且签名一致
	 */
	private boolean isSignedAsThisApp(File file) {
		try {
			PackageManager packageManager = activity.getPackageManager();
			// Returns null when the file can't be parsed as a package, which makes the check below
			// fail.
			PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			Signature[] own = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Arrays.equals compares the signatures element by element and in order, and an empty
			// own array is rejected. Any mismatch returns false.
			return archive != null && activity.getPackageName().equals(archive.packageName)
					&& own != null && own.length > 0 && Arrays.equals(own, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while reading package data counts as a mismatch, so installation is
			// cancelled.
			return false;
		}
	}
}
