/*
 * A TextView that, on a long press, turns its text red and shows a small popup with a copy button
 * centred above it. Tapping the button copies the whole text to the clipboard. The popup is built
 * on the first long press and reused after that. Every path that closes the popup puts the text
 * colour back to black.
 */
package cn.com.ixvivo.campus.ui.widget;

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

/**
 * 长按弹出复制按钮的TextView
 * 
 */
public class MyTextView extends TextView {	
	/**
	 * Null until the first long press. initPopuptWindow then creates it, and every later press
	 * reuses the same instance.
	 */
	private PopupWindow mPopupWindow;
	private Context mContext;
	
	/**
	 * Only the constructor used for XML inflation is provided. It registers the long-click
	 * listener straight away, so copying works as soon as the view is inflated.
	 */
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		setOnLongClickListener(onLongClickListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);// true不同时分发touch和longclick事件false同时分发，先touch后longclick
	}
	
	/**长按时弹出复制窗口**/
	private OnLongClickListener onLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			showCopy();
			// Returning true consumes the long press, so no ordinary click is delivered after it.
			return true;
		}
	};
	
	private void showCopy(){
		// Red text marks the popup as open. The copy handler and the dismiss listener both set it
		// back to black.
		setTextColor(Color.RED);
		getPopupWindowsInstance();
		// The x offset centres the popup over the view. The y offset moves it from below the
		// view's bottom edge to just above its top. Example: a 200x40 px view and a 100x90 px
		// popup give x = 100 - 50 = 50 and y = -(40 + 90) = -130.
		mPopupWindow.showAsDropDown(this, getWidth()/2 - mPopupWindow.getWidth()/2, -(getHeight() + mPopupWindow.getHeight()));
	}
	
	/**
	 * 获取PopupWindow实例
	 */
	private void getPopupWindowsInstance() {
		// On later presses the popup is dismissed first, so showAsDropDown can show it again at
		// the current position.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	/**
	 * 关闭PopupWindow
	 */
	private void dismissPopupWindowInstance() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * 初始化弹出窗口
	 */
	private void initPopuptWindow() {
		// 获取布局文件copy_popup_window的视图
		View popupWindow = LayoutInflater.from(mContext).inflate(R.layout.copy_popup_window, null);
		Button btnCopy = (Button)popupWindow.findViewById(R.id.btnCopy);
		OnClickListener copy = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTextColor(Color.BLACK);
				dismissPopupWindowInstance();
				// This uses the older text ClipboardManager, and setText stores the view's current
				// text.
				ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(MyTextView.this.getText()); 
			}
		};
		btnCopy.setOnClickListener(copy);
		
		// 创建PopupWindow实例,50dp,45dp分别是宽度和高度
		mPopupWindow = new PopupWindow(popupWindow, Tools.dp2px(mContext, 50), Tools.dp2px(mContext, 45));
		// 这里设置显示PopuWindow之后在外部点击是否可以关闭PopuWindow
		mPopupWindow.setBackgroundDrawable(getDrawable());
		mPopupWindow.setOutsideTouchable(true);
		// This runs on every dismissal, including an outside tap and the re-show path, so the text
		// never stays red.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setTextColor(Color.BLACK);
			}
		});
	}
	
	/**
	 * 创建PopupWindow时调用
	 * 作用：点击屏幕时可以让pop消失
	 * @return
	 */
	private Drawable getDrawable(){
		// A transparent oval draws nothing, so only the inflated layout is visible. A background
		// still has to be set so the window reacts to outside touches.
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
	
}
