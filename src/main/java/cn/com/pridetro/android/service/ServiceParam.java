/*
 * Process-wide static store for service settings: defaults are set here, and other code overwrites
 * the non-final fields at run time. UpdateService reads AutoUpdatePath and APPFOLDER from it.
 * Nothing here is synchronized, so a value written on one thread need not be visible at once on
 * another.
 */
package cn.com.pridetro.android.service;

import android.os.Environment;

import java.util.Map;

/**
 * service参数保存类
 */

public final class ServiceParam {
	public static Map<String, Map<String, String>> Event;
	public static Map<String, String> FastPath;
	public static boolean debug = false;
	public static boolean recordLog = false;
	public static int codeSize = 300;
	public static int local = 1;
	/**
	 * Evaluated once, when the class loads, from the external storage root; it does not follow
	 * later storage changes.
	 */
	public static final String APPFOLDER = Environment
			.getExternalStorageDirectory().getPath() + "/xxml";
	public static final String APPFOLDERDOWNLOAD = Environment.getExternalStorageDirectory().getPath()+"/xxml/download";
	public static final String SERVERPATH = "http://config.example/mobile/cfg4.txt"; // 初始路径
	public static final String SERVERPATHDEBUG = "http://203.0.113.10:802/mobile/cfgdebug.txt"; // 调试初始路径
	/**
	 * Fixed id; Android replaces an earlier notification posted with the same id.
	 */
	public static final int NOTIFICATIONID = 576;
	public static int UPLOADLIMITE = 5000000;
	public static int TimeOut = 15000;
	public static int Retries = 3;
	public static int logCount = 1000;
	/**
	 * Empty until filled in. An empty AutoUpdatePath makes new URL("") throw in UpdateService,
	 * which then reports UPDATE_ERROR.
	 */
	public static String LoginPath = "";
	public static String ContactPath = "";
	public static String StaffInfoPath = "";
	public static String WebFunctionPath = "";
	public static String FileUploadPath = "";
	public static String RefreshTokenPath = "";
	public static String AutoUpdatePath = "";
	public static String WorkgroupPath = "";// 工作组列表
	/**
	 * Setting fields in ServiceParam are public and not final, so any class can replace them at
	 * any time.
	 */
	public static String HelpPath = "";// 帮助文档
}
