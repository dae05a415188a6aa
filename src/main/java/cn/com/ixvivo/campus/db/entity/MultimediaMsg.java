/*
 * Holds one stored push message for a user, along with a mapping from a numeric message type to a
 * display name and a content-type code. The int constants carry the same numbers as the MsgType
 * constants of the same name. MsgType's two static lookups walk values() in declaration order to
 * convert between a code and a number in either direction. The constructor sets the linkman and
 * four content fields to empty strings, so a new instance holds empty text there rather than null.
 */
package cn.com.ixvivo.campus.db.entity;

import java.io.Serializable;

public class MultimediaMsg implements Serializable {

	private static final long serialVersionUID = 8683307605221991154L;
	public static final String DELIMITER = ",";
	
	/**
	 * Each number equals the value of the MsgType constant with the same name; 5 is not assigned.
	 */
	public static final int HOMEWORK = 1;
	public static final int NOTICE = 2;
	public static final int OA = 3;
	public static final int CLASSZONES = 4;
	public static final int NEWS = 6;
	public static final int FAMILYSCHOOL = 7;
	public static final int ATTENDANCE = 8;

	public int type;
	
	//分布式推送，每条推送的标识
	public String id;
	//消息所属用户Id
	public String belong;
	
	public String linkman;
	public String linkman_name;
    public String content_text;
    public String content_photo;
    public String content_voice;
    public String content_video;
    public String time;
    public String date;
    //消息类型，取值见MsgType
    public int msgtype;
    //已读状态
    public int read;
    
    public String classId;
    public String className;
    public int is_need_feedback;
    public int family_feedback;
    public String linkman_role_name;
    
    public MultimediaMsg() {
    	linkman = "";
    	linkman_name = "";
    	content_text = "";
    	content_photo = "";
    	content_voice = "";
    	content_video = "";
    }
    
    /**
     * Each constant pairs a display name, a content-type code and the number stored in msgtype.
     */
    public enum MsgType {
    	
		HOMEWORK("作业练习", "*#ReaderApp_1", 1), 
		NOTICE("学校通知", "*#ReaderApp_2", 2), 
		OA("行政OA", "", 3), 
		CLASSZONES("班级动态回复", "", 4),
		NEWS("新闻资讯", "", 6),
		FAMILYSCHOOL("家长学校", "", 7),
		ATTENDANCE("电子考勤", "", 8);
    	
		MsgType(String name, String contentType, int value) {
			this.name = name;
			this.contentType = contentType;
			this.value = value;
		}

		private String name;
		private String contentType;
		private int value;

		/**
		 * Returns the value of the first constant whose code equals the argument, or 0 on no
		 * match, and no constant uses 0. OA through ATTENDANCE share the empty code, so an empty
		 * argument stops at OA and yields 3, while null never matches and yields 0.
		 */
		public static int getValue(String contentType) {

			MsgType type;

			MsgType[] msgTypes = MsgType.values();

			int length = msgTypes.length;

			int value = 0;

			for (int i = 0; i < length; i++) {

				type = msgTypes[i];

				if (type.getContentType().equals(contentType)) {

					value = type.getValue();
					break;
				}
			}

			return value;
		}

		/**
		 * Returns null for any number without a constant, such as 5 or the 0 that getValue gives
		 * on no match.
		 */
		public static MsgType getMsgType(int value) {

			MsgType type;

			MsgType[] msgTypes = MsgType.values();

			int length = msgTypes.length;

			for (int i = 0; i < length; i++) {

				type = msgTypes[i];

				if (type.getValue() == value) {

					return type;
				}
			}

			return null;
		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

		public String getContentType() {
			return contentType;
		}
	}
}
