/*
 * Checks two records kept under the app folder. With the logout setting on, requests made during
 * start-up are written to the log folder as send and receive entries. An uncaught exception on any
 * thread is written to a crash- file and then passed on to the default handler that was set before
 * CrashHandler.init.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.pridetro.android.biz.SettingBizImpl;
import cn.com.pridetro.android.service.CrashHandler;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 18 and 19: the request log and the crash record. */
public class LogAndCrashTest extends AppTestBase {

	private static String read(File folder, String prefix) throws IOException {
		StringBuilder text = new StringBuilder();
		// listFiles gives null while the folder is missing, so read returns an empty string and
		// the await keeps polling until entries appear.
		File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
		if (files != null) for (File file : files) text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		return text.toString();
	}

	@Test
	public void withTheLogSettingOnRequestsAreWrittenToTheLogFolder() throws Exception {
		new SettingBizImpl(ServiceParam.APPFOLDER).putSetting("logout", "true");
		File log = new File(ServiceParam.APPFOLDER, "log");
		try {
			startInitial();
			await(() -> {
				try {
					return read(log, "").contains("receive(200)");
				} catch (IOException e) {
					return false;
				}
			});
			String text = read(log, "");
			assertTrue(text.startsWith("send | "));
			// Entries end in CRLF, and the configuration path is the last field of the send entry.
			assertTrue(text.contains(" | " + ServiceParam.SERVERPATH + "\r\n"));
		} finally {
			// the log thread ends on the next entry it takes with the log off
			ServiceParam.recordLog = false;
			XXMLApplication.logQueue.put("end");
		}
	}

	@Test
	public void uncaughtExceptionIsKeptInAFileThenHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// CrashHandler is already the default handler when the test starts.
		assertSame(CrashHandler.getInstance(), before);
		List<Throwable> handedOn = new ArrayList<>();
		// Set before init so init takes this lambda as the handler to pass exceptions on to;
		// handedOn records that handoff.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
		try {
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom 19");
			});
			thread.start();
			// join makes the handler finish before the crash file is read.
			thread.join();
			assertTrue(read(new File(ServiceParam.APPFOLDER), "crash-").startsWith("java.lang.IllegalStateException: boom 19"));
			assertEquals("boom 19", handedOn.get(0).getMessage());
		} finally {
			// Restores CrashHandler as the default for later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
