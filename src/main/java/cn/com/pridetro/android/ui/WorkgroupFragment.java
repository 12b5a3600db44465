/*
 * Builds a contact list whose top rows are the sub-workgroups of the account's own department.
 * Tapping a department row expands or collapses it in place, and tapping a staff row opens a
 * detail dialog. Selection state lives in static fields on ContactActivity, so it outlives any one
 * fragment view. onSelect turns select mode on, item taps then toggle staff membership, and the
 * action button dispatches on SendMode to SMS, a vCard share, or a browser page. Search swaps the
 * adapter for a flat list of matching staff.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.biz.ContactBizImpl;
import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Entity;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.widget.DepartmentListAdapter;
import cn.com.pridetro.android.widget.SelectListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Contact list tab showing the account's workgroup tree, with search and a multi-select mode that
 * sends to the selected staff by SMS, vCard, mail, internal message or voice. Selection state is
 * kept in static fields on ContactActivity.
 */
public class WorkgroupFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener,SelectListener<Integer>,TextWatcher{
	
	private ListView entityList;//人员列表
	/**
	 * Search replaces this with a new adapter, so later item clicks and refreshes act on the
	 * search results and not the tree.
	 */
	private DepartmentListAdapter adapter;//人员列表适配器
	private ContactDAOImpl contactDao;//联系人数据访问
	
	private LinearLayout select;//选择提示面板
	private Button close;//选择关闭按钮
	private Button action;//动作按钮
	
    private Button searchButton;//查询按钮
    private EditText searchText;//查询文本框
	
	public WorkgroupFragment(){
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Must be created before initialAdapter runs below, because that method queries it for the
		// account's departments.
		contactDao=new ContactDAOImpl(getActivity());
		
		View view=inflater.inflate(R.layout.fragment_workgroup, container, false);
		
		this.entityList=(ListView)view.findViewById(R.id.workgroup_list);
        
        this.searchText=(EditText)view.findViewById(R.id.workgroup_search_tv);
        // With this listener in place, each edit can run a search through afterTextChanged.
        this.searchText.addTextChangedListener(this);
        
        this.searchButton=(Button)view.findViewById(R.id.workgroup_search_bt);
        searchButton.setOnClickListener(this);
		
		this.select=(LinearLayout)view.findViewById(R.id.workgroup_select);
		this.close=(Button)view.findViewById(R.id.workgroup_checkclose);
		close.setOnClickListener(this);
		this.action=(Button)view.findViewById(R.id.workgroup_add);
		action.setOnClickListener(this);
        
        entityList.setOnItemClickListener(this);
        initialAdapter();
        entityList.setAdapter(adapter);
        
        // Because selectMode is static, it can already be true when this view is built; the panel
        // and ok icon are then restored to match.
        if(ContactActivity.selectMode){
			select.setVisibility(View.VISIBLE);
			//初始化按钮状态
	    	Drawable right = this.getResources().getDrawable(R.drawable.okforbutton);
	        // setCompoundDrawables draws with the bounds already on the drawable, so they are set
	        // to its minimum size first.
	        right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
	        action.setCompoundDrawables(right, null, null, null); 
		}
        
        return view;
    }
	
