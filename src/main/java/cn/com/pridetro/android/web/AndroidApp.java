/*
 * Bridges string calls that return JSON to a UI Handler. Most methods pack their arguments into a
 * Bundle under fixed keys and post a Message to the Handler given at construction, so the real
 * work runs later on that Handler's thread. Each reply is a serialized JsonResult whose success
 * flag only says the message was posted or the value was read, not that the requested action
 * finished. Callback and key strings are just carried along in the bundle. Menu, entity, file-list
 * and header arguments arrive as JSON and are parsed with Gson first; a parse failure is caught,
 * leaves success false and posts nothing. The last three methods read and write two static string
 * maps directly, without the Handler.
 */
package cn.com.pridetro.android.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.pridetro.android.model.EntitySelectSetting;
import cn.com.pridetro.android.model.FunctionMenu;
import cn.com.pridetro.android.model.WebMenu;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.util.SystemUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AndroidApp {
	/**
	 * Receives every Message built here. No what code is ever set, so the receiver can only tell
	 * requests apart by which bundle keys are present.
	 */
	private Handler handler;

	public AndroidApp(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 获取access_token
	 */
	public String getAccessToken() {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		// With no token the result keeps success false and carries no data.
		if (XXMLApplication.token != null) {
			jr.setData(XXMLApplication.token.getAccessToken());
			jr.setSuccess(true);
		}
		return json.toJson(jr);
	}

	/**
	 * 获取web功能
	 */
	public String getWebFunction() {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		jr.setData(XXMLApplication.webFunctionString);
		jr.setSuccess(true);
		return json.toJson(jr);
	}

	/**
	 * 刷新token
	 */
	public String refreshToken() {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		// Succeeds only when a token exists and the refresh reports true. The token is read again
		// afterwards, so the caller gets the refreshed value.
		if (XXMLApplication.token != null) {
			if (SystemUtil.refreshToken()) {
				jr.setData(XXMLApplication.token.getAccessToken());
				jr.setSuccess(true);
			}
		}
		return json.toJson(jr);
	}

	/**
	 * 设置页面菜单
	 */
	public String setWebMenu(String menusString) {
		Log.i("setWebMenu", String.valueOf(menusString));
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			Type type = new TypeToken<List<WebMenu>>() {
			}.getType();
			// Gson builds an ArrayList for a List type, which is what lets the result be assigned
			// to ArrayList and stored with putSerializable.
			ArrayList<WebMenu> menus = json.fromJson(menusString, type);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("WebMenu", menus);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 设置返回操作菜单
	 */
	public String setReturnMenu(String menusString) {
		Log.i("setReturnMenu", String.valueOf(menusString));
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			FunctionMenu menu;
			// A null or empty argument is not an error: a default menu with FUNCTIONMENU type and
			// RETURNMENU style is posted instead.
			if (menusString != null && menusString.length() > 0) {
				Type type = new TypeToken<FunctionMenu>() {
				}.getType();
				menu = json.fromJson(menusString, type);
			} else {
				menu = new FunctionMenu();
				menu.setMenuType(FunctionMenu.FUNCTIONMENU);
				menu.setMenuStyle(FunctionMenu.RETURNMENU);
			}
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("setReturn", menu);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 设置功能操作菜单
	 */
	public String setFunctionMenu(String menusString) {
		Log.i("setFunctionMenu", String.valueOf(menusString));
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			FunctionMenu menu;
			// Same default rule as setReturnMenu, except the fallback style is SETTINGMENU.
			if (menusString != null && menusString.length() > 0) {
				Type type = new TypeToken<FunctionMenu>() {
				}.getType();
				menu = json.fromJson(menusString, type);
			} else {
				menu = new FunctionMenu();
				menu.setMenuType(FunctionMenu.FUNCTIONMENU);
				menu.setMenuStyle(FunctionMenu.SETTINGMENU);
			}
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("setFunction", menu);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 选择本地文件
	 */
	public String selectFile(String key, String callback, String setting) {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("selectFile", callback);
			bundle.putString("selectFileKey", key);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 选择日期
	 */
	public String selectDate(String key, String callback, int type) {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("selectDate", callback);
			bundle.putString("selectDateKey", key);
			// The int type is passed through unchanged; how it is read is up to the Handler.
			bundle.putInt("selectType", type);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 选择实体
	 */
	public String selectEntity(String key, String callback, String settings) {
		JsonResult jr = new JsonResult();
		Log.i("settings", String.valueOf(settings));
		Gson json = new Gson();
		try {
			Type type = new TypeToken<EntitySelectSetting>() {
			}.getType();
			EntitySelectSetting setting = json.fromJson(settings, type);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("selectEntity", callback);
			bundle.putString("selectEntityKey", key);
			// The parsed setting is attached only for a non-empty argument, so for null or empty
			// input the bundle has no selectSetting key at all.
			if (settings != null && settings.length() > 0) {
				bundle.putSerializable("selectSetting", setting);
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 输出信息
	 */
	public String toast(String message) {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("toast", message);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 上传文件
	 */
	public String uploadFile(String key, String callback, String files) {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("uploadFile", callback);
			bundle.putString("uploadFileKey", key);
			Type type = new TypeToken<List<String>>() {
			}.getType();
			// files must be a JSON array of strings, for example ["a.jpg","b.jpg"]. Anything else
			// throws, and the message is not sent.
			ArrayList<String> filesList = json.fromJson(files, type);
			bundle.putSerializable("uploadFiles", filesList);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 请求数据
	 */
	public String request(String key, String url, String params, String headers, String callback) {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			// An empty key is replaced by the current time in milliseconds as a decimal string. A
			// null key stays null, since only the empty string matches.
			key = "".equals(key) ? System.currentTimeMillis() + "" : key;

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("request", callback);
			bundle.putString("requestKey", key);
			bundle.putString("url", url);
			bundle.putString("params", params);
			Type type = new TypeToken<HashMap<String, String>>() {
			}.getType();
			// headers must be a JSON object of string values, whereas params is forwarded as raw
			// text.
			HashMap<String, String> dataMap = json.fromJson(headers, type);
			bundle.putSerializable("headers", dataMap);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 显示/隐藏加载框
	 */
	public String loadingShow(boolean isShow, String message) {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("loadingShow", isShow);
			bundle.putString("loadingMessage", message);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}

	/**
	 * 图片预览
	 */
	public String previewImage(String imgs, int index) {
		JsonResult jr = new JsonResult();
		Gson json = new Gson();
		try {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// imgs is forwarded as the raw string, unparsed, together with the start index.
			bundle.putString("imgBrowse", imgs);
			bundle.putInt("imgIndex", index);
			msg.setData(bundle);
			handler.sendMessage(msg);
			jr.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toJson(jr);
	}
	
	/**
	 * 注册数据
	 */
	public void putData(String key, String data, int isAppScope) {
		// A null data value is ignored, so putData never clears an entry; removeData does that.
		if (data != null) {
			// Scope 1 selects the application-wide map. Every other value, including 0 or 2,
			// selects the BrowserActivity map; getData and removeData use the same rule.
			if (isAppScope == 1) {
				XXMLApplication.DataWare.put(key, data);
			} else {
				BrowserActivity.DataWare.put(key, data);
			}
		}
	}

	/**
	 * 获取注册数据
	 */
	public String getData(String key, int isAppScope) {
		String data;
		if (isAppScope == 1) {
			data = XXMLApplication.DataWare.get(key);
		} else {
			data = BrowserActivity.DataWare.get(key);
		}
		// A missing key is reported as an empty string, so callers cannot tell a missing entry
		// from a stored empty one.
		if (data == null) {
			data = "";
		}
		return data;
	}

	/**
	 * 移除注册数据
	 */
	public void removeData(String key, int isAppScope) {
		if (isAppScope == 1) {
			XXMLApplication.DataWare.remove(key);
		} else {
			BrowserActivity.DataWare.remove(key);
		}
	}
}
