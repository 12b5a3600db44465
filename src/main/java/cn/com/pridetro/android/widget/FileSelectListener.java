package cn.com.pridetro.android.widget;

import java.io.File;
import java.util.List;

/**
 * 文件选择器实体监听器
 */
public interface FileSelectListener {

	/**
	 * 选中文件回调接口
	 * 
	 * @param selectedfiles
	 *            选中的文件
	 */
	public void onFileSelected(List<File> selectedfiles);

}
