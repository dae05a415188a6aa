/*
 * Builds contact lists keyed by id for a role, and keeps the local friends and officer tables. The
 * officer role is served from officer_info through getOfficers. Every other role queries friends
 * rows owned by the current user, with an optional class-name filter. Each contact gets a header
 * letter taken from its pinyin, and the pinyin is computed from the name when none is stored.
 * newFriend inserts or updates one friend, and deleteFriends clears the friends table.
 */
package cn.com.ixvivo.campus.db.dao;

import android.database.Cursor;
import android.text.TextUtils;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.Officer;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.UserEMC;
import cn.com.ixvivo.campus.util.Text_Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDAO extends DAO {

    /**
     * 根据role获取platform下的通讯录列表
     */
    public Map<String, UserEMC> getAllContactListByRole(String role) {

        // role must not be null. Only the officer role name reads officer_info; every other value
        // filters friends by identity.
        if (role.equals(Role.Officer.getName())) {
            return getOfficerContact();
        } else {
            String userId = BaseApplication.getInstance().userid;
            return findUsersByRole(userId, role);
        }
    }

    /**
     * 根据role获取platform下的通讯录列表2
     */
    public Map<String, UserEMC> getAllContactListByRole2(String role, String condition) {

        if (role.equals(Role.Officer.getName())) {
            return getOfficerContact();
        } else {
            // Unlike getAllContactListByRole, the id goes through String.valueOf before it is
            // bound.
            String userId = String.valueOf(BaseApplication.getInstance().userid);
            return findUsersByRole2(userId, role,condition);
        }
    }

    /**
     * Maps each officer's uid to a contact entry. The header is the upper-cased first letter of
     * the stored pinyin, for example "wangli" -> "W". When no pinyin is stored, the pinyin is
     * computed from the name.
     */
    private Map<String, UserEMC> getOfficerContact() {
        // Passing null to getOfficers selects every officer. The result is a list, empty when
        // there are none.
        List<Officer> officerList = getOfficers(null);
        Map<String, UserEMC> map=new HashMap<String, UserEMC>();
        if(officerList!=null){
        	for(Officer each:officerList){
        		UserEMC user = new UserEMC();
        		// The map key and the username are both the officer's uid as text, for example 42
        		// -> "42".
        		String id = String.valueOf(each.getUid());
        		user.setUsername(id);
        		user.setNick(each.getName());
        		user.setAvatar(each.getAvatar());
        		user.setPinyin(each.getName_pinyin());
        		String pinyinName = each.getName_pinyin();
        		// A computed pinyin is also stored as the user's pinyin, so pinyin and header stay
        		// consistent.
        		if (TextUtils.isEmpty(pinyinName)) {
        			pinyinName = Text_Util.getStringPinYin(each.getName());
        			user.setPinyin(pinyinName);
        		}
        		if (!TextUtils.isEmpty(pinyinName)) {
        			pinyinName = pinyinName.substring(0, 1).toUpperCase();
        		}
        		user.setHeader(pinyinName);
        		map.put(id, user);
           }
        }
        return map;
    }

    /**
     * 根据role获取某role的朋友列表
     */
    public Map<String, UserEMC> findUsersByRole(String userId, String role) {
        Map<String, UserEMC> users = new HashMap<String, UserEMC>();

        StringBuffer sb = new StringBuffer();
        // Both belong and user_id are bound to userId. This selects friends saved for the current
        // user while excluding the user's own row.
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" and identity=? ");
        sb.append(" order by pinyin ");
        Cursor cursor = db.rawQuery(sb.toString(),
                new String[]{userId, userId, role});
        while (cursor.moveToNext()) {
            UserEMC user = new UserEMC();
            // The map is keyed by column 0, the friend id, while the username comes from column
            // 10. Column indexes follow the friends table order used by newFriend's insert.
            String id = String.valueOf(cursor.getInt(0));

            user.setUsername(cursor.getString(10));
            user.setNick(cursor.getString(1));
            user.setAvatar(cursor.getString(2));
            user.setPinyin(cursor.getString(6));
            user.setClassName(cursor.getString(15));
            user.setSchName(cursor.getString(14));
            user.setCellphone(cursor.getString(16));

            // The header falls back to pinyin computed from the name in column 1, and then only
            // its first letter is upper-cased, for example "zhang" -> "Z".
            String pinyinName = cursor.getString(6);
            if (TextUtils.isEmpty(pinyinName)) {
                pinyinName = Text_Util.getStringPinYin(cursor.getString(1));
            }
            if (!TextUtils.isEmpty(pinyinName)) {
                pinyinName = pinyinName.substring(0, 1).toUpperCase();
            }
            user.setHeader(pinyinName);
            users.put(id, user);
        }
        cursor.close();
        return users;
    }

    /**
     * 根据role获取某role的朋友列表2
     */
    public Map<String, UserEMC> findUsersByRole2(String userId, String role, String condition) {
        Map<String, UserEMC> users = new HashMap<String, UserEMC>();

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" and identity=? ");
        String[] args;
        // A non-null condition matches any class_name containing it. For example, "3" becomes
        // "%3%" and matches "Class 3". An empty string gives "%%", which matches every non-null
        // class_name.
        if (condition != null) {
            sb.append(" and class_name like ? ");
            args = new String[]{userId, userId, role, "%" + condition + "%"};
        } else {
            args = new String[]{userId, userId, role};
        }
        sb.append(" order by pinyin ");
        Cursor cursor = db.rawQuery(sb.toString(), args);
        while (cursor.moveToNext()) {
            UserEMC user = new UserEMC();
            String id = String.valueOf(cursor.getInt(0));

            user.setUsername(cursor.getString(10));
            user.setNick(cursor.getString(1));
            user.setAvatar(cursor.getString(2));
            user.setPinyin(cursor.getString(6));
            user.setClassName(cursor.getString(15));
            user.setSchName(cursor.getString(14));
            user.setCellphone(cursor.getString(16));

            // Unlike findUsersByRole, a computed pinyin is used whole as the header, for example
            // "lihua" stays "lihua". Only a stored pinyin is cut to its upper-cased first letter.
            String pinyinName = cursor.getString(6);
            if (TextUtils.isEmpty(pinyinName)) {
                pinyinName = Text_Util.getStringPinYin(cursor.getString(1));
            } else {
                pinyinName = pinyinName.substring(0, 1).toUpperCase();
            }
            user.setHeader(pinyinName);
            users.put(id, user);
        }
        cursor.close();
        return users;
    }


    /**
     * 根据id获取学校管理人员列表
     */
    public List<Officer> getOfficers(String uid) {
        List<Officer> list = new ArrayList<Officer>();
        String sqlString = "select * from officer_info ";
        String[] args = {};
        // With a uid, only officers with that uid are returned; with null, there is no WHERE
        // clause and no arguments.
        if (uid != null) {
            sqlString += " where uid=?";
            args = new String[]{uid};
        }
        Cursor c = db.rawQuery(sqlString, args);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Officer officer = new Officer();
            // Column indexes 0 to 10 follow the officer_info order written by
            // OfficerDAO.addOfficer.
            officer.setId(c.getInt(0));
            officer.setUid(c.getInt(1));
            officer.setName(c.getString(2));
            officer.setName_pinyin(c.getString(3));
            officer.setMobileNumber(c.getString(4));
            officer.setAvatar(c.getString(5));
            officer.setOrgId(c.getString(6));
            officer.setOrgName(c.getString(7));
            officer.setDepartId(c.getString(8));
            officer.setDepartName(c.getString(9));
            officer.setJobs(c.getString(10));

            list.add(officer);
        }
        c.close();
        return list;
    }

    /**
     * 删除该账号下的好友列表
     */
    public void deleteFriends() {
        // Removes every row in friends, whatever its belong value.
        db.execSQL("delete from friends");
    }

    /**
     * 存储新好友
     */
    public void newFriend(Friend info, String userid) {
        // A friend counts as present when its id is already stored under this userid as belong.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM friends WHERE user_id=? and belong=?",
                new String[]{String.valueOf(info.id), userid});
        if (cursor.getCount() == 0) {
            // Positional insert of 17 values in table column order. The owner userid goes into the
            // sixth column.
            db.execSQL(
                    "INSERT INTO friends VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)",
                    new Object[]{info.id, info.name, info.headurl,
                            info.remark, info.classId, userid,
                            info.pinyin_name, info.identity, info.isfriend,
                            info.guid, info.username, info.headurl_small,
                            info.headurl_large, info.schId, info.schName,
                            info.className, info.cellphone});
        } else {
            // The update matches on user_id and does not touch identity, isfriend or username, so
            // those keep their inserted values.
            db.execSQL("update friends set name=?, photo=?, remark=?, class_id=?, pinyin=?, guid=?, photo_small=?,photo_large=?, sch_id=?, sch_name=?, class_name=? ,cellphone=? where user_id=?",
                    new Object[]{info.name, info.headurl,
                            info.remark, info.classId, info.pinyin_name,
                            info.guid, info.headurl_small,
                            info.headurl_large, info.schId, info.schName,
                            info.className, info.cellphone, info.id});
        }
        cursor.close();
    }

}
