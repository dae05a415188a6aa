package cn.com.ixvivo.campus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.NetworkHelper;

/**
 * Refreshes NetworkHelper's network state on every connectivity change, then broadcasts REFRESH_UI
 * so screens can update.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectionChangeReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.e(TAG, "网络状态改变");
		boolean success = NetworkHelper.refreshNetworkInfo();
		if (!success) {
			Toast.makeText(context,
					context.getString(R.string.fmt_iap_err),
					Toast.LENGTH_LONG).show();
		}
		// Sent whether or not any network is connected.
		Intent mIntent = new Intent(JPushConfig.REFRESH_UI);
        context.sendBroadcast(mIntent);
	}
}
