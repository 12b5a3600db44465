/*
 * Holder pairing a result of type T with an optional cost time; either field can be set at
 * construction or afterwards through its setter.
 */
package cn.com.pridetro.android.callback;

public class Callbackresult<T> {
	public Callbackresult(){
		
	}
	public Callbackresult(T t ){
		this.t =t;
	}
	public Callbackresult(T t,Long costTime){
		this.t =t;
		this.costTime = costTime;
	}
	private T t;
	/**
	 * Boxed Long so "not recorded" stays null: the no-arg and one-argument constructors never set
	 * it.
	 */
	private Long costTime;
	public void setCostTime(Long costTime){
		this.costTime = costTime;
	}
	public Long getCostTime(){
		return this.costTime;
	}
	public T getResult() {
		return t;
	}

	public void setResult(T t) {
		this.t = t;
	}
}
