package cn.com.ixvivo.campus.db.dao;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;

/**
 * The newest local letter, attendance and multimedia message, as DbManager reads them; each is null when there
 * is none.
 */
public class UnreadCountDAO extends DAO {

    public Letter getLetterLast(String userId) {
        return BaseApplication.getDbManager().getLetterLast(Integer.parseInt(userId));
    }

    public Attendance getLastAttendance(String uid) {
        return BaseApplication.getDbManager().getLastAttendance(uid);
    }

    public MultimediaMsg getLastMultimediaMsg(String uid, int msgtype) {
        return BaseApplication.getDbManager().getLastMultimediaMsg(uid, msgtype);
    }
}
