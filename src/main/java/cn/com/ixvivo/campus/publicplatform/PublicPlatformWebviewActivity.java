/*
 * Displays one news article in a WebView. The activity reads the URL and title from the launching
 * intent and keeps link clicks inside the same view. A progress bar tracks the page load. The back
 * key steps through the view's history before it leaves the screen.
 */
package cn.com.ixvivo.campus.publicplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

public class PublicPlatformWebviewActivity extends Activity {

	private WebView webv ;
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_platform_webview);
		Intent it = getIntent();	
		webv = (WebView)findViewById(R.id.public_num_webView);
		TextView  tv = (TextView) findViewById(R.id.public_num_webview_title);
		String url  = it.getStringExtra("url");
		String title = it.getStringExtra("title");
		setTitle(title);
		tv.setText(title);
		pb = (ProgressBar) findViewById(R.id.public_webview_pd);
		// WebChromeClient reports progress from 0 to 100, so this maximum maps it directly onto
		// the bar.
		pb.setMax(100);
		// The load starts before JavaScript is enabled and the clients are attached; these calls
		// all run in onCreate.
		webv.loadUrl(url);
		WebSettings webSettings = webv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		MyWebviewClient mywebview = new MyWebviewClient();
		webv.setWebViewClient(mywebview);
		
		webv.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				pb.setProgress(newProgress);
			}
		});
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Back first walks the WebView's own history and only closes the screen when there is no
	 * earlier page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webv.canGoBack()) {
		          webv.goBack(); // goBack()表示返回webView的上一页面
		          return true;
		      } 
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * 返回
     * @param v
     */
    public void back(View v) {
        finish();
    }

	/**
	 * Returning true after loading the URL in the same view keeps every followed link inside this
	 * screen.
	 */
	class MyWebviewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
