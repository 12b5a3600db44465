/*
 * Details of the signed-in person, read by Gson from JSON whose keys are capitalised (StaffId,
 * AcctName and so on); the annotations map those keys onto the fields. There are getters only, so
 * the values come from parsing.
 */
package cn.com.pridetro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * 登录人员信息
 */

public class StaffInfo {
	@SerializedName("StaffId")
	private int staffId;
	@SerializedName("StaffName")
	private String staffName;
	@SerializedName("UserName")
	private String userName;
	@SerializedName("AcctId")
	private int acctId;
	@SerializedName("AcctName")
	private String acctName;
	@SerializedName("DepartmentName")
	private String departmentName;

	public int getStaffId() {
		return staffId;
	}

	public String getStaffName() {
		return staffName;
	}

	public String getUserName() {
		return userName;
	}

	public int getAcctId() {
		return acctId;
	}

	public String getAcctName() {
		return acctName;
	}

	public String getDepartmentName() {
		return departmentName;
	}
}
