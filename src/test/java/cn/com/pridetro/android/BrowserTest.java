/*
 * Drives the browser screen through Robolectric, and provides the static helpers that BridgeTest
 * imports. startBrowser signs in, clicks the home grid's item at position 2, and builds the
 * browser from the intent that click started. The other helpers reach the WebView, the bridge
 * object registered on it, the last URL it loaded, and dialog fragments by tag. Tests feed the
 * WebView's client callbacks by hand (titles, alerts, link clicks) and press the back key. They
 * then check the javascript: URLs the browser loads to call page functions, or the intents it
 * starts. Much of the browser's work is posted to the main looper, so every check follows an
 * idle() of that looper, either inside lastLoaded and dialog or written out.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.ui.WebFunctionActivity;
import cn.com.pridetro.android.web.AndroidApp;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the browser shell the home grid opens; also the helpers the bridge tests share. */
public class BrowserTest extends AppTestBase {
	/**
	 * The URL the browser must load first; tests append &p=2, &p=3 or &p=4 to stand for other
	 * pages of the same site.
	 */
	static final String PAGE = "http://config.example/web/index.html?f=notice";

	/** Logs in, presses the home grid's 通知公告 (server pages: local 0) and starts the browser it opens. */
	static BrowserActivity openBrowser() throws InterruptedException {
		return startBrowser().get();
	}

	/** As openBrowser; returns the browser's controller. */
	static ActivityController<BrowserActivity> startBrowser() throws InterruptedException {
		// ServiceParam.local is static and keeps its value between tests, so it is set here,
		// before the sign-in and the home screen that read it.
		ServiceParam.local = 0;
		WebFunctionActivity home = launch(WebFunctionActivity.class, signIn());
		((GridView) home.findViewById(R.id.webfunction_function)).performItemClick(null, 2, 2);
		// setup runs the activity through create, start and resume, so the first page has been
		// requested before the controller is returned.
		return Robolectric.buildActivity(BrowserActivity.class, nextStarted()).setup();
	}

	static WebView web(Activity browser) {
		return browser.findViewById(R.id.browser_webview);
	}

	/** The object the page reaches as window.androidApp. */
	static AndroidApp bridge(Activity browser) {
		// The shadow keeps each object passed to addJavascriptInterface under its name. androidApp
		// is the name that page script uses on window.
		return (AndroidApp) shadowOf(web(browser)).getJavascriptInterface("androidApp");
	}

	/** The last URL or javascript: the browser loaded, after the main looper ran. */
	static String lastLoaded(Activity browser) {
		// Running the looper first lets any loadUrl the browser posted take effect before the last
		// URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(web(browser)).getLastLoadedUrl();
	}

	/** Waits for the page's callback, then returns its third argument, unescaped as the page reads it. */
	static String awaitCallback(Activity browser, String prefix) throws InterruptedException {
		// Polls because the request's answer arrives on another thread.
		await(() -> lastLoaded(browser).startsWith(prefix));
		String js = lastLoaded(browser);
		// Takes the text after the first ",'" and drops the closing "')". The text is then wrapped
		// in quotes and read by Gson as a JSON string to undo the escaping. For example,
		// javascript:onData('k1',200,'{\"a\":1}') gives {\"a\":1}, which becomes {"a":1}. A key
		// containing ",'" would cut the text at the wrong place.
		return new Gson().fromJson("\"" + js.substring(js.indexOf(",'") + 2, js.length() - 2) + "\"", String.class);
	}

