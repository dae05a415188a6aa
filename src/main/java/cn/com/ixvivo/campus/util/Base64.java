package cn.com.ixvivo.campus.util;

public class Base64 {

	/**
	 * Standard Base64 of data, without line breaks.
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
