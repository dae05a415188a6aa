/*
 * Shows the app name and version, then uses Tools.compareVersionUpdate to choose between two
 * layouts: a download entry with release notes from BaseApplication, or a note that the app is
 * current. onCreate binds the views, fills them in init, and then gives the icon and the
 * underlined link one shared click listener. That listener opens BaseApplication.appDownloadUrl
 * with an ACTION_VIEW intent.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.Tools;

public class AboutMe extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_me);
		findViewById();
		init();
		setLinstener();
	}
	private TextView mVersionInfo;
	private TextView mDownloadText;
	private ImageView mAppNew;
	private LinearLayout mNewVersionLL;//版本更新
	private LinearLayout mLatestLL;//版本更新说明
	private TextView mUpdateInfo;//说明
	private Button backBtn;
	private void findViewById() {
		mVersionInfo=(TextView) findViewById(R.id.about_me_versioninfo);
		mDownloadText=(TextView) findViewById(R.id.about_me_download_text);
		mAppNew=(ImageView) findViewById(R.id.about_me_app_new);
		mNewVersionLL=(LinearLayout) findViewById(R.id.about_me_update);
		mLatestLL=(LinearLayout) findViewById(R.id.about_me_latest);
		mUpdateInfo=(TextView) findViewById(R.id.update_info);
		backBtn=(Button) findViewById(R.id.about_me_back_btn);
	}

	private void init() {
		// The label is the app name, one space, then the version name that Tools returns.
		mVersionInfo.setText(getString(R.string.app_name)+" "+Tools.getAppVersionName(this));
		if(Tools.compareVersionUpdate(this)){
			mNewVersionLL.setVisibility(View.VISIBLE);
			// setFlags replaces the paint's whole flag set with UNDERLINE_TEXT_FLAG alone; it does
			// not add to the existing flags.
			mDownloadText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			if(!TextUtils.isEmpty(BaseApplication.getInstance().updateInfo)){
				mLatestLL.setVisibility(View.VISIBLE);
				// A note whose text is the literal "null" is shown as blank, while the notes row
				// stays visible.
				if(BaseApplication.getInstance().updateInfo==null||BaseApplication.getInstance().updateInfo.equals("null")){
					mUpdateInfo.setText("");
				}else{
					mUpdateInfo.setText(BaseApplication.getInstance().updateInfo);
				}
			}else{
				mLatestLL.setVisibility(View.GONE);
			}
			// For a mandatory update the back button is hidden, so the page offers only the
			// download controls.
			if(Tools.isMustUpdate(this)){
				backBtn.setVisibility(View.GONE);
			}
		}else{
			mNewVersionLL.setVisibility(View.GONE);
			mLatestLL.setVisibility(View.VISIBLE);
			mUpdateInfo.setText("人人通已是最新版本");
		}
	}

	private void setLinstener(){
		DownloadListener listener=new DownloadListener();
		mAppNew.setOnClickListener(listener);
		mDownloadText.setOnClickListener(listener);
	}
	
	/**
	 * The icon and the link share one instance. The URL is read at click time, so a value set on
	 * BaseApplication after onCreate is still used.
	 */
	class DownloadListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse(BaseApplication.getInstance().appDownloadUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
