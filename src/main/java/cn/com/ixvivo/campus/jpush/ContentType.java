package cn.com.ixvivo.campus.jpush;

/**
 * @brief 内容类型.指示content字段的格式
 */
public enum ContentType {
	/**
	 * Tells readers of the content field whether it holds plain text or protocol data.
	 */
	SimpleText, // 简单文本
	Protocol  // 协议
}
