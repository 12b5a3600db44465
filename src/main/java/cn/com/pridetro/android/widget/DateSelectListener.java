/*
 * Receives the date the user picked, as a string.
 */
package cn.com.pridetro.android.widget;

public interface DateSelectListener {
	/**
	 * 日期选择事件
	 * @param date
	 */
	public void onDateSelected(String date);
}
