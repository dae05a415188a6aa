/*
 * Custom RelativeLayout for a comment area. Once inflated, it binds a like-count label, a comment
 * container and a face panel by id. It then shows or hides them on clicks and on calls from its
 * owner. onClick reacts only to views that have this layout set as their click listener.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.chat.FaceRelativeLayout;

public class CommentRelativeLayout extends RelativeLayout implements View.OnClickListener{
	
	/** 点赞的数目 **/	
	private TextView post_like_tv;
	//输入框
	private EditText et_sendmessage;
	//容器布局
	private RelativeLayout post_comment_container;
	private Context context;
	//表情布局
	private FaceRelativeLayout faceRelativeLayout;

	public CommentRelativeLayout(Context context) {
		super(context);
		this.context=context;
	}

	public CommentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	public CommentRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_comment_icon:
			//点击图标控制输入框的显示
			if(post_comment_container.getVisibility()==View.GONE){
				post_comment_container.setVisibility(View.VISIBLE);
			}else{
				post_comment_container.setVisibility(View.GONE);
			}
			break;
		case R.id.post_container_comment_li:
			
			//为了避免出现键盘和表情布局 同时显示，应该进行控制
			hideContainer();
			faceRelativeLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点赞
	 */
	public boolean setLikeText(String text)
	{
		post_like_tv.setText(text);
		return true;
	}
	
	/**
	 * 隐藏输入框
	 */
	public boolean hideContainer()
	{
		// Returns true only when the container was visible and got hidden, so a caller can tell
		// whether the call changed anything.
		boolean flag=false;
		if(post_comment_container.getVisibility()==View.VISIBLE)
		{
			post_comment_container.setVisibility(View.GONE);
			flag=true;
		}
		return flag;
	}
	
	/**
	 * 隐藏表情布局
	 */
	public boolean hideFaceRelativeLayout()
	{
		// Same return rule as hideContainer, applied to the face panel.
		boolean flag=false;
		if(faceRelativeLayout.getVisibility()==View.VISIBLE)
		{
			faceRelativeLayout.setVisibility(View.GONE);
			flag=true;
		}
		return flag;
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation ends, so they are looked up here; before this the
		// fields are null and the other methods would fail.
		onCreate();
	}
	
	private void onCreate()
	{
		//初始化控件
		init_view();
	}
	
	private void init_view()
	{
		//控件初始化
		post_comment_container=(RelativeLayout)this.findViewById(R.id.post_comment_container);
		post_like_tv=(TextView)this.findViewById(R.id.post_like_tv);
		faceRelativeLayout=(FaceRelativeLayout)this.findViewById(R.id.FaceRelativeLayout);
	}

}
