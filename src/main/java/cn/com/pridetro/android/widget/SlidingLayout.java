/*
 * Lays the menu at x 0..leftWidth and the content to the right of it, then uses the view's
 * horizontal scroll to choose between them: scroll 0 shows the menu, scroll leftWidth shows the
 * content. isLeftLayoutVisible records the choice, and onLayout reapplies it after every layout
 * pass. Exactly two children are expected.
 */
package cn.com.pridetro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Side menu layout of two children: the left menu and the content. The content fills the width;
 * the menu lies left of it and is shown by scrolling the layout, leaving an edge of the content
 * visible. A horizontal drag on the view given to setScrollEvent opens or shuts the menu.
 */
public class SlidingLayout extends LinearLayout implements View.OnTouchListener {
	// 菜单展开时内容露出的宽度(dp)
	private static final int CONTENT_EDGE = 64;

	private int leftWidth;

	private boolean isLeftLayoutVisible = false;

	private float xDown;

	private float yDown;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Menu width is the full width less the edge converted to pixels; e.g. 1080 px wide at
		// density 3 gives 1080 - 192 = 888. It is clamped at 0 when the layout is narrower than
		// the edge.
		leftWidth = Math.max(0, width - (int) (CONTENT_EDGE * getResources().getDisplayMetrics().density));
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		getChildAt(0).layout(0, 0, leftWidth, b - t);
		// The content spans one full layout width starting where the menu ends, so the drawn width
		// exceeds the view and scrolling reveals one part or the other.
		getChildAt(1).layout(leftWidth, 0, leftWidth + r - l, b - t);
		// Reapplied on every layout, so a change in width moves the scroll to the new leftWidth.
		scrollTo(isLeftLayoutVisible ? 0 : leftWidth, 0);
	}

	public boolean isLeftLayoutVisible() {
		return isLeftLayoutVisible;
	}

	/**
	 * 显示左侧菜单
	 */
	public void scrollToLeftLayout() {
		isLeftLayoutVisible = true;
		scrollTo(0, 0);
	}

	/**
	 * 隐藏左侧菜单，显示内容
	 */
	public void scrollToRightLayout() {
		isLeftLayoutVisible = false;
		scrollTo(leftWidth, 0);
	}

	/**
	 * 在该view上横向拖动时展开或收起菜单
	 */
	public void setScrollEvent(View view) {
		view.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			xDown = event.getRawX();
			yDown = event.getRawY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getRawX() - xDown;
			// Only the release is judged, not the movement in between: the total x travel must
			// exceed the paging slop and also exceed the y travel. E.g. 150 px right and 40 px
			// down opens the menu when the slop is below 150.
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledPagingTouchSlop() && Math.abs(dx) > Math.abs(event.getRawY() - yDown)) {
				if (dx > 0)
					scrollToLeftLayout();
				else
					scrollToRightLayout();
				// 拖动不作为点击交给该view
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		// Returning false leaves the events to the view's own handling, so it keeps its normal
		// scrolling and clicks.
		return false;
	}
}
