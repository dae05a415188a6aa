/*
 * Inserts a multimedia message only when no row with its id and belong exists. Existing messages
 * are never updated.
 */
package cn.com.ixvivo.campus.db.dao;

import android.database.Cursor;

import cn.com.ixvivo.campus.db.entity.MultimediaMsg;

public class MultimediaMsgDAO extends DAO  {


	public void newMultimediaMsg(MultimediaMsg msg) {

		Cursor cursor = db.rawQuery("SELECT * FROM multimedia_msg WHERE id=? and belong=?", new String[] {msg.id, msg.belong});
		if (cursor.getCount() == 0) {
			// A positional insert, so the 18 values must follow the table's column order. type,
			// msgtype and read are written as strings.
			db.execSQL("INSERT INTO multimedia_msg VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)",
					new Object[] {
							msg.id, msg.linkman, msg.linkman_name,
							String.valueOf(msg.type), String.valueOf(msg.msgtype), msg.time, msg.date,
							msg.content_text, msg.content_photo, msg.content_voice,
							msg.content_video, String.valueOf(msg.read), msg.belong, msg.classId,
							msg.className, msg.is_need_feedback, msg.family_feedback, msg.linkman_role_name});
		}
		cursor.close();
	}
}
