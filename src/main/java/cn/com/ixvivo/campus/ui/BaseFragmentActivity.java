/*
 * Base FragmentActivity that keeps the most recently created instance and the application context
 * in static fields. Code without an activity reference can therefore reach getActivity and the
 * static showToast methods. Subclasses must implement initialViews. It also reports pause and
 * resume to Umeng, keeps one lazily made progress dialog, and wraps activity launches and keyboard
 * hiding.
 */
package cn.com.ixvivo.campus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity extends FragmentActivity {
	private static BaseFragmentActivity mActivity;
	/**
	 * Kept statically so showToast needs no instance; it is null until the first onCreate.
	 */
	private static Context sAppContext;
	private CustomProgressDialog progressDialog;
	public Context mcontext;
	protected boolean mHandleBackKey;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static field holds the most recently created instance until it is destroyed.
		// getActivity uses it, not necessarily the activity on screen.
		mActivity = this;                                                  
		mHandleBackKey = false;
		mcontext = getApplicationContext();
		sAppContext = mcontext;
	}

	@Override
	protected void onDestroy() {
		// This check stops an older instance that is destroyed late from clearing the reference to
		// a newer one.
		if (mActivity == this) {
			mActivity = null;
		}
		super.onDestroy();
	}
	

	/**
	 * Returns null before the first onCreate and after the recorded instance is destroyed, even
	 * while an older instance is alive.
	 */
	public static Activity getActivity(){
		return mActivity;
	}
	
	/**
	 * 初始化界面	
	 */
	public abstract void initialViews();

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void loadData(Intent intent){
		
	}

	public final void showProgress() {
		if(getWindow() == null || isFinishing()){
			return;
		}
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();
		
	}
	
	public final void showProgress(String message) {
		if(getWindow() == null || isFinishing()){
			return;
		}
		// As in showProgress(), the message takes effect only when the dialog is built;
		// dismissProgress clears it so the next call builds anew.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(message);
		}

		progressDialog.show();
	}

	public final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * 显示toast
	 */
	public static void showToast(String message) {
		Toast.makeText(sAppContext, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 显示toast
	 */
	public static void showToast(int sid) {
		Toast.makeText(sAppContext, sid, Toast.LENGTH_SHORT).show();
	}
	
	public void go(Class<?> to){
		startActivity(new Intent(this, to));
	}
	public void go(Intent intent){
		startActivity(intent);
	}
	public void go(Class<?> to,Bundle extras){
		Intent intent = new Intent(this, to);
		if(extras != null){
			intent.putExtras(extras);
		}
		startActivity(intent);
	}
	public void goForResult(Class<?> to,Bundle extras,int requestCode){
		Intent intent = new Intent(this, to);
		if(extras != null){
			intent.putExtras(extras);
		}
		startActivityForResult(intent,requestCode);
	}
	
	/**
	 * 隐藏键盘事件
	 */
	protected void hideInputMethod() {
		// Only the focused view's window token is used, so with nothing focused the keyboard stays
		// as it is.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
