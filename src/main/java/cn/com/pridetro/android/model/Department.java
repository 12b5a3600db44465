/*
 * Node of a department tree that also covers work groups: upper points to the parent, subs to the
 * children and staffs to the members. These links are all set from outside, and nothing checks
 * that they agree with each other. Identity rests only on id, acct and type, so two instances read
 * separately compare equal when those three match.
 */
package cn.com.pridetro.android.model;

import java.util.List;

/**
 * 部门（含工作组）
 */

public class Department {
	private int id;
	private int acct;
	private int type;
	private int status;
	private int sort;
	private String name;
	private String code;
	private Department upper;
	private List<Department> subs;
	private List<Staff> staffs;
	private Staff owner;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAcct() {
		return acct;
	}

	public void setAcct(int acct) {
		this.acct = acct;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Department getUpper() {
		return upper;
	}

	public void setUpper(Department upper) {
		this.upper = upper;
	}

	public List<Department> getSubs() {
		return subs;
	}

	public void setSubs(List<Department> subs) {
		this.subs = subs;
	}

	public List<Staff> getStaffs() {
		return staffs;
	}

	public void setStaffs(List<Staff> staffs) {
		this.staffs = staffs;
	}

	public void setOwner(Staff owner) {
		this.owner = owner;
	}

	// 以部门表的主键（id、账套、类型）判断同一部门
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Department)) {
			return false;
		}
		Department other = (Department) o;
		return id == other.id && acct == other.acct && type == other.type;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields that equals compares, so equal departments always hash
		// alike; e.g. id 5, acct 2, type 1 gives (31*5+2)*31+1 = 157*31+1 = 4868. Name, sort,
		// status and the links are ignored.
		return (31 * id + acct) * 31 + type;
	}
}
