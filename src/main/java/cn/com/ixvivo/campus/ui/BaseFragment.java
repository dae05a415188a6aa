/*
 * Base fragment whose content and title views come from ids that a subclass passes to
 * setFragmentLayout before the view is created. onCreateView inflates the content layout.
 * onActivityCreated then finds the title view in the host activity, not in the fragment's own
 * view. It also reports pause and resume to Umeng, keeps one lazily made progress dialog, and
 * wraps toasts, keyboard hiding and activity launches.
 */
package cn.com.ixvivo.campus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment{

	private int contentLayoutResourceId = 0;
	private int titleLayoutResourceId = 0;
	/**
	 * Stays null when no title id was given or the host has no view with that id.
	 */
	protected LayoutForTitle titleLayout;  //标题栏
	private CustomProgressDialog progressDialog = null;
	
	public void setFragmentLayout(int titleLayout,int contentLayout)   //设置视图id
	{
		this.contentLayoutResourceId = contentLayout;
		this.titleLayoutResourceId =titleLayout;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// With the default id 0 there is no layout to inflate, so setFragmentLayout must have run
		// first.
		return inflater.inflate(contentLayoutResourceId, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(titleLayoutResourceId > 0)
			titleLayout = (LayoutForTitle) getActivity().findViewById(titleLayoutResourceId);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}
	
	/**
	 * 初始化界面	
	 */
	public void initialViews() {
	}

	public final void showProgress() {
		// Nothing is shown once the fragment is detached or its host is finishing.
		if(getActivity() == null || getActivity().getWindow() == null || getActivity().isFinishing()){
			return;
		}
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(getActivity());
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();

	}

	public final void showProgress(String message) {
		if(getActivity() == null || getActivity().getWindow() == null || getActivity().isFinishing()){
			return;
		}
		// The message is applied only when a new dialog is built; while one is kept, later calls
		// show it with its earlier text.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(getActivity());
			progressDialog.setMessage(message);
		}

		progressDialog.show();
	}
	
	public final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// Dropping the reference makes the next showProgress build a fresh dialog with its own
			// message.
			progressDialog = null;
		}
	}

	/**
	 * 显示toast
	 */
	public void showToast(String message) {
		Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 显示toast
	 */
	public void showToast(int sid) {
		Toast.makeText(this.getActivity(), sid, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 隐藏键盘事件
	 */
	protected void hideInputMethod() {
		// peekDecorView gives null before the window has a decor view, and then nothing is hidden.
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager)
			getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public void go(Class<?> to){
		startActivity(new Intent(getActivity(), to));
	}
	public void go(Intent intent){
		startActivity(intent);
	}
	public void go(Class<?> to,Bundle extras){
		Intent intent = new Intent(getActivity(), to);
		if(extras != null){
			intent.putExtras(extras);
		}
		startActivity(intent);
	}
	public void goForResult(Class<?> to,Bundle extras,int flag){
		Intent intent = new Intent(getActivity(), to);
		if(extras != null){
			intent.putExtras(extras);
		}
		// Fragment.startActivityForResult delivers the answer to this fragment's onActivityResult.
		startActivityForResult(intent,flag);
	}
}
