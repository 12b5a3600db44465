package cn.com.pridetro.android.model;

/**
 * 应用信息
 */

public class AppInfo {
}
