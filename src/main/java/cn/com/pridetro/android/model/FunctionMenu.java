/*
 * Serializable description of one function menu entry: key, type, style, title, target URL and
 * callback function name, set and read through plain getters and setters.
 */
package cn.com.pridetro.android.model;

import java.io.Serializable;

public class FunctionMenu implements Serializable {
	/**
	 * Type codes run from -1 to 4. COMMANDMENU and LINKMENU reuse 1 and 0, the same values as
	 * REFRESHMENU and RETURNMENU, so a number must be read against the field it was stored in.
	 */
	public static final int FUNCTIONMENU = -1;
	public static final int RETURNMENU = 0;
	public static final int REFRESHMENU = 1;
	public static final int SETTINGMENU = 2;
	public static final int SEARCHMENU = 3;
	public static final int ADDMENU = 4;
	public static final int COMMANDMENU = 1;
	public static final int LINKMENU = 0;
	private String menuKey;
	/**
	 * Defaults to -1 (FUNCTIONMENU) rather than 0, so an entry whose type is never set does not
	 * count as RETURNMENU.
	 */
	private int menuType = FUNCTIONMENU;
	private int menuStyle;
	private String menuTitle;
	private String menuURL;
	/**
	 * Stored as a function name string and passed along, never invoked by this class.
	 */
	private String callbackFunction;

	public String getMenuKey() {
		return menuKey;
	}

	public void setMenuKey(String menuKey) {
		this.menuKey = menuKey;
	}

	public int getMenuType() {
		return menuType;
	}

	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}

	public int getMenuStyle() {
		return menuStyle;
	}

	public void setMenuStyle(int menuStyle) {
		this.menuStyle = menuStyle;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public String getMenuURL() {
		return menuURL;
	}

	public void setMenuURL(String menuURL) {
		this.menuURL = menuURL;
	}

	public String getCallbackFunction() {
		return callbackFunction;
	}

	public void setCallbackFunction(String callbackFunction) {
		this.callbackFunction = callbackFunction;
	}
}
