/*
 * Callback interface that hands one WebMenu to its implementer via onClickMenu.
 */
package cn.com.pridetro.android.widget;

import cn.com.pridetro.android.model.WebMenu;

public interface WebMenuListener {
	public void onClickMenu(WebMenu menu);
}
