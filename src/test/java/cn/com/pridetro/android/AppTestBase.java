/*
 * Base for Robolectric tests of the whole app. Before each test it starts the BackendStub server
 * once per JVM, puts every static that survives between tests back to a known value, and empties
 * the app folder. Helpers then drive the app the way a user would, from InitialActivity through
 * LoginActivity, pumping the main looper while the request threads run.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.com.pridetro.android.model.AppInfo;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.ui.ContactActivity;
import cn.com.pridetro.android.ui.EntitySelectFragment;
import cn.com.pridetro.android.ui.FileSelectFragment;
import cn.com.pridetro.android.ui.InitialActivity;
import cn.com.pridetro.android.ui.LoginActivity;

import java.io.File;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

/**
 * Shared set-up of the tests: the backend stand-in on 127.0.0.1:80, the statics that outlive a test reset,
 * and the program's own start and login as a user goes through them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String USER = "zhangsan";
	public static final String PASSWORD = "123456";
	/**
	 * Static, so the server started by the first test also serves all later tests in the same JVM.
	 */
	protected static BackendStub server;

	@Before
	public void resetApp() throws Exception {
		if (server == null) startServer();
		// Static fields outlive each test, so every one the app keeps in XXMLApplication and in
		// the activities is reset by hand here.
		XXMLApplication.token = null;
		XXMLApplication.staffInfo = null;
		XXMLApplication.appInfo = new AppInfo();
		XXMLApplication.webFunction = null;
		XXMLApplication.isValidated = false;
		XXMLApplication.isUpdateChecked = true;
		XXMLApplication.isMenuShown = true;
		XXMLApplication.fast = "";
		XXMLApplication.httpError = "";
		XXMLApplication.DataWare.clear();
		XXMLApplication.selectedStaffs.clear();
		XXMLApplication.logQueue.clear();
		ServiceParam.local = 1;
		ServiceParam.recordLog = false;
		ServiceParam.LoginPath = "";
		ContactActivity.contactActivity = null;
		ContactActivity.selectMode = false;
		ContactActivity.selectedStaffs.clear();
		BrowserActivity.browserActivity = null;
		BrowserActivity.DataWare.clear();
		EntitySelectFragment.selectedStaffs.clear();
		EntitySelectFragment.selectedDepartments.clear();
		FileSelectFragment.selectedFiles.clear();
		// The app folder tree is removed and the download folder is recreated with mkdirs, so
		// files left by one test never show up in the next.
		deleteTree(new File(ServiceParam.APPFOLDER));
		new File(ServiceParam.APPFOLDERDOWNLOAD).mkdirs();
	}

	protected static void startServer() throws java.io.IOException {
		server = BackendStub.start(80, 3600000L, Paths.get("stubs/server/data"));
	}

	/** Runs the main looper until the condition holds, while the request threads work; fails after 20 s. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds with a 50 ms sleep give the 20 s limit. Each round first runs pending
		// main-thread work, so results posted by the request threads get delivered.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		// Fails when the condition never held within the limit.
		assertTrue("condition not reached in time", false);
	}

	/** The next activity the program started, or null. */
	protected static Intent nextStarted() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Fetches the configuration through InitialActivity as the program starts; returns the intent it starts. */
	protected static Intent startInitial() throws InterruptedException {
		Robolectric.buildActivity(InitialActivity.class).setup();
		// A one-slot array lets the lambda store the intent it found, since a lambda cannot assign
		// local variables.
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so the lambda keeps the first
		// non-null one it sees.
		await(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Starts, types the credentials on the login screen and presses login; returns the login screen. */
	protected static LoginActivity typeLogin(String user, String password) throws InterruptedException {
		Intent login = startInitial();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) activity.findViewById(R.id.login_username_edit)).setText(user);
		((EditText) activity.findViewById(R.id.login_password_edit)).setText(password);
		// Login sends its request on another thread, so callers must await the result.
		activity.findViewById(R.id.login_submit_button).performClick();
		return activity;
	}

	/** Logs in with the stand-in's user; returns the intent the login screen started at the end. */
	protected static Intent signIn() throws InterruptedException {
		typeLogin(USER, PASSWORD);
		Intent[] next = new Intent[1];
		await(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Starts the activity of an intent the program started. */
	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		// Children are deleted first because File.delete does not remove a non-empty directory; a
		// missing path lists as null and is skipped.
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}
}
