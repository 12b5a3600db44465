package cn.com.pridetro.android.widget;

import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Staff;

import java.util.List;

/**
 * 通讯录选择器实体监听器
 */
public interface EntitySelectListener {

	/**
	 * 选中部门回调接口
	 * 
	 * @param selectedDeps
	 *            选中的部门
	 */
	public void onDepartmentSelected(List<Department> selectedDeps);

	/**
	 * 选中人员回调接口
	 * 
	 * @param selectedStaffs
	 *            选中的职员
	 */
	public void onStaffSelected(List<Staff> selectedStaffs);

}
