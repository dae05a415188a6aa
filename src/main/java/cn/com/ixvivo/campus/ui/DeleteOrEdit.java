/*
 * Choice screen that ends with RESULT_CANCELED, RESULT_OK for delete or RESULT_FIRST_USER for
 * edit. A touch no view consumes finishes it without setting a result, so the caller sees
 * RESULT_CANCELED.
 */
package cn.com.ixvivo.campus.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import cn.com.ixvivo.campus.R;

public class DeleteOrEdit extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_or_edit);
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
	public void delete(View view) {
		setResult(RESULT_OK);
		finish();
	}
	public void edit(View view) {
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
