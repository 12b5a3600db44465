/*
 * Checks the start chain: CommonStartActivity starts InitialActivity, which, once the
 * configuration is fetched, opens the login screen with the login address set, or without it shows
 * an error and starts nothing.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.ui.CommonStartActivity;
import cn.com.pridetro.android.ui.InitialActivity;
import cn.com.pridetro.android.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher opens InitialActivity, which fetches the configuration and opens the login screen. */
public class LaunchTest extends AppTestBase {

	@Test
	public void launcherFetchesConfigurationThenLogin() throws Exception {
		Robolectric.buildActivity(CommonStartActivity.class).setup();
		assertEquals(InitialActivity.class.getName(), nextStarted().getComponent().getClassName());
		Intent next = startInitial();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://config.example/api/login", ServiceParam.LoginPath);
	}

	@Test
	public void withoutConfigurationTheScreenSaysSo() throws Exception {
		// Stopping the server makes the configuration fetch fail; finally restarts it for the
		// other tests.
		server.stop();
		try {
			InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
			TextView info = activity.findViewById(R.id.initial_info_text);
			// The fetch runs off the main thread, so the message is polled for.
			await(() -> "无法获取服务器信息！".equals(info.getText().toString()));
			assertEquals(null, nextStarted());
		} finally {
			startServer();
		}
	}
}
