/*
 * Serializable node of a web menu tree. Each menu holds its key, type, style, title, URL and
 * callback name, plus an optional list of child WebMenu objects. The subMenus list nests menus to
 * any depth, and callers walk it recursively.
 */
package cn.com.pridetro.android.model;

import java.io.Serializable;
import java.util.List;

public class WebMenu implements Serializable {
	/**
	 * These constants overlap: DISABLEMENU equals SUBMENU (2), and COMMANDMENU equals REMINDMENU
	 * (1). Compare them only with the field they were meant for.
	 */
	public static final int NORMALMENU = 0;
	public static final int REMINDMENU = 1;
	public static final int SUBMENU = 2;
	public static final int SELECTEDMENU = 3;
	public static final int DISABLEMENU = 2;
	public static final int COMMANDMENU = 1;
	public static final int LINKMENU = 0;
	private String menuKey;
	/**
	 * Defaults to 0, which equals NORMALMENU, when never set.
	 */
	private int menuType;
	private int menuStyle;
	private String menuTitle;
	private String menuURL;
	private String callbackFunction;
	/**
	 * Null until set; code walking the tree must treat null as "no children" as well as an empty
	 * list.
	 */
	private List<WebMenu> subMenus;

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

	public List<WebMenu> getSubMenus() {
		return subMenus;
	}

	public void setSubMenus(List<WebMenu> subMenus) {
		this.subMenus = subMenus;
	}
}
