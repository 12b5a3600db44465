/*
 * Hosts a WebView that shows server or bundled pages and lets those pages drive native UI. A
 * JavaScript bridge posts Bundles to browserHandler, which opens pickers, dialogs, uploads and
 * HTTP requests, and sets the header buttons and a row of up to four menu buttons. Results go back
 * by loading "javascript:callback('key',...)" URLs into the same WebView; each pending callback
 * name and key waits in paired fields until its result arrives. Every navigation runs
 * cleanBrowser, which snapshots the header into browserCache and resets it, so each new page must
 * register its own menus. Links leave the WebView unless they pass isTrusted against the static
 * acctHead or webHead prefixes.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.EntitySelectSetting;
import cn.com.pridetro.android.model.FunctionMenu;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.model.WebMenu;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.util.SystemUtil;
import cn.com.pridetro.android.web.AndroidApp;
import cn.com.pridetro.android.web.BrowserCache;
import cn.com.pridetro.android.web.JsonResult;
import cn.com.pridetro.android.widget.DateSelectListener;
import cn.com.pridetro.android.widget.EntitySelectListener;
import cn.com.pridetro.android.widget.FileSelectListener;
import cn.com.pridetro.android.widget.FileUploadListener;
import cn.com.pridetro.android.widget.HttpMultipartPost;
import cn.com.pridetro.android.widget.InfoDialogListener;
import cn.com.pridetro.android.widget.WebMenuListener;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowserActivity extends Activity implements View.OnClickListener,WebMenuListener,FileSelectListener,EntitySelectListener,DownloadListener,FileUploadListener,DateSelectListener {
	
	/**
	 * Static handle on the instance that last ran onCreate; onDestroy sets it back to null.
	 */
	public static Activity browserActivity;
	/**
	 * Shared string map that is emptied every time an instance is created, so its entries never
	 * outlive one browser session.
	 */
	public static Map<String,String> DataWare = new HashMap<String,String>();
	
	private ProgressBar pb;
	private WebView browser;
	
	private TextView browserTitle;
	
	private LinearLayout menuButtonLayout;
	private LinearLayout menuButtonDivider1;
	private LinearLayout menuButtonDivider2;
	private LinearLayout menuButtonDivider3;

	private Button returnButton;
	private Button menuButton1;
	private Button menuButton2;
	private Button menuButton3;
	private Button menuButton4;
	
	private Button functionButton;
	
	private TextView errorInfo;
	
	private BrowserCache browserCache;
	
	/**
	 * Set by a page's loadingMessage request. While true, hideCache keeps the loading overlay up
	 * and shows loadingString instead of removing it, so a page's mask survives its own page-load
	 * events.
	 */
	private boolean isMasked = false;
	
	private LinearLayout cacheView;
	private RelativeLayout cacheDisplay;
	private ImageView cacheImage;
	private TextView loadingMessage;
	/**
	 * Message the page asked to keep on the mask; it is cleared only when the overlay is really
	 * removed.
	 */
	private String loadingString = "";
	private AnimationDrawable playAnim;
	
	/**
	 * Menus now bound to the header buttons and the bottom row. onClick and the row's listeners
	 * read them at click time, and cleanBrowser copies them into browserCache before dropping
	 * them.
	 */
	private FunctionMenu returnMenu;
	private ArrayList<WebMenu> webMenu;
	private FunctionMenu functionMenu;
	
	/**
	 * Each picker, upload or date request stores the page's callback name and key here, and the
	 * result listener calls callback('key', ...) with them. The callback is reset to empty after
	 * one delivery; file and entity listeners check for an empty callback and drop results that
	 * arrive without a new request.
	 */
	private String fileSelectCallback = "";
	private String fileSelectKey = "";
	private String fileUploadCallback = "";
	private String fileUploadKey = "";
	private String entitySelectCallback = "";
	private String entitySelectKey = "";
	private String dateSelectCallback = "";
	private String dateSelectKey = "";
	
	/**
	 * Prefixes that isTrusted compares links against. While a prefix is empty it matches nothing,
	 * and a link that matches neither is handed to another app instead of the WebView.
	 */
	public static String acctHead = "";
	public static String webHead = "";
	

	/**
	 * Pending page alert or confirm, kept so cleanDialog and onDestroy can cancel it; the page's
	 * script waits until the JsResult is confirmed or cancelled.
	 */
	private JsResult currentJsResult;
	/**
	 * The native dialog currently shown; cleanDialog dismisses it before another one replaces it.
	 */
	private DialogFragment currentDialog;
	
	/**
	 * Open HTTP requests from the page, mapping each request key to its JS callback name;
	 * requestHandler routes responses through it and removes the entry once handled.
	 */
	private Map<String,String> requests = new HashMap<String,String>();
	/**
	 * Start of the last page load in milliseconds, used by onPageFinished to log how long the load
	 * took.
	 */
	private long time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browserActivity = this;
		DataWare.clear();
		setContentView(R.layout.activity_browser);
		// Without a validated session the activity sends the user to InitialActivity and finishes
		// before any view lookup, so none of the fields below are set on that path.
		if (!XXMLApplication.isValidated){
			Intent intent = new Intent(this,InitialActivity.class);
			this.startActivity(intent);
			this.finish();
		} else {
			pb = (ProgressBar)this.findViewById(R.id.browser_progress);
			pb.setMax(100);
	
			menuButtonLayout = (LinearLayout)this.findViewById(R.id.browser_menubuttonLayout);
			menuButtonDivider1 = (LinearLayout)this.findViewById(R.id.browser_menubuttondivider1);
			menuButtonDivider2 = (LinearLayout)this.findViewById(R.id.browser_menubuttondivider2);
			menuButtonDivider3 = (LinearLayout)this.findViewById(R.id.browser_menubuttondivider3);
					
			returnButton = (Button)this.findViewById(R.id.browser_return);
			returnButton.setOnClickListener(this);
			functionButton = (Button)this.findViewById(R.id.browser_function);
			functionButton.setOnClickListener(this);
					
			menuButton1 = (Button)this.findViewById(R.id.browser_menubutton1);
			menuButton2 = (Button)this.findViewById(R.id.browser_menubutton2);
			menuButton3 = (Button)this.findViewById(R.id.browser_menubutton3);
			menuButton4 = (Button)this.findViewById(R.id.browser_menubutton4);
			
			browserTitle = (TextView)this.findViewById(R.id.browser_title);
			loadingMessage = (TextView)this.findViewById(R.id.browser_cachetext);
			
			errorInfo = (TextView)this.findViewById(R.id.browser_error_info);
			errorInfo.setOnClickListener(this);
			
			cacheView = (LinearLayout)this.findViewById(R.id.browser_cacheview);
			cacheDisplay = (RelativeLayout)this.findViewById(R.id.browser_cachedisplay);
			cacheDisplay.setOnClickListener(this);
			cacheImage = (ImageView)this.findViewById(R.id.browser_cacheimage);
			// The image's drawable is used as a frame animation; showLoading starts and stops it.
			playAnim = (AnimationDrawable)cacheImage.getDrawable();
			// cleanBrowser reads the title and both header buttons and toggles the menu row, so it
			// has to run after those lookups. Before the first page it leaves an empty title and
			// the default return button.
			cleanBrowser();
			browser = ((WebView) this.findViewById(R.id.browser_webview));
			
			// JavaScript is required both by the androidApp bridge and by every javascript:
			// callback URL loaded below.
			browser.getSettings().setJavaScriptEnabled(true);
			//Set download listener  
			browser.setDownloadListener(this);
			
			browser.setWebViewClient(new WebViewClient(){
				// Every navigation resets the header first. Links whose host or local folder
				// passes isTrusted against acctHead or webHead load in place. Anything else goes
				// to an ACTION_VIEW intent, with a toast if no app can take it. Returning true
				// means the WebView never follows the link by itself; only the explicit loadUrl
				// does.
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					cleanBrowser();
					Log.i("url",url);	
					if (isTrusted(url, BrowserActivity.acctHead) || isTrusted(url, BrowserActivity.webHead)){
						view.loadUrl(url);
					} else {
					    Uri uri = Uri.parse(url);  
					    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  	   
					    try {
					        startActivity(intent);
					    } catch (ActivityNotFoundException e) {
					        Toast.makeText(BrowserActivity.this, "没有可以打开此链接的应用", Toast.LENGTH_SHORT).show();
					    }
					}
					return true;				
				}
				
				// Replaces the failed page with the bundled error page; that load runs
				// onPageStarted and onPageFinished like any other page.
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
					view.stopLoading();
					view.clearView();
					Log.i("errorCode",errorCode + "/" + description + "/" + failingUrl);
					view.loadUrl("file:///android_asset/web/error/error.html");
				}  
				
				// Takes down the progress bar and, unless a page mask is set, the loading overlay.
				public void onPageFinished(WebView view, String url){
					hideCache();
					
					super.onPageFinished(view, url);
					// Logs the elapsed time since onPageStarted: a load started at 10:00:00.000
					// and finished at 10:00:01.250 logs (1250). The line also carries the current
					// access token, or nothing when no token is held.
					if (ServiceParam.recordLog){
						long endTime = System.currentTimeMillis();
						SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");       
						Date curDate = new Date(endTime);
						String str = formatter.format(curDate); 
						try {
							XXMLApplication.logQueue.put("loadcomplete | " + str + "(" + (endTime - time) + ")" + " | " + (XXMLApplication.token == null ? "" : XXMLApplication.token.getAccessToken()) + " | " + url);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Staff picked elsewhere in the app reach the page on the next page load. The
					// callback name comes from XXMLApplication.eventFunction and a fresh
					// millisecond key is made up. The list is cleared afterwards, so the same
					// selection is delivered only once.
					if (XXMLApplication.selectedStaffs != null && XXMLApplication.selectedStaffs.size() > 0){
						entitySelectCallback = XXMLApplication.eventFunction;
						entitySelectKey = String.valueOf(System.currentTimeMillis());
						BrowserActivity.this.onStaffSelected(XXMLApplication.selectedStaffs);
						XXMLApplication.selectedStaffs.clear();
					}
				}
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					super.onPageStarted(view, url, favicon);
					// Shows the progress bar and the loading overlay for every navigation;
					// onPageFinished takes them down again.
					showCache();
					if (ServiceParam.recordLog){
						time = System.currentTimeMillis();
						SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");       
						Date curDate = new Date(time);
						String str = formatter.format(curDate); 
						try {
							XXMLApplication.logQueue.put("loadstart | " + str + " | " + (XXMLApplication.token == null ? "" : XXMLApplication.token.getAccessToken()) + " | " + url);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});		
			browser.setWebChromeClient(new WebChromeClient(){
				// Progress runs from 0 to 100, which matches the bar's maximum set in onCreate.
				public void onProgressChanged(WebView view, int newProgress){
					BrowserActivity.this.pb.setProgress(newProgress);			
					super.onProgressChanged(view, newProgress);
				}
				public void onReceivedTitle(WebView view, String title){
					super.onReceivedTitle(view, title);
					// A null or empty title keeps whatever is showing, such as the blank title
					// cleanBrowser left.
					if (title != null && title.length() > 0){
						BrowserActivity.this.browserTitle.setText(title);
					}
				}
				
				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, final JsResult result) {
					// Cancels any pending JsResult and dismisses any earlier dialog first. Both
					// buttons confirm, since an alert has only one answer. Returning true tells
					// the WebView the app shows the dialog itself. If show throws, the result is
					// cancelled so the page is not left waiting.
					cleanDialog();
					currentJsResult = result;
					InfoDialogFragment alertFragment = new InfoDialogFragment();
					alertFragment.setTitle("注意");
					alertFragment.setContent(message);
					alertFragment.setListener(new InfoDialogListener(){
						@Override
						public void doPositive() {
							result.confirm();
						}
						@Override
						public void doNegative() {
							result.confirm();
						}
						
					});		
					currentDialog = alertFragment;
					try {
						alertFragment.show(getFragmentManager(),"alertdialog");
					} catch(Exception e){
						e.printStackTrace();
						result.cancel();
					}
					return true;	
					
				}
				
				@Override
				public boolean onJsConfirm(WebView view, String url,
						String message, final JsResult result) {
					// Same flow as the alert, except the positive button confirms and the negative
					// cancels, so the page's confirm() returns true or false. Each answer clears
					// currentJsResult, so cleanDialog won't cancel a result that was already
					// answered.
					cleanDialog();
					currentJsResult = result;
					InfoDialogFragment confirmFragment = new InfoDialogFragment();
					confirmFragment.setTitle("注意");
					confirmFragment.setContent(message);
					confirmFragment.setListener(new InfoDialogListener(){
						@Override
						public void doPositive() {
							result.confirm();
							currentJsResult = null;
						}
						@Override
						public void doNegative() {
							result.cancel();
							currentJsResult = null;
						}
						
					});		
					currentDialog = confirmFragment;
					try {
						confirmFragment.show(getFragmentManager(),"confirmdialog");
					} catch(Exception e){
						e.printStackTrace();
						result.cancel();
					}
					return true;
					
				}

				@Override
				public void onConsoleMessage(String message, int lineNumber,
						String sourceID) {
					super.onConsoleMessage(message, lineNumber, sourceID);
					// Builds message[source]:line. In debug builds the text is shown in errorInfo,
					// which a tap hides again; with logging on it is also queued like the load
					// events.
					String errorString = message + "[" + sourceID + "]:" + lineNumber;
					if (ServiceParam.debug){
						errorInfo.setVisibility(View.VISIBLE);
						errorInfo.setText(errorString);
					}
					if (ServiceParam.recordLog){
						long time = System.currentTimeMillis();
						SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");       
						Date curDate = new Date(time);
						String str = formatter.format(curDate); 
						try {
							XXMLApplication.logQueue.put("pageerror | " + str + " | " + (XXMLApplication.token == null ? "" : XXMLApplication.token.getAccessToken()) + " | " + errorString);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}					
			});
			
			// The bridge gets browserHandler rather than the activity, so page calls arrive as
			// Messages and are handled on the thread that owns that handler.
			browser.addJavascriptInterface(new AndroidApp(browserHandler),"androidApp");	
			
			// The start page comes from the targetUrl extra; without that extra the WebView stays
			// blank.
			if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("targetUrl") != null){
				Log.i("targetUrl", this.getIntent().getExtras().getString("targetUrl"));
				browser.loadUrl(this.getIntent().getExtras().getString("targetUrl"));
			}
		}
	}
	@Override
	protected void onDestroy(){
		Log.i("browser","ondestroy");
		// Cancels a still-pending alert or confirm so the page's script is released before the
		// activity goes away.
		if (currentJsResult != null){
			currentJsResult.cancel();
		}
		super.onDestroy();
		browserActivity = null;
	}
	
	public void onClick(View view) {
		// A LINKMENU loads its URL. A COMMANDMENU calls the page function with the menu key:
		// callback goBack with key list gives javascript:goBack('list'). A FUNCTIONMENU, the
		// default that returnInitial installs, opens WebFunctionActivity and finishes this
		// activity. A null URL or callback makes the click do nothing.
		if (view.getId() == returnButton.getId()){
			if (returnMenu != null){
				if (returnMenu.getMenuType() == FunctionMenu.LINKMENU){
					if (returnMenu.getMenuURL() != null){
						browser.loadUrl(returnMenu.getMenuURL());
						cleanBrowser();
					}
				} else if (returnMenu.getMenuType() == FunctionMenu.COMMANDMENU){
					if (returnMenu.getCallbackFunction() != null){
						browser.loadUrl("javascript:"+returnMenu.getCallbackFunction()+"('"+returnMenu.getMenuKey()+"')");
					}
				} else if (returnMenu.getMenuType() == FunctionMenu.FUNCTIONMENU){
					Intent intent = new Intent(this,WebFunctionActivity.class);
					this.startActivity(intent);
					this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					this.finish();
				}
			}

		} else if (view.getId() == functionButton.getId()){
			// The function button follows the same rules, except that a FUNCTIONMENU does nothing;
			// setFunction hides the button for that type.
			if (functionMenu != null){
				if (functionMenu.getMenuType() == FunctionMenu.LINKMENU){
					if (functionMenu.getMenuURL() != null){
						browser.loadUrl(functionMenu.getMenuURL());
						cleanBrowser();
					}
				} else if (functionMenu.getMenuType() == FunctionMenu.COMMANDMENU){
					if (functionMenu.getCallbackFunction() != null){
						browser.loadUrl("javascript:"+functionMenu.getCallbackFunction()+"('"+functionMenu.getMenuKey()+"')");
					}
				}
			}

		} else if (view.getId() == errorInfo.getId()){		
			errorInfo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binds a page-supplied menu to the function button. The style picks the icon. Any other style
	 * keeps the button's previous icon, because setCompoundDrawables is only called when a
	 * drawable was found. Bounds are set by hand because setCompoundDrawables uses the drawable's
	 * bounds as given.
	 */
	private void setFunction(FunctionMenu menu){
		functionMenu = menu;
		if (functionMenu.getMenuType() != FunctionMenu.FUNCTIONMENU) {
			functionButton.setVisibility(View.VISIBLE);
			Drawable drawableLeft = null;
			if (menu.getMenuStyle() == FunctionMenu.REFRESHMENU){
				drawableLeft = getResources().getDrawable(R.drawable.refreshforbutton);
			} else if (menu.getMenuStyle() == FunctionMenu.SETTINGMENU){
				drawableLeft = getResources().getDrawable(R.drawable.settingforbutton);
			} else if (menu.getMenuStyle() == FunctionMenu.RETURNMENU){
				drawableLeft = getResources().getDrawable(R.drawable.cancleforbutton);
			} else if (menu.getMenuStyle() == FunctionMenu.SEARCHMENU){
				drawableLeft = getResources().getDrawable(R.drawable.searchforbutton);
			} else if (menu.getMenuStyle() == FunctionMenu.ADDMENU){
				drawableLeft = getResources().getDrawable(R.drawable.addforbutton);
			}
			if (drawableLeft != null){
				drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
				functionButton.setCompoundDrawables(drawableLeft, null, null, null);
			}
		} else {
			functionButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Unlike setFunction, this always makes the button visible whatever the menu type, and the add
	 * style has no icon here.
	 */
	private void setReturn(FunctionMenu menu){
		returnMenu = menu;
		returnButton.setVisibility(View.VISIBLE);
		Drawable drawableLeft = null;
		if (menu.getMenuStyle() == FunctionMenu.REFRESHMENU){
			drawableLeft = getResources().getDrawable(R.drawable.refreshforbutton);
		} else if (menu.getMenuStyle() == FunctionMenu.SETTINGMENU){
			drawableLeft = getResources().getDrawable(R.drawable.settingforbutton);
		} else if (menu.getMenuStyle() == FunctionMenu.RETURNMENU){
			drawableLeft = getResources().getDrawable(R.drawable.cancleforbutton);
		} else if (menu.getMenuStyle() == FunctionMenu.SEARCHMENU){
			drawableLeft = getResources().getDrawable(R.drawable.searchforbutton);
		}
		if (drawableLeft != null){
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			returnButton.setCompoundDrawables(drawableLeft, null, null, null);
		}
	}
	
	/**
	 * Rebuilds the bottom row from scratch. One to four entries fill the buttons in order, and
	 * entry i also shows the divider before button i+1, so three menus show buttons 1 to 3 and
	 * dividers 1 and 2. A null, empty or longer list leaves the row hidden. webMenu still holds
	 * that list, but cleanBrowser won't cache it because the row isn't visible.
	 */
	private void setWebMenu(final ArrayList<WebMenu> menus){
		cleanWebMenu();
		webMenu = menus;
		if (menus != null && menus.size() > 0 && menus.size() <= 4){
			menuButtonLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < menus.size();i++){
				Button currentButton = null;
				final WebMenu currentMenu = menus.get(i);		
				if (i == 0){
					menuButton1.setVisibility(View.VISIBLE);
					currentButton = menuButton1;
				} else if (i == 1){
					menuButtonDivider1.setVisibility(View.VISIBLE);
					menuButton2.setVisibility(View.VISIBLE);
					currentButton = menuButton2;
				} else if (i == 2){
					menuButtonDivider2.setVisibility(View.VISIBLE);
					menuButton3.setVisibility(View.VISIBLE);
					currentButton = menuButton3;
				} else if (i == 3){
					menuButtonDivider3.setVisibility(View.VISIBLE);
					menuButton4.setVisibility(View.VISIBLE);	
					currentButton = menuButton4;
				}
				// Text colour marks the style: remind gets the default colour in bold, disabled
				// and selected both get gray, and anything else gets the light font. Submenu
				// entries get their own background.
				currentButton.setText(currentMenu.getMenuTitle());
				if (currentMenu.getMenuStyle() == WebMenu.REMINDMENU){
					currentButton.setTextColor(getResources().getColor(R.color.default_color));
					currentButton.getPaint().setFakeBoldText(true);
				} else if (currentMenu.getMenuStyle() == WebMenu.DISABLEMENU){
					currentButton.setTextColor(getResources().getColor(R.color.gray_font));
				} else if (currentMenu.getMenuStyle() == WebMenu.SELECTEDMENU){
					currentButton.setTextColor(getResources().getColor(R.color.gray_font));
				} else {
					currentButton.setTextColor(getResources().getColor(R.color.light_font));
				}
				if (currentMenu.getMenuType() == WebMenu.SUBMENU){
					currentButton.setBackgroundResource(R.drawable.subbutton);
				} else {
					currentButton.setBackgroundResource(R.drawable.blankbutton);
				}
				// currentMenu is final so each listener keeps its own entry. A submenu opens
				// WebMenuFragment at the button's on-screen x and width so the popup lines up with
				// it; choices made there come back through onClickMenu.
				currentButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						if (currentMenu.getMenuType() == WebMenu.LINKMENU){
							if (currentMenu.getMenuURL() != null){
								cleanBrowser();
								browser.loadUrl(currentMenu.getMenuURL());
							}
						} else if (currentMenu.getMenuType() == WebMenu.COMMANDMENU){
							if (currentMenu.getCallbackFunction() != null){
								browser.loadUrl("javascript:"+currentMenu.getCallbackFunction()+"('"+currentMenu.getMenuKey()+"')");
							}
						} else if (currentMenu.getMenuType() == WebMenu.SUBMENU){
							if (currentMenu.getSubMenus() != null && currentMenu.getSubMenus().size() > 0){		
								int[] location = new int[2];
								view.getLocationOnScreen(location);
								WebMenuFragment menuFragment = new WebMenuFragment(currentMenu,location[0],view.getWidth());
								menuFragment.addListener(BrowserActivity.this);
								cleanDialog();
								currentDialog = menuFragment;
								menuFragment.show(getFragmentManager(),"subWebMenu");
							}
						}
					}
				});
			}			
		}
	}
	
	@Override
	public void onClickMenu(WebMenu menu) {
		if (menu.getMenuType() == WebMenu.LINKMENU){
			if (menu.getMenuURL() != null){
				cleanBrowser();
				browser.loadUrl(menu.getMenuURL());
			}
		} else if (menu.getMenuType() == WebMenu.COMMANDMENU){
			if (menu.getCallbackFunction() != null){
				browser.loadUrl("javascript:"+menu.getCallbackFunction()+"('"+menu.getMenuKey()+"')");
			}
		} 
	}
	
	/**
	 * Called before every navigation. It snapshots the current header into a new BrowserCache,
	 * then resets it to a blank title, no function button, no menu row and the default return
	 * button. Only visible parts are copied, so recoverCache restores what the user actually saw.
	 * Each call replaces the previous snapshot, so only one level can be restored.
	 */
	private void cleanBrowser(){
		browserCache = new BrowserCache();
		browserCache.setTitle(browserTitle.getText().toString());
		if (functionButton.getVisibility() == View.VISIBLE){
			browserCache.setFunctionMenu(functionMenu);
		}
		if (returnButton.getVisibility() == View.VISIBLE){
			browserCache.setReturnMenu(returnMenu);
		}
		if (menuButtonLayout.getVisibility() == View.VISIBLE){
			browserCache.setWebMenu(webMenu);
		}
		browserTitle.setText("");
		this.cleanReturnMenu();
		this.cleanWebMenu();
		this.cleanFunctionMenu();
		this.hideCache();
	}
	/**
	 * Puts the last snapshot back; onDownloadStart uses it when a navigation starts a download
	 * instead of showing a page. Null or empty parts are skipped and keep the reset state
	 * cleanBrowser set.
	 */
	private void recoverCache(){
		if (browserCache != null){
			if (browserCache.getTitle() != null){
				browserTitle.setText(browserCache.getTitle());
			}
			if (browserCache.getWebMenu() != null && browserCache.getWebMenu().size() > 0){
				webMenu = browserCache.getWebMenu();
				this.setWebMenu(webMenu);
			}
			if (browserCache.getFunctionMenu() != null){
				functionMenu = browserCache.getFunctionMenu();
				this.setFunction(functionMenu);
			}
			if (browserCache.getReturnMenu() != null){
				returnMenu = browserCache.getReturnMenu();
				this.setReturn(returnMenu);
			}
		
		}
	}
	
	private void cleanFunctionMenu(){
		functionMenu = null;
		functionButton.setVisibility(Button.INVISIBLE);
	}
	/**
	 * The return button is never left hidden: after clearing, it falls back to the default from
	 * returnInitial, whose click opens WebFunctionActivity through onClick.
	 */
	private void cleanReturnMenu(){
		returnMenu = null;
		returnButton.setVisibility(Button.INVISIBLE);
		this.returnInitial();
	}
	private void returnInitial(){
		FunctionMenu returninitial = new FunctionMenu();
		returninitial.setMenuType(FunctionMenu.FUNCTIONMENU);
		returninitial.setMenuStyle(FunctionMenu.RETURNMENU);
		setReturn(returninitial);
	}
	
	/**
	 * Hides every row button and divider and grays their text; setWebMenu recolours the buttons it
	 * shows.
	 */
	private void cleanWebMenu(){
		menuButton1.setVisibility(Button.GONE);
		menuButton1.setTextColor(getResources().getColor(R.color.gray_font));
		menuButton2.setVisibility(Button.GONE);
		menuButton2.setTextColor(getResources().getColor(R.color.gray_font));
		menuButton3.setVisibility(Button.GONE);
		menuButton3.setTextColor(getResources().getColor(R.color.gray_font));
		menuButton4.setVisibility(Button.GONE);
		menuButton4.setTextColor(getResources().getColor(R.color.gray_font));
		
		menuButtonDivider1.setVisibility(View.GONE);
		menuButtonDivider2.setVisibility(View.GONE);
		menuButtonDivider3.setVisibility(View.GONE);
		menuButtonLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The visibility checks only skip redundant setVisibility calls; the overlay is always updated
	 * through showLoading.
	 */
	private void showCache(){
		if (pb.getVisibility() != View.VISIBLE){
			pb.setVisibility(View.VISIBLE);
		}
		showLoading(true,"正在加载...");	
	}
	
	private void hideCache(){
		if (pb.getVisibility() != View.GONE){
			pb.setVisibility(View.GONE);
		}	
		showLoading(false,"");
	}
	
	/**
	 * Showing always replaces the message and starts the animation. Hiding depends on isMasked:
	 * with a page mask active the overlay stays and its text returns to loadingString, so
	 * hideCache at the end of a page load only swaps the text. Without a mask, the overlay, the
	 * animation and the stored message are all cleared.
	 */
	private void showLoading(boolean isShow,String message){
		if (isShow){
			loadingMessage.setText(message);
			cacheDisplay.setVisibility(View.VISIBLE);
			playAnim.start();
		} else {
			if (isMasked){
				loadingMessage.setText(loadingString);
			} else {
				loadingMessage.setText("");
				playAnim.stop();
				cacheDisplay.setVisibility(View.GONE);
				loadingString = "";
			}
		}
	}
	
	/**
	 * Back is routed to the return button's action. super.onKeyDown isn't called for it, so the
	 * default back handling, which finishes the activity, doesn't run. The user leaves only if the
	 * return menu leads away.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){

		if (keyCode == KeyEvent.KEYCODE_BACK){
			this.onClick(returnButton);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	

	/**
	 * Dispatches page requests posted by the androidApp bridge. The Bundle key decides the action,
	 * and the chain is checked in order, so a Bundle with several keys runs only the first match
	 * and one with none is ignored. The no-argument Handler constructor binds to the looper of the
	 * thread creating the activity, which lets these branches touch views.
	 */
	private Handler browserHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData() != null){
				if (msg.getData().getString("toast") != null){
					Toast.makeText(BrowserActivity.this, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				} else if (msg.getData().getString("JSCallback") != null){
					// JSCallback carries a ready script body, which runs when it is loaded as a
					// javascript: URL.
					String result = "javascript:" + msg.getData().getString("JSCallback");
					browser.loadUrl(result);
				} else if (msg.getData().getString("loadingMessage") != null){			
					// loadingShow both shows or hides the overlay and sets the mask flag. Only a
					// later message with loadingShow false lets page loads remove the overlay.
					isMasked = msg.getData().getBoolean("loadingShow");
					loadingString = msg.getData().getString("loadingMessage");
					showLoading(msg.getData().getBoolean("loadingShow"),msg.getData().getString("loadingMessage"));
				} else if (msg.getData().getString("selectFile") != null && msg.getData().getString("selectFileKey") != null){			
					fileSelectCallback = msg.getData().getString("selectFile");
					fileSelectKey = msg.getData().getString("selectFileKey");
					// Pickers are sized to the display height below the status bar and the content
					// view's width. The single-select switch is static on FileSelectFragment, so
					// it is set to multi-select on every request.
					FileSelectFragment fileFragment = new FileSelectFragment(getAppHeight(),getWindow().findViewById(android.R.id.content).getWidth());
					FileSelectFragment.setSingleSelect(false);
					fileFragment.setListener(BrowserActivity.this);
					cleanDialog();
					currentDialog = fileFragment;
					fileFragment.show(getFragmentManager(),"fileSelect");
				} else if (msg.getData().getString("imgBrowse") != null){
					ImgBrowseFragment imgFragment = new ImgBrowseFragment(getAppHeight(),getWindow().findViewById(android.R.id.content).getWidth());
					imgFragment.setImgs(msg.getData().getString("imgBrowse"));
					imgFragment.setImgIndex(msg.getData().getInt("imgIndex"));
					cleanDialog();
					currentDialog = imgFragment;
					imgFragment.show(getFragmentManager(), "imgBrowse");
				} else if (msg.getData().getString("uploadFile") != null && msg.getData().getString("uploadFileKey") != null && msg.getData().getSerializable("uploadFiles") != null){
					fileUploadCallback = msg.getData().getString("uploadFile");	
					fileUploadKey = msg.getData().getString("uploadFileKey");	
					@SuppressWarnings("unchecked")
					ArrayList<String> filesList = (ArrayList<String>)msg.getData().getSerializable("uploadFiles");
					// The overlay is shown at once, before the first progress value; progress and
					// the final result come back through onProgressChanged and onUploadComplete.
					BrowserActivity.this.showLoading(true,"正在准备上传...");	
					//启动异步上传
					HttpMultipartPost post = new HttpMultipartPost(BrowserActivity.this,filesList);
					post.setListener(BrowserActivity.this); // 设置监听器监听上传状态
					post.execute();
				} else if (msg.getData().getString("selectEntity") != null && msg.getData().getString("selectEntityKey") != null){	
					entitySelectCallback = msg.getData().getString("selectEntity");	
					entitySelectKey = msg.getData().getString("selectEntityKey");
					cleanDialog();
					EntitySelectFragment entityFragment = new EntitySelectFragment(getAppHeight(),getWindow().findViewById(android.R.id.content).getWidth());
					entityFragment.setListener(BrowserActivity.this);
					currentDialog = entityFragment;
					// EntitySelectFragment's options are static fields, so every request first
					// resets them to the defaults: multi-select, staff target, department tree,
					// and isMember and isHasPhone false. Without this reset, a previous page's
					// choices would carry over. A setting then overrides them: select 0 means
					// single select, a type other than department or workgroup maps to OTHER, and
					// any target other than staff selects departments.
					EntitySelectFragment.isSingleSelect = false;
					EntitySelectFragment.isMember = false;
					EntitySelectFragment.isHasPhone = false;
					EntitySelectFragment.selectType = EntitySelectFragment.STAFFSELECT;
					EntitySelectFragment.DepartmentType = EntitySelectFragment.DEPARTMENT;
					if (msg.getData().getSerializable("selectSetting") != null){	
						EntitySelectSetting setting = (EntitySelectSetting)msg.getData().getSerializable("selectSetting");
						EntitySelectFragment.isSingleSelect = setting.getSelect() == 0;
						EntitySelectFragment.isMember = setting.isMember();
						EntitySelectFragment.isHasPhone = setting.isHasMobile();
						if (setting.getType() == EntitySelectFragment.DEPARTMENT){
							EntitySelectFragment.DepartmentType = EntitySelectFragment.DEPARTMENT;
						} else if (setting.getType() == EntitySelectFragment.WORKGROUP){
							EntitySelectFragment.DepartmentType = EntitySelectFragment.WORKGROUP;
						} else {
							EntitySelectFragment.DepartmentType = EntitySelectFragment.OTHER;
						}
						if (setting.getTarget() == EntitySelectFragment.STAFFSELECT){
							EntitySelectFragment.selectType = EntitySelectFragment.STAFFSELECT;
						} else {
							EntitySelectFragment.selectType = EntitySelectFragment.DEPARTMENTSELECT;
						}
						entityFragment.setInitialData(setting.getData());
					}
					entityFragment.show(getFragmentManager(),"entitySelect");
				} else if (msg.getData().getSerializable("WebMenu") != null){
					@SuppressWarnings("unchecked")
					ArrayList<WebMenu> menus = (ArrayList<WebMenu>)msg.getData().getSerializable("WebMenu");
					setWebMenu(menus);
				} else if (msg.getData().getSerializable("setFunction") != null){
					FunctionMenu menu = (FunctionMenu)msg.getData().getSerializable("setFunction");
					setFunction(menu);
				} else if (msg.getData().getSerializable("setReturn") != null){
					FunctionMenu menu = (FunctionMenu)msg.getData().getSerializable("setReturn");
					setReturn(menu);
				} else if (msg.getData().getString("selectDate") != null && msg.getData().getString("selectDateKey") != null){	
					dateSelectCallback = msg.getData().getString("selectDate");	
					dateSelectKey = msg.getData().getString("selectDateKey");
					DateDialogFragment dateFragment = new DateDialogFragment();
					// selectType is read with getInt, so a Bundle without it passes 0 to the date
					// dialog.
					int type = msg.getData().getInt("selectType");
					dateFragment.setType(type);
					dateFragment.setListener(BrowserActivity.this);
					cleanDialog();
					currentDialog = dateFragment;
					dateFragment.show(getFragmentManager(), "date");
				} else if (msg.getData().getString("request") != null && msg.getData().getString("requestKey") != null){
					String requestKey = msg.getData().getString("requestKey");
					String requestCallback = msg.getData().getString("request");
					String requestUrl = msg.getData().getString("url");
					String requestParams = msg.getData().getString("params");
					@SuppressWarnings("unchecked")
					Map<String,String> requestHeaders = (Map<String,String>)msg.getData().getSerializable("headers");
					// The callback name is stored under the key before the call, so requestHandler
					// can match the response. Params that are null, empty or a single space send a
					// GET. Otherwise a URL ending in # goes through postParam and any other URL
					// through post. All three answer on requestHandler.
					requests.put(requestKey, requestCallback);
					if (requestParams == null || requestParams.length() == 0 || " ".equalsIgnoreCase(requestParams)){
						SystemUtil.get(requestKey,requestUrl, requestHeaders, requestHandler);
					} else {
						if (requestUrl.endsWith("#")){
							SystemUtil.postParam(requestKey,requestUrl, requestParams, requestHeaders, requestHandler);
						} else {
							SystemUtil.post(requestKey,requestUrl, requestParams, requestHeaders, requestHandler);
						}
					}
				}
			}
		}	
	};
	
	private Handler requestHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if (msg.getData() != null && msg.getData().getString("key") != null && requests.get(msg.getData().getString("key")) != null){
				String jsonStringResult = msg.getData().getString("result");
				String[] resultArray = new String[1];
				resultArray[0] = jsonStringResult;
				String escapedResult = new Gson().toJson(resultArray);
				jsonStringResult = escapedResult.substring(2,escapedResult.length()-2);
				Log.i("jsonStringResult", jsonStringResult);
				// A 401 drops the request, clears the stored token and app state, marks the
				// session unvalidated, opens LoginActivity and finishes this activity. For any
				// other code the code is passed unquoted, so callback('k1',200,'...') gives the
				// page a number.
				if ("401".equalsIgnoreCase(msg.getData().getString("code"))){
					requests.remove(msg.getData().getString("key"));
					Toast.makeText(BrowserActivity.this, "会话状态已过期，重新登录...", Toast.LENGTH_SHORT).show();
					XXMLApplication.token = null;
					XXMLApplication.appInfo = null;
					XXMLApplication.webFunction = null;
					XXMLApplication.isValidated = false;
					XXMLApplication.isUpdateChecked = false;
					Intent intent = new Intent(BrowserActivity.this,LoginActivity.class);
					BrowserActivity.this.startActivity(intent);
					BrowserActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					BrowserActivity.this.finish();
				} else {
					browser.loadUrl("javascript:" + requests.get(msg.getData().getString("key"))+ "('" + msg.getData().getString("key") + "'," + msg.getData().getString("code") + ",'" + jsonStringResult + "')");
					requests.remove(msg.getData().getString("key"));
				}
			}	
		}
	};

	@Override
	public void onFileSelected(List<File> files) {
		// Sends only the list of absolute paths as a JSON array in the second string argument,
		// e.g. fn('key','["/sdcard/a.jpg"]'). The success flag is set but not sent. An empty
		// selection sends nothing and keeps the callback for a later selection.
		if (fileSelectCallback != null && fileSelectCallback.length() > 0 && files != null && files.size() > 0){
			JsonResult<List<String>> js = new JsonResult<List<String>>();
			js.setData(new ArrayList<String>());
			for (File selectedFile:files){
				js.getData().add(selectedFile.getAbsolutePath());
			}
			js.setSuccess(true);
			Gson json = new Gson();
			String jsString = json.toJson(js.getData());
			
			browser.loadUrl("javascript:" + fileSelectCallback + "('" + fileSelectKey + "','" + jsString + "')");
			fileSelectCallback = "";
		}
	}

	@Override
	public void onDateSelected(String dateString) {	
		JsonResult<String> js = new JsonResult<String>();
		js.setData(dateString);
		js.setSuccess(true);
		Gson json = new Gson();
		// Gson turns the string into a quoted JSON string, so a picked value x reaches the page as
		// fn('key','"x"') and has to be JSON-parsed there.
		String jsString = json.toJson(js.getData());
		
		browser.loadUrl("javascript:" + dateSelectCallback + "('" + dateSelectKey + "','" + jsString + "')");
		dateSelectCallback = "";
	}
	
	@Override
	public void onStaffSelected(List<Staff> staffs) {		
		// Each staff member becomes a map of id, name and acct, all strings. The whole JsonResult
		// is serialized, so the page gets the success flag as well as the list, unlike file
		// results. onPageFinished also calls this for selections handed over through
		// XXMLApplication.
		if (entitySelectCallback != null && entitySelectCallback.length() > 0 && staffs != null && staffs.size() > 0){
			JsonResult<List<Map<String,String>>> js = new JsonResult<List<Map<String,String>>>();
			js.setData(new ArrayList<Map<String,String>>());
			for (Staff selectedStaff:staffs){
				HashMap<String,String> entity = new HashMap<String,String>();
				entity.put("id", String.valueOf(selectedStaff.getId()));
				entity.put("name", selectedStaff.getName());
				entity.put("acct", String.valueOf(selectedStaff.getAcct()));
				js.getData().add(entity);
			}	
			js.setSuccess(true);
			Gson json = new Gson();
			String jsString = json.toJson(js);			
			browser.loadUrl("javascript:" + entitySelectCallback + "('" + entitySelectKey + "','" + jsString + "')");
			entitySelectCallback = "";
		}
		
	}
	
	@Override
	public void onDepartmentSelected(List<Department> departments) {		
		// Same shape as the staff result, so the page can read department and staff results the
		// same way.
		if (entitySelectCallback != null && entitySelectCallback.length() > 0 && departments != null && departments.size() > 0){
			JsonResult<List<Map<String,String>>> js = new JsonResult<List<Map<String,String>>>();
			js.setData(new ArrayList<Map<String,String>>());
			for (Department selectedDepartment: departments){
				HashMap<String,String> entity = new HashMap<String,String>();
				entity.put("id", String.valueOf(selectedDepartment.getId()));
				entity.put("name", selectedDepartment.getName());
				entity.put("acct", String.valueOf(selectedDepartment.getAcct()));
				js.getData().add(entity);
			}	
			js.setSuccess(true);
			Gson json = new Gson();
			String jsString = json.toJson(js);
			browser.loadUrl("javascript:" + entitySelectCallback + "('" + entitySelectKey + "','" + jsString + "')");
			entitySelectCallback = "";
		}
		
	}
	
	
	@Override
	public void onDownloadStart(final String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		// The navigation to this link went through cleanBrowser; since no new page replaces the
		// current one, the page's header is restored first.
		recoverCache(); 
		InfoDialogFragment downloadFragment = new InfoDialogFragment();
		downloadFragment.setTitle(this.getResources().getString(R.string.browser_download_title));
		String fileName;        
		// The name is taken from Content-Disposition after the first =, or else from the last URL
		// segment, and then URL-decoded. For example, attachment; filename="a%20b.pdf"; size=9
		// gives a%20b.pdf and then a b.pdf.
		if (contentDisposition != null && !contentDisposition.equalsIgnoreCase("")){
			fileName = contentDisposition.substring(contentDisposition.indexOf("=") + 1);
			// 文件名可带引号，其后可跟其他参数
			fileName = fileName.split(";")[0].trim().replace("\"", "");
		} else {
			fileName = url.substring(url.lastIndexOf("/") + 1);
		}
		fileName = URLDecoder.decode(fileName);
		downloadFragment.setContent("　　"+this.getResources().getString(R.string.browser_download_remind) + "\r\n"+ fileName + "\r\n　　文件下载后将保存至：\r\n" + ServiceParam.APPFOLDERDOWNLOAD);
		final String fileNameF = fileName;
		downloadFragment.setListener(new InfoDialogListener(){
			@Override
			public void doPositive() {
				// Runs only when the user accepts. If the name's canonical path falls outside the
				// app's download folder, e.g. with a name like ../x, nothing is downloaded. An
				// existing file with that name is deleted first. The DownloadManager id, as a
				// string, is recorded in currentDownloading together with the target file.
				DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)); 
				File downloadFile = new File(ServiceParam.APPFOLDERDOWNLOAD+"/", fileNameF);
				if (!isInsideFolder(new File(ServiceParam.APPFOLDERDOWNLOAD+"/"), downloadFile)){
					return;
				}
				if (downloadFile.exists()){
					downloadFile.delete();
				}
				request.setDestinationUri(Uri.fromFile(downloadFile));
				long reference = downloadManager.enqueue(request);
				XXMLApplication.currentDownloading.put(String.valueOf(reference), downloadFile);
			}

			@Override
			public void doNegative() {
				
			}
		});	
		// The download dialog replaces any open one; if it can't be shown, that is only logged and
		// nothing downloads.
		this.cleanDialog();
		this.currentDialog = downloadFragment;
		try {
			downloadFragment.show(BrowserActivity.this.getFragmentManager(), "downloadFile");
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(int percent) {
		showLoading(true,"已上传：" + percent + "%");
	}

	@Override
	public void onUploadComplete(String result) {
		// Clears the overlay unless a page mask is set, then always answers the upload callback. A
		// non-empty result is escaped the same way as HTTP responses; a null or empty one is
		// passed as an empty string.
		showLoading(false,"");
		if (result != null && result.length() > 0){
			// escape the result so it stays inside the JS string literal
			String[] resultArray = {result};
			String escapedResult = new Gson().toJson(resultArray);
			escapedResult = escapedResult.substring(2, escapedResult.length() - 2);
			browser.loadUrl("javascript:" + fileUploadCallback + "('" + fileUploadKey + "','" + escapedResult + "')");
		} else {
			browser.loadUrl("javascript:" + fileUploadCallback + "('" + fileUploadKey + "','')");
		}
		fileUploadCallback = "";
	}
	
	/**
	 * Cancels a pending alert or confirm and dismisses the current dialog before a new one is
	 * shown. Any exception is only logged, so the caller goes on to open its own dialog.
	 */
	private void cleanDialog(){
		try {
			if (currentJsResult != null){
				currentJsResult.cancel();
			}
			if (currentDialog != null){
				currentDialog.dismiss();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps
	 * a sibling such as /data/dl2/x from counting as inside /data/dl. If either path can't be
	 * resolved, the answer is false.
	 */
	private static boolean isInsideFolder(File folder, File file){
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e){
			return false;
		}
	}
	/**
	 * 可信前缀为地址的主机（如config.example:80），或本地页面的目录（android_asset、应用目录）；
	 * 网络地址的主机须与前缀相同，本地地址的路径须在该目录下，空前缀不可信
	 */
	private static boolean isTrusted(String url, String head){
		if (head == null || head.length() == 0){
			return false;
		}
		Uri uri = Uri.parse(url);
		if ("file".equalsIgnoreCase(uri.getScheme())){
			String folder = head.startsWith("/") ? head : "/" + head;
			return uri.getPath() != null && uri.getPath().startsWith(folder + "/");
		}
		return head.equalsIgnoreCase(uri.getAuthority());
	}
	private int getAppHeight(){
		// Display height minus the status bar, which is read as the top of the visible window
		// frame: a 1920-pixel display with a 75-pixel status bar gives 1845.
		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;  
		int height = this.getWindow().getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
		return height;
	}
	

}
