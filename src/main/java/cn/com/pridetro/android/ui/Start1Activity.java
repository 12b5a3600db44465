/*
 * Entry point for a link: everything after the first "//" of the incoming URI is saved in
 * XXMLApplication.fast as the content to open, then InitialActivity starts and this activity
 * finishes. If the user is not yet validated, a toast says the content opens after login.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.com.pridetro.android.service.XXMLApplication;

public class Start1Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Uri uri = i.getData();
		if (uri != null) {
			String param = uri.toString();
			
			// keep everything after the scheme separator
			param = param.substring(param.indexOf("//")+2);
			Log.i("param1", param);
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
