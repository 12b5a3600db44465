/*
 * Checks that a link opened in either start screen stores its target path in XXMLApplication.fast
 * and hands on to InitialActivity, and that after sign-in the stored path becomes a
 * BrowserActivity targetUrl built for the current ServiceParam.local mode. fast and local are
 * static and shared across the tests. fast is empty again once the target has opened, and local
 * carries over between tests unless a test sets it.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.ui.InitialActivity;
import cn.com.pridetro.android.ui.Start1Activity;
import cn.com.pridetro.android.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 2: a link sets the fast key; after login its Fast target opens in the browser. */
public class QuickEntryTest extends AppTestBase {

	/** Opens the link in the start screen, which hands on to InitialActivity. */
	private static void follow(Class<? extends android.app.Activity> start, String link) {
		// setup() takes the start activity through create, start and resume with the VIEW intent,
		// so it reads the link and starts its next screen before this returns.
		Robolectric.buildActivity(start, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		assertEquals(InitialActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void linkPathOpensItsTargetAfterLogin() throws Exception {
		follow(StartActivity.class, "http://config.example/notice/42");
		assertEquals("notice/42", XXMLApplication.fast);
		Intent next = signIn();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		// The stored path splits into a page and an id: "notice/42" gives f=notice&id=42 on the
		// page under the asset folder.
		assertEquals("file:///android_asset/web/index.html?f=notice&id=42", next.getStringExtra("targetUrl"));
		assertEquals("", XXMLApplication.fast);
	}

	/** The scheme link keeps all after "//"; network mode (0) keeps the whole address. */
	@Test
	public void schemeLinkInNetworkModeOpensTheAddress() throws Exception {
		ServiceParam.local = 0;
		follow(Start1Activity.class, "fastentry://file/docs/a.txt");
		assertEquals("file/docs/a.txt", XXMLApplication.fast);
		// The key "file/docs/a.txt" maps to f=files, folder=docs, name=a.txt. In mode 0 the page
		// address is built on the configured server instead of a local folder.
		assertEquals("http://config.example/web/index.html?f=files&folder=docs&name=a.txt", signIn().getStringExtra("targetUrl"));
	}

	/** Once logged in, InitialActivity opens the target itself; storage-card mode (2) maps it into the app folder. */
	@Test
	public void linkWhileLoggedInInStorageModeOpensAtOnce() throws Exception {
		signIn();
		ServiceParam.local = 2;
		follow(StartActivity.class, "http://config.example/notice/7");
		Intent next = startInitial();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("file://" + ServiceParam.APPFOLDER + "/web/index.html?f=notice&id=7", next.getStringExtra("targetUrl"));
	}
}
