/*
 * Stores a letter only when no row has its id and belong, and returns the insert result.
 */
package cn.com.ixvivo.campus.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import cn.com.ixvivo.campus.db.entity.Letter;

public class LetterDAO extends DAO {

	public long saveLetter(Letter letter) {
        long flag = 0;
        //用id和belong属性判断消息是否重复
        String select = "select id from letter where id = ? and belong = ? ";
        Cursor c = db.rawQuery(select, new String[]{String.valueOf(letter.getId()), String.valueOf(letter.getBelong())});
        int count = c.getCount();
        c.close();
        // A duplicate returns 0, which separates it from a new row id and from the -1 that insert
        // returns on failure.
        if (count > 0) {
            flag = 0;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("author_avatar", letter.getAuthorAvatarUrl());
            cv.put("author_id", letter.getAuthorId());
            cv.put("author_name", letter.getAuthorName());
            cv.put("message", letter.getMessage());
            cv.put("created_time", letter.getCreateTime());
            cv.put("id", letter.getId());
            cv.put("update_time", letter.getUpdateTime());
            cv.put("read", letter.getRead());
            cv.put("belong", letter.getBelong());
            flag = db.insert("letter", null, cv);
        }
        return flag;
    }
}
