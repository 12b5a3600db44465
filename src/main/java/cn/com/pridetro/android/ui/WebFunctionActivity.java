/*
 * Serves as the main screen after login, showing a grid of web functions beside a sliding settings
 * panel. onCreate first sends the user to InitialActivity when XXMLApplication.isValidated is
 * false. Otherwise it registers this activity as the click, item-click or long-click listener of
 * each view and fills the staff lines from XXMLApplication.staffInfo. Grid taps either open
 * BrowserActivity with a targetUrl rewritten according to ServiceParam.local, or open native
 * screens by position. Panel actions read and write stored settings through settingBiz and change
 * static fields on XXMLApplication, ServiceParam and BrowserActivity that other screens also read.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.biz.SettingBizImpl;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.UpdateService;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.util.SystemUtil;
import cn.com.pridetro.android.widget.InfoDialogListener;
import cn.com.pridetro.android.widget.SlidingLayout;
import cn.com.pridetro.android.widget.WebFunctionGridAdapter;

import java.io.File;

/**
 * One object handles every click, grid tap and long press, and tells the source apart by comparing
 * view ids.
 */
public class WebFunctionActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnLongClickListener{	
	/**
	 * Key-value settings store rooted at ServiceParam.APPFOLDER; this screen uses the keys
	 * "autologin", "showmenu" and "logout".
	 */
	private SettingBizImpl settingBiz;
	
	private SlidingLayout slidingLayout;
	private Button account;
	private RelativeLayout softInfo;
	private RelativeLayout softShare;
	private RelativeLayout softUpdate;
	private RelativeLayout clean;
	private RelativeLayout help;
	private RelativeLayout exit;
	private RelativeLayout logout;
	private CheckBox autoLogin;
	private TextView staffInfo;
	private TextView staffDetailInfo;
	private GridView funcGrid;
	
