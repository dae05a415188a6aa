/*
 * A text view that offers to copy its text: a long press turns the text red and shows a small Copy
 * popup centred above it. The popup is built once and reused. Pressing Copy puts the text on the
 * clipboard and closes the popup; any dismissal, including a touch outside, turns the text black
 * again.
 */
package cn.com.ixvivo.campus.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.Tools;

public class MyTextView extends TextView {
	private Context mContext;
	private PopupWindow mPopupWindow;
	private OnLongClickListener onLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			showCopy();
			return true;
		}
	};

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOnLongClickListener(onLongClickListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 复制文本
	 */

	private void showCopy() {
		
		setTextColor(Color.RED);
		getPopupWindowsInstance();
		// showAsDropDown places the popup below the view's bottom-left corner; the x offset
		// centres it and the y offset lifts it by the view's height plus its own. For a 200 by 40
		// px view and a 100 by 90 px popup, the offsets are 50 and -130.
		mPopupWindow.showAsDropDown(this, getWidth() / 2
				- mPopupWindow.getWidth() / 2,
				-(getHeight() + mPopupWindow.getHeight()));

	}

	private void getPopupWindowsInstance() {
		// An existing popup is only dismissed here so showCopy can show it again; it is created
		// only on first use.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	private void dismissPopupWindowInstance() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	private void initPopuptWindow() {
		View popupWindow = LayoutInflater.from(mContext).inflate(
				R.layout.copy_popup_window, null);
		Button btnCopy = (Button) popupWindow.findViewById(R.id.btnCopy);
		btnCopy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setTextColor(Color.BLACK);
				dismissPopupWindowInstance();
				ClipboardManager clipboard = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(getText());
			}
		});

		mPopupWindow = new PopupWindow(popupWindow, Tools.dp2px(mContext, 50),
				Tools.dp2px(mContext, 45));
		// A background drawable is set so touches outside can dismiss the popup; the oval is
		// painted transparent and draws nothing visible.
		mPopupWindow.setBackgroundDrawable(getDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setTextColor(Color.BLACK);
			}
		});

	}

	/**
	 * 画一个背景
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
}
