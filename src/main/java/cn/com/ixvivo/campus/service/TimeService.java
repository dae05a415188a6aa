/*
 * Returns the current time in milliseconds from an SNTP query with a 30-second timeout, or from
 * the device clock if the query fails.
 */
package cn.com.ixvivo.campus.service;

import android.os.SystemClock;

public class TimeService {
	private static final String NTP_SERVER = "3.cn.pool.ntp.org";
	
	public static long currentTime() {
		SntpClient client = new SntpClient();
		if (client.requestTime(NTP_SERVER, 30000)) {
			// This adds the time elapsed since the NTP reply was received to the NTP time.
			long now = client.getNtpTime() + SystemClock.elapsedRealtime()
					- client.getNtpTimeReference();
			return now;
		} else {
			return System.currentTimeMillis();
		}
	}
}
