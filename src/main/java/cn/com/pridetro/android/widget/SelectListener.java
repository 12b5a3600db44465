/*
 * Generic callback; list adapters call onSelect on check, onDeSelect on uncheck.
 */
package cn.com.pridetro.android.widget;

public interface SelectListener<T> {
	public void onSelect(T t);

	public void onDeSelect(T t);
}
