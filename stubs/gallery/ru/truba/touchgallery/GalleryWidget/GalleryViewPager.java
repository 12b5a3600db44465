package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the image-gallery library's pager, which no package registry serves. It holds only
 * what ImgBrowseFragment calls: it shows the adapter's view for the current position, and a
 * horizontal swipe moves to the next or the previous picture.
 */
public class GalleryViewPager extends FrameLayout {
	private UrlPagerAdapter adapter;
	private int currentItem;
	private float xDown;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(UrlPagerAdapter adapter) {
		this.adapter = adapter;
		// The first page is shown only if no setCurrentItem follows, so its picture is not fetched for nothing.
		post(new Runnable() {
			@Override
			public void run() {
				if (getChildCount() == 0) setCurrentItem(0, false);
			}
		});
	}

	/**
	 * Pages are made one at a time when shown, so nothing is kept off screen.
	 */
	public void setOffscreenPageLimit(int limit) {
	}

	/**
	 * Unlike ViewPager, this stub ignores smoothScroll and drops an out-of-range index instead of
	 * clamping it to the first or last page.
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (adapter == null || item < 0 || item >= adapter.getCount()) return;
		currentItem = item;
		removeAllViews();
		addView(adapter.instantiateItem(item));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			xDown = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - xDown;
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledPagingTouchSlop()) {
				setCurrentItem(dx < 0 ? currentItem + 1 : currentItem - 1, true);
			}
		}
		return true;
	}
}
