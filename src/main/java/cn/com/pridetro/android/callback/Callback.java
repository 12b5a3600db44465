/*
 * Single-method listener interface: the implementer receives one value of type T through
 * onCallback.
 */
package cn.com.pridetro.android.callback;

public interface Callback<T> {
    
    public void onCallback(T t);
}
