/*
 * Gson target for the remote configuration document. Each field is mapped from a capitalised JSON
 * key by @SerializedName, so the Java field names can differ from the keys. It carries service
 * paths, retry and timeout numbers, an upload size limit, and two lookup maps. Getters return the
 * stored maps themselves, not copies, so changes a caller makes are seen by every holder of this
 * object.
 */
package cn.com.pridetro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * 配置文件路径映射
 */

public class InitialPath {
	/**
	 * Flat key → value map taken from the "Fast" object; it has the same type as
	 * ServiceParam.FastPath.
	 */
	@SerializedName("Fast")
	private Map<String, String> fast;
	/**
	 * Two-level map from the "Event" object: outer key to an inner key → value map, the same type
	 * as ServiceParam.Event.
	 */
	@SerializedName("Event")
	private Map<String, Map<String, String>> event;
	/**
	 * Each path is left null when its key is absent from the JSON, because Gson only assigns keys
	 * it finds.
	 */
	@SerializedName("LoginPath")
	private String loginPath;
	@SerializedName("WebFunctionPath")
	private String webFunctionPath;
	@SerializedName("FileUploadPath")
	private String fileUploadPath;
	@SerializedName("RefreshTokenPath")
	private String refreshTokenPath;
	@SerializedName("AutoUpdatePath")
	private String autoUpdatePath;
	@SerializedName("HelpPath")
	private String helpPath;
	/**
	 * Primitive int, so a missing "Retries" key reads as 0, not null; Timeout and FileAllowSize
	 * behave the same way.
	 */
	@SerializedName("Retries")
	private int retries;
	/**
	 * Unit is not stated here; it is copied as given from the "Timeout" key.
	 */
	@SerializedName("Timeout")
	private int timeout;
	@SerializedName("StaffInfoPath")
	private String staffInfoPath;
	/**
	 * Read from "FileAllowSize"; like the other ints, a JSON value beyond int range makes Gson's
	 * parse fail rather than wrap around.
	 */
	@SerializedName("FileAllowSize")
	private int fileAllowSize;

	public String getLoginPath() {
		return loginPath;
	}

	public void setLoginPath(String loginPath) {
		this.loginPath = loginPath;
	}

	public String getWebFunctionPath() {
		return webFunctionPath;
	}

	public void setWebFunctionPath(String webFunctionPath) {
		this.webFunctionPath = webFunctionPath;
	}

	public String getFileUploadPath() {
		return fileUploadPath;
	}

	public void setFileUploadPath(String fileUploadPath) {
		this.fileUploadPath = fileUploadPath;
	}

	public String getRefreshTokenPath() {
		return refreshTokenPath;
	}

	public void setRefreshTokenPath(String refreshTokenPath) {
		this.refreshTokenPath = refreshTokenPath;
	}

	public String getAutoUpdatePath() {
		return autoUpdatePath;
	}

	public void setAutoUpdatePath(String autoUpdatePath) {
		this.autoUpdatePath = autoUpdatePath;
	}

	public String getHelpPath() {
		return helpPath;
	}

	public void setHelpPath(String helpPath) {
		this.helpPath = helpPath;
	}

	public int getFileAllowSize() {
		return fileAllowSize;
	}

	public void setFileAllowSize(int fileAllowSize) {
		this.fileAllowSize = fileAllowSize;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public String getStaffInfoPath() {
		return staffInfoPath;
	}

	public void setStaffInfoPath(String staffInfoPath) {
		this.staffInfoPath = staffInfoPath;
	}

	public Map<String, String> getFast() {
		return fast;
	}

	public void setFast(Map<String, String> fast) {
		this.fast = fast;
	}

	public Map<String, Map<String, String>> getEvent() {
		return event;
	}

	public void setEvent(Map<String, Map<String, String>> event) {
		this.event = event;
	}
}
