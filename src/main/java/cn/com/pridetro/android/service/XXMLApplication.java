/*
 * Holds the app's process-wide state in static fields that other screens read and write, such as
 * the signed-in staff, token, menu data, the shared selection list and a queue of log lines. When
 * the process starts, onCreate installs the crash handler, registers a receiver for finished
 * downloads, creates the app and download folders and reads the installed version name.
 * LogRecordThread consumes logQueue: strings put on the queue are appended to a log file that
 * changes every fifteen minutes, as long as logging is on.
 */
package cn.com.pridetro.android.service;

import android.app.Application;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.util.Log;

import cn.com.pridetro.android.model.AppInfo;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.model.StaffInfo;
import cn.com.pridetro.android.model.WebFunction;
import cn.com.pridetro.android.model.XXMLToken;
import cn.com.pridetro.android.util.SystemUtil;
import cn.com.pridetro.android.widget.DownloadReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class XXMLApplication extends Application {
	private DownloadReceiver downloadReceiver;
	/**
	 * These static fields last as long as the process and are shared by every activity; they start
	 * empty or null and are filled by code elsewhere.
	 */
	public static StaffInfo staffInfo;
	public static XXMLToken token;
	public static List<WebFunction> webFunction;
	public static boolean isUpdateChecked = false;
	public static boolean isValidated = false;
	public static Map<String, String> DataWare = new HashMap<String, String>();
	public static AppInfo appInfo = new AppInfo();
	//网络菜单字符串
	public static String webFunctionString = "";
	//当前下载的文件
	public static Map<String, File> currentDownloading = new HashMap<String, File>();
	//日志队列
	public static BlockingQueue<String> logQueue = new LinkedBlockingQueue<String>();
	//报错字符串
	public static String httpError = "";
	public static String fast="";
	//选人，选部门固定内容
	public static List<Staff> selectedStaffs = new ArrayList<Staff>();
	//事件现场Fast
	public static String eventFunction = "";
	//本机版本号
	public static String version = "";
		
	public static boolean isMenuShown = false;
	@Override
	public void onCreate() {
		super.onCreate();
		// get crashhandler
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// The receiver is kept in a field so onTerminate can unregister the same instance.
		downloadReceiver = new DownloadReceiver(this);
		IntentFilter filterDownload = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);		
		// Registered on the application rather than on one screen, so download-complete broadcasts
		// reach it for the whole process lifetime.
		this.registerReceiver(downloadReceiver, filterDownload);
		initial();
		if(ServiceParam.debug){
			Log.i("UCApplication", "Created");
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(downloadReceiver);
		if(ServiceParam.debug){
			Log.i("UCApplication", "onTerminate");
		}
	}
	
	private void initial(){
		File appPath = new File(ServiceParam.APPFOLDER);
		// mkdir makes only the last folder of the path, so each folder's parent must already
		// exist.
		if(!appPath.exists()) appPath.mkdir();
		File appPathDownload = new File(ServiceParam.APPFOLDERDOWNLOAD);
		if(!appPathDownload.exists()) appPathDownload.mkdir();
		//引入本机版本号
		version = SystemUtil.getVersionName(this);							
	}
	
	/**
	 * Meant to run on its own thread: take blocks while the queue is empty, so the loop waits
	 * until a line is queued.
	 */
	public static class LogRecordThread implements Runnable {
		@Override
		public void run() {
			try {
				while(true){//取出第一个数据
					String content = logQueue.take();
					if(content == null) return;
					//每15分钟一个日志文件
					long curr = System.currentTimeMillis() / 900000L;
					// With recordLog off, the thread ends after taking one entry, and that entry is
					// dropped; later entries stay queued.
					if(ServiceParam.recordLog){
						// The file name is the 15-minute slot computed above, since 900000 ms is
						// 15 minutes: a clock of 1,799,999 ms gives slot 1 and 1,800,000 ms gives
						// slot 2, and each slot gets its own file.
						File logDir = new File(ServiceParam.APPFOLDER + "/log");
						if(!logDir.exists()) logDir.mkdir();
						File logFile = new File(ServiceParam.APPFOLDER + "/log/" + curr + ".txt");
						if(!logFile.exists()) logDir.createNewFile();
						// Opened in append mode and closed for each entry, so every line is
						// written before the next take. An entry that can't be written is dropped
						// and the thread goes on.
						try {
							FileWriter fw = new FileWriter(logFile, true);
							try {
								fw.write(content + "\r\n");
							} finally {
								fw.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
