/*
 * Draws a list of web menu titles, styling each by its menu style: highlighted and bold, greyed,
 * or highlighted only.
 */
package cn.com.pridetro.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.model.WebMenu;

import java.util.List;

public class WebMenuListAdapter extends BaseAdapter {
	class WebMenuCellGroup {
		TextView title;
	}

	private List<WebMenu> menus;

	private Context context;

	private LayoutInflater inflater;

	public WebMenuListAdapter(Context context, List<WebMenu> menus) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.menus = menus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WebMenuCellGroup wcg = new WebMenuCellGroup();
		convertView = inflater.inflate(R.layout.cell_webmenulist, null);
		// Both colours are resolved from resources on each call and applied below by style.
		int menu_color_level1 = context.getResources().getColor(
				R.color.default_color);
		int menu_color_level2 = context.getResources().getColor(
				R.color.gray_font);
		wcg.title = (TextView) convertView.findViewById(R.id.webmenulist_title);
		convertView.setTag(wcg);
		wcg.title.setText(menus.get(position).getMenuTitle());

		// REMINDMENU uses the default colour plus fake bold; DISABLEMENU uses the grey font
		// colour; SELECTEDMENU uses the default colour without bold; any other style keeps the
		// layout's text colour.
		if (menus.get(position).getMenuStyle() == WebMenu.REMINDMENU) {
			wcg.title.setTextColor(menu_color_level1);
			wcg.title.getPaint().setFakeBoldText(true);
		} else if (menus.get(position).getMenuStyle() == WebMenu.DISABLEMENU) {
			wcg.title.setTextColor(menu_color_level2);
		} else if (menus.get(position).getMenuStyle() == WebMenu.SELECTEDMENU) {
			wcg.title.setTextColor(menu_color_level1);
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// No null check here, so menus must be non-null from the constructor on.
		return menus.size();
	}

	@Override
	public Object getItem(int item) {
		return item;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}
}
