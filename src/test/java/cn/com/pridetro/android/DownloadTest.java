/*
 * Drives the browser's download path under Robolectric. The page starts a download and a
 * confirmation dialog appears. Agreeing queues one request with the system download manager into
 * the download folder. The completion broadcast for that request id then gives a toast and a view
 * or install intent. The tests share XXMLApplication.currentDownloading, the map from id strings
 * to target files that the completion broadcast is matched against, so each test clears or fills
 * it before broadcasting.
 */
package cn.com.pridetro.android;

import static cn.com.pridetro.android.BrowserTest.dialog;
import static cn.com.pridetro.android.BrowserTest.openBrowser;
import static cn.com.pridetro.android.BrowserTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.BrowserActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 17: a file the page links to is downloaded after the user agrees, then opened by its type. */
public class DownloadTest extends AppTestBase {
	private static final String REPORT = "http://config.example/files/report.txt";

	@Test
	public void confirmedDownloadOpensByItsType() throws Exception {
		// Cleared first so that the single key read below is this test's request, not one left by
		// an earlier test.
		XXMLApplication.currentDownloading.clear();
		BrowserActivity browser = openBrowser();
		ShadowDownloadManager downloads = shadowOf(browser.getSystemService(DownloadManager.class));
		// Calls the WebView's download listener as a page link would; the content disposition
		// supplies the name report.txt.
		shadowOf(web(browser)).getDownloadListener().onDownloadStart(REPORT, "", "attachment; filename=\"report.txt\"; size=40", "text/plain", 40);
		View ask = dialog(browser, "downloadFile");
		assertTrue(((TextView) ask.findViewById(R.id.dialog_info_content)).getText().toString().contains("report.txt"));
		ask.findViewById(R.id.dialog_info_ok).performClick();
		// Only the ok click queues a request, and exactly one.
		assertEquals(1, downloads.getRequestCount());

		// the system's download service fetches the file to the destination, then says it is complete
		String id = XXMLApplication.currentDownloading.keySet().iterator().next();
		DownloadManager.Request request = downloads.getRequest(Long.parseLong(id));
		assertEquals(REPORT, shadowOf(request).getUri().toString());
		File target = new File(shadowOf(request).getDestination().getPath());
		assertEquals(new File(ServiceParam.APPFOLDERDOWNLOAD, "report.txt"), target);
		// The shadow download manager fetches nothing, so the served file is copied to the
		// destination here before completion is announced.
		try (InputStream in = new URL(REPORT).openStream()) {
			Files.copy(in, target.toPath());
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.parseLong(id)));
		// The broadcast is delivered on the main looper; idling runs the receiver before the toast
		// and the started intent are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("report.txt已下载！", ShadowToast.getTextOfLatestToast());
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(target), open.getData());
		// The type matches the mimetype given to onDownloadStart.
		assertEquals("text/plain", open.getType());
	}

	@Test
	public void onlyAnAppGoesToTheInstaller() throws Exception {
		for (String name : new String[] { "x.zip", "x.apk" }) {
			File file = new File(ServiceParam.APPFOLDERDOWNLOAD, name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] { 1 });
			// Both files use id "7", the apk replacing the zip, so the 7L broadcast finds the file
			// just written.
			XXMLApplication.currentDownloading.put("7", file);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name + "已下载！", ShadowToast.getTextOfLatestToast());
		}
		// The zip's completion starts no activity, so the first started intent is the installer's
		// for the apk and none follows it.
		Intent install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(null, nextStarted());
	}

	@Test
	public void nameComesFromTheLinkUnlessGivenAndStaysInTheFolder() throws Exception {
		BrowserActivity browser = openBrowser();
		ShadowDownloadManager downloads = shadowOf(browser.getSystemService(DownloadManager.class));
		// With no content disposition the name comes from the percent-encoded last path segment,
		// shown decoded as 报告.txt.
		shadowOf(web(browser)).getDownloadListener().onDownloadStart("http://config.example/files/%E6%8A%A5%E5%91%8A.txt", "", "", "text/plain", 9);
		View ask = dialog(browser, "downloadFile");
		assertTrue(((TextView) ask.findViewById(R.id.dialog_info_content)).getText().toString().contains("报告.txt"));
		ask.findViewById(R.id.dialog_info_cancle).performClick();
		// A given filename with ../ segments would leave the download folder; agreeing still
		// queues nothing, so the count stays 0 after both attempts.
		shadowOf(web(browser)).getDownloadListener().onDownloadStart(REPORT, "", "attachment; filename=../../evil.txt", "text/plain", 9);
		dialog(browser, "downloadFile").findViewById(R.id.dialog_info_ok).performClick();
		assertEquals(0, downloads.getRequestCount());
	}
}