	public WebFunctionActivity() {		
		settingBiz = new SettingBizImpl(ServiceParam.APPFOLDER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Returning here leaves every view field null, which is harmless because no listener has
		// been registered on this instance yet.
		if (!XXMLApplication.isValidated) {
			Intent intent = new Intent(WebFunctionActivity.this, InitialActivity.class);
			startActivity(intent);
			this.finish();
			return;
		}
		
		slidingLayout = (SlidingLayout) this.findViewById(R.id.slidingLayout);
		
		funcGrid = (GridView) this.findViewById(R.id.webfunction_function);
		funcGrid.setAdapter(new WebFunctionGridAdapter(this));
		funcGrid.setOnItemClickListener(this);
		// Hands the grid to the sliding layout so touch scrolling on the grid can be coordinated
		// with the panel.
		slidingLayout.setScrollEvent(funcGrid);

		account = (Button) this.findViewById(R.id.main_account);
		account.setOnClickListener(this);
		
		autoLogin = (CheckBox) this.findViewById(R.id.setting_autologin_check);
		autoLogin.setOnClickListener(this);
		
		softInfo = (RelativeLayout) this.findViewById(R.id.setting_softinfo_bt);
		softInfo.setOnClickListener(this);
		softInfo.setOnLongClickListener(this);
		
		softShare = (RelativeLayout) this.findViewById(R.id.setting_softshare_bt);
		softShare.setOnClickListener(this);
		softShare.setOnLongClickListener(this);
		
		softUpdate = (RelativeLayout) this.findViewById(R.id.setting_softupdate_bt);
		softUpdate.setOnClickListener(this);
		
		clean = (RelativeLayout) this.findViewById(R.id.setting_clean_bt);
		clean.setOnClickListener(this);
		
		help = (RelativeLayout) this.findViewById(R.id.setting_help_bt);
		help.setOnClickListener(this);
		
		exit = (RelativeLayout) this.findViewById(R.id.setting_exit_bt);
		exit.setOnClickListener(this);
		
		logout = (RelativeLayout) this.findViewById(R.id.setting_logout_bt);
		logout.setOnClickListener(this);
		
		staffInfo = (TextView) this.findViewById(R.id.setting_staff_text);
		staffInfo.setText(XXMLApplication.staffInfo.getStaffName() + " [ " + XXMLApplication.staffInfo.getUserName() + " ]");
		
		staffDetailInfo = (TextView) this.findViewById(R.id.setting_staffdetail_text);
		staffDetailInfo.setText(XXMLApplication.staffInfo.getDepartmentName() + " / " + XXMLApplication.staffInfo.getAcctName());
		
		// Only null or exactly "false" unchecks the box; any other stored text, such as "true" or
		// "1", checks it.
		String autoLoginSetting = this.settingBiz.getSetting("autologin");
		if (autoLoginSetting == null || autoLoginSetting.equals("false"))
			autoLogin.setChecked(false);
		else
			autoLogin.setChecked(true);
		
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		// 自动展开侧边栏
		if (!XXMLApplication.isMenuShown) {
			XXMLApplication.isMenuShown = true;
			this.settingBiz.putSetting("showmenu", "true");
			Handler autohandler = new Handler();
			// Toggles the panel after 1500 ms, then toggles it back 2000 ms later, so it returns
			// to its starting state about 3.5 s after onCreate.
			autohandler.postDelayed(new Runnable() {  
			    @Override
			    public void run() {  
			    	onClick(account);
			    	Handler collapsehandler = new Handler();
			    	collapsehandler.postDelayed(new Runnable() {  
			    	    @Override
			    	    public void run() {  
			    	    	onClick(account);
			    	    }  
			    	}, 2000);
			    }  
			}, 1500);  
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The position indexes the same XXMLApplication.webFunction list the grid shows; a null
		// URL marks a native entry.
		if (XXMLApplication.webFunction.get(position).getUrl() != null) {
			// 触发WebView加载html
			if (BrowserActivity.browserActivity != null)
				BrowserActivity.browserActivity.finish();
			
			String reTarget = XXMLApplication.webFunction.get(position).getUrl();
			
			BrowserActivity.webHead = reTarget.substring(reTarget.indexOf("//") + 2);
			// 主机后没有"/"时整段即主机
			if (BrowserActivity.webHead.indexOf("/") >= 0)
				BrowserActivity.webHead = BrowserActivity.webHead.substring(0, BrowserActivity.webHead.indexOf("/"));
			
			Intent intent = new Intent(WebFunctionActivity.this, BrowserActivity.class);
			Bundle bundle = new Bundle();
			
			if (ServiceParam.local == 1) {
				reTarget = reTarget.substring(reTarget.indexOf("//") + 2);
				reTarget = reTarget.substring(reTarget.indexOf("/") + 1);
				reTarget = "file:///android_asset/" + reTarget;
				BrowserActivity.acctHead = "android_asset";
				bundle.putString("targetUrl", reTarget);
			} else if (ServiceParam.local == 0) {
				bundle.putString("targetUrl", reTarget);
				BrowserActivity.acctHead = reTarget.substring(reTarget.indexOf("//") + 2);
				if (BrowserActivity.acctHead.indexOf("/") >= 0)
					BrowserActivity.acctHead = BrowserActivity.acctHead.substring(0, BrowserActivity.acctHead.indexOf("/"));
			} else if (ServiceParam.local == 2) {
				reTarget = reTarget.substring(reTarget.indexOf("//") + 2);
				reTarget = reTarget.substring(reTarget.indexOf("/") + 1);
				reTarget = "file://" + ServiceParam.APPFOLDER + "/" + reTarget;
				BrowserActivity.acctHead = ServiceParam.APPFOLDER;
				bundle.putString("targetUrl", reTarget);
			}
			
			intent.putExtras(bundle);
			
			startActivity(intent);
			
			this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			
			// This screen closes after opening the browser; the scanner at position 1 leaves it
			// open, so going back from the scanner returns here.
			this.finish();
		} else {
			// Only positions 0 and 1 have native screens; a null-URL entry at any other position
			// does nothing.
			if (position == 0) {
				Intent intent = new Intent(WebFunctionActivity.this, ContactActivity.class);
				startActivity(intent);
				this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				this.finish();
			} else if (position == 1) {
				Intent intent = new Intent(WebFunctionActivity.this, CaptureActivity.class);
				startActivity(intent);
				this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The timers in onCreate also call this directly with account to toggle the panel.
		if (v.getId() == autoLogin.getId()) {
			// A CheckBox has already flipped its state when its click listener runs, so isChecked
			// holds the new value.
			if (autoLogin.isChecked())
				this.settingBiz.putSetting("autologin", "true");
			else
				this.settingBiz.putSetting("autologin", "false");
		} else if (v.getId() == account.getId()) {
			// Opens the panel when it is closed and closes it when it is open.
			if (slidingLayout.isLeftLayoutVisible())
				slidingLayout.scrollToRightLayout();
			else
				slidingLayout.scrollToLeftLayout();
		}
		else if (v.getId() == softInfo.getId()) {
			InfoDialogFragment softInfoFragment = new InfoDialogFragment();
			softInfoFragment.setTitle("软件信息");
			// Puts the installed version name in place of the "@version" marker in the claim text.
			softInfoFragment.setContent(this.getResources().getString(R.string.system_claim).replace("@version", SystemUtil.getVersionName(this)));
			softInfoFragment.show(getFragmentManager(), "softinfo");
		} else if (v.getId() == softShare.getId()) {
			ShareDialogFragment softShareFragment = new ShareDialogFragment();
			softShareFragment.setListener(new InfoDialogListener() {

				@Override
				public void doPositive() {
					// Nothing happens until the user confirms; then a plain-text share goes
					// through the system chooser.
					Intent intent = new Intent(Intent.ACTION_SEND);
		            intent.setType("text/plain");
		            intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		            intent.putExtra(Intent.EXTRA_TEXT, "信息魅力手机客户端下载地址：" + "http://app.example/download");
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            WebFunctionActivity.this.startActivity(Intent.createChooser(intent, WebFunctionActivity.this.getTitle()));
				}

				@Override
				public void doNegative() {
				}
				
			});
			softShareFragment.show(getFragmentManager(), "softshare");
		} else if (v.getId() == softUpdate.getId()) {
			Toast.makeText(WebFunctionActivity.this, "后台检查中,您可进行其他操作.", Toast.LENGTH_SHORT).show();
			UpdateService updateService = new UpdateService(WebFunctionActivity.this);
			updateService.checkVersionTask();
		} else if (v.getId() == clean.getId()) {
			InfoDialogFragment cleanFragment = new InfoDialogFragment();
			cleanFragment.setTitle("数据清理");
			cleanFragment.setContent("　　确实要清理由本程序产生的非必要数据和文件吗？\r\n　　数据和文件删除后将不能被恢复。");
			cleanFragment.setListener(new InfoDialogListener() {

				@Override
				public void doPositive() {
					// Removes the whole app folder recursively, including the folder itself.
					File file = new File(ServiceParam.APPFOLDER);
					deleteFile(file);
					
					Toast.makeText(WebFunctionActivity.this, "数据清理已执行！", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void doNegative() {
					Toast.makeText(WebFunctionActivity.this, "数据清理已取消！", Toast.LENGTH_SHORT).show();
				}
				
			});
			cleanFragment.show(getFragmentManager(), "clean");
		} else if (v.getId() == exit.getId()) {
			InfoDialogFragment exitFragment = new InfoDialogFragment();
			exitFragment.setTitle("退出系统");
			exitFragment.setContent("　　确实要完全关闭并退出系统吗？");
			exitFragment.setListener(new InfoDialogListener() {

				@Override
				public void doPositive() {
					shutdown();
				}

				@Override
				public void doNegative() {
					Toast.makeText(WebFunctionActivity.this, "退出系统操作已取消！", Toast.LENGTH_SHORT).show();
				}
				
			});
			exitFragment.show(getFragmentManager(), "exit");
		} else if (v.getId() == logout.getId()) {
			// Logging out also turns off auto-login and clears the session state, so isValidated
			// being false sends a later start of this screen to InitialActivity.
			this.settingBiz.putSetting("autologin", "false");
			XXMLApplication.token = null;
			XXMLApplication.appInfo = null;
			XXMLApplication.webFunction = null;
			XXMLApplication.isValidated = false;
			XXMLApplication.isUpdateChecked = false;
			Intent intent = new Intent(WebFunctionActivity.this, LoginActivity.class);
			startActivity(intent);
			this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			WebFunctionActivity.this.finish();
		} else if (v.getId() == help.getId()) {
			// Help opens HelpPath unchanged whatever the mode, and leaves webHead and acctHead as
			// they were.
			if (BrowserActivity.browserActivity != null)
				BrowserActivity.browserActivity.finish();
			Intent intent = new Intent(WebFunctionActivity.this, BrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("targetUrl", ServiceParam.HelpPath);
			intent.putExtras(bundle);
			startActivity(intent);
			this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			WebFunctionActivity.this.finish();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Each long press moves the mode one step through 0 → 1 → 2 → 0; any other value is left
		// as it is.
		if (v.getId() == softInfo.getId()) {
			if (ServiceParam.local == 0) {
				ServiceParam.local = 1;
				Toast.makeText(WebFunctionActivity.this, "打包模式开启！", Toast.LENGTH_SHORT).show();
			} else if (ServiceParam.local == 1) {
				ServiceParam.local = 2;
				Toast.makeText(WebFunctionActivity.this, "存储卡模式开启！", Toast.LENGTH_SHORT).show();
			} else if (ServiceParam.local == 2) {
				ServiceParam.local = 0;
				Toast.makeText(WebFunctionActivity.this, "网络模式开启！", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == softShare.getId()) {
			// Long press on the share row flips logging. Both the stored setting and
			// ServiceParam.recordLog are updated so they agree.
			if (ServiceParam.recordLog) {
				// The stored key for logging is "logout".
				this.settingBiz.putSetting("logout", "false");
				ServiceParam.recordLog = false;
				Toast.makeText(WebFunctionActivity.this, "已关闭日志记录！", Toast.LENGTH_SHORT).show();
			} else {
				this.settingBiz.putSetting("logout", "true");
				ServiceParam.recordLog = true;
				Toast.makeText(WebFunctionActivity.this, "已开启日志记录！", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Returning true consumes the long press, so the row's onClick does not also fire.
		return true;
	}
	
	/**
	 * Ends the activity and then kills the app's own process, so all static state shared by
	 * screens is lost.
	 */
	private void shutdown() {
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	/**
	 * Depth-first delete: children go before their directory, because File.delete does not remove
	 * a non-empty directory. For APPFOLDER/a/b.txt the order is b.txt, a, then APPFOLDER. Failed
	 * deletes are not reported.
	 */
	private void deleteFile(File root) {
		if (root.exists()) {
			if (root.isFile()) {
				root.delete();
			}
			else if (root.isDirectory()) {
				File f[] = root.listFiles();
				// listFiles() returns null when the directory cannot be read
				if (f != null) {
					for (int i = 0; i < f.length; ++i) {
						deleteFile(f[i]);
					}
				}
			}
			root.delete();
		}
	}
}