	/** The view of the dialog fragment the browser shows under the tag. */
	static View dialog(Activity browser, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		// Looks the tag up in the framework FragmentManager after the looper has run, so a dialog
		// whose show is still pending is already added.
		return browser.getFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Bridge arguments are JSON; written here with ' for ". */
	static String json(String text) {
		// Every apostrophe becomes a double quote, so values written this way cannot contain an
		// apostrophe themselves.
		return text.replace('\'', '"');
	}

	@Test
	public void loadsTargetShowsTitleAndPageMenus() throws Exception {
		BrowserActivity browser = openBrowser();
		WebView web = web(browser);
		assertEquals(PAGE, lastLoaded(browser));
		// The title callback is fed by hand; the browser must copy the title into its header.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "业务页面");
		assertEquals("业务页面", ((TextView) browser.findViewById(R.id.browser_title)).getText().toString());

		AndroidApp app = bridge(browser);
		// As the checks below show, menuType 1 calls callbackFunction with the menuKey, 2 opens a
		// list of subMenus, and 0 loads menuURL.
		app.setWebMenu(json("[{'menuKey':'save','menuType':1,'menuTitle':'保存','callbackFunction':'onMenu'},"
				+ "{'menuKey':'more','menuType':2,'menuTitle':'更多','subMenus':[{'menuKey':'all','menuType':1,'callbackFunction':'onMenu'},"
				+ "{'menuType':0,'menuURL':'" + PAGE + "&p=2'}]}]"));
		app.setFunctionMenu(json("{'menuKey':'add','menuType':1,'menuStyle':4,'callbackFunction':'onFunction'}"));
		// The bridge calls arrive off the main thread, so the menus appear only after the posted
		// work runs.
		shadowOf(Looper.getMainLooper()).idle();
		Button first = browser.findViewById(R.id.browser_menubutton1);
		assertEquals("保存", first.getText().toString());
		first.performClick();
		assertEquals("javascript:onMenu('save')", lastLoaded(browser));
		browser.findViewById(R.id.browser_function).performClick();
		assertEquals("javascript:onFunction('add')", lastLoaded(browser));

		// The second button holds the 更多 submenu. Row 0 of its list calls onMenu('all'), and row 1
		// loads its menuURL.
		browser.findViewById(R.id.browser_menubutton2).performClick();
		((ListView) dialog(browser, "subWebMenu").findViewById(R.id.web_menu_list)).performItemClick(null, 0, 0);
		assertEquals("javascript:onMenu('all')", lastLoaded(browser));
		browser.findViewById(R.id.browser_menubutton2).performClick();
		((ListView) dialog(browser, "subWebMenu").findViewById(R.id.web_menu_list)).performItemClick(null, 1, 1);
		assertEquals(PAGE + "&p=2", lastLoaded(browser));
		// another page starts without the last one's menus
		assertEquals(View.GONE, browser.findViewById(R.id.browser_menubuttonLayout).getVisibility());
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.browser_function).getVisibility());
	}

	@Test
	public void alertAndConfirmAnswerThePage() throws Exception {
		BrowserActivity browser = openBrowser();
		WebView web = web(browser);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// confirm() reaches the receiver; Robolectric's JsResult shadow only records cancel()
		Boolean[] confirmed = new Boolean[3];
		// Each JsResult's receiver writes confirm() into its own slot, so a cancelled dialog
		// leaves its slot null.
		JsResult[] results = new JsResult[3];
		// Per round: the alert's OK, then the confirm's OK, then the confirm's cancel.
		int[] ids = { R.id.dialog_info_ok, R.id.dialog_info_ok, R.id.dialog_info_cancle };
		for (int i = 0; i < 3; i++) {
			int n = i;
			results[i] = new JsResult(r -> confirmed[n] = r.getResult());
			if (i == 0) chrome.onJsAlert(web, PAGE, "已保存", results[i]);
			else chrome.onJsConfirm(web, PAGE, "删除吗？", results[i]);
			// An alert shows under the tag alertdialog, a confirm under confirmdialog.
			View shown = dialog(browser, i == 0 ? "alertdialog" : "confirmdialog");
			assertEquals(i == 0 ? "已保存" : "删除吗？", ((TextView) shown.findViewById(R.id.dialog_info_content)).getText().toString());
			shown.findViewById(ids[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, confirmed[0]);
		assertEquals(true, confirmed[1]);
		// The cancelled confirm never reaches the receiver, so the shadow's cancel record is
		// checked instead.
		assertEquals(null, confirmed[2]);
		assertTrue(((ShadowJsResult) Shadow.extract(results[2])).wasCancelled());
	}

	@Test
	public void backKeyFollowsTheReturnMenu() throws Exception {
		BrowserActivity browser = openBrowser();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With a return menu set, back calls its callback with the menuKey instead of leaving.
		bridge(browser).setReturnMenu(json("{'menuKey':'list','menuType':1,'callbackFunction':'onReturn'}"));
		shadowOf(Looper.getMainLooper()).idle();
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("javascript:onReturn('list')", lastLoaded(browser));

		// An empty string clears the return menu, so back then starts the home screen and finishes
		// the browser.
		bridge(browser).setReturnMenu("");
		shadowOf(Looper.getMainLooper()).idle();
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(WebFunctionActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void linksOfOtherSitesLeaveTheBrowser() throws Exception {
		BrowserActivity browser = openBrowser();
		WebView web = web(browser);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link on the browser's own site stays in the WebView.
		client.shouldOverrideUrlLoading(web, PAGE + "&p=3");
		assertEquals(PAGE + "&p=3", lastLoaded(browser));
		// The second address has config.example only in its path, yet it still leaves. The site is
		// matched at the start of the URL, not anywhere inside it.
		for (String other : new String[] { "http://other.example/a.html", "http://other.example/config.example/a.html" }) {
			client.shouldOverrideUrlLoading(web, other);
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(other, view.getDataString());
		}
		// Neither outside link changed the WebView's page.
		assertEquals(PAGE + "&p=3", lastLoaded(browser));
		// no trusted prefix set, as when the browser opens from a quick entry: nothing is trusted
		BrowserActivity.acctHead = BrowserActivity.webHead = "";
		client.shouldOverrideUrlLoading(web, PAGE + "&p=4");
		assertEquals(PAGE + "&p=4", nextStarted().getDataString());
		// a link that no installed app opens
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "weird://x");
		assertEquals("没有可以打开此链接的应用", ShadowToast.getTextOfLatestToast());
	}

	/** A rotation recreates the browser: a dialog the old page opened closes instead of failing to come back. */
	@Test
	public void recreatedBrowserClosesThePagesDialogs() throws Exception {
		ActivityController<BrowserActivity> controller = startBrowser();
		// Each tag is a dialog opened a different way. A fresh bridge is fetched every round
		// because recreate replaces the activity.
		for (String tag : new String[] { "subWebMenu", "entitySelect", "fileSelect", "imgBrowse" }) {
			AndroidApp app = bridge(controller.get());
			if (tag.equals("subWebMenu")) {
				app.setWebMenu(json("[{'menuType':2,'menuTitle':'更多','subMenus':[{'menuKey':'all','menuType':1,'callbackFunction':'onMenu'}]}]"));
				shadowOf(Looper.getMainLooper()).idle();
				// A menu with only a submenu puts it on the first button, whose click opens the
				// subWebMenu list.
				controller.get().findViewById(R.id.browser_menubutton1).performClick();
			} else if (tag.equals("entitySelect")) {
				app.selectEntity("e1", "onPick", "");
			} else if (tag.equals("fileSelect")) {
				app.selectFile("f1", "onFiles", "");
			} else {
				app.previewImage("http://config.example/img/red.png", 0);
			}
			assertTrue(dialog(controller.get(), tag) != null);
			// recreate destroys the activity and builds a new one. The restored dialog must be
			// gone once the looper has run.
			controller.recreate();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(null, controller.get().getFragmentManager().findFragmentByTag(tag));
		}
	}
}
