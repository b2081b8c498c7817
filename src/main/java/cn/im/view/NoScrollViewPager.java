/*
 * ViewPager with a switch that turns off paging by swipe. While m_bNoScroll is set, both the
 * intercept handler and the touch handler refuse the event, so the event is neither taken from
 * child views nor used to drag pages, and setCurrentItem still changes the page.
 */
package cn.im.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that, once setNoScroll(true) is called, ignores swipes; pages then change only
 * through setCurrentItem.
 */
public class NoScrollViewPager extends ViewPager {

	private boolean m_bNoScroll = false;

	public NoScrollViewPager(Context context) {
		super(context);
	}

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean bNoScroll) {
		m_bNoScroll = bNoScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_bNoScroll) {
			// Returning false also tells the parent that this view did not consume the touch.
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// 不拦截, 触摸留给页面里的控件
		if (m_bNoScroll) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
