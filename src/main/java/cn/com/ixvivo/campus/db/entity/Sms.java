package cn.com.ixvivo.campus.db.entity;

/**
 * One row of the sms table.
 */
public class Sms {

	public String linkman;
	public String linkman_name;
	public int type;
	public long time;
	public String content;
	public boolean read;
	public String belong;
	public int send_state;
	public String uid;
	public int content_type;
	public int size;

	public enum Type {
		SEND(1), RECEIVE(2);

		private int value;

		Type(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum SendState {
		Sending(0), Success(1), Fail(2);

		private int value;

		SendState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Values equal the MultimediaMsg.MsgType values.
	 */
	public enum ContentType {
		Sms(0), Homework(1), Notice(2), OA(3), Classzones(4), News(6), FamilySchool(7), Attendance(8);

		private int value;

		ContentType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
