/*
 * Shows a web menu's sub-menus as a dialog list at a caller-given horizontal offset and width, and
 * passes the chosen sub-menu to the registered listeners. The three-argument constructor supplies
 * the menu, offset and width. onCreateDialog positions the window, and onCreateView sizes the
 * panel and fills the list. Tapping the mask area or choosing an item closes the dialog.
 */
package cn.com.pridetro.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.model.WebMenu;
import cn.com.pridetro.android.widget.WebMenuListAdapter;
import cn.com.pridetro.android.widget.WebMenuListener;

import java.util.HashSet;
import java.util.Set;

public class WebMenuFragment extends DialogFragment implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	/**
	 * A set, so adding the same listener twice still calls it once per choice.
	 */
	private Set<WebMenuListener> lisenters;
	private WebMenu menu;
	/**
	 * Horizontal window offset, measured from the left edge because of the LEFT gravity set in
	 * onCreateDialog.
	 */
	private int x;
	/**
	 * Pixel width applied to the base panel; LinearLayout.LayoutParams takes pixels.
	 */
	private int width;
	private Dialog dialog;
	
	private LinearLayout mask;
	private LinearLayout base;
	private ListView menuList;
	
	public WebMenuFragment(WebMenu menu,int x,int width) {
		this.lisenters = new HashSet<WebMenuListener>();
		this.menu = menu;
		this.x = x;
		this.width = width;
	}

	/**
	 * The system uses this to recreate the dialog, e.g. after a rotation. The caller's data and
	 * listeners are not kept, so a recreated dialog closes at once.
	 */
	public WebMenuFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A saved state is present only when the system recreates the fragment.
		if(savedInstanceState != null){
			dismiss();
		}
	}
	
	public void addListener(WebMenuListener listener){
		this.lisenters.add(listener);
	}
	
	public void removeListener(WebMenuListener listener){
		this.lisenters.remove(listener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// 重建的对话框没有数据，正在关闭
		if(savedInstanceState != null){
			return null;
		}
		View view = inflater.inflate(R.layout.web_menu, container,false);
		
		this.mask = (LinearLayout) view.findViewById(R.id.web_menu_mask);
		this.mask.setOnClickListener(this);
		
		this.base = (LinearLayout) view.findViewById(R.id.web_menu_base);
		this.base.setLayoutParams(new LinearLayout.LayoutParams(this.width, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		this.menuList = (ListView) view.findViewById(R.id.web_menu_list);
		WebMenuListAdapter adapter = new WebMenuListAdapter(view.getContext(), this.menu.getSubMenus());
		this.menuList.setAdapter(adapter);
		this.menuList.setOnItemClickListener(this);
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.dialog = new Dialog(getActivity(), R.style.webmenu);
		
		WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
		layoutParams.x = this.x;
		// Anchors the dialog to the bottom of the screen, shifted right by x.
		layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
	    
		return this.dialog;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == this.mask.getId()){
			this.dialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The position indexes getSubMenus(), the same list the adapter displays.
		for(WebMenuListener listener : this.lisenters){
			if(listener!=null)
				listener.onClickMenu(this.menu.getSubMenus().get(position));
		}
		// Closes only after every listener has been told.
		this.dialog.dismiss();
	}



}
