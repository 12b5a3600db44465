/*
 * Drives SystemUtil's request calls and reads their answers from a main-looper Handler that queues
 * each message's Bundle in replies. reply() waits for the oldest Bundle and takes it, so calls are
 * checked one at a time in the order they were sent. Attempt counts come from the
 * XXMLApplication.logQueue entries that begin with "send". The tests switch ServiceParam.recordLog
 * on before the calls they count, and attempts() clears the queue so each count covers only the
 * calls since the last one. login() leaves a real token in XXMLApplication.token, which the tests
 * that need authorised calls rely on.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.pridetro.android.model.XXMLToken;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.util.SystemUtil;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The request tasks behind jobs 1 to 3 and 13: retries, the 401 refresh, the error text, the form post's answer. */
public class RequestTest extends AppTestBase {
	/**
	 * No file exists at this path, so every request to it is answered with 404 and the server's
	 * "no such file" text.
	 */
	private static final String MISSING = "http://config.example/missing.txt";
	private final List<Bundle> replies = new ArrayList<>();
	/**
	 * Bound to the main looper, so a reply is handled on the test thread, in posting order,
	 * whenever that looper runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(msg.getData());
		}
	};

	@Before
	public void configure() throws Exception {
		startInitial();
	}

	private Bundle reply() throws InterruptedException {
		// Waits until at least one reply has arrived and then removes the oldest, so each answer
		// is matched to the call just made.
		await(() -> !replies.isEmpty());
		return replies.remove(0);
	}

	/** Logs in through the program's POST; the token is the program's as after login. */
	private void login() throws InterruptedException {
		Map<String, String> params = new HashMap<>();
		params.put("username", USER);
		params.put("pwd", PASSWORD);
		SystemUtil.getInfoFromURI(ServiceParam.LoginPath, params, handler);
		// resultString holds the login answer's JSON. Gson maps it onto XXMLToken, and the later
		// calls run as this user.
		XXMLApplication.token = new Gson().fromJson(reply().getString("resultString"), XXMLToken.class);
	}

	/** The attempts the request log counted since the last call. */
	private static int attempts() {
		int sent = 0;
		// Only entries beginning with "send" are counted. The clear below drops the other entries
		// as well, without counting them.
		for (String entry : XXMLApplication.logQueue) if (entry.startsWith("send")) sent++;
		XXMLApplication.logQueue.clear();
		return sent;
	}

	@Test
	public void failuresAreTriedRetriesTimesAndLeaveTheServerText() throws Exception {
		// With Retries at 2, a failing URL is sent twice in all (not once plus two retries), as
		// the attempt count below shows.
		ServiceParam.Retries = 2;
		ServiceParam.recordLog = true;
		SystemUtil.getInfoFromURI(MISSING, handler);
		// A failed call yields an empty resultString rather than the error body. The status and
		// the server's text are left in XXMLApplication.httpError instead.
		assertEquals("", reply().getString("resultString"));
		assertEquals(2, attempts());
		assertEquals("(404)没有此文件：/missing.txt", XXMLApplication.httpError);

		// httpError is reset here, so the next check shows that the overload with a params map
		// sets it anew rather than leaving the old text in place.
		XXMLApplication.httpError = "";
		SystemUtil.getInfoFromURI(MISSING, null, handler);
		assertEquals("", reply().getString("resultString"));
		assertEquals(2, attempts());
		assertEquals("(404)没有此文件：/missing.txt", XXMLApplication.httpError);

		// A successful call is sent once: the retry count only comes into play on failure.
		SystemUtil.getInfoFromURI(ServiceParam.SERVERPATH, handler);
		assertTrue(reply().getString("resultString").contains("LoginPath"));
		assertEquals(1, attempts());
	}

