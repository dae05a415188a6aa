package cn.com.ixvivo.campus.db.dao;

import android.database.Cursor;

import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;

/**
 * The newest local letter, attendance and multimedia message; each is null when there is none.
 */
public class UnreadCountDAO extends DAO {

    public Letter getLetterLast(String userId) {
        Letter letter = null;
        Cursor cursor = db.rawQuery("select * from letter where belong = ? order by update_time desc  limit 1",
                new String[]{userId});
        if (cursor.moveToFirst()) {
            letter = new Letter();
            letter.setAuthorAvatarUrl(cursor.getString(cursor.getColumnIndex("author_avatar")));
            letter.setAuthorId(cursor.getString(cursor.getColumnIndex("author_id")));
            letter.setAuthorName(cursor.getString(cursor.getColumnIndex("author_name")));
            letter.setCreateTime(cursor.getLong(cursor.getColumnIndex("created_time")));
            letter.setId(cursor.getInt(cursor.getColumnIndex("id")));
            letter.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            letter.setRead(cursor.getInt(cursor.getColumnIndex("read")));
            letter.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
        }
        cursor.close();
        return letter;
    }

    public Attendance getLastAttendance(String uid) {
        Attendance rtv = null;
        Cursor c = db.rawQuery("select * from attendance where person_id=? order by record_time desc", new String[]{uid});
        if (c.moveToFirst()) {
            rtv = new Attendance();
            rtv.id = c.getString(0);
            rtv.person_id = c.getString(1);
            rtv.card_number = c.getString(2);
            rtv.create_time = c.getLong(3);
            rtv.update_time = c.getLong(4);
            rtv.device_number = c.getString(5);
            rtv.record_type = c.getInt(6);
            rtv.record_time = c.getLong(7);
            rtv.record_date = c.getString(8);
            rtv.read = c.getInt(9);
        }
        c.close();
        return rtv;
    }

    public MultimediaMsg getLastMultimediaMsg(String uid, int msgtype) {
        MultimediaMsg rtv = null;
        Cursor c = db.rawQuery("select * from multimedia_msg where msgtype=? and belong=? order by time desc",
                new String[]{String.valueOf(msgtype), uid});
        if (c.moveToFirst()) {
            rtv = new MultimediaMsg();
            rtv.id = c.getString(0);
            rtv.linkman = c.getString(1);
            rtv.linkman_name = c.getString(2);
            rtv.type = c.getInt(3);
            rtv.msgtype = c.getInt(4);
            rtv.time = c.getString(5);
            rtv.date = c.getString(6);
            rtv.content_text = c.getString(7);
            rtv.content_photo = c.getString(8);
            rtv.content_voice = c.getString(9);
            rtv.content_video = c.getString(10);
            rtv.read = c.getInt(11);
            rtv.belong = c.getString(12);
            rtv.classId = c.getString(13);
            rtv.className = c.getString(14);
            rtv.is_need_feedback = c.getInt(15);
            rtv.family_feedback = c.getInt(16);
            rtv.linkman_role_name = c.getString(17);
        }
        c.close();
        return rtv;
    }
}
