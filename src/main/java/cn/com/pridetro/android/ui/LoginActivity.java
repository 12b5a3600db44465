/*
 * Runs the login screen and, after a login, a fixed chain of asynchronous requests: log in, fetch
 * staff info, fetch the business-function list, update contacts, then open the app. Each request
 * goes through SystemUtil.getInfoFromURI to a Handler. The Handler reads "resultString" from the
 * message bundle and either starts the next step or calls loginFailed. The steps share static
 * state in XXMLApplication (token, staffInfo, webFunction, fast, httpError) and the paths in
 * ServiceParam. The order matters: contactUpdate reads staffInfo and ContactPath, which the two
 * earlier handlers set.
 */
package cn.com.pridetro.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.biz.ContactBizImpl;
import cn.com.pridetro.android.biz.SettingBizImpl;
import cn.com.pridetro.android.model.StaffInfo;
import cn.com.pridetro.android.model.WebFunction;
import cn.com.pridetro.android.model.XXMLToken;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.UpdateService;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.util.SystemUtil;
import cn.com.pridetro.android.widget.InfoDialogListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for the show-password checkbox, the two buttons and the
 * password text, so each callback has to check which view fired it or read that view's state.
 */
public class LoginActivity extends Activity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener,TextWatcher{
	private EditText userName;
	private EditText password;
	private CheckBox isShowPwd;
	private CheckBox isRecordPwd;
	private ImageView icon;
	private Button submit;
	private TextView info;
	private Button exit;
	private AnimationDrawable playAnim;
	/**
	 * These codes are compared with msg.what in the contact and workgroup handlers; only
	 * LOGINERROR stops the login.
	 */
	private final int LOGINSUCCESS = 1;
	private final int LOGINFAILED = 0;
	private final int LOGINERROR = 2;
	/**
	 * Saved settings live under ServiceParam.APPFOLDER: name, pwd, autologin and the per-account
	 * update keys.
	 */
	private SettingBizImpl settingBiz = new SettingBizImpl(ServiceParam.APPFOLDER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// An empty LoginPath sends the user to InitialActivity and finishes this one; the view
		// fields are then never assigned.
		if(ServiceParam.LoginPath.length() == 0){
			Intent intent = new Intent(this, InitialActivity.class);
			this.startActivity(intent);
			finish();
		}else{
			userName = (EditText)findViewById(R.id.login_username_edit);
			password = (EditText)findViewById(R.id.login_password_edit);
			password.addTextChangedListener(this);
			isShowPwd = (CheckBox)findViewById(R.id.login_isshowpwd_check);
			isShowPwd.setOnCheckedChangeListener(this);
			isRecordPwd = (CheckBox)findViewById(R.id.login_isrecordpwd_check);
			icon = (ImageView)findViewById(R.id.login_icon_iv);
			submit = (Button)findViewById(R.id.login_submit_button);
			submit.setOnClickListener(this);
			info = (TextView)findViewById(R.id.login_info_text);
			exit = (Button)findViewById(R.id.login_exit_button);
			exit.setOnClickListener(this);

			// The static flag makes the version check run once per process, even when this
			// activity is created again.
			if(!XXMLApplication.isUpdateChecked){
				XXMLApplication.isUpdateChecked = true;
				UpdateService updateService = new UpdateService(this);
				updateService.checkVersionTask();
			}

			// A non-empty fast holds a pending target to open after login; enterApp uses it.
			if(XXMLApplication.fast.length() > 0){
				Toast.makeText(this, "登录后马上为您打开内容...", Toast.LENGTH_SHORT).show();
			}

			// Both saved values must be non-null and non-empty before the fields are filled. The
			// show-password box is hidden so the saved password cannot be shown; afterTextChanged
			// brings it back once the field is cleared.
			if(settingBiz.getSetting("name") != null && settingBiz.getSetting("pwd") != null && settingBiz.getSetting("name").length() > 0 && settingBiz.getSetting("pwd").length() > 0){
				userName.setText(settingBiz.getSetting("name"));
				password.setText(settingBiz.getSetting("pwd"));
				isShowPwd.setVisibility(View.INVISIBLE);
				isRecordPwd.setChecked(true);
				// Auto-login runs when autologin is "true" (any case) or a fast target is pending;
				// it calls onClick directly, as if submit were pressed.
				if ("true".equalsIgnoreCase(settingBiz.getSetting("autologin")) || (XXMLApplication.fast.length() > 0)) {
					onClick(submit);
				}
			}
		}
	}

