/*
 * Displays a web page whose address and title come from the url and title extras of the starting
 * Intent. A progress bar follows the page's load percentage, links opened inside the page load in
 * the same WebView, and the Back key steps back through that history before closing the screen.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

public class PublicPlatformWebviewActivity extends Activity{
	
	private ProgressBar pb;
	private WebView webv;

  
   @Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.public_platform_webview);
	Intent it = getIntent();  
	webv = (WebView)findViewById(R.id.public_num_webView);
	 TextView tv = (TextView)findViewById(R.id.public_num_webview_title);
	String url = it.getStringExtra("url");
	String title = it.getStringExtra("title");
	setTitle(title);
	tv.setText(title);
	pb=(ProgressBar)findViewById(R.id.public_webview_pd);	
	// WebChromeClient reports progress from 0 to 100, which matches this maximum.
	pb.setMax(100);
	webv.loadUrl(url);
	webv.getSettings().setJavaScriptEnabled(true); 
	MyWebviewClient mywebview = new MyWebviewClient();
	webv.setWebViewClient(mywebview);
	webv.setWebChromeClient(new WebChromeClient() {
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

	@Override
	//监听是否有后退事件 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true consumes the key, so the activity stays open while the WebView has pages
	    // to go back to.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webv.canGoBack()) {
	    	webv.goBack();
	        return true;//拦截事件 
	    }
	    return super.onKeyDown(keyCode, event);
	}
	

	class MyWebviewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading here and returning true keeps every followed link inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}
	/**
	 * Closes the screen; the View parameter gives it the signature Android needs for a click
	 * handler named in a layout's onClick attribute.
	 */
	public void back(View v){
		finish();
	}

}
