package cn.com.ixvivo.campus.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * An image that zooms with pinch and double tap and pans when zoomed.
 */
public class TouchImageView extends PhotoView {

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
