/*
 * Walks the app screen by screen. Each pass builds the activity named by the last started intent,
 * then polls up to 300 rounds of 100 ms. Every round idles the main looper, prints the visible
 * text when it changes and takes the next started activity as the next screen. The run ends on
 * reaching WebFunctionActivity, or when login is back on its enabled button with nothing started,
 * or when a screen finishes without starting another.
 */
package cn.com.pridetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.pridetro.android.ui.CommonStartActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

/**
 * Starts the program as a user does: the backend stand-in runs, Robolectric launches CommonStartActivity
 * from the launcher intent and then each activity that one starts; the login screen gets the credentials
 * of -Dstart.user and -Dstart.pwd. It prints what each screen shows, up to the home screen.
 * Run: mvn -B test -Dtest=Launcher -Dstart.user=... -Dstart.pwd=...
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		BackendStub.start(80, 3600000L, java.nio.file.Paths.get("stubs/server/data"));
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), CommonStartActivity.class);
		// Credentials are typed only once; seeing the login screen again with its button enabled
		// means the attempt ended there, and the run stops.
		boolean typed = false;
		while (next != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			System.out.println("== " + type.getSimpleName());
			String shown = "";
			// Cleared so the inner loop waits for a start made by this screen.
			next = null;
			// 300 rounds of a 100 ms sleep bound each screen to roughly 30 seconds.
			for (int i = 0; i < 300 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				String now = texts(activity.getWindow().getDecorView());
				if (!now.equals(shown)) System.out.println(now);
				shown = now;
				// Checked after printing, so the home screen's text is shown once before
				// returning.
				if (type.getSimpleName().equals("WebFunctionActivity")) return;
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (type.getSimpleName().equals("LoginActivity") && next == null) {
					Button submit = activity.findViewById(R.id.login_submit_button);
					if (!typed) {
						((EditText) activity.findViewById(R.id.login_username_edit)).setText(System.getProperty("start.user", ""));
						((EditText) activity.findViewById(R.id.login_password_edit)).setText(System.getProperty("start.pwd", ""));
						submit.performClick();
						typed = true;
					} else if (submit.isEnabled()) {
						return;
					}
				}
				// After 20 rounds, about two seconds, a finishing screen that started nothing ends
				// the run.
				if (next == null && activity.isFinishing() && i > 20) return;
				Thread.sleep(100);
			}
		}
	}

	/** The texts that a screen shows, the rows of its lists and grids included. */
	private static String texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return String.join(" | ", out);
	}

	private static void collect(View view, List<String> out) {
		// A hidden view is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
