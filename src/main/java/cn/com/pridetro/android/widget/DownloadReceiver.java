/*
 * Reacts to download-complete broadcasts by looking up the finished file in
 * XXMLApplication.currentDownloading, keyed by the download id as a decimal string, then showing a
 * toast with its name and opening it.
 */
package cn.com.pridetro.android.widget;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.util.OpenFiles;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
	private Context context;

	public DownloadReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// A missing id gives -1, which only matches if an entry keyed "-1" exists.
			long reference = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			File media = XXMLApplication.currentDownloading.get(reference + "");
			// The map entry is removed only once the file exists; otherwise it stays and nothing
			// is shown.
			if (media != null && media.exists()) {
				XXMLApplication.currentDownloading.remove(reference + "");
				Toast.makeText(context, media.getName() + "已下载！",
						Toast.LENGTH_SHORT).show();
				OpenFiles.openFile(media, context);
			}
		}
	}
}
