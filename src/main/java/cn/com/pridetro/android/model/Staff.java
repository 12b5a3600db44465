/*
 * One person: account acct, status, names, default phone, the Department it belongs to and its
 * Contact list, all with unchecked get/set pairs. Two Staff objects are the same person when id
 * and acct match. A person read again from storage therefore still matches one kept in a selection
 * list or set.
 */
package cn.com.pridetro.android.model;

import java.util.List;

/**
 * 人员
 */

public class Staff {
	private int id;
	private int acct;
	private int status;
	private String name;
	private String samp;
	private String defaultPhone;
	private String username;
	private Department department;
	private List<Contact> contacts;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSamp() {
		return samp;
	}

	public void setSamp(String samp) {
		this.samp = samp;
	}

	public String getDefaultPhone() {
		return defaultPhone;
	}

	public void setDefaultPhone(String defaultPhone) {
		this.defaultPhone = defaultPhone;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	// 选择列表跨数据库重读保存人员，以id和账套判断同一人员
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Staff)) {
			return false;
		}
		Staff other = (Staff) o;
		return id == other.id && acct == other.acct;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects always land in the same hash
		// bucket; e.g. id 7 and acct 3 hash to 31*7+3 = 220.
		return 31 * id + acct;
	}
}
