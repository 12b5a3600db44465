/*
 * Launch screen that prepares the app and sends the user to the right activity. If the application
 * is not yet validated, it reads the log and menu settings and asks the server for its
 * configuration. The reply arrives on serverHandler, which fills ServiceParam with endpoint paths,
 * timeouts and the upload limit before calling enterApp. enterApp opens a pending quick-entry
 * target in the browser, goes back to an existing main activity or falls back to login, and always
 * finishes this activity.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.biz.SettingBizImpl;
import cn.com.pridetro.android.dao.BaseDAOImpl;
import cn.com.pridetro.android.model.InitialPath;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.util.SystemUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class InitialActivity extends Activity {

	private TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_initial);

		text = (TextView) this.findViewById(R.id.initial_info_text);

		BaseDAOImpl db = new BaseDAOImpl(this);
		db.getReadableDatabase();

		// An already validated app skips the settings and the server request and routes at once.
		if(XXMLApplication.isValidated){
			this.enterApp();
		}else{
			SettingBizImpl settingBiz = new SettingBizImpl(ServiceParam.APPFOLDER);
			String logSetting = settingBiz.getSetting("logout");
			// Any stored value other than "false" turns the option on; a missing setting turns it
			// off. When logging is on, a background thread is started to record it.
			if(logSetting != null && !logSetting.equals("false")){
				ServiceParam.recordLog = true;
				Thread t = new Thread(new XXMLApplication.LogRecordThread());
				t.start();
			}else{
				ServiceParam.recordLog = false;
			}

			String showMenuSetting = settingBiz.getSetting("showmenu");
			if(showMenuSetting != null && !showMenuSetting.equals("false")){
				XXMLApplication.isMenuShown = true;
			}else{
				XXMLApplication.isMenuShown = false;
			}

			// The debug flag chooses which server address supplies the configuration.
			if(ServiceParam.debug){
				SystemUtil.getInfoFromURI(ServiceParam.SERVERPATHDEBUG, serverHandler);
			}else{
				SystemUtil.getInfoFromURI(ServiceParam.SERVERPATH, serverHandler);
			}
		} 
	}

	/**
	 * The Handler is created while the activity is being built on the main thread, so
	 * handleMessage runs there and may update views and start activities.
	 */
	private Handler serverHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// If the reply has no "resultString", nothing happens and the screen just stays. An
			// empty reply, or JSON that cannot be parsed into InitialPath, leads to initialFailed.
			if(msg.getData() != null && msg.getData().getString("resultString") != null) {
				String resultString  = msg.getData().getString("resultString");
				if(resultString != null && resultString.length() > 0){
					Log.i("serverPath", resultString);
					InitialPath path  = null;
					Gson json = new Gson();
					try {
						Type type = new TypeToken<InitialPath>(){}.getType();
						path = json.fromJson(resultString, type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(path != null){
						ServiceParam.LoginPath = path.getLoginPath();
						ServiceParam.WebFunctionPath = path.getWebFunctionPath();
						ServiceParam.FileUploadPath = path.getFileUploadPath();
						ServiceParam.RefreshTokenPath = path.getRefreshTokenPath();
						ServiceParam.StaffInfoPath = path.getStaffInfoPath();
						ServiceParam.AutoUpdatePath = path.getAutoUpdatePath();
						ServiceParam.HelpPath = path.getHelpPath();
						ServiceParam.TimeOut = path.getTimeout();
						ServiceParam.Retries = path.getRetries();
						// This size limit is the one the file picker uses to decide which files
						// can be selected.
						ServiceParam.UPLOADLIMITE = path.getFileAllowSize();
						ServiceParam.FastPath = path.getFast();
						ServiceParam.Event = path.getEvent();
						enterApp();
					}else{
						initialFailed();
					}
				}
				else{
					initialFailed();
				}
			}

		}
	};

	private void enterApp() {
		// All four values must be present and the app validated; otherwise the user is sent to
		// login.
		if(XXMLApplication.token != null && XXMLApplication.appInfo != null
				&& XXMLApplication.webFunction != null && XXMLApplication.isValidated){

			//快速入口
			if(XXMLApplication.fast.length() > 0){
				String[] params = XXMLApplication.fast.split("/");
				if(params != null && params.length > 0){
					if(ServiceParam.FastPath != null && ServiceParam.FastPath.size() > 0){
						String reTarget = ServiceParam.FastPath.get(params[0]);
						if(reTarget != null && reTarget.length() > 0){
							for(int i = 0; i < params.length; i++){
								if(i != 0){
									reTarget = reTarget.replace("{"+(i-1)+"}", params[i]);
								}
							}
							Intent intent = new Intent(this, BrowserActivity.class);

							//创建bundle对象，用于数据的传递
							Bundle bundle = new Bundle();
							if(ServiceParam.local == 1){
								reTarget = reTarget.substring(reTarget.indexOf("//")+2);
								reTarget = reTarget.substring(reTarget.indexOf("/")+1);
								reTarget = "file:///android_asset/" + reTarget;
								bundle.putString("targetUrl", reTarget);
							}else if(ServiceParam.local == 0){
								bundle.putString("targetUrl", reTarget);
							}else if(ServiceParam.local == 2){
								reTarget = reTarget.substring(reTarget.indexOf("//")+2);
								reTarget = reTarget.substring(reTarget.indexOf("/")+1);
								reTarget = "file://"+ServiceParam.APPFOLDER+"/" + reTarget;
								bundle.putString("targetUrl", reTarget);
							}
							intent.putExtras(bundle);

							Toast.makeText(this, "正在为您打开内容...", Toast.LENGTH_SHORT).show();
							// Finishes any open browser first, so only the new one showing the
							// target remains.
							if(BrowserActivity.browserActivity != null) BrowserActivity.browserActivity.finish();
							startActivity(intent);
							this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
							this.finish();
							// Clears the quick-entry string once it is used, so later launches do
							// not open the same target again.
							XXMLApplication.fast = "";
							return;
						}
					}
				}
			}

			//转入正常页面
			if(BrowserActivity.browserActivity != null){
				Intent intent = new Intent(this, BrowserActivity.class);
				startActivity(intent);
				this.finish();
			}else if(ContactActivity.contactActivity != null){
				Intent intent = new Intent(this, ContactActivity.class);
				startActivity(intent);
				this.finish();
			}else{
				Intent intent = new Intent(this, WebFunctionActivity.class);
				startActivity(intent);
				this.finish();
			}
		}else{

			// The quick-entry string is not cleared on this path, so it stays pending after the
			// redirect to login.
			if(XXMLApplication.fast.length() > 0){
				Toast.makeText(this, "登录后马上为您打开内容...", Toast.LENGTH_SHORT).show();
			}

			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			this.finish();
		}
		this.finish();
	}

	private void initialFailed() {
		// Only shows a message; the activity stays open and nothing retries.
		text.setText("无法获取服务器信息！");

	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// Finishing whenever the screen is left means Back from the next activity never returns
		// here.
		this.finish();
	}
}
