package cn.com.ixvivo.campus.db.entity;

/**
 * A message handed to JPushAPI.sendMsg.
 */
public class JPushMessage {

	public int receiverType;
	public String receiverValue;
	public int msgType;
	public String sendDescription;
	public String uid;
	public Notification notification;
	public CustomMessage customMessage;

	public static class Notification {
		public int n_builder_id;
		public String n_title;
		public String n_content;
		public String n_extras;
	}

	public static class CustomMessage {
		public String message;
		public String content_type;
		public String title;
		public String extras;
	}
}
