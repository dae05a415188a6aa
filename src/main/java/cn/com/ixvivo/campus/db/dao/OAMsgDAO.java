/*
 * Saves an OA message into oa_web only when no row with the same id and belong exists.
 */
package cn.com.ixvivo.campus.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import cn.com.ixvivo.campus.db.entity.OANews;

public class OAMsgDAO extends DAO {

	public long saveOAMsg(OANews oa) {
		long flag = 0;

		// 用id和belong属性判断消息是否重复
		String select = "select id from oa_web where id = ? and belong = ? ";
		Cursor cursor = db.rawQuery(select, new String[] {
				String.valueOf(oa.getId()), String.valueOf(oa.getBelong()) });

		int count = cursor.getCount();
		cursor.close();
		// Returns 0 for a duplicate. Otherwise it returns insert's result: the new row id, or -1
		// on failure.
		if (count > 0) {
			flag = 0;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("author", oa.getAuthor());
			cv.put("created_at", oa.getCreatedAt());
			cv.put("look", oa.getLook());
			cv.put("id", oa.getId());
			cv.put("msg_type", oa.getMsgType());
			cv.put("title", oa.getTitle());
			cv.put("url", oa.getUrl());
			cv.put("read", oa.getRead());
			cv.put("belong", oa.getBelong());

			flag = db.insert("oa_web", null, cv);
		}
		return flag;
	}
}
