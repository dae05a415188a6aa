/*
 * A title-less dialog built in code: a spinner and a message label side by side, which a touch
 * outside does not close.
 */
package cn.com.ixvivo.campus.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈加一行提示文字
 */
public class CustomProgressDialog extends Dialog {
	private TextView mMessage;

	public CustomProgressDialog(Context context) {
		super(context);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(30, 30, 30, 30);
		layout.addView(new ProgressBar(context));
		mMessage = new TextView(context);
		mMessage.setPadding(20, 0, 0, 0);
		layout.addView(mMessage);
		setContentView(layout);
		// The back key still cancels the dialog, since only outside touches are blocked.
		setCanceledOnTouchOutside(false);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}
}
