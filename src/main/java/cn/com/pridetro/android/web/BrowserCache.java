/*
 * Plain holder for one page's title and the three kinds of menu a page can set: a web menu list, a
 * function menu and a return menu. Every accessor just reads or replaces its field, with no
 * copying or checks, and all fields start null.
 */
package cn.com.pridetro.android.web;

import cn.com.pridetro.android.model.FunctionMenu;
import cn.com.pridetro.android.model.WebMenu;

import java.util.ArrayList;

/**
 * 
 * 页面浏览缓存
 * 
 */
public class BrowserCache {
	private String title;
	private ArrayList<WebMenu> webMenu;
	private FunctionMenu functionMenu;
	private FunctionMenu returnMenu;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<WebMenu> getWebMenu() {
		return webMenu;
	}

	public void setWebMenu(ArrayList<WebMenu> webMenu) {
		this.webMenu = webMenu;
	}

	public FunctionMenu getFunctionMenu() {
		return functionMenu;
	}

	public void setFunctionMenu(FunctionMenu functionMenu) {
		this.functionMenu = functionMenu;
	}

	public FunctionMenu getReturnMenu() {
		return returnMenu;
	}

	public void setReturnMenu(FunctionMenu returnMenu) {
		this.returnMenu = returnMenu;
	}
}
