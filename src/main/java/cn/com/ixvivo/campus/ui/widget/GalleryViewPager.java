package cn.com.ixvivo.campus.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of zoomable pictures. A zoomed picture keeps the drags itself until it reaches its edge
 * (PhotoView asks the parent not to intercept).
 */
public class GalleryViewPager extends ViewPager {

	/**
	 * Implemented by the pager's adapter: the picture shown on a page.
	 */
	public interface CanGetItemView {
		TouchImageView getItemView(int position);
	}

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// A pinch can hand the pager a pointer index it no longer tracks.
			return false;
		}
	}
}
