/*
 * Confirmation screen that shows a title and a message resource taken from its launch intent. It
 * answers its caller with RESULT_OK or RESULT_CANCELED. The answer carries the same intent it was
 * started with, so the caller gets its own extras back.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

public class ConfirmDialog extends BaseActivity{
	
	private TextView mTitleTv, mMessageTv;
	private Button mOkBtn, mCancelBtn;
	private int messageRes;
	private String title;
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog_item1);
		findViewById();
		init();
		setLinstener();
	}
	
	/**
	 * No-argument overload of the framework's findViewById(int); it must run after setContentView
	 * so the ids resolve.
	 */
	private void findViewById() {
		mTitleTv = (TextView) findViewById(R.id.confirm_dialog_title_tv);
		mMessageTv = (TextView) findViewById(R.id.confirm_dialog_message_tv);
		mOkBtn = (Button) findViewById(R.id.confirm_dialog_ok);
		mCancelBtn = (Button) findViewById(R.id.confirm_dialog_cancel);
	}
	
	private void init() {
		mIntent = getIntent();
		title = mIntent.getStringExtra("title");
		if (title == null) {
			title = "";
		}
		// Without a "message" extra a fixed string resource is shown; without a title the text is
		// empty.
		messageRes = mIntent.getIntExtra("message", R.string.sns_upload_cancel_tips);
		mTitleTv.setText(title);
		mMessageTv.setText(messageRes);
	}
	
	private void setLinstener() {

		mOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfirmDialog.this.setResult(RESULT_OK, mIntent);
				ConfirmDialog.this.finish();
			}
		});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfirmDialog.this.setResult(RESULT_CANCELED, mIntent);
				ConfirmDialog.this.finish();
			}
		});
	}

	/**
	 * Touches that no view consumes, such as those outside the buttons, cancel the dialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		setResult(RESULT_CANCELED,mIntent);
		finish();
		return true;
	}
}
