/*
 * Shows a picture-source chooser and returns the choice as a result code: RESULT_OK for camera(),
 * RESULT_FIRST_USER for picture(), RESULT_CANCELED for cancel().
 */
package cn.com.ixvivo.campus.chat;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;

/** 
 * @ClassName: Chat Content Picture Activity 
 * @Description: 选择图片来源
 */

public class ChatContentPictureActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat_content_picture_dialog);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	public void camera(View view) {
		setResult(RESULT_OK);
		finish();
	}
	
	public void picture(View view) {
		setResult(RESULT_FIRST_USER);
		finish();
	}
	
	public void cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
