/*
 * Shows a bottom dialog for picking staff or departments from the department tree, one level at a
 * time. The list starts at the account's base department or, in OTHER mode, at a tree built from
 * initialData. Clicking a department opens its children in a new adapter, the return button goes
 * up a level, and staff clicks, the adapter callbacks and the select-all box add to or remove from
 * the static selection lists. OK hands the list for the current selectType to each registered
 * listener and Cancel hands them null; both clear the list and close the dialog. The mode fields
 * are static, so they must be set before the dialog is shown and they apply to every instance.
 */
package cn.com.pridetro.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.biz.ContactBizImpl;
import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Entity;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.widget.EntityListAdapter;
import cn.com.pridetro.android.widget.EntitySelectListener;
import cn.com.pridetro.android.widget.SelectListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntitySelectFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SelectListener<Entity> {
	//实体选择弹出窗口
    private Dialog dialog; 
    //实体类选择按钮
    private Button entityReturn;
    //实体列表区域
	private ListView entityList;
	//实体列表适配
	private EntityListAdapter adapter; 
	//确认按钮
	private Button ok;
	//取消按钮
	private Button cancle;
	//全选按钮
	private CheckBox selectAll;
	//选人人信息文本区域
	private TextView title;
	//信息文本区域
	private TextView info;
	//选择监听者们
	private Set<EntitySelectListener> listeners = new HashSet<EntitySelectListener>();
	//选中员工
	public static List<Staff> selectedStaffs = new ArrayList<Staff>();
	//选中部门（多选）
	public static List<Department> selectedDepartments = new ArrayList<Department>();
	//初始数据
	private String initialData;
	//是否单选
	public static boolean isSingleSelect = false;
	//是否成员
	public static boolean isMember = false;
	//是否需要电话
	public static boolean isHasPhone = false;
	//选择类型
	public static int selectType = EntitySelectFragment.STAFFSELECT;
	//选人选部门
	public static int DepartmentType = EntitySelectFragment.DEPARTMENT;
	
	/**
	 * These are the values of selectType, which decides which static list each select, deselect,
	 * count and hand-off uses.
	 */
	public final static int STAFFSELECT = 0;
	public final static int DEPARTMENTSELECT = 1;
	public static int getSelectType() {
		return selectType;
	}

	public static void setSelectType(int selectType) {
		EntitySelectFragment.selectType = selectType;
	}

	
	//员工部门
	public final static int DEPARTMENT = 0;
	//工作组
	public final static int WORKGROUP = 1;
	public final static int OTHER = 2;
	
	/**
	 * Size in pixels given by the caller and applied to the root layout in onCreateView.
	 */
	private int height;
	private int width;
	
	public EntitySelectFragment(int height, int width){
		this.height = height;
		this.width = width;
	}

	/**
	 * The system uses this to recreate the dialog, e.g. after a rotation. The caller's data and
	 * listeners are not kept, so a recreated dialog closes at once.
	 */
	public EntitySelectFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// 重建的对话框没有数据，正在关闭
		if(savedInstanceState != null){
			return null;
		}
		View v = inflater.inflate(R.layout.fragment_entityselect, container, false);
		entityList = (ListView)v.findViewById(R.id.entityselect_list);
		entityList.setOnItemClickListener(this);
		entityReturn = (Button)v.findViewById(R.id.entityselect_return);
		entityReturn.setOnClickListener(this);
		ok = (Button)v.findViewById(R.id.entityselect_ok);
		ok.setOnClickListener(this);
		cancle = (Button)v.findViewById(R.id.entityselect_cancle);
		cancle.setOnClickListener(this);
		info = (TextView)v.findViewById(R.id.entityselect_info_text);
		title = (TextView)v.findViewById(R.id.entityselect_title);
		selectAll = (CheckBox)v.findViewById(R.id.entityselect_selectAll);
		selectAll.setOnClickListener(this);
		LinearLayout base = (LinearLayout)v.findViewById(R.id.entityselect_base);
		base.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		if(isSingleSelect){
			selectAll.setVisibility(View.GONE);
		}
		// Needs XXMLApplication.staffInfo already set, since its account id picks the base
		// department.
		Department initialDepartment = new ContactDAOImpl(this.getActivity()).getBaseDepartment(XXMLApplication.staffInfo.getAcctId());
		// In OTHER mode with non-empty initialData, the base department gets an empty name before
		// being filled from the string, so the path in info starts with a slash: a level two steps
		// down, under B, reads "/B/C".
		if(DepartmentType == OTHER && initialData != null && initialData.length() > 0){
			initialDepartment.setName("");
			new ContactBizImpl(this.getActivity()).setDepartmentDataFromString(initialDepartment, initialData);
		}
		adapter = new EntityListAdapter(this.getActivity(), initialDepartment);
		// The fragment registers itself as the adapter's select listener; every adapter swap below
		// removes it from the old adapter and adds it to the new one.
		adapter.addListener(this);
		entityList.setAdapter(adapter);
		// Called after the adapter is set because both methods read the current entries or
		// department from it.
		showSelectedInfo();
		showInfo();	
		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle args){
		dialog = new Dialog(this.getActivity(), R.style.bottomdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == ok.getId()){
			if(listeners.size() > 0){
				// Each listener receives the shared list, which is cleared right after that call,
				// so a listener that needs the entries later must copy them.
				for(EntitySelectListener listener : listeners){
		            if(listener != null){
		            	if (selectType==STAFFSELECT) {
				            	listener.onStaffSelected(selectedStaffs);
				            	selectedStaffs.clear();
						}
		            	else {
		            		listener.onDepartmentSelected(selectedDepartments);
		            		selectedDepartments.clear();
		            	}
		            	
		           }
				}
			}
			dialog.dismiss();
		} else  if(v.getId() == cancle.getId()){
			if(listeners.size() > 0){
				for(EntitySelectListener listener : listeners){
		            if(listener != null){
		            	if (selectType==STAFFSELECT) {
			            	// Cancel signals with null instead of a list.
			            	listener.onStaffSelected(null);
			            	selectedStaffs.clear();
					}
		            	else {
		            		listener.onDepartmentSelected(null);
		            		selectedDepartments.clear();
		            	}
		           }
				}
			}
			dialog.dismiss();
		} else if(v.getId() == entityReturn.getId()){
			// At the top department getUpper is null, so the user only gets a toast and the level
			// stays.
			if(adapter.getCurrentDepartment().getUpper() != null){
				adapter.removeListener(this);
				adapter = new EntityListAdapter(this.getActivity(), adapter.getCurrentDepartment().getUpper());
				entityList.setAdapter(adapter);
				adapter.addListener(this);
				showInfo();
				showSelectedInfo();
			} else {
				Toast.makeText(this.getActivity(), "已达最顶级部门。", Toast.LENGTH_SHORT).show();
			}
			showInfo();
		} else if(v.getId() == selectAll.getId()){
			// The box's state after the click sets the direction: checked adds every staff member
			// or department, by selectType, of the current level that is not yet selected, and
			// unchecked removes them; entries on other levels keep their state.
			for(Entity entity : adapter.getEntities()){
				if (selectType==STAFFSELECT) {
					if(entity.getStaff() != null){	//员工节点	
						if(selectAll.isChecked()){
							if(!selectedStaffs.contains(entity.getStaff())) selectedStaffs.add(entity.getStaff());
						} else {
							if(selectedStaffs.contains(entity.getStaff())) selectedStaffs.remove(entity.getStaff());
						}
					}
				}else{
					if(entity.getDepartment() != null){//部门节点	
						if(selectAll.isChecked()){
							if(!selectedDepartments.contains(entity.getDepartment())) selectedDepartments.add(entity.getDepartment());
						} else {
							if(selectedDepartments.contains(entity.getDepartment())) selectedDepartments.remove(entity.getDepartment());//处理部门全选的逻辑
						}
					}
					
				}
			}
			adapter.notifyDataSetChanged();
			showInfo();
			showSelectedInfo();
			return;
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//绑定，即本身成为原Activity绑定的监听者
		if(adapter.getEntities().get(position).getDepartment() != null ) {//部门节点
			EntityListAdapter subAdapter = new EntityListAdapter(this.getActivity(), adapter.getEntities().get(position).getDepartment());//选中指定的部门
			// A department opens only when it has at least one child entry; an empty one gives a
			// toast and the list stays.
			if(subAdapter.getEntities() != null && subAdapter.getEntities().size() > 0){
				adapter.removeListener(this);
				adapter = subAdapter;
				entityList.setAdapter(adapter);
				adapter.addListener(this);
				showInfo();
				showSelectedInfo();
			} else {
				Toast.makeText(this.getActivity(), " 无内容！", Toast.LENGTH_SHORT).show();
			}
		} else if (adapter.getEntities().get(position).getStaff()!=null) {//员工节点
			// A staff entry toggles: a selected one is removed, any other is added through
			// onSelect, which applies the single-select rule.
			if(selectedStaffs.contains(adapter.getEntities().get(position).getStaff())){ 
				//has selected
				onDeSelect(adapter.getEntities().get(position));
				adapter.notifyDataSetChanged();
			} else {
				onSelect(adapter.getEntities().get(position));
				adapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	public void onSelect(Entity target) {
		// In single select the list is cleared before adding, so afterwards it holds only the new
		// entry; in multi select an entry already present is not added twice.
		if(isSingleSelect){
			if (selectType==STAFFSELECT) {
				selectedStaffs.clear();
				selectedStaffs.add(target.getStaff());					
			}
			else {
				selectedDepartments.clear();
				selectedDepartments.add(target.getDepartment());
			}
		} else {
			if (selectType==STAFFSELECT) {
				if(!selectedStaffs.contains(target.getStaff())) selectedStaffs.add(target.getStaff());
			}
			else {
				if(!selectedDepartments.contains(target.getDepartment())) selectedDepartments.add(target.getDepartment());
			}			
		}
		showSelectedInfo();
	}

	@Override
	public void onDeSelect(Entity target) {
		if (selectType==STAFFSELECT) {
			selectedStaffs.remove(target.getStaff());			
		}
		else {
			selectedDepartments.remove(target.getDepartment());
		}
		showSelectedInfo();
	}
	
	/**
	 * Updates the title with the selection count for the current mode and sets the select-all box
	 * to match the visible level.
	 */
	private void showSelectedInfo(){
		// With nothing selected the title carries a single- or multi-select marker; otherwise it
		// shows the count, so three chosen staff give the title followed by "(3)".
		if(selectType==STAFFSELECT){
			//默认选择人标题
			if(selectedStaffs.size() == 0){
				title.setText(getResources().getString(R.string.staffselect_title));
				if(isSingleSelect){
					title.setText(getResources().getString(R.string.staffselect_title) +"(单选)");
				}else {
					title.setText(getResources().getString(R.string.staffselect_title) +"(多选)");
				}
			} else {
				title.setText(getResources().getString(R.string.staffselect_title) + "(" + selectedStaffs.size() + ")");
			}
			//判断是否全选
			boolean hasStaff=false;//用于判断是否有员工
			// The box is ticked only if the level has at least one staff entry and all of them are
			// selected; department entries are skipped. Two departments and three staff, all three
			// selected, give a ticked box; a level of departments only gives an unticked one.
			boolean canSelectAll = true;
			if(adapter.getEntities().size() == 0) canSelectAll = false;
			for(Entity entity : adapter.getEntities()){
				if(entity.getStaff() != null){
					hasStaff=true;//判断名单里是否有员工节点		
				}else {
					continue;
				}
				if(!selectedStaffs.contains(entity.getStaff())){
					canSelectAll = false;
					break;
				}
			}
			if (canSelectAll && hasStaff) selectAll.setChecked(true);//有员工节点并且全覆盖的情况下为全选
			else selectAll.setChecked(false);
		}
		else {
			//默认选择部门标题
			if(selectedDepartments.size()==0){
				title.setText(getResources().getString(R.string.departmentselect_title) );
			}
			else {
				title.setText(getResources().getString(R.string.departmentselect_title)+ "(" + selectedDepartments.size() + ")");
			}
			// Here only department entries are checked, and each one must be selected for the box
			// to be ticked.
			boolean canSelectAll = true;
			if(adapter.getEntities().size() == 0) canSelectAll = false;
			for(Entity entity: adapter.getEntities()){
				if(entity.getDepartment() != null){
					if(!selectedDepartments.contains(entity.getDepartment())) {
						canSelectAll = false;
						break;
					}
				}
			}
			if (canSelectAll ) selectAll.setChecked(true);//部门节点全覆盖的情况下为全选
			else selectAll.setChecked(false);//处理部门全选逻辑
	}
	}
	
	private void showInfo(){
		// Walks up through getUpper from the shown department, putting each parent's name in
		// front: root A, child B and current C give "A/B/C".
		Department actionDepart = ((EntityListAdapter)entityList.getAdapter()).getCurrentDepartment();
		String result = actionDepart.getName();
        while(actionDepart.getUpper() != null){
        	actionDepart = actionDepart.getUpper();
        	result = actionDepart.getName() + "/" + result;
        }
        info.setText(result);
	}

	public static void setSingleSelect(boolean isSingleSelect) {
		EntitySelectFragment.isSingleSelect = isSingleSelect;
	}
	
	/**
	 * Listeners are kept in a HashSet, so adding the same one twice registers it once.
	 */
	public void setListener(EntitySelectListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(EntitySelectListener listener){
		listeners.remove(listener);
	}

	public static int getDepartmentType() {
		return DepartmentType;
	}

	public static void setDepartmentType(int departmentType) {
		DepartmentType = departmentType;
	}
	
	public String getInitialData() {
		return initialData;
	}

	public void setInitialData(String initialData) {
		this.initialData = initialData;
	}
	

}
