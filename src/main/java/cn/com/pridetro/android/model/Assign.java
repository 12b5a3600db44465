/*
 * Holds one staff member's post in one department: the linked Staff and Department objects plus
 * id, status, sort and parttime numbers. All are plain get/set pairs with no checks, so either
 * link may be null until it is set.
 */
package cn.com.pridetro.android.model;

/**
 * 人员与部门的任职关系
 */

public class Assign {
	private int id;
	private int status;
	private int sort;
	private int parttime;
	private Staff staff;
	private Department department;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getParttime() {
		return parttime;
	}

	public void setParttime(int parttime) {
		this.parttime = parttime;
	}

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
