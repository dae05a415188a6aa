/*
 * Lets the user turn message sound and vibration on or off. Both checkboxes start from the
 * application's isVoice and isVibrate flags. The choices are written back only when the activity
 * is destroyed, so there is no separate save action.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.os.Bundle;
import android.widget.CheckBox;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;

public class MessageSettingActivity extends BaseActivity{
	CheckBox voiceCheckBox;
	CheckBox vibrateCheckBox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_setting);
		voiceCheckBox = (CheckBox)findViewById(R.id.checkBox1);
		vibrateCheckBox = (CheckBox)findViewById(R.id.checkBox2);
		if(BaseApplication.getInstance().isVoice){
			voiceCheckBox.setChecked(true);
		}else{
			voiceCheckBox.setChecked(false);
		}
		if(BaseApplication.getInstance().isVibrate){
			vibrateCheckBox.setChecked(true);
		}else{
			vibrateCheckBox.setChecked(false);
		}
	}
	
	/**
	 * Because saving happens in onDestroy, a change made here takes effect only after leaving the
	 * screen.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(voiceCheckBox.isChecked()){
			BaseApplication.getInstance().setVoice(true);
		}else{
			BaseApplication.getInstance().setVoice(false);
		}
		if(vibrateCheckBox.isChecked()){
			BaseApplication.getInstance().setVibrate(true);
		}else{
			BaseApplication.getInstance().setVibrate(false);
		}
	}

}
