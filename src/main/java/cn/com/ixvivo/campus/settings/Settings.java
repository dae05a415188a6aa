/*
 * Preference screen with two notification checkboxes, voice and vibrate. Their checked state is
 * loaded from, and written back to, the BaseApplication campus object rather than left to the
 * preference file alone.
 */
package cn.com.ixvivo.campus.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;

public class Settings extends PreferenceActivity {
	
	private CheckBoxPreference mConfigInfoVoice;
	private CheckBoxPreference mConfigInfoVibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the settings from an XML resource
		addPreferencesFromResource(R.xml.settings);
		findPreference();
	}

	/**
	 * This is a private no-argument overload, separate from the framework's
	 * findPreference(CharSequence); it must run after addPreferencesFromResource or the lookups
	 * return null.
	 */
	private void findPreference() {
		// These keys must match R.xml.settings. The boxes show the voice/vibrate state the
		// notifications read, not the preference file's own copy.
		mConfigInfoVoice = (CheckBoxPreference) findPreference("config_info_voice");
		mConfigInfoVibrate = (CheckBoxPreference) findPreference("config_info_vibrate");
		mConfigInfoVoice.setChecked(BaseApplication.getCampus().isNotificationVoice());
		mConfigInfoVibrate.setChecked(BaseApplication.getCampus().isNotificationVibrate());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean handled = false;
		if (preference == mConfigInfoVoice) {
			handled = true;
			// CheckBoxPreference toggles itself before this callback runs, so isChecked is already
			// the new value.
			boolean isVoice = mConfigInfoVoice.isChecked();
			BaseApplication.getCampus().setVoiceConfig(isVoice);
		} else if (preference == mConfigInfoVibrate) {
			handled = true;
			boolean isVibrate = mConfigInfoVibrate.isChecked();
			BaseApplication.getCampus().setVibrateConfig(isVibrate);
		}
		// Any other preference returns false, meaning it was not handled here.
		return handled;
	}
}
