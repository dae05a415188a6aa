/*
 * Maps the numeric result codes returned by the push sending service to constants that carry a
 * readable message, and maps a code back to its constant.
 */
package cn.com.ixvivo.campus.jpush;

public enum ErrorCode {

	NOERROR(0, "调用成功"),
	SystemError(10, "系统内部错误"),
	NotSupportGetMethod(1001, "只支持 HTTP Post 方法，不支持 Get 方法"), 
	MissingRequiredParameters(1002, "缺少了必须的参数"), 
	InvalidParameter(1003, "参数值不合法"), 
	ValidateFailed(1004, "验证失败"), 
	DataTooBig(1005, "消息体太大"), 
	InvalidIMEI(1007, "receiverValue 参数非法"), 
	InvalidAppKey(1008, "appkey参数非法"), 
	InvalidMsgContent(1010, "msg_content 不合法"), 
	InvalidPush(1011, "对方还未开通/安装人人通手机客户端"), 
	CustomMessgaeNotSupportIOS (1012, "iOS 不支持推送自定义消息。只有 Android 支持推送自定义消息。");

	private final int value;
	private final String errorMsg;
	
	private ErrorCode(int value, String errorMsg) {
		this.value = value;
		this.errorMsg = errorMsg;
	}

	public int value() {
		return value;
	}

	public String errorMsg(){
		return errorMsg;
	}
	
	/**
	 * Scans every constant in declaration order and returns the first one whose value matches.
	 * Returns null when no constant has the code; for example, 1006 is not listed and yields null,
	 * so callers must handle null.
	 */
	public static ErrorCode getErrorCode(int value) {
		for (ErrorCode errorCode : ErrorCode.values()) {
			if (errorCode.value == value) {
				return errorCode;
			}
		}
		return null;
	}

}
