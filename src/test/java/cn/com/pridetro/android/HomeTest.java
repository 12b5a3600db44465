/*
 * Exercises the home screen, a grid of the web functions received at sign-in, and the sliding side
 * menu with its setting rows. Each test launches WebFunctionActivity, clicks views and idles the
 * main looper. It then checks the next started intent, the dialog fragment shown under a tag,
 * toasts, and the static state in ServiceParam, XXMLApplication and BrowserActivity. Settings are
 * read back through SettingBizImpl over the app folder, the same properties the screen writes.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.pridetro.android.biz.SettingBizImpl;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.ui.CaptureActivity;
import cn.com.pridetro.android.ui.ContactActivity;
import cn.com.pridetro.android.ui.LoginActivity;
import cn.com.pridetro.android.ui.WebFunctionActivity;
import cn.com.pridetro.android.widget.SlidingLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: the home grid and the side menu. */
public class HomeTest extends AppTestBase {
	private WebFunctionActivity home;
	/**
	 * Reads the settings file the screen writes, so a checkbox or long press can be checked in
	 * what was stored.
	 */
	private final SettingBizImpl settings = new SettingBizImpl(ServiceParam.APPFOLDER);

	private WebFunctionActivity home() throws Exception {
		return home = launch(WebFunctionActivity.class, signIn());
	}

	/** Clicks the grid cell at the position of a new home screen; returns the intent it starts. */
	private Intent open(int position) {
		// A fresh screen for each call, launched with an empty intent; the grid position is passed
		// as both position and id, and the activity the click started is returned.
		home = launch(WebFunctionActivity.class, new Intent());
		GridView grid = home.findViewById(R.id.webfunction_function);
		grid.performItemClick(null, position, position);
		return nextStarted();
	}

	private void click(int id) {
		home.findViewById(id).performClick();
		// Dialogs and scrolling complete on the main looper, so it is idled before anything is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
	}

	private String text(DialogFragment dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void gridOpensFunctionContactsAndScanner() throws Exception {
		signIn();
		// Position 2 is 通知公告, the third function from sign-in; here its address maps to the
		// bundled asset copy.
		Intent browser = open(2);
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("file:///android_asset/web/index.html?f=notice", browser.getStringExtra("targetUrl"));
		assertEquals(ContactActivity.class.getName(), open(0).getComponent().getClassName());
		assertEquals(CaptureActivity.class.getName(), open(1).getComponent().getClassName());
	}

	/** Network mode (0) opens the address itself, storage-card mode (2) the copy in the app folder. */
	@Test
	public void gridMapsTheAddressByLocalMode() throws Exception {
		signIn();
		// In mode 0 the configured host is kept and acctHead becomes that host; in mode 2 the page
		// is the copy in APPFOLDER and acctHead becomes APPFOLDER.
		ServiceParam.local = 0;
		assertEquals("http://config.example/web/index.html?f=notice", open(2).getStringExtra("targetUrl"));
		assertEquals("config.example", BrowserActivity.acctHead);
		ServiceParam.local = 2;
		assertEquals("file://" + ServiceParam.APPFOLDER + "/help.html", open(4).getStringExtra("targetUrl"));
		assertEquals(ServiceParam.APPFOLDER, BrowserActivity.acctHead);
		// 门户: an address with nothing after the host
		ServiceParam.local = 0;
		// Position 5, 门户, keeps only scheme and host, with no trailing slash.
		assertEquals("http://config.example", open(5).getStringExtra("targetUrl"));
		assertEquals("config.example", BrowserActivity.acctHead);
	}

	@Test
	public void accountButtonSlidesTheMenuOpenAndShut() throws Exception {
		SlidingLayout sliding = home().findViewById(R.id.slidingLayout);
		shadowOf(Looper.getMainLooper()).idle();
		// Closed, the layout rests at a positive scroll offset; opened it is 0, and closing
		// returns to the same offset.
		int shut = sliding.getScrollX();
		assertFalse(sliding.isLeftLayoutVisible());
		assertTrue(shut > 0);
		click(R.id.main_account);
		assertTrue(sliding.isLeftLayoutVisible());
		assertEquals(0, sliding.getScrollX());
		click(R.id.main_account);
		assertFalse(sliding.isLeftLayoutVisible());
		assertEquals(shut, sliding.getScrollX());
	}

	@Test
	public void infoShareHelpAndCleanRows() throws Exception {
		home();
		click(R.id.setting_softinfo_bt);
		// The info dialog's text ends with the version line.
		assertTrue(text(dialog("softinfo"), R.id.dialog_info_content).endsWith("当前版本：1.0"));

		click(R.id.setting_softshare_bt);
		dialog("softshare").getView().findViewById(R.id.dialog_share_ok).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent in EXTRA_INTENT, which carries the download address
		// text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("信息魅力手机客户端下载地址：http://app.example/download", share.getStringExtra(Intent.EXTRA_TEXT));

		// The settings file exists beforehand, so the folder's absence afterwards shows that
		// cleaning removes the whole app folder.
		assertTrue(new File(ServiceParam.APPFOLDER, "setting/setting.properties").exists());
		click(R.id.setting_clean_bt);
		dialog("clean").getView().findViewById(R.id.dialog_info_ok).performClick();
		assertFalse(new File(ServiceParam.APPFOLDER).exists());

		click(R.id.setting_exit_bt);
		dialog("exit").getView().findViewById(R.id.dialog_info_cancle).performClick();
		// Cancelling exit only shows a toast.
		assertEquals("退出系统操作已取消！", ShadowToast.getTextOfLatestToast());

		click(R.id.setting_help_bt);
		assertEquals("http://config.example/help.html", nextStarted().getStringExtra("targetUrl"));
	}

	@Test
	public void autoLoginBoxAndLogout() throws Exception {
		home();
		// Ticking auto-login stores "true"; logout stores "false", clears token and validation,
		// opens login and finishes home.
		click(R.id.setting_autologin_check);
		assertEquals("true", settings.getSetting("autologin"));
		click(R.id.setting_logout_bt);
		assertEquals("false", settings.getSetting("autologin"));
		assertNull(XXMLApplication.token);
		assertFalse(XXMLApplication.isValidated);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void longPressesCycleLocalModeAndSwitchTheRequestLog() throws Exception {
		View info = home().findViewById(R.id.setting_softinfo_bt);
		// Each long press on the info row steps local mode; from this test's start it goes 2, then
		// 0 with the network-mode toast, then 1.
		info.performLongClick();
		assertEquals(2, ServiceParam.local);
		info.performLongClick();
		assertEquals(0, ServiceParam.local);
		assertEquals("网络模式开启！", ShadowToast.getTextOfLatestToast());
		info.performLongClick();
		assertEquals(1, ServiceParam.local);

		View share = home.findViewById(R.id.setting_softshare_bt);
		// A long press on the share row toggles the request log and stores the new value under the
		// logout setting.
		share.performLongClick();
		assertTrue(ServiceParam.recordLog);
		assertEquals("true", settings.getSetting("logout"));
		share.performLongClick();
		assertFalse(ServiceParam.recordLog);
		assertEquals("false", settings.getSetting("logout"));
	}
}
