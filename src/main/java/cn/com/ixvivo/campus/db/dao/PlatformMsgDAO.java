/*
 * Saves a platform message into platform_web only when no row with the same id and belong exists.
 */
package cn.com.ixvivo.campus.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import cn.com.ixvivo.campus.db.entity.PlatformNews;

public class PlatformMsgDAO extends DAO {

	public long savePlatformMsg(PlatformNews pn) {
		long flag = 0;

		// 用id和belong属性判断消息是否重复
		String select = "select id from platform_web where id = ? and belong = ? ";
		Cursor cursor = db.rawQuery(select, new String[] {
				String.valueOf(pn.getId()), String.valueOf(pn.getBelong()) });
		// When the cursor is null, nothing is inserted and 0 is returned.
		if (cursor != null) {
			// The count is read before close, because a closed cursor can no longer be queried.
			int count = cursor.getCount();
			cursor.close();
			if (cursor != null && count > 0) {
				flag = 0;
			} else {
				ContentValues cv = new ContentValues();
				cv.put("author", pn.getAuthor());
				cv.put("created_at", pn.getCreatedAt());
				cv.put("id", pn.getId());
				cv.put("description", pn.getDescription());
				cv.put("msg_type", pn.getMsgType());
				cv.put("pic_url", pn.getPicUrl());
				cv.put("title", pn.getTitle());
				cv.put("url", pn.getUrl());
				cv.put("read", pn.getRead());
				cv.put("parent_id", pn.getParentId());
				cv.put("belong", pn.getBelong());

				// Returns the new row id, or -1 when insert fails. A duplicate returns 0.
				flag = db.insert("platform_web", null, cv);
			}
		}
		return flag;
	}

}
