/*
 * One web function, read by Gson from the JSON keys Code, Title, Url and ApiUrl. Code and title
 * can be changed later through setters, while url and apiUrl can only be read here.
 */
package cn.com.pridetro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * web功能
 */

public class WebFunction {
	@SerializedName("Code")
	private String code;
	@SerializedName("Title")
	private String title;
	@SerializedName("Url")
	private String url;
	@SerializedName("ApiUrl")
	private String apiUrl;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public String getApiUrl() {
		return apiUrl;
	}
}
