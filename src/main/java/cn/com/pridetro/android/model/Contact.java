/*
 * Plain holder for one contact entry of a person: id, acct, the property it describes, a value
 * with its valueType and encoding, and an open flag. Every field has an unchecked get/set pair, so
 * strings stay null and ints stay zero until they are set.
 */
package cn.com.pridetro.android.model;

/**
 * 人员联系方式
 */

public class Contact {
	private int id;
	private int acct;
	private String property;
	private String valueType;
	private String value;
	private String encoding;
	private int open;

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

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getOpen() {
		return open;
	}

	public void setOpen(int open) {
		this.open = open;
	}
}
