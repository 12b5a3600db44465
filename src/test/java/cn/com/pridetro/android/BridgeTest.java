/*
 * Tests the JavaScript bridge that a browser page sees, by calling it directly from test code.
 * openBrowser from BrowserTest first signs in and opens the browser, and bridge() returns the
 * object registered on its WebView. Each test calls bridge methods as page script would. It then
 * checks the shared XXMLApplication token and validation state, the browser's views and toasts, or
 * the javascript: callback the browser loads in reply. Requests answer asynchronously.
 * awaitCallback therefore polls the browser's last loaded URL until the callback carrying the
 * request's key and status appears, and data() takes the data field of the JSON answer it passed.
 */
package cn.com.pridetro.android;

import static cn.com.pridetro.android.BrowserTest.awaitCallback;
import static cn.com.pridetro.android.BrowserTest.bridge;
import static cn.com.pridetro.android.BrowserTest.json;
import static cn.com.pridetro.android.BrowserTest.openBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.com.pridetro.android.model.XXMLToken;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.ui.LoginActivity;
import cn.com.pridetro.android.web.AndroidApp;

import com.google.gson.Gson;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: the calls the page makes on window.androidApp, and its requests through the browser. */
public class BridgeTest extends AppTestBase {

	@Test
	public void pageGetsTokenAndFunctionsAndRefreshesTheToken() throws Exception {
		// openBrowser signs in first, so the shared token already holds an access token when the
		// next line reads it.
		AndroidApp app = bridge(openBrowser());
		String token = XXMLApplication.token.getAccessToken();
		// The exact string comparison fixes the answer's shape: success comes before data, and the
		// token sits unescaped inside the JSON string.
		assertEquals("{\"success\":true,\"data\":\"" + token + "\"}", app.getAccessToken());
		// The data field comes back as a string that itself holds JSON, so the quoted key and
		// value can be searched for in it directly.
		assertTrue(new Gson().fromJson(app.getWebFunction(), Map.class).get("data").toString().contains("\"Title\":\"通知公告\""));

		// the page's JavaScript thread waits for the refresh
		String[] refreshed = new String[1];
		// refreshToken blocks until the refresh ends, so it runs on its own thread, as page script
		// would. The one-slot array carries its result out of the lambda.
		Thread page = new Thread(() -> refreshed[0] = app.refreshToken());
		page.start();
		// The 20-second limit on join keeps a refresh that never returns from hanging the test;
		// the checks below then fail instead.
		page.join(20000);
		// The blocking call must have replaced the shared token, and must have returned the same
		// JsonResult that getAccessToken now gives.
		assertNotEquals(token, XXMLApplication.token.getAccessToken());
		assertEquals(app.getAccessToken(), refreshed[0]);
	}

	@Test
	public void pageDataLastsForTheBrowserAndAppDataForTheApp() throws Exception {
		BrowserActivity browser = openBrowser();
		AndroidApp app = bridge(browser);
		// The third argument picks the scope: 0 keeps a value with this browser, 1 with the app.
		// The same key can therefore hold two values at once.
		app.putData("draft", "页面", 0);
		app.putData("draft", "应用", 1);
		assertEquals("页面", app.getData("draft", 0));
		assertEquals("应用", app.getData("draft", 1));
		app.removeData("draft", 1);
		// A removed key reads back as an empty string, not null.
		assertEquals("", app.getData("draft", 1));
		app.putData("draft", "应用", 1);

		// A fresh browser built from the same intent starts with no page data, while data stored
		// for the app carries over.
		AndroidApp next = bridge(launch(BrowserActivity.class, browser.getIntent()));
		assertEquals("", next.getData("draft", 0));
		assertEquals("应用", next.getData("draft", 1));
	}

