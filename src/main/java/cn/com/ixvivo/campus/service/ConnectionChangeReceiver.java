/*
 * Runs on each connectivity broadcast: it checks wifi first, then mobile, and writes the result
 * into NetworkHelper's static fields, which other code reads. When both are connected, mobile is
 * checked last, so networkType ends as TYPE_MOBILE.
 */
package cn.com.ixvivo.campus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.NetworkHelper;

/**
 * Recomputes NetworkHelper's network flags on every connectivity change, then broadcasts
 * REFRESH_UI so screens can update.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectionChangeReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.e(TAG, "网络状态改变");
		boolean success = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (null != wifiInfo
				&& NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
			NetworkHelper.networkAvailable = true;
			NetworkHelper.networkType = ConnectivityManager.TYPE_WIFI;
			success = true;
		}
		NetworkInfo mobileInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (null != mobileInfo
				&& NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
			NetworkHelper.networkAvailable = true;
			NetworkHelper.networkType = ConnectivityManager.TYPE_MOBILE;
			success = true;
		}
		// With neither network connected, only networkAvailable is cleared; networkType keeps
		// whatever value it had before.
		if (!success) {
			NetworkHelper.networkAvailable = false;
			Toast.makeText(context,
					context.getString(R.string.fmt_iap_err),
					Toast.LENGTH_LONG).show();
		}
		// The refresh broadcast is sent in every case, including when no network is connected.
		Intent mIntent = new Intent(JPushConfig.REFRESH_UI);
        context.sendBroadcast(mIntent);
	}
}
