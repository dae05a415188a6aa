package cn.com.ixvivo.campus.config;

public class JPushConfig {
	/**
	 * Broadcast action: stored messages changed, screens and badges reload.
	 */
	public static final String REFRESH_UI = "cn.com.ixvivo.campus.REFRESH_UI";
}