	@Test
	public void toastAndLoadingMask() throws Exception {
		BrowserActivity browser = openBrowser();
		AndroidApp app = bridge(browser);
		app.toast("已提交");
		// The toast is posted to the main looper, so the looper must run before the latest toast
		// can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已提交", ShadowToast.getTextOfLatestToast());

		TextView message = browser.findViewById(R.id.browser_cachetext);
		View mask = browser.findViewById(R.id.browser_cachedisplay);
		app.loadingShow(true, "正在保存...");
		shadowOf(Looper.getMainLooper()).idle();
		// the page's mask stays while a page loads underneath it
		shadowOf(BrowserTest.web(browser)).performSuccessfulPageLoadClientCallbacks();
		assertEquals("正在保存...", message.getText().toString());
		assertEquals(View.VISIBLE, mask.getVisibility());
		app.loadingShow(false, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, mask.getVisibility());
	}

	@Test
	public void requestsAnswerThePageCallback() throws Exception {
		BrowserActivity browser = openBrowser();
		AndroidApp app = bridge(browser);
		String echo = "http://config.example/api/echo";
		// The arguments are key, URL, body, headers and callback name. With an empty body the
		// request is a GET, so the query string reaches the echo endpoint.
		app.request("k1", echo + "?id=7", "", null, "onData");
		// The callback repeats the key and the HTTP status before the answer. The prefix therefore
		// waits for this request's 200 and not for an earlier callback.
		Map<?, ?> get = data(awaitCallback(browser, "javascript:onData('k1',200,'"));
		assertEquals("GET", get.get("method"));
		assertEquals("7", ((Map<?, ?>) get.get("query")).get("id"));
		// The echo reports the signed-in user, which shows that the session goes along with a
		// request made for the page.
		assertEquals("zhangsan", get.get("user"));

		// A JSON body together with extra headers is sent as application/json.
		app.request("k2", echo, json("{'title':'周报'}"), json("{'X-Page':'notice'}"), "onData");
		Map<?, ?> post = data(awaitCallback(browser, "javascript:onData('k2',200,'"));
		assertEquals("application/json", post.get("type"));
		assertEquals("周报", ((Map<?, ?>) post.get("body")).get("title"));

		// A URL ending in # makes the same JSON body go out form-encoded, as the type checked
		// below shows.
		app.request("k3", echo + "#", json("{'title':'周报'}"), null, "onData");
		Map<?, ?> form = data(awaitCallback(browser, "javascript:onData('k3',200,'"));
		assertEquals("application/x-www-form-urlencoded", form.get("type"));
		assertEquals("周报", ((Map<?, ?>) form.get("body")).get("title"));
	}

	@Test
	public void expiredSessionIsRefreshedOrSendsTheUserToLogin() throws Exception {
		BrowserActivity browser = openBrowser();
		AndroidApp app = bridge(browser);
		// Only the access token is spoiled. The test expects the request still to succeed, so the
		// bridge must refresh the token and repeat the call.
		XXMLApplication.token.setAccessToken("expired");
		app.request("k1", "http://config.example/api/echo", "", null, "onData");
		assertEquals("zhangsan", data(awaitCallback(browser, "javascript:onData('k1',200,'")).get("user"));

		// The whole token is replaced, with a refresh token the server does not know, so the
		// refresh itself fails as well.
		XXMLToken lost = new XXMLToken();
		lost.setAccessToken("expired");
		lost.setRefreshToken("unknown");
		XXMLApplication.token = lost;
		app.request("k2", "http://config.example/api/echo", "", null, "onData");
		// The failed refresh ends the browser. await polls until it is finishing, because the
		// request answers on another thread.
		await(browser::isFinishing);
		assertEquals("会话状态已过期，重新登录...", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(false, XXMLApplication.isValidated);
		// The page's callback for this request must never be loaded after the session is given up.
		assertTrue(!BrowserTest.lastLoaded(browser).startsWith("javascript:onData('k2'"));
	}

	/** The data of the server's JsonResult answer. */
	private static Map<?, ?> data(String answer) {
		// Gson reads the answer into a Map, so a nested object in data comes back as a Map too.
		return (Map<?, ?>) new Gson().fromJson(answer, Map.class).get("data");
	}
}