	@Override
    public void afterTextChanged(Editable s) {
        String search=searchText.getText().toString();
        // Auto-search fires only from two characters on. Typing "a" does nothing and "ab"
        // searches, so typing never raises the empty-input toast.
        if(search!=null&&search.length()>1){
        	onClick(searchButton);
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }
	
	//实现人员选择接口
	@Override
	public void onSelect(Integer sendMode) {
		// Called back by StaffFunctionFragment, which is opened from the action button while not
		// in select mode; the mode chosen there decides what the action button later does.
		ContactActivity.selectMode=true;
		ContactActivity.SendMode=sendMode;
		// Redraws the rows so they show their selection state.
		adapter.notifyDataSetChanged();
		select.setVisibility(View.VISIBLE);
		//初始化按钮状态
    	Drawable right = this.getResources().getDrawable(R.drawable.okforbutton);
        right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
        action.setCompoundDrawables(right, null, null, null); 
	}
	//实现人员取消选择的接口
	@Override
	public void onDeSelect(Integer target) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Each entity holds either a staff or a department; the staff is checked first.
		if(adapter.getEntities().get(position).getStaff()!=null){//表示选中的是人员，执行人员选择事件
			
			if(ContactActivity.selectMode){//选择模式中点击人员切换其选中状态
				Staff currentStaff =adapter.getEntities().get(position).getStaff();
				// Toggle: the first tap adds the staff and the next removes it, so the list never
				// gets the same staff twice by this path.
				if(!ContactActivity.selectedStaffs.contains(currentStaff)){
					ContactActivity.selectedStaffs.add(currentStaff);
				}else{
					ContactActivity.selectedStaffs.remove(currentStaff);
				}
				adapter.notifyDataSetChanged();
			}else{
				Staff currentStaff =adapter.getEntities().get(position).getStaff();
				// The department lookup is made only when the staff has none set yet, before the
				// dialog is built.
				if(currentStaff.getDepartment()==null){
					contactDao.getDepartmentByStaff(currentStaff);
				}
				// The dialog is sized from the visible app height and the width of the window's
				// content view.
				StaffDialogFragment staffFragment=new StaffDialogFragment(getAppHeight(),
						getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getWidth());
				staffFragment.setStaff(adapter.getEntities().get(position).getStaff());
				staffFragment.show(getFragmentManager(), "staff");
			}
				
		}else if(adapter.getEntities().get(position).getDepartment()!=null){//表示选中的是部门，展开部门是其下人员及子部门
			Department d=adapter.getEntities().get(position).getDepartment();
			// A department with either list non-null counts as expanded. Collapsing removes its
			// child rows and then nulls both lists, so the next tap reloads them from the
			// database.
			if(d.getSubs()!=null||d.getStaffs()!=null){
				this.adapter.unloadCompanyStaffAndSubDepartment(position);
				d.setStaffs(null);
				d.setSubs(null);
			}else{
				// In this branch both lists are already null, so both loads always run.
				if(d.getStaffs()==null||d.getStaffs().size()==0){
					d.setStaffs(contactDao.getStaffByDepartment(d,false,false));
				}
				if(d.getSubs()==null||d.getSubs().size()==0){
					d.setSubs(contactDao.getSubWorkgroup(d));
				}
				adapter.loadCompanyStaffAndSubdepartment(position, d);
			}
		}

		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id; afterTextChanged passes searchButton itself to reach this
		// branch.
		if(v.getId()==searchButton.getId()){//执行查询
			String searchString=this.searchText.getText().toString();
			if(searchString!=null&&searchString.length()>0){
				// The search is limited to the logged-in account's id.
				List<Staff> staffs=contactDao.search(searchString, XXMLApplication.staffInfo.getAcctId());
				if(staffs!=null&&staffs.size()>0){
					List<Entity> entities=new ArrayList<Entity>();
					for(Staff staff:staffs){
						Entity entity=new Entity();
						entity.setStaff(staff);
						entities.add(entity);
					}
					// The department tree is dropped from the list here; only initialAdapter,
					// called when the view is created, builds it again.
					adapter=new DepartmentListAdapter(getActivity());
					adapter.setEntities(entities);
					entityList.setAdapter(adapter);
				}else{
					Toast.makeText(getActivity(), "未查询到相关信息！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getActivity(), "请输入查询内容！", Toast.LENGTH_SHORT).show();
			}
		}else if(v.getId()==this.close.getId()){//选择清除
			selectionClose();
		}else if(v.getId()==this.action.getId()){//选择发送，后续动作
			if(ContactActivity.selectMode){
				if(ContactActivity.SendMode==ContactActivity.SMS){//短信
					if(ContactActivity.selectedStaffs.size()!=0){
						// Joins the default phones with ";" and skips staff who have none. Phones
						// "111", none and "222" give "111;222".
						String num="";
						for(Staff staff:ContactActivity.selectedStaffs){
							if(staff.getDefaultPhone()!=null
									&&staff.getDefaultPhone().length()>0){
								if("".equalsIgnoreCase(num)){
									num=staff.getDefaultPhone();
								}else{
									num=num+";"+staff.getDefaultPhone();
								}
							}
						}
						
						// When no selected staff has a phone, only a toast is shown and the
						// selection is kept.
						if("".equalsIgnoreCase(num)){
							Toast.makeText(getActivity(), "无法获取选定人员号码！", Toast.LENGTH_SHORT).show();
						}else{
							// The selection is cleared before the SMS app opens, so coming back
							// shows normal mode.
							selectionClose();
							Toast.makeText(getActivity(), "正在跳转至短信发送...", Toast.LENGTH_SHORT).show();
							Uri smsToUri = Uri.parse("smsto:" + num); 
							Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri); 
							startActivity(intent); 
						}
					}else{
						Toast.makeText(getActivity(), "请选择手机短信群发接收人", Toast.LENGTH_SHORT).show();
					}
				}else if(ContactActivity.SendMode==ContactActivity.CARD){//电子名片
					if(ContactActivity.selectedStaffs.size()==0){
						Toast.makeText(getActivity(), "请选择电子名片包含人",Toast.LENGTH_SHORT).show();
					}else{
						ContactBizImpl contactBiz=new ContactBizImpl(getActivity());
						// A null path and a path whose file is missing are reported by separate
						// toasts; in both cases the selection is kept.
						String filePath=contactBiz.vcfBuild(ContactActivity.selectedStaffs);
						
						if(filePath!=null){
							File file=new File(filePath);
							if(file.exists()){
								selectionClose();
								Toast.makeText(getActivity(), "正在导出电子名片...", Toast.LENGTH_SHORT).show();
								Intent intent=new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_SUBJECT, "分享电子名片");
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(Intent.createChooser(intent,getActivity().getTitle()));
							}else{
								Toast.makeText(getActivity(), "电子名片文件不存在！", Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(getActivity(), "无法导出电子名片！", Toast.LENGTH_SHORT).show();
						}
					}
				}else if(ContactActivity.SendMode==ContactActivity.MAIL){//邮件
					if(ContactActivity.selectedStaffs.size()==0){
						Toast.makeText(getActivity(), "请选择邮件接收人", Toast.LENGTH_SHORT).show();
					}else{
						// Mail, internal SMS and voice follow one pattern: the event's callback
						// name goes into XXMLApplication and its url goes to toEvent.
						XXMLApplication.eventFunction=ServiceParam.Event.get("writemail").get(
								"callback");
						toEvent(ServiceParam.Event.get("writemail").get(
								"url"));
					}
				}else if(ContactActivity.SendMode==ContactActivity.INNERSMS){//内部短信
					if(ContactActivity.selectedStaffs.size()==0){
						Toast.makeText(getActivity(), "请选择内部短信接收人", Toast.LENGTH_SHORT).show();
					}else{
						XXMLApplication.eventFunction=ServiceParam.Event.get("writesms").get(
								"callback");
						toEvent(ServiceParam.Event.get("writesms").get(
								"url"));
					}
				}else if(ContactActivity.SendMode==ContactActivity.VOICE){//语音
					if(ContactActivity.selectedStaffs.size()==0){
						Toast.makeText(getActivity(), "请选择语音接收人", Toast.LENGTH_SHORT).show();
					}else{
						XXMLApplication.eventFunction=ServiceParam.Event.get("sendvoice").get(
								"callback");
						toEvent(ServiceParam.Event.get("sendvoice").get(
								"url"));
					}
				}
			}else{
				// Outside select mode this button opens the send-mode chooser, which reports back
				// through onSelect.
				StaffFunctionFragment actionFragment=new StaffFunctionFragment();
				actionFragment.setSelectListener(this);
				actionFragment.show(getFragmentManager(), "actionFragment");
			}
		}
		
	}
	
	//将已选人员交给浏览器界面，并按资源位置打开事件页面
	private void toEvent(String url){
		// Copying must come before selectionClose, which clears ContactActivity.selectedStaffs;
		// the other way round would hand the browser an empty list.
		XXMLApplication.selectedStaffs.clear();
    	for(Staff s :ContactActivity.selectedStaffs){
    		XXMLApplication.selectedStaffs.add(s);
    	}
    	selectionClose();
    	
		String reTarget=url;
		Intent intent = new Intent(getActivity(),BrowserActivity.class);
		Bundle bundle = new Bundle();
		if(ServiceParam.local==1){
			reTarget=reTarget.substring(reTarget.indexOf("//")+2);
			reTarget=reTarget.substring(reTarget.indexOf("/")+1);
			reTarget="file:///android_asset/"+reTarget;
			bundle.putString("targetUrl", reTarget);
		}else if(ServiceParam.local==0){
			bundle.putString("targetUrl", reTarget);
		}else if(ServiceParam.local==2){
			reTarget=reTarget.substring(reTarget.indexOf("//")+2);
			reTarget=reTarget.substring(reTarget.indexOf("/")+1);
			reTarget="file://"+ServiceParam.APPFOLDER+"/"+reTarget;
			bundle.putString("targetUrl", reTarget);
		}
        intent.putExtras(bundle);
        Toast.makeText(getActivity(), "正在打开...", Toast.LENGTH_SHORT).show();
        
        // Any BrowserActivity already open through the static reference is finished, so only the
        // new one remains.
        if(BrowserActivity.browserActivity!=null){
        	BrowserActivity.browserActivity.finish();
        }
        startActivity(intent);
        //overrideActivity启动另一界面时，指定切换动画
        getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // The contact screen is finished as well, so going back does not return to it.
        getActivity().finish();
	}
	//关闭选择事件，清空已选人员，复原按钮状态
	private void selectionClose(){
		// Resets the shared static selection state. The panel is made INVISIBLE, so it still takes
		// its layout space, and the action button gets its add icon back.
		ContactActivity.selectMode=false;
        ContactActivity.selectedStaffs.clear();
        adapter.notifyDataSetChanged();
        select.setVisibility(View.INVISIBLE);
        //复原按钮状态
    	Drawable right = this.getResources().getDrawable(R.drawable.addforbutton);
        right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
        action.setCompoundDrawables(right, null, null, null); 	
	}
	//初始化workgroupAdapter适配器
	private void initialAdapter(){
		// The account's department is only the root; its direct sub-workgroups become the
		// top-level rows. A null list yields an empty adapter.
		Department base=contactDao.getAcctDepartment(XXMLApplication.staffInfo.getAcctId());
		List<Department> baseDepartments=contactDao.getSubWorkgroup(base);
        
        List<Entity> entities=new ArrayList<Entity>();
        if(baseDepartments!=null){
        	for(Department department:baseDepartments){
        		Entity entity=new Entity();
        		entity.setDepartment(department);
        		entities.add(entity);
        	}
        }
        adapter=new DepartmentListAdapter(getActivity());
        adapter.setEntities(entities);
	}
	/**
	 * Display height minus the status bar, taken as the top of the visible frame. For a 1920
	 * display with frame.top 72, it returns 1848.
	 */
	private int getAppHeight(){
		Rect frame = new Rect();
		this.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
		int statusBarHeight = frame.top;  
		int height=this.getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight()-statusBarHeight;
		return height;
	}
	
}
