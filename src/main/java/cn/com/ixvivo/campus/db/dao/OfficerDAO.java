/*
 * Keeps one officer_info row per uid. addOfficer inserts the officer when its uid is absent, and
 * otherwise overwrites every other column, including id, on the row with that uid.
 */
package cn.com.ixvivo.campus.db.dao;

import android.database.Cursor;

import cn.com.ixvivo.campus.db.entity.Officer;

public class OfficerDAO extends DAO {

    public void addOfficer(Officer officer) {
        // These insert arguments follow the named column list below. The update builds its own
        // array with uid moved to the end for the WHERE clause.
        Object[] args = new Object[]{officer.getId(), officer.getUid(), officer.getName(),
                officer.getName_pinyin(), officer.getMobileNumber(), officer.getAvatar(), officer.getOrgId(),
                officer.getOrgName(), officer.getDepartId(), officer.getDepartName(), officer.getJobs()};
        // Existence is decided by uid alone, not by id.
        Cursor cursor = db.rawQuery("SELECT * FROM officer_info WHERE uid=?",
                new String[]{String.valueOf(officer.getUid())});
        if (cursor.getCount() == 0) {
            db.execSQL("INSERT INTO officer_info(id,uid,name,name_pinyin,mobile_number,avatar,org_id,org_name,depart_id,depart_name,jobs) VALUES(? , ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)",
                    args);
        } else {
            db.execSQL("update officer_info set id=?,name=?,name_pinyin=?,mobile_number=?,avatar=?,org_id=?,org_name=?,depart_id=?,depart_name=?,jobs=? where uid=?",
                    new Object[]{officer.getId(), officer.getName(),
                            officer.getName_pinyin(), officer.getMobileNumber(), officer.getAvatar(), officer.getOrgId(),
                            officer.getOrgName(), officer.getDepartId(), officer.getDepartName(), officer.getJobs(), officer.getUid()});
        }
        cursor.close();
    }

}
