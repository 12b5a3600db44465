/*
 * Forwards straight to InitialActivity and finishes itself, so it never stays on the back stack.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CommonStartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("start", "app");
		Intent intent = new Intent(this, InitialActivity.class);
		startActivity(intent);
		finish();
	}

}
