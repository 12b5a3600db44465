/*
 * Exercises the login screen's update check. The installed versionName and the package signatures
 * are set through Robolectric's package manager shadow. The login screen is then launched with
 * XXMLApplication.isUpdateChecked cleared, and the outcome is read as either a toast or a dialog
 * fragment tagged "update". Agreeing in that dialog downloads XXML.apk into
 * ServiceParam.APPFOLDER. Its signatures are then compared with the installed ones, and only a
 * match leads to an install intent.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.LoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the login screen's update check offers a newer version, downloads it and asks to install it. */
public class UpdateTest extends AppTestBase {

	/** Starts the login screen with the update check due; returns the toast text or "offer" for the update dialog. */
	private static String check(Intent login, String installed) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getInternalMutablePackageInfo edits the installed package's record in place, so the
		// version the app reads for itself changes without a reinstall.
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = installed;
		// The toast history is cleared so that an earlier check's toast cannot end the wait below.
		ShadowToast.reset();
		XXMLApplication.isUpdateChecked = false;
		LoginActivity activity = launch(LoginActivity.class, login);
		await(() -> ShadowToast.getTextOfLatestToast() != null || offer(activity) != null);
		// An offer takes precedence: if a dialog is showing, the answer is "offer" even when a
		// toast was also shown.
		return offer(activity) != null ? "offer" : ShadowToast.getTextOfLatestToast();
	}

	private static DialogFragment offer(LoginActivity activity) {
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("update");
	}

	/** The installed app and the package parsed from the download carry these signatures. */
	private static void sign(String installed, String downloaded) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
		packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature(installed) };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature(downloaded) };
		// The archive info is registered under the exact path the download is saved to, so the app
		// gets it when it parses that file.
		packages.setPackageArchiveInfo(new File(ServiceParam.APPFOLDER, "XXML.apk").getPath(), archive);
	}

	/** Starts the login screen with the update check due, then agrees to the offered update. */
	private static void agreeToUpdate() throws Exception {
		// External storage is marked mounted so the download has a place to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		XXMLApplication.isUpdateChecked = false;
		LoginActivity activity = launch(LoginActivity.class, startInitial());
		await(() -> offer(activity) != null);
		DialogFragment dialog = offer(activity);
		String content = ((TextView) dialog.getView().findViewById(R.id.dialog_info_content)).getText().toString();
		assertTrue(content.endsWith("新增工作组群发；修正通讯录同步。"));
		dialog.getView().findViewById(R.id.dialog_info_ok).performClick();
	}

	/** The stand-in sends the package in chunks, with no length. */
	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		sign("0a0b", "0a0b");
		agreeToUpdate();
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda keep the intent it found. nextStarted is polled
		// until the install intent appears once the download ends.
		await(() -> (install[0] = nextStarted()) != null);
		File apk = new File(ServiceParam.APPFOLDER, "XXML.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(Uri.fromFile(apk), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Byte equality with the served file shows that the download, which arrives in chunks and
		// without a length, was read to its end.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/www/files/xxml-2.0.apk")), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void packageSignedByAnotherIsNotInstalled() throws Exception {
		sign("0a0b", "0c0d");
		agreeToUpdate();
		await(() -> "安装包签名与本软件不符，已取消安装".equals(ShadowToast.getTextOfLatestToast()));
		// After a signature mismatch, no install intent is started.
		assertEquals(null, nextStarted());
	}

	/** The server offers 2.0, directly installable over 1.0 and up; versions compare part by part as numbers. */
	@Test
	public void versionsCompareAsNumbers() throws Exception {
		Intent login = startInitial();
		// Against the offered 2.0, "2.0" is equal and "10.0" is newer, so both report up to date.
		// Compared as text, "10.0" would sort before "2.0".
		assertEquals("已是最新版本。", check(login, "2.0"));
		assertEquals("已是最新版本。", check(login, "10.0"));
		assertEquals("offer", check(login, "1.5"));
		assertEquals("offer", check(login, "0.5"));
		// "1.9.5" is older than 2.0 and "2.0.1" is newer: an extra part decides only when all
		// earlier parts are equal.
		assertEquals("offer", check(login, "1.9.5"));
		assertEquals("已是最新版本。", check(login, "2.0.1"));
		// Pointing the check at a file that holds no update description makes the read fail, and
		// the failure toast is shown.
		ServiceParam.AutoUpdatePath = "http://config.example/mobile/cfg4.txt";
		assertEquals("获取服务器更新信息失败", check(login, "1.0"));
	}
}
