/*
 * Shows the contacts screen with two tab buttons, one for the organization tree and one for work
 * groups. A click on either recolours the tabs, empties the fragment back stack and swaps the
 * matching fragment into contact_main_fragment. A user who has not passed validation is sent to
 * InitialActivity instead, and Back leaves for WebFunctionActivity. The static fields keep the
 * last created instance and the contact-view settings where other classes can reach them.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.service.XXMLApplication;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends Activity implements  View.OnClickListener{
	
	private boolean isTwoPane;
	private Button organ;
	private Button group;
	private int index = 0;
	/**
	 * Set in every onCreate and not cleared in this class, so it points to the most recently
	 * created instance.
	 */
	public static ContactActivity contactActivity;
	
	//通讯录视图临时变量
	public static final int SMS = 0;
	public static final int CARD = 1;
	public static final int MAIL = 2;
	public static final int INNERSMS = 3;
	public static final int VOICE = 4;
	//是否单选
	public static boolean selectMode = false;
	//发送到哪
	public static int SendMode = 0;
	//选中的员工
	public static List<Staff> selectedStaffs = new ArrayList<Staff>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactActivity = this;
		setContentView(R.layout.activity_contact);
		// The layout is set first; when validation fails the activity finishes at once and the tab
		// buttons are never looked up.
		if(!XXMLApplication.isValidated){
			//未通过验证，返回初始化界面
			Intent intent = new Intent(this, InitialActivity.class);								
			startActivity(intent);
			finish();
		} else {
			//判断是否是双页
			isTwoPane = false;
			
			//为按钮添加效果
			organ = (Button)findViewById(R.id.contact_organ_bt);
			organ.setOnClickListener(this);
			group = (Button)findViewById(R.id.contact_group_bt);
			group.setOnClickListener(this);
			// Calling the handler directly with the organization button makes that tab active and
			// loads its fragment on first display.
			onClick(organ);//默认选择组织机构
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal;
		switch (keyCode) 
		{
	    case KeyEvent.KEYCODE_BACK:
	    	// Back always goes to WebFunctionActivity with a slide from the left and closes this
	    	// screen, whatever fragments are stacked.
	    	Intent intent = new Intent(this, WebFunctionActivity.class);
	    	startActivity(intent);
	    	this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); 
	    	finish();
	    	retVal = false;
	    	break;	
		default:
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;		
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == organ.getId()){			
			showTabActive(view);
			// The back stack is emptied before the replace so entries pushed under the previous
			// tab do not remain under the new one.
			this.clearFragmentStack();			
        	Fragment tabFragment = new OrganFragment();
        	FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.contact_main_fragment, tabFragment);//使用当前Fragment的布局替代contact_main_fragment的控件
            transaction.commit();
		} else if(view.getId() == group.getId()) { 
			showTabActive(view);
			this.clearFragmentStack();	
	    	Fragment tabFragment = new WorkgroupFragment();
	    	FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
	    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        transaction.replace(R.id.contact_main_fragment, tabFragment);//使用当前Fragment的布局替代contact_main_fragment的控件
	        transaction.commit();
		}
	}
	
	//启动栏的按动效果
	private void showTabActive(View view){
		Button button = (Button) view;
		organ.setTextColor(getResources().getColor(R.color.light_font));
		group.setTextColor(getResources().getColor(R.color.light_font));
		button.setTextColor(getResources().getColor(R.color.default_color));
	}
	
	public boolean isTwoPane() {
		return isTwoPane;
	}

	public int getIndex() {
		return index;
	}
	
	private void clearFragmentStack(){
        // The count is read once and popBackStack is called that many times, one entry per call.
        int size = this.getFragmentManager().getBackStackEntryCount();
        for(int i = 0; i < size; ++i){
        	this.getFragmentManager().popBackStack();
        }
	}
	
}
