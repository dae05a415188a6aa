/*
 * Shows the app name and version, then picks one of two layouts from Tools.compareVersionUpdate.
 * When it returns true, an update panel with an underlined download link appears, and the update
 * notes from BaseApplication.getCampus() are shown if present. The back button is hidden when that
 * config says the update is mandatory. Otherwise only a fixed up-to-date message appears. Tapping
 * the icon or the link opens the configured download URL. onCreate must bind views before init and
 * setLinstener, since both use the fields.
 */
package cn.com.ixvivo.campus.ui;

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
import cn.com.ixvivo.campus.util.Tools;

public class AboutMe extends BaseActivity {
	private TextView mVersionInfo;
	private TextView mDownloadText;
	private ImageView mAppNew;
	private LinearLayout mNewVersionLL;
	private LinearLayout mLatestLL;
	private TextView mUpdateInfo;

	private Button backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_me);

		findViewById();
		init();
		setLinstener();
	}

	private void findViewById() {
		mVersionInfo = (TextView) findViewById(R.id.about_me_versioninfo);
		mDownloadText = (TextView) findViewById(R.id.about_me_download_text);
		mAppNew = (ImageView) findViewById(R.id.about_me_app_new);
		mNewVersionLL = (LinearLayout) findViewById(R.id.about_me_update);
		mLatestLL = (LinearLayout) findViewById(R.id.about_me_latest);
		mUpdateInfo = (TextView) findViewById(R.id.update_info);

		backBtn = (Button) findViewById(R.id.about_me_back_btn);
	}

	private void init() {
		mVersionInfo.setText(this.getString(R.string.app_name) + " "
				+ Tools.getAppVersionName(this));
		if (Tools.compareVersionUpdate(this)) {
			mNewVersionLL.setVisibility(View.VISIBLE);

			mDownloadText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			// TextUtils.isEmpty treats null and "" alike, so the notes row is shown only when
			// there is text; the literal string "null" still passes this check and is blanked
			// below.
			if (!TextUtils
					.isEmpty(BaseApplication.getCampus().getUpdateInfo())) {
				mLatestLL.setVisibility(View.VISIBLE);
				if (BaseApplication.getCampus().getUpdateInfo() != null
						&& !BaseApplication.getCampus().getUpdateInfo()
								.equals("null")) {
					mUpdateInfo.setText(BaseApplication.getCampus()
							.getUpdateInfo());
				} else {
					mUpdateInfo.setText("");
				}
			} else {
				mLatestLL.setVisibility(View.GONE);
			}

			// 强制更新时隐藏返回按钮
			if (BaseApplication.getCampus().isMustUpdate()) {
				backBtn.setVisibility(View.GONE);
			}

		} else {
			mNewVersionLL.setVisibility(View.GONE);
			mLatestLL.setVisibility(View.VISIBLE);
			mUpdateInfo.setText("人人通已是最新版本");
		}
	}

	private void setLinstener() {
		DownloadListener listener = new DownloadListener();
		mAppNew.setOnClickListener(listener);
		mDownloadText.setOnClickListener(listener);
	}

	class DownloadListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// ACTION_VIEW hands the URL to whatever app the system resolves for it, such as a
			// browser; both clickable views share this one listener.
			Uri uri = Uri.parse(BaseApplication.getCampus().getAppDownloadUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

}
