/*
 * Loads and stores key/value settings in appFolder/setting/setting.properties. getSettings is the
 * only place the settings field is assigned, so it must run before saveSettings. The caller edits
 * the Properties object it returns, and saveSettings writes that same object back. A static lock
 * shared by all instances orders reads and writes of the file.
 */
package cn.com.pridetro.android.dao;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 配置文件
 */
public class SettingFAOImpl {

	/**
	 * Base directory; both methods append "/setting/" to it, so it should not end with a slash.
	 */
	private String appFolder;

	/**
	 * Replaced by a fresh object on every getSettings call, so edits made to an earlier returned
	 * object are not written by a later save.
	 */
	private Properties settings;

	/**
	 * 各实例共用：一个线程写配置文件时，另一个线程不会读到写了一半的文件
	 */
	private static final Object FILE_LOCK = new Object();

	/**
	 * Only records the folder; no file is touched until getSettings or saveSettings.
	 */
	public SettingFAOImpl(String appFolder) {
		this.appFolder = appFolder;
	}

	/**
	 * 保存配置文件
	 */
	public void saveSettings() {
		// Missing directories and the file are created outside the lock; failures here are only
		// logged, and the write below then fails and is logged too.
		String settingPath = this.appFolder + "/setting/";
		File path = new File(settingPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(settingPath + "setting.properties");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e("配置文件", "创建配置文件错误");
			}
		}

		// The write opens with append=false, which truncates the file, then store rewrites every
		// key, all under the lock.
		synchronized (FILE_LOCK) {
			FileOutputStream s = null;
			try {
				s = new FileOutputStream(file, false);
				settings.store(s, "");
				s.close();
			} catch (Exception e) {
				Log.e("配置文件", "写入配置文件错误");
			} finally {
				close(s);
			}
		}
	}

	/**
	 * 读取配置文件
	 * 
	 * @return
	 */
	public Properties getSettings() {
		// A missing file, or a failed read, returns an empty or partly loaded Properties instead
		// of throwing.
		settings = new Properties();
		String settingPath = this.appFolder + "/setting/setting.properties";
		File settingFile = new File(settingPath);
		synchronized (FILE_LOCK) {
			if (settingFile.exists()) {
				FileInputStream s = null;
				try {
					s = new FileInputStream(settingFile);
					settings.load(s);
					s.close();
				} catch (Exception e) {
					Log.e("配置文件", "读取配置文件错误");
				} finally {
					close(s);
				}
			}
		}

		return settings;
	}

	/**
	 * Swallows close errors so the finally blocks never replace the result with an exception.
	 */
	private static void close(Closeable s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			Log.e("配置文件", "关闭配置文件错误");
		}
	}
}
