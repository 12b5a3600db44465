package cn.com.pridetro.android.widget;

/**
 * 监听上传状态的接口
 */
public interface FileUploadListener {
	/**
	 * 上传进度变化
	 * 
	 * @param progress
	 */
	public void onProgressChanged(int progress);

	/**
	 * 上传完成
	 * 
	 * @param result
	 */
	public void onUploadComplete(String result);

}
