/*
 * Opens a web page in an embedded WebView and logs the current user in by passing their user id
 * and access token as query parameters. A progress bar shows while each page loads. Navigation
 * stays inside the WebView, and page script can close the screen through a bridge object. On
 * creation it also marks the user's OA messages as read in the local database, broadcasts a UI
 * refresh, and cancels the matching notification.
 */
package cn.com.ixvivo.campus.oa;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.ui.BaseActivity;

public class OaActivity extends BaseActivity {
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private NotificationManager mNM;
	
	/**
	 * JavaScript and DOM storage are switched on before any page loads. Wide viewport with
	 * overview mode makes the page fit the screen width.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oa);
		
		mWebView = (WebView) findViewById(R.id.oa_wv);
		mProgressBar = (ProgressBar) findViewById(R.id.oa_progress);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		// Exposed to page script under the name "oa", so a script call to oa.back() finishes this
		// activity. Only methods marked @JavascriptInterface are reachable from the page.
		mWebView.addJavascriptInterface(new Object() {
			
			@JavascriptInterface
			public void back() {
				finish();
			}
		}, "oa");
		
		mWebView.setWebViewClient(new WebViewClient() {
			
			// Loading the URL into the same view and returning true keeps every followed link
			// inside this WebView instead of handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				clossProgress();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// 如果加载异常的话，隐藏进度条
				clossProgress();
			}

		});
		
		mWebView.loadUrl(Campus.API_SERVER_IP + "/renrent/mobileLogin.action?id=" + BaseApplication.getCampus().getUserId() + "&token=" + BaseApplication.getCampus().getAccessToken().getToken());
		
		// Marks this user's OA-type messages as read before the REFRESH_UI broadcast, so receivers
		// reload with the read state already updated.
		BaseApplication.getDbManager().updateSmsReadState(String.valueOf(BaseApplication.getCampus().getUserId()), Sms.ContentType.OA.getValue());
		Intent intent = new Intent(JPushConfig.REFRESH_UI);
		sendBroadcast(intent);
		
		// Cancels the notification whose id NotificationHelper derives from the OA message type
		// name, so it clears once this screen has been opened.
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(NotificationHelper.getNotificationID(MultimediaMsg.MsgType.OA.getName()));
	}
	
	private void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void clossProgress() {
		mProgressBar.setVisibility(View.GONE);
	}
}
