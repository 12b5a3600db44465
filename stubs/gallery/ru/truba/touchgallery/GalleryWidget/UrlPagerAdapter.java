package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Stand-in for the image-gallery library's URL adapter, which no package registry serves. It makes
 * an ImageView for a position and fills it with the picture fetched from that position's URL.
 */
public class UrlPagerAdapter {
	private final Context context;
	private final List<String> urls;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public UrlPagerAdapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = urls;
	}

	public int getCount() {
		return urls.size();
	}

	/**
	 * The picture is fetched and decoded on a thread of its own, then set on the main thread.
	 */
	public ImageView instantiateItem(int position) {
		final ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		final String url = urls.get(position);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					connection.disconnect();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					Log.e("UrlPagerAdapter", url, e);
				}
			}
		}).start();
		return view;
	}
}
