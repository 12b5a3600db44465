/*
 * One row of a mixed list, expected to carry either a staff or a department, though nothing here
 * stops both or neither from being set.
 */
package cn.com.pridetro.android.model;

/**
 * 列表项：人员或部门
 */

public class Entity {
	private Staff staff;
	private Department department;

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(Staff staff) {
		this.staff = staff;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}
}
