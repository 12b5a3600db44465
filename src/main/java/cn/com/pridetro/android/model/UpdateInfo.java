/*
 * Update description: a version string, a numeric versionCode, a download url, a text description
 * and comVersion. The fields are plain and have setters; versionCode has a setter only, while the
 * others also have getters.
 */
package cn.com.pridetro.android.model;

/**
 * 更新信息
 */

public class UpdateInfo {
	private String version;
	private int versionCode;
	private String url;
	private String description;
	private String comVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getComVersion() {
		return comVersion;
	}

	public void setComVersion(String comVersion) {
		this.comVersion = comVersion;
	}
}