	/**
	 * The token is stored before the staff-info request is made. If remember-password is
	 * unchecked, name and pwd are overwritten with empty strings, which the length check in
	 * onCreate treats as nothing saved.
	 */
	private void loginSuccess(XXMLToken token){
		XXMLApplication.token = token;
		if(isRecordPwd.isChecked()){
			settingBiz.putSetting("name", userName.getText().toString());
			settingBiz.putSetting("pwd", password.getText().toString());
		}else{
			settingBiz.putSetting("name", "");
			settingBiz.putSetting("pwd", "");
		}
		info.setText("正在获取用户信息...");
		SystemUtil.getInfoFromURI(ServiceParam.StaffInfoPath, null, staffInfoHandler);
	}

	private void getWebFunction(){
		info.setText("正在获取业务功能信息...");
		SystemUtil.getInfoFromURI(ServiceParam.WebFunctionPath, null, webFunctionHandler);
	}

	private void contactUpdate(){
		info.setText("正在获取通讯录信息...");
		ContactBizImpl contactBiz = new ContactBizImpl(getApplicationContext());
		// The key is "contactupdate" plus the account id, so it needs XXMLApplication.staffInfo,
		// which staffInfoHandler sets.
		contactBiz.contactUpdate("contactupdate" + XXMLApplication.staffInfo.getAcctId(), ServiceParam.ContactPath,contactUpdateHandler);
	}

	private void workgroupUpdate(){
		info.setText("后台获取工作组信息...");
		ContactBizImpl contactBiz = new ContactBizImpl(getApplicationContext());
		// No handler is passed, so nothing reports the result; enterApp runs right after this
		// without waiting. For account 12 and staff 34 the key is "workgroupupdate12_34".
		contactBiz.contactUpdate("workgroupupdate" + XXMLApplication.staffInfo.getAcctId() + "_" + XXMLApplication.staffInfo.getStaffId(), ServiceParam.WorkgroupPath,null);
	}

	@SuppressLint("HandlerLeak") 
	private Handler contactUpdateHandler = new Handler(){
		public void handleMessage(Message msg){
			// Only LOGINERROR stops the login. On success, the workgroup key is reset to an empty
			// string before the workgroup update starts. The failed case skips that reset but
			// still goes on.
			if(msg.what == LOGINERROR){
				loginFailed("通讯录更新失败！");
			}else if(msg.what == LOGINSUCCESS){
				settingBiz.putSetting("workgroupupdate" + XXMLApplication.staffInfo.getAcctId() + "_" + XXMLApplication.staffInfo.getStaffId(), "");
				workgroupUpdate();
				enterApp();
			}else if(msg.what == LOGINFAILED){
				workgroupUpdate();
				enterApp();	
			}
		}
	};