	@Test
	public void rejectedAccessTokenIsRefreshedThenRetried() throws Exception {
		login();
		// A spoiled access token draws a 401. The call must refresh the token and repeat, so the
		// staff name still arrives and the stored access token changes.
		XXMLApplication.token.setAccessToken("bogus");
		SystemUtil.getInfoFromURI(ServiceParam.StaffInfoPath, handler);
		assertTrue(reply().getString("resultString").contains("张三"));
		assertNotEquals("bogus", XXMLApplication.token.getAccessToken());

		XXMLApplication.token.setAccessToken("bogus");
		SystemUtil.getInfoFromURI(ServiceParam.StaffInfoPath, null, handler);
		assertTrue(reply().getString("resultString").contains("张三"));

		XXMLApplication.token.setAccessToken("bogus");
		// postParam answers with a code rather than a resultString. "200" shows that it too
		// refreshes and repeats after the 401.
		SystemUtil.postParam("k", "http://config.example/api/echo", "{}", null, handler);
		assertEquals("200", reply().getString("code"));

		// a refresh token is good for one refresh: each try is then refused and counted
		ServiceParam.recordLog = true;
		XXMLApplication.token.setAccessToken("bogus");
		XXMLApplication.token.setRefreshToken("used");
		SystemUtil.getInfoFromURI(ServiceParam.StaffInfoPath, handler);
		assertEquals("", reply().getString("resultString"));
		// Each refused refresh uses up one of the Retries. Here, unlike after a good refresh, no
		// extra try is made.
		assertEquals(ServiceParam.Retries, attempts());
	}

	/** A resource the user has no rights to answers 401 although each refresh succeeds: only the first refresh is free. */
	@Test
	public void refusedResourceEndsAfterTheCountedTries() throws Exception {
		// This local server answers 401 to everything, so refreshing at the configured server
		// succeeds while this resource keeps refusing. Port 0 lets the system pick a free port,
		// which is read back for the URL.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			ex.sendResponseHeaders(401, -1);
			ex.close();
		});
		refusing.start();
		String url = "http://localhost:" + refusing.getAddress().getPort() + "/report";
		try {
			login();
			ServiceParam.recordLog = true;
			SystemUtil.getInfoFromURI(url, handler);
			assertEquals("", reply().getString("resultString"));
			// The log shows one send more than Retries, the extra one being the try that follows
			// the first successful refresh.
			assertEquals(ServiceParam.Retries + 1, attempts());
			SystemUtil.getInfoFromURI(url, null, handler);
			assertEquals("", reply().getString("resultString"));
			assertEquals(ServiceParam.Retries + 1, attempts());
			SystemUtil.postParam("k", url, null, null, handler);
			assertEquals("401", reply().getString("code"));
			// postParam stops after two sends, the first and one repeat after the refresh, and
			// hands the second 401 back as its code.
			assertEquals(2, attempts());
		} finally {
			refusing.stop(0);
		}
	}

	@Test
	public void jsonPostSendsChineseTextAsUtf8() throws Exception {
		login();
		Map<String, String> params = new HashMap<>();
		params.put("name", "张三");
		SystemUtil.getInfoFromURI("http://config.example/api/echo", params, handler);
		// The echo returns the body it parsed, so finding the name unescaped inside it shows that
		// the text arrived as UTF-8.
		assertTrue(reply().getString("resultString").contains("\"body\":{\"name\":\"张三\"}"));
	}

	@Test
	public void formPostAnswersWithKeyCodeAndBodyAfterOneTry() throws Exception {
		login();
		SystemUtil.postParam("first", "http://config.example/api/echo", "{\"name\":\"张三\"}", null, handler);
		Bundle answer = reply();
		assertEquals("first", answer.getString("key"));
		assertEquals("200", answer.getString("code"));
		// The echo reports the content type without its parameters, which shows the form encoding.
		// The body starts with "{", so the echo still reads it as JSON and returns the name.
		assertTrue(answer.getString("result").contains("\"type\":\"application/x-www-form-urlencoded\""));
		assertTrue(answer.getString("result").contains("\"body\":{\"name\":\"张三\"}"));

		ServiceParam.recordLog = true;
		SystemUtil.postParam("second", MISSING, null, null, handler);
		answer = reply();
		assertEquals("second", answer.getString("key"));
		assertEquals("404", answer.getString("code"));
		assertTrue(answer.getString("result").contains("没有此文件"));
		// Unlike getInfoFromURI, postParam makes one try on a 404. It passes back the key it was
		// given, so a caller with several posts in flight can tell the answers apart.
		assertEquals(1, attempts());
	}
}
