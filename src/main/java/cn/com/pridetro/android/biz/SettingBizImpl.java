/*
 * Wraps a SettingFAOImpl created for the given folder. putSetting changes a setting and saves at
 * once, and getSetting reads the current value by key.
 */
package cn.com.pridetro.android.biz;

import cn.com.pridetro.android.dao.SettingFAOImpl;

public class SettingBizImpl {

	private SettingFAOImpl settingFao;

	public SettingBizImpl(String appFolder) {
		settingFao = new SettingFAOImpl(appFolder);
	}

	public void saveSettings() {
		settingFao.saveSettings();
	}

	public void putSetting(String key, String value) {
		settingFao.getSettings().put(key, value);
		saveSettings();
	}

	public String getSetting(String key) {
		return settingFao.getSettings().getProperty(key);
	}

	/**
	 * @return the settingFao
	 */
	public SettingFAOImpl getSettingFao() {
		return settingFao;
	}

	/**
	 * @param settingFao
	 *            the settingFao to set
	 */
	public void setSettingFao(SettingFAOImpl settingFao) {
		this.settingFao = settingFao;
	}

}
