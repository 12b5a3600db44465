/*
 * Entry point for a link: the path of the incoming URI, without its leading slash, is saved in
 * XXMLApplication.fast as the content to open, then InitialActivity starts and this activity
 * finishes. Unlike the host-keeping variant, only the path is used, so the host is ignored.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.com.pridetro.android.service.XXMLApplication;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Uri data = i.getData();
		if (data != null) {
			String param = data.getPath();
			// drop the leading slash of the path
			param = (param != null && param.length() > 0) ? param.substring(1) : "";
			Log.i("param", param);
			if (param != null && param.length() > 0) {
				XXMLApplication.fast = param;
				if(!XXMLApplication.isValidated)
					Toast.makeText(this, "登录后马上为您打开内容...", Toast.LENGTH_SHORT).show();
			}
			
		}
		// Runs whether or not a URI was given, so this activity never stays on screen.
		Intent intent = new Intent(this, InitialActivity.class);
		startActivity(intent);
		this.finish();
	}
}
