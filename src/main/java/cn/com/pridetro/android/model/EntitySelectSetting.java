/*
 * Settings for a staff or department picker page: single or multiple choice, what to pick, which
 * kind of department, and the initial data. Only getters are given, so no method here writes the
 * fields.
 */
package cn.com.pridetro.android.model;

import java.io.Serializable;

/**
 * 页面选择人员或部门的设置
 */

public class EntitySelectSetting implements Serializable {
	// 0单选
	private int select;
	private boolean member;
	private boolean hasMobile;
	// 0部门，1工作组，其它
	private int type;
	// 0人员，其它部门
	private int target;
	// 初始数据
	private String data;

	public int getSelect() {
		return select;
	}

	public boolean isMember() {
		return member;
	}

	public boolean isHasMobile() {
		return hasMobile;
	}

	public int getType() {
		return type;
	}

	public int getTarget() {
		return target;
	}

	public String getData() {
		return data;
	}
}
