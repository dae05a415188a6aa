/*
 * Acts as a small popup menu. Any touch that reaches the activity itself closes it. The homework
 * and notice handlers have the public (View) signature that a layout's onClick attribute needs,
 * and each opens SendMessageActivity with its message type extra and then closes the popup.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;

public class MainTopRightDialog extends Activity {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.desktop_renrentong_right_dialog);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();	
		return true;
	}
	
	public void homework( View v)
	{
		Intent intent = new Intent(this, SendMessageActivity.class);
		intent.putExtra("MultimediaMsgType", MultimediaMsg.MsgType.HOMEWORK.getValue() ); 
		startActivity(intent);
		finish();
	}
	
	public void notice(View v)
	{
		Intent intent = new Intent(this, SendMessageActivity.class);
		intent.putExtra("MultimediaMsgType", MultimediaMsg.MsgType.NOTICE.getValue() ); 
		startActivity(intent);
		finish();
	}
}
