/*
 * Push receiver kinds, tag or alias, each mapped to the integer code that getValue returns.
 */
package cn.com.ixvivo.campus.jpush;

/**
 * 推送的接收者类型: receiverValue holds tags (comma separated) or an alias.
 */
public enum ReceiverType {
	Tag(2), Alias(3);

	private final int value;

	private ReceiverType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
