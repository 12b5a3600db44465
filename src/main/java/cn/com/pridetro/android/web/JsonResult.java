/*
 * Result wrapper for a page: a success flag that can only be set here, and a data payload of any
 * type T.
 */
package cn.com.pridetro.android.web;

/**
 * 返回给页面的结果
 */

public class JsonResult<T> {
	private boolean success;
	private T data;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
