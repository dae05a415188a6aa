/*
 * Holds the device's connectivity state in static fields that are filled in from
 * ConnectivityManager's active network. The getters return the cached values without querying the
 * system again.
 */
package cn.com.ixvivo.campus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;

/**
 * 和网络相关的帮助类
 * 注意: 需要<uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
 */
public class NetworkHelper {
	/**
	 * These statics are a snapshot. refreshNetworkInfo and ConnectionChangeReceiver update them,
	 * and the getters return the last values.
	 */
	public static int networkType;// 网络类型
	/**
	 * Package-private, so outside code reads it through getNetworkName.
	 */
	static String networkName;// 网络名称

	public static boolean networkAvailable;// 网络状态

	/**
	 * 刷新网络状态
	 */
	public  static boolean refreshNetworkInfo() {
		Context context=BaseApplication.getInstance();
		// Java assertions are off unless enabled, so this normally checks nothing at runtime.
		assert context != null;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) networkAvailable = false;
		else {
			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			// When there is no connection, only networkAvailable changes. networkType and
			// networkName keep their last connected values.
			if (activeNetwork == null || !activeNetwork.isConnected()) {
				networkAvailable = false;
			} else {
				// The type and name are recorded only for a network that is fully connected.
				if (activeNetwork.getState()==NetworkInfo.State.CONNECTED) {
					networkAvailable = true;
					networkType = activeNetwork.getType();
					networkName = activeNetwork.getTypeName();
				}
			}
		}
		Log.i("check netconnettion","初始化网络状态,网络状态:"+networkAvailable+";网络类型："+ networkType+";网络名称:"+networkName);
		return networkAvailable;
	}

	/**
	 * Returns the value from the last refresh. Nothing is queried here.
	 */
	public static boolean isNetworkAvailable() {
		return networkAvailable;
	}

	/**返回网络类型**/
	public static int getNetworkType() {
		return networkType;
	}
	
	/**获取网络名称**/
	public static String getNetworkName() {
		return networkName;
	}
}
