/*
 * Singleton installed as the process-wide default handler for uncaught exceptions. init records
 * whichever handler was in place and puts this one in front of it. On a crash the stack trace goes
 * to a new file under ServiceParam.APPFOLDER, and then the recorded handler, if any, still runs.
 */
package cn.com.pridetro.android.service;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 未捕获异常处理：把异常堆栈写入应用目录下的文件，再交给原先的处理器
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 再次初始化时不把自己当作原先的处理器
		if (current != this) {
			defaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File folder = new File(ServiceParam.APPFOLDER);
			if (!folder.exists()) folder.mkdirs();
			// The millisecond timestamp in the name gives each crash its own file, so earlier
			// reports are kept.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(folder, "crash-" + System.currentTimeMillis() + ".txt")));
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
