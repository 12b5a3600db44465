/*
 * Shows the signed-in account's organisation as a flat list of staff and department rows. It
 * searches staff, and it expands or collapses a department in place when the row is tapped. In
 * selection mode the user can pick staff and then send to them as phone SMS, share them as a
 * vCard, or pass them to a browser page for mail, internal messages or voice. onCreateView builds
 * the DAO and the first adapter, and the other handlers rely on both. The selection state is kept
 * in static fields on ContactActivity (selectMode, SendMode, selectedStaffs), so it lasts beyond
 * this fragment; toEvent also writes to XXMLApplication. onSelect turns selection mode on, and
 * selectionClose turns it off and empties the selection.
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

public class OrganFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, SelectListener<Integer>, TextWatcher{
    /**
     * Created in onCreateView. Every lookup goes through it, so no handler works before the view
     * has been created.
     */
    private ContactDAOImpl contactDao;
    private ListView entityList;
    /**
     * Starts as the organisation tree built by initialAdapter. A successful search replaces it
     * with a new adapter, and the click handlers act on whichever adapter is current.
     */
    private DepartmentListAdapter adapter;
    private EditText searchText;
    private Button searchButton;
    /**
     * Selection bar. It is VISIBLE only while ContactActivity.selectMode is true.
     */
    private LinearLayout select;
    private Button close;
    /**
     * Opens the function picker outside selection mode and confirms the send inside it. Its left
     * icon switches between okforbutton and addforbutton to match.
     */
    private Button action;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contactDao = new ContactDAOImpl(getActivity());
        View v = inflater.inflate(R.layout.fragment_organ, container, false);
        searchText = (EditText)v.findViewById(R.id.organ_search_tv);
        // The fragment is its own TextWatcher, so typing can start a search without pressing the
        // button.
        searchText.addTextChangedListener(this);
        searchButton = (Button)v.findViewById(R.id.organ_search_bt);
        searchButton.setOnClickListener(this);
        select = (LinearLayout) v.findViewById(R.id.organ_select);
        close = (Button)v.findViewById(R.id.organ_checkclose);
        close.setOnClickListener(this);
        action = (Button)v.findViewById(R.id.organ_add);
        action.setOnClickListener(this);
        entityList = (ListView)v.findViewById(R.id.organ_list);
        entityList.setOnItemClickListener(this);
        // Must run before setAdapter, because initialAdapter is what assigns the adapter field.
        initialAdapter();
        entityList.setAdapter(adapter);
        // selectMode is static and may already be on when the view is rebuilt, so the bar and the
        // ok icon are restored here in the same way onSelect sets them.
        if(ContactActivity.selectMode){
        	select.setVisibility(View.VISIBLE);
        	Drawable d = getResources().getDrawable(R.drawable.okforbutton);
    		// setCompoundDrawables uses the bounds already set on the drawable, so they are set to
    		// its minimum size first or the icon would not show.
    		d.setBounds(0,0,d.getMinimumWidth(),d.getMinimumHeight());
    		action.setCompoundDrawables(d, null, null, null);// 设置左图标
        }
        return v; 
    }
    

    
	@Override
	public void afterTextChanged(Editable s) {
		String query = searchText.getText().toString();
        	// Typing searches only once the text has two or more characters. For example "a" does
        	// nothing and "ab" searches. The button still searches on a single character because
        	// it checks length > 0.
        	if(query != null && query.length() > 1){
        		onClick(searchButton);
        	}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {	
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {	
	}



	@Override
	public void onClick(View v) {
		if(v.getId() == searchButton.getId()){
			String query = searchText.getText().toString();
			if(query != null && query.length() > 0){
		        // The search is limited to the logged-in account's id taken from
		        // XXMLApplication.staffInfo.
		        List<Staff> list = contactDao.search(query, XXMLApplication.staffInfo.getAcctId());
		        if(list != null && list.size() > 0){
		        	// Each result is wrapped as a staff-only Entity, so the new adapter shows a
		        	// flat staff list in place of the department tree.
		        	List<Entity> entities = new ArrayList<Entity>();
		        	for(Staff staff : list){
		        		Entity entity = new Entity();
		        		entity.setStaff(staff);
		        		entities.add(entity);
		        	}
		            adapter = new DepartmentListAdapter(getActivity());
		            adapter.setEntities(entities);
		            entityList.setAdapter(adapter);
		        }else{
		        	Toast.makeText(getActivity(), "未查询到相关信息！", Toast.LENGTH_SHORT).show();
		        }
			}else{
				Toast.makeText(getActivity(), "请输入查询内容！", Toast.LENGTH_SHORT).show();
			}
		}else if(v.getId() == close.getId()){
			this.selectionClose();
		}else if(v.getId() == action.getId()){
			// In selection mode the action sends to ContactActivity.selectedStaffs, choosing the
			// channel by SendMode. Each channel first rejects an empty selection with a toast.
			if(ContactActivity.selectMode){
				if(ContactActivity.SendMode == ContactActivity.SMS){
					if(ContactActivity.selectedStaffs.size() == 0){
						Toast.makeText(getActivity(), "请选择手机短信群发接收人", Toast.LENGTH_SHORT).show();
					}else{
						// Joins default phones with ";" and skips staff who have none. For example
						// phones "138", none, "139" give "138;139".
						String numbers = "";
						for(Staff staff : ContactActivity.selectedStaffs){
							if(staff.getDefaultPhone() != null && staff.getDefaultPhone().length() > 0){
								if("".equalsIgnoreCase(numbers)){
								    numbers = staff.getDefaultPhone();
								}else{
									numbers += ";"+staff.getDefaultPhone();
								}
							}
						}
						// Still empty means no selected staff had a phone. Selection mode stays on
						// so the user can change the choice.
						if("".equalsIgnoreCase(numbers)){
							Toast.makeText(getActivity(), "无法获取选定人员号码！", Toast.LENGTH_SHORT).show();
						}else{
							// The selection is cleared before leaving, so coming back shows the
							// normal list.
							this.selectionClose();
							Toast.makeText(getActivity(), "正在跳转至短信发送...", Toast.LENGTH_SHORT).show();
							// An smsto URI with a semicolon-separated list gives every number to
							// the SMS app through ACTION_SENDTO.
							Uri uri = Uri.parse("smsto:"+numbers); 
							Intent intent = new Intent(Intent.ACTION_SENDTO, uri); 
							startActivity(intent);	
						}
					}
				}else if(ContactActivity.SendMode == ContactActivity.CARD){
					if(ContactActivity.selectedStaffs.size() == 0){
						Toast.makeText(getActivity(), "请选择电子名片包含人", Toast.LENGTH_SHORT).show();
					}else{
						ContactBizImpl contactBiz = new ContactBizImpl(getActivity());
						// vcfBuild returns a file path or null. A null path and a missing file
						// each show their own toast and keep the selection.
						String filePath = contactBiz.vcfBuild(ContactActivity.selectedStaffs);
						if(filePath != null){
							File file = new File(filePath);
							if(file.exists()){
								this.selectionClose();
								Toast.makeText(getActivity(), "正在导出电子名片...", Toast.LENGTH_SHORT).show();
								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);//设置分享行为
								shareIntent.setType("text/plain");//设置分享内容的类型
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享电子名片");//添加分享内容标题
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));//添加分享内容
								shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								//创建分享的Dialog
								shareIntent = Intent.createChooser(shareIntent, getActivity().getTitle());
								startActivity(shareIntent);								
							}else{
								Toast.makeText(getActivity(), "电子名片文件不存在！", Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(getActivity(), "无法导出电子名片！", Toast.LENGTH_SHORT).show();
						}
					}
				}else if(ContactActivity.SendMode == ContactActivity.MAIL){
					if(ContactActivity.selectedStaffs.size() == 0){
						Toast.makeText(getActivity(), "请选择邮件接收人", Toast.LENGTH_SHORT).show();
					}else{
						// MAIL, INNERSMS and VOICE follow one pattern. The entry's "callback" from
						// ServiceParam.Event is stored in XXMLApplication.eventFunction, then
						// toEvent opens its "url".
						XXMLApplication.eventFunction = ServiceParam.Event.get("writemail").get("callback");
						toEvent(ServiceParam.Event.get("writemail").get("url"));				
					}
				}else if(ContactActivity.SendMode == ContactActivity.INNERSMS){
					if(ContactActivity.selectedStaffs.size() == 0){
						Toast.makeText(getActivity(), "请选择内部短信接收人", Toast.LENGTH_SHORT).show();
					}else{
						XXMLApplication.eventFunction = ServiceParam.Event.get("writesms").get("callback");
						toEvent(ServiceParam.Event.get("writesms").get("url"));		
					}
				}else if(ContactActivity.SendMode == ContactActivity.VOICE){
					if(ContactActivity.selectedStaffs.size() == 0){
						Toast.makeText(getActivity(), "请选择语音接收人", Toast.LENGTH_SHORT).show();
					}else{
						XXMLApplication.eventFunction = ServiceParam.Event.get("sendvoice").get("callback");
						toEvent(ServiceParam.Event.get("sendvoice").get("url"));		
					}
				}
			}else{
			   // Outside selection mode a StaffFunctionFragment picker opens. This fragment is set
			   // as its listener for onSelect.
			   StaffFunctionFragment actionFragment = new StaffFunctionFragment();
			   actionFragment.setSelectListener(this);
			   actionFragment.show(getFragmentManager(), "actionFragment");
			}
		}
	}
	
	private void toEvent(String reTarget){
		// Emptied first so recipients from an earlier event are not carried over. The copy must
		// happen before selectionClose, which clears ContactActivity.selectedStaffs; in the other
		// order an empty list would be copied.
		XXMLApplication.selectedStaffs.clear();
		for(Staff staff : ContactActivity.selectedStaffs){
			XXMLApplication.selectedStaffs.add(staff);
		}
		this.selectionClose();
		Intent intent=new Intent(getActivity(),BrowserActivity.class);
		   Bundle bundle = new Bundle();
		   if(ServiceParam.local ==1){//local=1时从android资源中取应用
			   reTarget = reTarget.substring(reTarget.indexOf("//")+2);
			   reTarget=reTarget.substring(reTarget.indexOf("/")+1);
			   reTarget ="file:///android_asset/"+reTarget;
			   bundle.putString("targetUrl", reTarget);
		   }else if(ServiceParam.local ==0){
			   bundle.putString("targetUrl", reTarget);
		   }else if(ServiceParam.local ==2){   
			   reTarget = reTarget.substring(reTarget.indexOf("//")+2);
			   reTarget=reTarget.substring(reTarget.indexOf("/")+1);
			   reTarget ="file://"+ServiceParam.APPFOLDER+"/"+reTarget;
			   bundle.putString("targetUrl", reTarget);
		   }
		   intent.putExtras(bundle);
		Toast.makeText(getActivity(), "正在打开...", Toast.LENGTH_SHORT).show();
		// A running BrowserActivity is finished first, so the new one replaces it.
		if(BrowserActivity.browserActivity != null){
			BrowserActivity.browserActivity.finish();
		}
		this.startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		// The hosting activity is finished too, so leaving the browser does not return to this
		// list.
		getActivity().finish();		
	}
	
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // A row holds either a staff member or a department, and staff is checked first.
        if(adapter.getEntities().get(position).getStaff() != null){
           if(ContactActivity.selectMode){
        	   Staff staff = adapter.getEntities().get(position).getStaff();
        	   // A tap toggles the staff member in or out of the selection. contains and remove
        	   // depend on how Staff defines equality.
        	   if(!ContactActivity.selectedStaffs.contains(staff)){
        		   ContactActivity.selectedStaffs.add(staff);
        	   }else{
        		   ContactActivity.selectedStaffs.remove(staff);
        	   }
        	   adapter.notifyDataSetChanged();
           }else{
        	   Staff staff = adapter.getEntities().get(position).getStaff();
        	   // The department is filled in lazily before the detail dialog needs it.
        	   if (staff.getDepartment() == null) {
				   contactDao.getDepartmentByStaff(staff);
			   }
        	   // The dialog is sized to the app height below the status bar and to the width of
        	   // the content view.
        	   StaffDialogFragment staffFragment = new StaffDialogFragment(this.getAppHeight(), this.getActivity().getWindow().findViewById(android.R.id.content).getWidth()); 
        	   staffFragment.setStaff(adapter.getEntities().get(position).getStaff());
        	   staffFragment.show(getFragmentManager(), "staff");
           }
        }else if(adapter.getEntities().get(position).getDepartment() != null){
        	Department d = adapter.getEntities().get(position).getDepartment();
        	// Both lists null marks a collapsed department. Expanding loads the staff and
        	// sub-departments and inserts their rows after the tapped position. Collapsing removes
        	// those rows and sets both lists back to null, so the next tap loads them again from
        	// the DAO.
        	if(d.getSubs() == null && d.getStaffs() == null){
        		if(d.getStaffs() == null || d.getStaffs().size() == 0){
        		   d.setStaffs(contactDao.getStaffByDepartment(d, false, false));
        		}
        		if(d.getSubs() == null || d.getSubs().size() == 0){
        		   d.setSubs(contactDao.getSubDepartment(d));
        		}
        		adapter.loadCompanyStaffAndSubdepartment(position, d);
        	}else{
        		adapter.unloadCompanyStaffAndSubDepartment(position);
        		d.setStaffs(null);
        		d.setSubs(null);
        	}
        }
        // Refreshes the list after whichever branch ran.
        adapter.notifyDataSetChanged();
    }



	@Override
	public void onSelect(Integer sendMode) {
		// Callback from the StaffFunctionFragment picker. It enters selection mode with the chosen
		// send mode, redraws the rows and shows the bar with the ok icon.
		ContactActivity.selectMode = true;
		ContactActivity.SendMode = sendMode;
		adapter.notifyDataSetChanged();
		select.setVisibility(View.VISIBLE);
    	Drawable d = getResources().getDrawable(R.drawable.okforbutton);
		d.setBounds(0,0,d.getMinimumWidth(),d.getMinimumHeight());
		action.setCompoundDrawables(d, null, null, null);// 设置左图标
	}


	@Override
	public void onDeSelect(Integer target) {
		
	}
	
	/**
	 * Reverses onSelect and also empties selectedStaffs. INVISIBLE hides the bar but keeps its
	 * space in the layout.
	 */
	private void selectionClose(){
		ContactActivity.selectMode = false;
		ContactActivity.selectedStaffs.clear();
		adapter.notifyDataSetChanged();
		select.setVisibility(View.INVISIBLE);
    	Drawable d = getResources().getDrawable(R.drawable.addforbutton);
		d.setBounds(0,0,d.getMinimumWidth(),d.getMinimumHeight());
		action.setCompoundDrawables(d, null, null, null);// 设置左图标
	}
	
	private void initialAdapter(){
		// The first list is the account's base department: its direct staff come first, then its
		// sub-departments. A null from the DAO leaves that part out.
		Department base = contactDao.getBaseDepartment(XXMLApplication.staffInfo.getAcctId());
        List<Staff> baseStaffs = contactDao.getStaffByDepartment(base, false, false);
        List<Department> baseDepartments = contactDao.getSubDepartment(base);
        List<Entity> entities = new ArrayList<Entity>();
        if(baseStaffs != null){
        	for(Staff staff : baseStaffs){
        		Entity entity = new Entity();
        		entity.setStaff(staff);
        		entities.add(entity);
        	}
        }
        if(baseDepartments != null){
        	for(Department department : baseDepartments){
        		Entity entity = new Entity();
        		entity.setDepartment(department);
        		entities.add(entity);
        	}
        }
        adapter = new DepartmentListAdapter(getActivity());      
        adapter.setEntities(entities);
	}
	
    /**
     * Full display height minus the status bar, which is taken from the top of the visible frame.
     * For example a 1920 display with frame.top 72 gives 1848.
     */
    private int getAppHeight(){
        Rect frame = new Rect();     
        this.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
        int statusBarHeight = frame.top;  
        int height = getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
        return height;
    }


}
