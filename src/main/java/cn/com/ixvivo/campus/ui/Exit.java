/*
 * Exit prompt that returns RESULT_OK from exit and RESULT_CANCELED from cancel. A touch no view
 * consumes finishes it with the default RESULT_CANCELED.
 */
package cn.com.ixvivo.campus.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import cn.com.ixvivo.campus.R;

public class Exit extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	public void cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	public void exit(View view) {
		setResult(RESULT_OK);
		finish();
	}
}
