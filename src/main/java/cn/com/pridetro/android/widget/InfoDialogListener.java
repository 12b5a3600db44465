/*
 * Callback interface with two no-argument actions: doPositive and doNegative.
 */
package cn.com.pridetro.android.widget;

public interface InfoDialogListener {
	public void doPositive();
	public void doNegative();
}
