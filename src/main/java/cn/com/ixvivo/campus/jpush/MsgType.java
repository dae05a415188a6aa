/*
 * Push message kinds, each carrying the integer code that getValue returns.
 */
package cn.com.ixvivo.campus.jpush;

/**
 * 推送的消息类型: 通知 or 自定义消息.
 */
public enum MsgType {
	Notification(1), CustomMessage(2);

	private final int value;

	private MsgType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
