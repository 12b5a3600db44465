/*
 * Picks a MIME type from the file name's ending and starts an ACTION_VIEW activity for it in a new
 * task.
 */
package cn.com.pridetro.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.com.pridetro.android.R;

import java.io.File;

/**
 * 按文件后缀用对应的应用打开文件
 */

public class OpenFiles {
	// 后缀列表与其MIME类型
	private static final int[] ENDINGS = { R.array.fileEndingImage, R.array.fileEndingAudio,
			R.array.fileEndingVideo, R.array.fileEndingPackage, R.array.fileEndingWebText,
			R.array.fileEndingText, R.array.fileEndingWord, R.array.fileEndingExcel,
			R.array.fileEndingPPT, R.array.fileEndingPdf };
	/**
	 * Parallel to ENDINGS: the type at index i belongs to the ending list at index i, so both
	 * arrays must keep the same order and length.
	 */
	private static final String[] TYPES = { "image/*", "audio/*", "video/*",
			"application/vnd.android.package-archive", "text/html", "text/plain",
			"application/msword", "application/vnd.ms-excel", "application/vnd.ms-powerpoint",
			"application/pdf" };

	public static void openFile(File file, Context context) {
		// Lower-casing makes the match ignore case, as long as the endings in the resources are
		// lower case.
		String name = file.getName().toLowerCase();
		// Lists are tried in array order and the first matching ending wins; a name that matches
		// none starts nothing and returns quietly.
		for (int i = 0; i < ENDINGS.length; i++) {
			for (String ending : context.getResources().getStringArray(ENDINGS[i])) {
				if (name.endsWith(ending)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(file), TYPES[i]);
					context.startActivity(intent);
					return;
				}
			}
		}
	}
}