	@SuppressLint("HandlerLeak") 
	private Handler workgroupUpdateHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == LOGINERROR){
				loginFailed("工作组更新失败！");
			}else{
				enterApp();	
			}
		}
	};

	private void enterApp(){
		// The validated flag is set whichever screen opens next.
		XXMLApplication.isValidated = true;
		if(XXMLApplication.fast.length() > 0){
			// Example: fast "notice/88/x" splits to ["notice","88","x"]. params[0] selects the
			// template from FastPath, and each later part i fills "{i-1}", so "{0}" becomes "88"
			// and "{1}" becomes "x".
			String[] params = XXMLApplication.fast.split("/");
			if(params != null && params.length > 0){
				if(ServiceParam.FastPath != null && ServiceParam.FastPath.size() > 0){
					String targetUrl = ServiceParam.FastPath.get(params[0]);
					if(targetUrl != null && targetUrl.length() > 0){
						for(int i = 0;i < params.length;i++){
							if(i != 0){
								targetUrl = targetUrl.replace("{" + (i - 1) + "}", params[i]);
							}
						}
						String reTarget = targetUrl;
						Intent intent = new Intent(this, BrowserActivity.class);
						Bundle bundle = new Bundle();
						if(ServiceParam.local == 1){
							reTarget = reTarget.substring(reTarget.indexOf("//") + 2);
							// 去掉域名
							reTarget = reTarget.substring(reTarget.indexOf("/") + 1);
							reTarget = "file:///android_asset/" + reTarget;
							bundle.putString("targetUrl", reTarget);
						}else if(ServiceParam.local == 0){
							bundle.putString("targetUrl", reTarget);
						}else if(ServiceParam.local == 2){
							reTarget = reTarget.substring(reTarget.indexOf("//") + 2);
							// 去掉域名
							reTarget = reTarget.substring(reTarget.indexOf("/") + 1);
							reTarget = "file://" + ServiceParam.APPFOLDER + "/" + reTarget;
							bundle.putString("targetUrl", reTarget);
						}
						intent.putExtras(bundle);
						Toast.makeText(this, "正在为您打开内容...", Toast.LENGTH_SHORT).show();
						// An open BrowserActivity is closed so that only the new one stays on the
						// stack.
						if(BrowserActivity.browserActivity != null){
							BrowserActivity.browserActivity.finish();
						}
						this.startActivity(intent);
						this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						finish();
						// fast is cleared only here. If no template matches, control falls through
						// to WebFunctionActivity and fast keeps its value.
						XXMLApplication.fast = "";
						return;
					}
				}
			}
		}
		Intent intent = new Intent(this, WebFunctionActivity.class);
		this.startActivity(intent);
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		finish();	
	}

	@SuppressLint("HandlerLeak") 
	private Handler loginHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// A message without resultString is ignored. An empty string means a transport error;
			// its text comes from httpError, which is reset after it is shown.
			if(msg.getData() != null && msg.getData().getString("resultString") != null){
				String resultString = msg.getData().getString("resultString");
				if(resultString != null && resultString.length() > 0){
					XXMLToken token = null;
					Gson json = new Gson();
					try{
						Type type = new TypeToken<XXMLToken>() {}.getType(); 
						// A Gson parse failure is caught and leaves token null, which leads to the
						// generic failure message.
						token = json.fromJson(resultString, type); 
					}catch (Exception e){
						e.printStackTrace();
					}
					if(token != null) {
						LoginActivity.this.loginSuccess(token);
					}else{
						LoginActivity.this.loginFailed("登录失败，请重试！");
					}
				}else {
					LoginActivity.this.loginFailed(XXMLApplication.httpError);
					XXMLApplication.httpError = "";
				}
			}
		}
	};

	@SuppressLint("HandlerLeak") 
	private Handler staffInfoHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(msg.getData() != null && msg.getData().getString("resultString") != null){
				String resultString = msg.getData().getString("resultString");
				if(resultString != null && resultString.length() > 0){
					StaffInfo staffInfo = null;
					Gson json = new Gson();
					try{
						Type type = new TypeToken<StaffInfo>() {}.getType(); 
						staffInfo = json.fromJson(resultString, type); 
					}catch (Exception e){
						e.printStackTrace();
					}
					if(staffInfo != null){
						XXMLApplication.staffInfo = staffInfo;
						LoginActivity.this.getWebFunction();
					}else{
						LoginActivity.this.loginFailed("用户信息获取失败！");
					}
				}else{
					LoginActivity.this.loginFailed(XXMLApplication.httpError);
					XXMLApplication.httpError = "";
				}
			}
		}
	};

	@SuppressLint("HandlerLeak") 
	private Handler webFunctionHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(msg.getData() != null && msg.getData().getString("resultString") != null){
				String resultString = msg.getData().getString("resultString");
				if(resultString != null && resultString.length() > 0){
					// The raw JSON is kept as well as the parsed list.
					XXMLApplication.webFunctionString = resultString;
					List<WebFunction> webFunction = null;
					Gson json = new Gson();
					try{
						Type type = new TypeToken<List<WebFunction>>() {}.getType();
						webFunction = json.fromJson(resultString, type); 
					}catch (Exception e){
						e.printStackTrace();
					}
					if(webFunction != null){
						for(WebFunction wf : webFunction){
							// The entry with code "-2" supplies the API base for the contact and
							// workgroup paths and is taken out of the list. The break right after
							// remove stops the loop from iterating the changed list. Without such
							// an entry, both paths keep their earlier values.
							if("-2".equalsIgnoreCase(wf.getCode())){
								ServiceParam.ContactPath = wf.getApiUrl() + "contactsync/";//通讯录的接口路径
								ServiceParam.WorkgroupPath = wf.getApiUrl() + "WorkingGroup";
								webFunction.remove(wf);
								break;
							}
						}
						// Two built-in entries are always put in front: contacts (code "0") at
						// index 0 and scan (code "9998") at index 1.
						WebFunction contact = new WebFunction();
						contact.setCode("0");
						contact.setTitle("通讯录");//手动添加通讯录功能
						webFunction.add(0, contact);
						WebFunction scan = new WebFunction();
						scan.setCode("9998");
						scan.setTitle("扫一扫");//手动添加扫二维码功能
						webFunction.add(1, scan);
						XXMLApplication.webFunction = webFunction;
						// Runs only after ContactPath may have been updated above.
						LoginActivity.this.contactUpdate();
					}else {
						LoginActivity.this.loginFailed("业务功能获取失败！");
					}
				}else{
					LoginActivity.this.loginFailed(XXMLApplication.httpError);
					XXMLApplication.httpError = "";
				}
			}
		}
	};

	/**
	 * An empty message, for example an empty httpError, falls back to the generic text. This
	 * undoes everything onClick locked and stops the animation that onClick started.
	 */
	private void loginFailed(String showInfo){
		if ("".equals(showInfo)) {
			info.setText("登录失败，请重试！");
		} else {
			info.setText(showInfo);
		}
		playAnim.stop();		
		submit.setText(getResources().getString(R.string.activity_login_login));
		submit.setEnabled(true);
		userName.setEnabled(true);
		password.setEnabled(true);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The show-password box comes back only when the password field is empty, so a restored
		// saved password cannot be revealed.
		if("".equalsIgnoreCase(password.getText().toString())){
			isShowPwd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox's own state is read instead of the isChecked argument. When checked, the
		// password shows as plain text.
		if(this.isShowPwd.isChecked()){
			password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	@Override
	public void onClick(View v) {
		// Both fields must be non-empty. Locking the inputs and the button blocks a second submit
		// until loginFailed unlocks them or the activity finishes.
		if (v.getId() == this.submit.getId()) {
			if ((this.userName.getText().length() < 1)
					|| (this.password.getText().length() < 1)) {
				Toast.makeText(this, "请输入用户名和密码！", Toast.LENGTH_SHORT).show();
			} else {
				info.setText("正在验证用户信息...");
				icon.setImageResource(R.drawable.shineani);
				playAnim = ((AnimationDrawable) icon.getDrawable());
				playAnim.start();		
				submit.setText(getResources().getString(R.string.activity_login_logining));
				submit.setEnabled(false);
				userName.setEnabled(false);
				password.setEnabled(false);

				String target = ServiceParam.LoginPath;
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", userName.getText().toString());
				params.put("pwd", password.getText().toString());
				// The response goes to loginHandler, which starts the rest of the chain.
				SystemUtil.getInfoFromURI(target, params, loginHandler);
			}
		} else if (v.getId() == this.exit.getId()) {
			InfoDialogFragment exitFragment = new InfoDialogFragment();
			exitFragment.setTitle("退出系统");
			exitFragment.setContent("　　确实要完全关闭并退出系统吗？");
			// Confirming finishes the activity, then kills the process and calls System.exit;
			// cancelling only shows a toast.
			exitFragment.setListener(new InfoDialogListener(){
				@Override
				public void doPositive() {
					LoginActivity.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}

				@Override
				public void doNegative() {
					Toast.makeText(LoginActivity.this, "退出系统操作已取消！", Toast.LENGTH_SHORT).show();
				}
			});
			exitFragment.show(getFragmentManager(), "exit");
		}
	}
}
