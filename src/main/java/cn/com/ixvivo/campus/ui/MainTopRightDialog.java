/*
 * Shows a small menu screen with two entries, homework and notice. Each opens SendMessageActivity
 * with the matching message type in the "MultimediaMsgType" extra and then closes the menu. Any
 * touch that reaches the activity itself also closes it.
 */
package cn.com.ixvivo.campus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.message.SendMessageActivity;

public class MainTopRightDialog extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desktop_renrentong_right_dialog);
	}

	//触屏事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	     // A touch that no child view consumes closes the menu and counts as handled.
	     finish();
	     return true;
    }
    
    public void homework(View v) {
        Intent mIntent = new Intent(this, SendMessageActivity.class);
        mIntent.putExtra("MultimediaMsgType", MultimediaMsg.MsgType.HOMEWORK.getValue());  
        startActivity(mIntent);
        // Finishing after starting the composer means Back from the composer does not return to
        // this menu.
        finish();
    }
    
    public void notice(View v) {
        Intent mIntent = new Intent(this, SendMessageActivity.class);
        mIntent.putExtra("MultimediaMsgType", MultimediaMsg.MsgType.NOTICE.getValue());  
        startActivity(mIntent);
        finish();
    }
}
