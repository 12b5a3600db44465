/*
 * Access and refresh token pair, mapped by Gson from the snake_case keys access_token and
 * refresh_token. SystemUtil.refreshToken sends refreshToken and replaces the whole object held in
 * XXMLApplication.token.
 */
package cn.com.pridetro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * 登录及刷新返回的令牌
 */

public class XXMLToken {
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("refresh_token")
	private String refreshToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
