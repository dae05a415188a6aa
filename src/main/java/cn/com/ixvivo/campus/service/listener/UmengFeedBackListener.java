package cn.com.ixvivo.campus.service.listener;

import com.umeng.fb.FeedBackListener;

/**
 * 接收友盟意见反馈的更新数据（设置界面注册）
 */
public class UmengFeedBackListener implements FeedBackListener {
}
