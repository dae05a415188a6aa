/*
 * Reads and writes the app's local SQLite data: text messages, friends and contacts, class and
 * school posts, album entries, attendance, multimedia notices, activities with their posts and
 * notifications, class zones, officers, OA and platform news, and letters. The constructor opens
 * one writable database through DbHelper, and every method runs raw SQL or ContentValues calls on
 * that shared handle until closeDB releases it. Save methods first query for an existing row, then
 * insert, or for some tables update, so each record is stored once per key. Readers map each row
 * into an entity by column position, or by column name for OA, platform and letter rows. Several
 * list readers mark rows read before returning them, and the activity methods limit their queries
 * to the signed-in user taken from BaseApplication.
 */
package cn.com.ixvivo.campus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.db.entity.ActiveNotification;
import cn.com.ixvivo.campus.db.entity.ActivePost;
import cn.com.ixvivo.campus.db.entity.Author;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.db.entity.Officer;
import cn.com.ixvivo.campus.db.entity.OANews;
import cn.com.ixvivo.campus.db.entity.PlatformNews;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePost;
import cn.com.ixvivo.campus.user.MyAlbum;
import cn.com.ixvivo.campus.db.entity.User;
import cn.com.ixvivo.campus.util.Text_Util;

import cn.com.ixvivo.campus.db.entity.UserEMC;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager {
	/**
	 * Log tag for the debug messages written when a cursor comes back null in the OA, platform,
	 * letter and count readers.
	 */
	private static final String TAG = "DbManager";
	/**
	 * Empty argument and parameter-type arrays handed to reflection in closeDB, so it looks up and
	 * calls the no-argument close method.
	 */
	private static final Object[] NULL_OBJ = new Object[] { };
	private static final Class[] NULL_CLS = new Class[] { };

	/**
	 * Set once in the constructor and shared by every query and update in this class; closeDB is
	 * the only place that releases it.
	 */
	protected SQLiteDatabase db;

	/**
	 * Each instance creates its own DbHelper and keeps the writable database it returns, so the
	 * handle is ready before any other method runs.
	 */
	public DbManager(Context context) {
		db = ((new DbHelper(context)).getWritableDatabase());
	}

	/**
	 * Returns one conversation summary per contact for the owner and content type. GROUP BY
	 * linkman, content_type collapses each contact's messages into a single row; with no aggregate
	 * in the select, SQLite fills the other columns from one row of each group, and the groups are
	 * then sorted newest first by time.
	 */
	public ArrayList<Sms> findSmsByType(String user, int type) {
		ArrayList<Sms> rtv = new ArrayList<Sms>();

		/** SQL查询sql语句 */
		String sqlStr = "SELECT * FROM sms WHERE belong=? and content_type=?  GROUP BY linkman,content_type ORDER BY time DESC";
		Cursor c = db.rawQuery(sqlStr, new String[] {user, String.valueOf(type)});

		/** 遍历每个Sms */
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			// Columns are read by position, so index has to advance in the sms table's column
			// order, which is also the order newSms binds: linkman, linkman_name, type, time,
			// content, read, belong, send_state, uid, content_type, size.
			int index = 0;
			/** 实例化Sms */
			Sms mSms = new Sms();
			/** 获取各字段值 */
			mSms.linkman = c.getString(index++);
			mSms.linkman_name = c.getString(index++);
			mSms.type = c.getInt(index++);
			mSms.time = c.getLong(index++);
			mSms.content = c.getString(index++);
			// The read flag is stored as an integer; only 1 becomes true, while 0 or NULL become
			// false.
			mSms.read = c.getInt(index++) == 1;
			mSms.belong = c.getString(index++);
			mSms.send_state = c.getInt(index++);
			mSms.uid = c.getString(index++);
			mSms.content_type= c.getInt(index++);
			mSms.size = c.getInt(index++);
			rtv.add(mSms);
		}
		c.close();
		return rtv;
	}
	/**
	 * Marks every message of one content type owned by user_id as read, across all contacts at
	 * once.
	 */
	public void updateSmsReadState(String user_id, int type) {
		ContentValues cv = new ContentValues();
		cv.put("read", "1");

		/** 调用update修改该状态 */
		db.update("sms", cv, "belong=? and content_type=?", new String[] {user_id, String.valueOf(type)});
	}
	/**
	 * Opens one conversation: it first marks the owner's messages with this contact as read, then
	 * loads the contact's messages of the given type in ascending time order. Because the update
	 * runs before the select, the returned messages already carry read = true.
	 */
	public ArrayList<Sms> findSms(String user_id, String linkman, int type) {
		ArrayList<Sms> rtv = new ArrayList<Sms>();

		// The read update filters only on linkman and belong, so it clears unread messages of
		// every content type for this contact, not just the requested type.
		ContentValues cv = new ContentValues();
		cv.put("read", "1");

		/** 调用update修改该状态 */
		db.update("sms", cv, "linkman=? AND belong=?", new String[] {linkman, user_id});

		/** SQL查询sql语句 */
		String sqlStr = "SELECT * FROM sms WHERE linkman=? AND belong=? and content_type=? ORDER BY time";
		Cursor c = db.rawQuery(sqlStr, new String[] {linkman, user_id, String.valueOf(type)});

		/** 遍历每个Sms */
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			// Same positional column layout as findSmsByType.
			int index = 0;
			/** 实例化Sms */
			Sms mSms = new Sms();
			/** 获取各字段值 */
			mSms.linkman = c.getString(index++);
			mSms.linkman_name = c.getString(index++);
			mSms.type = c.getInt(index++);
			mSms.time = c.getLong(index++);
			mSms.content = c.getString(index++);
			mSms.read = c.getInt(index++) == 1;
			mSms.belong = c.getString(index++);
			mSms.send_state = c.getInt(index++);
			mSms.uid = c.getString(index++);
			mSms.content_type= c.getInt(index++);
			mSms.size = c.getInt(index++);

			rtv.add(mSms);
		}
		c.close();
		return rtv;
	}

	/**
	 * Appends a message with a positional INSERT, so the argument order has to follow the sms
	 * table's column order. send_state is always written as 0 and changed later by
	 * updateSmsSendState through uid. mSms.read is a Java boolean, which Android's SQLite binding
	 * stores as 1 or 0, matching the getInt == 1 test in the readers.
	 */
	public void newSms(Sms mSms) {
		Object[] args = new Object[] {mSms.linkman, mSms.linkman_name, mSms.type,
				mSms.time, mSms.content, mSms.read, mSms.belong, 0, mSms.uid,mSms.content_type,mSms.size};
		db.execSQL("INSERT INTO sms VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
	}

	/**
	 * Inserts an attendance record with ten positional values and no existence check; the order
	 * id, person_id, card_number, create time, update time, device_number, record_type,
	 * record_time, record_date, read is the one getLatestAttendance and getAllAttendance read back
	 * by index.
	 */
	public void newAttendance(Attendance attendance) {
		Object[] args = new Object[] {attendance.id, attendance.person_id, attendance.card_number,
				attendance.create_time, attendance.update_time, attendance.device_number,attendance.record_type,attendance.record_time,attendance.record_date,attendance.read};
		db.execSQL("insert into attendance values(?,?,?,?,?,?,?,?,?,?)", args);
	}

	/**
	 * Sets send_state on the rows whose uid matches; newSms always starts the value at 0.
	 */
	public void updateSmsSendState(String uid, int send_state) {
		Object[] args = new Object[] {send_state, uid};
		db.execSQL("update sms set send_state=? where uid=?", args);
	}

	/**
	 * Rewrites the time of the rows with this uid, which changes where the message sorts in
	 * findSms and findSmsByType.
	 */
	public void updateSmsSendTime(String uid, long time) {
		Object[] args = new Object[] {time, uid};
		db.execSQL("update sms set time=? where uid=?", args);
	}

	/** 插入一条用户记录 */
	public void newUser(User mUser) {
		/** 判断用户记录是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM user WHERE user_id=?",
				new String[] {mUser.userId});
		// The insert happens only when no row has this user_id; an existing row is left as it is,
		// so name and photo are not refreshed by this method.
		if (c.getCount() == 0) {
			db.execSQL("INSERT INTO user VALUES(?, ?, ?)",
					new Object[] {mUser.userId, mUser.name, mUser.photo});
		}
		c.close();
	}

	/** 插入一条好友信息记录 */
	public void newFriend(Friend mFriend, String user_id) {
		/** 判断好友信息是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM friends WHERE user_id=? and belong=?",
				new String[] {String.valueOf(mFriend.id), user_id});
		// The existence check uses both user_id and belong, so the same person can have a separate
		// row under each owner.
		if (c.getCount() == 0) {
			// Sixteen positional values in friends column order: id, name, photo, remark,
			// class_id, belong, pinyin, identity, isfriend, guid, username, photo_small,
			// photo_large, sch_id, sch_name, class_name. The friend readers fetch fields back by
			// exactly these indexes.
			db.execSQL("INSERT INTO friends VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",//16
					new Object[] {mFriend.id, mFriend.name, mFriend.headurl, mFriend.remark, mFriend.classId, user_id, mFriend.pinyin_name,
							mFriend.identity, mFriend.isfriend, mFriend.guid, mFriend.username, mFriend.headurl_small, mFriend.headurl_large,
							mFriend.schId, mFriend.schName, mFriend.className});
		} else {
			// The update matches on user_id alone, so it rewrites this person's rows under every
			// belong value, and it leaves identity, isfriend and username unchanged.
			db.execSQL("update friends set name=?, photo=?, remark=?, class_id=?, pinyin=?, guid=?, photo_small=?," +
							"photo_large=?, sch_id=?, sch_name=?, class_name=? where user_id=?",//12
					new Object[]{mFriend.name, mFriend.headurl, mFriend.remark, mFriend.classId, mFriend.pinyin_name,
							mFriend.guid, mFriend.headurl_small, mFriend.headurl_large,
							mFriend.schId, mFriend.schName, mFriend.className, mFriend.id});
		}
		c.close();
	}

	public void newClasszonePost(ClasszonePost post) {
		/** 判断该动态是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM classzone_posts WHERE id=?",
				new String[] {post.id});
		// Insert writes eight columns: id, class id, message, the two timestamps, comments, likes
		// and photos, which getClasszonePost and getClasszonePosts read back at indexes 0 to 7.
		if (c.getCount() == 0) {
			db.execSQL("INSERT INTO classzone_posts VALUES(?, ?, ?, ?, ?, ?, ?,?)",
					new Object[] {post.id, post.classId, post.message, post.createTime, post.updateTime, post.comments, post.likes, post.photos});
		} else {
			// An existing post keeps its class id and timestamps; only message, comments, likes
			// and photos are replaced.
			db.execSQL("update classzone_posts set message=?, comments=?, likes=?, photos=? where id=? ",
					new Object[]{post.message, post.comments, post.likes, post.photos, post.id});
		}
		c.close();
	}

	public void newSchoolzonePost(SchoolzonePost post) {
		/** 判断该动态是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM school_posts WHERE id=?",
				new String[] {post.id});
		// Same upsert pattern as newClasszonePost; the school id goes into the second column,
		// which getSchoolzonePosts and getSchoolzonesLatestTime filter under the name class_id.
		if (c.getCount() == 0) {
			db.execSQL("INSERT INTO school_posts VALUES(?, ?, ?, ?, ?, ?, ?,?)",
					new Object[] {post.id, post.schoolId, post.message, post.createTime, post.updateTime, post.comments, post.likes, post.photos});
		} else {
			db.execSQL("update school_posts set message=?, comments=?, likes=?, photos=? where id=? ",
					new Object[]{post.message, post.comments, post.likes, post.photos, post.id});
		}
		c.close();
	}

	public void newMyAlbum(MyAlbum article) {
		Cursor c=db.rawQuery("select * from my_albums where id=?",new String[] {article.id});
		// Eleven positional values: id, person id, message, comments, likes, photos, date, create
		// time, update time, title, category, matching the indexes getMyAlbums reads. The update
		// keeps person, date and timestamps and replaces the rest.
		if(c.getCount()==0){
			db.execSQL("insert into my_albums values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{article.id, article.personid, article.message, article.comments, article.likes, article.photos,
					article.date, article.createTime, article.updateTime, article.title, article.category});
		}else{
			db.execSQL("update my_albums set message=?,comments=?,likes=?,photos=?,title=?, category=? where id=?", new Object[]{article.message, article.comments, article.likes, article.photos, article.title, article.category,article.id});
		}
		c.close();

	}

	public void deleteClasszonePost(String id) {
		Cursor c=db.rawQuery("SELECT * FROM classzone_posts WHERE id=?",new String[] {id});
		// The delete is issued only when the lookup finds the post; a missing id leaves the table
		// unchanged.
		if (c.getCount()!=0) {
			db.execSQL("delete from classzone_posts where id=?",new Object[]{id});
		}
		c.close();
	}

	public void deleteSchoolzonePost(String id) {
		Cursor c=db.rawQuery("SELECT * FROM school_posts WHERE id=?",new String[] {id});
		if (c.getCount()!=0) {
			db.execSQL("delete from school_posts where id=?",new Object[]{id});
		}
		c.close();
	}

	public void deleteArticle(String id) {
		// Deletes an album entry by id with no prior lookup; an unknown id removes nothing.
		db.execSQL("delete from my_albums where id=?",new Object[]{id});
	}

	public void deleteSmsByUser(String linkman) {
		// Removes only plain-SMS content for this contact and only the signed-in user's copy:
		// belong comes from BaseApplication and content_type is fixed to Sms.ContentType.Sms, so
		// messages of other content types with the same contact remain.
		db.execSQL("delete from sms where linkman=? and belong=? and content_type=?",new Object[]{linkman, BaseApplication.getCampus().getUserId(), Sms.ContentType.Sms.getValue()});
	}

	public void updateClasszonePostComments(String id, String comments) {
		// comments is kept as one string per post and is replaced whole by this call rather than
		// appended to.
		db.execSQL("update classzone_posts set comments=? where id=? ",
				new Object[]{comments, id});
	}

	public void updateSchoolzonePostComments(String id, String comments) {
		db.execSQL("update school_posts set comments=? where id=? ",
				new Object[]{comments, id});
	}

	/**
	 * likes is kept as one string per post and is replaced whole.
	 */
	public void updateClasszonePostLikes(String id, String likes) {
		db.execSQL("update classzone_posts set likes=? where id=? ",
				new Object[]{likes, id});
	}

	public void updateSchoolzonePostLikes(String id, String likes) {
		db.execSQL("update school_posts set likes=? where id=? ",
				new Object[]{likes, id});
	}

	public ClasszonePost getClasszonePost(String id) {
		/** 根据ID查询动态 */
		Cursor c = db.rawQuery("SELECT * FROM classzone_posts WHERE id=?",
				new String[] {id});
		ClasszonePost rtv = null;
		// Returns null when no row matches; otherwise maps the first row by index in the layout
		// newClasszonePost writes.
		if (c!=null && c.getCount()>0) {
			c.moveToPosition(0);
			rtv=new ClasszonePost();
			rtv.id=c.getString(0);
			rtv.classId=c.getString(1);
			rtv.message=c.getString(2);
			rtv.createTime=c.getLong(3);
			rtv.updateTime=c.getLong(4);
			rtv.comments=c.getString(5);
			rtv.likes=c.getString(6);
			rtv.photos=c.getString(7);
			c.close();
		}
		return rtv;
	}

	public SchoolzonePost getSchoolzonePost(String id) {
		/** 根据ID查询动态 */
		Cursor c = db.rawQuery("SELECT * FROM school_posts WHERE id=?",
				new String[] {id});
		SchoolzonePost rtv = null;
		// Same mapping as getClasszonePost, with the second column read as the school id.
		if (c!=null && c.getCount()>0) {
			c.moveToPosition(0);
			rtv=new SchoolzonePost();
			rtv.id=c.getString(0);
			rtv.schoolId=c.getString(1);
			rtv.message=c.getString(2);
			rtv.createTime=c.getLong(3);
			rtv.updateTime=c.getLong(4);
			rtv.comments=c.getString(5);
			rtv.likes=c.getString(6);
			rtv.photos=c.getString(7);
			c.close();
		}
		return rtv;
	}

	/**
	 * class_id is bound as an int and matched by user_id alone, so the change applies under every
	 * owner.
	 */
	public void updateFriendClass(int class_id, String user_id) {
		/** 更新好友所在班级 */
		db.execSQL("update friends set class_id=? where user_id=? ",
				new Object[] {class_id, user_id});
	}

	/**
	 * Matches on user_id alone, so every owner's row for this person gets the new pinyin, which
	 * changes sort order in the friend lists.
	 */
	public void updateFriendPinYin(String pinyin_name, String user_id) {
		/** 更新好友拼音 */
		db.execSQL("update friends set pinyin=? where user_id=?",
				new Object[] {pinyin_name, user_id});
	}

	/** 根据ID找出一个用户,用来发短信显示名字和头像 */
	public User findUser(String user_id) {
		// Returns null for an unknown user; the three columns are read in the order newUser
		// inserts them: user_id, name, photo.
		User user = null;
		/** 生成SQL查询sql语句 */
		Cursor c = db.rawQuery("SELECT * FROM user WHERE user_id=?",
				new String[] {user_id});
		/** 判断用户信息是否存在 */
		if (c != null && c.getCount() > 0) {
			c.moveToPosition(0);
			int index = 0;
			/** 实例化一个User类 */
			user = new User();
			/** 获取各字段值 */
			user.userId = c.getString(index++);
			user.name = c.getString(index++);
			user.photo = c.getString(index++);
			c.close();
		}
		return user;
	}
	/**
	 * Lists the owner's confirmed friends: isfriend has to be 'Y', and user_id<>? with belong
	 * bound a second time drops the owner's own entry. Results are sorted by the pinyin column for
	 * alphabetical display.
	 */
	public List<Friend> findFriends(String belong) {
		List<Friend> Friends = new ArrayList<Friend>();
		/** 生成SQL查询sql语句 */
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
		sb.append("order by pinyin ");
		Cursor c = db.rawQuery(sb.toString(), new String[] {belong, belong});
		// Indexes 5 (belong) and 8 (isfriend) are not copied, since the where clause already fixes
		// both for every row returned.
		for (int i = 0; i < c.getCount(); i++) {
			/** 遍历本地数据库的好友  */

			c.moveToPosition(i);
			/** 实例化一个Friend类 */
			Friend mFriend = new Friend();
			/** 获取各字段值 */
			mFriend.id = c.getInt(0);
			mFriend.name = c.getString(1);
			mFriend.headurl = c.getString(2);
			mFriend.remark = c.getString(3);
			mFriend.classId = c.getInt(4);
			mFriend.pinyin_name = c.getString(6);
			mFriend.identity = c.getString(7);
			mFriend.guid = c.getString(9);
			mFriend.username = c.getString(10);
			mFriend.headurl_small = c.getString(11);
			mFriend.headurl_large = c.getString(12);
			mFriend.schId = c.getInt(13);
			mFriend.schName = c.getString(14);
			mFriend.className = c.getString(15);
			Friends.add(mFriend);
		}
		c.close();
		return Friends;
	}

	/**
	 * 根据角色identity查找好友
	 */
	public List<Friend> findFriendsByRole(String belong, String identity) {
		// Same filter as findFriends plus an exact match on identity, which is the third bound
		// value.
		List<Friend> Friends = new ArrayList<Friend>();
		/** 生成SQL查询sql语句 */
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
		sb.append(" and identity=? ");
		sb.append(" order by pinyin ");
		Cursor c = db.rawQuery(sb.toString(), new String[] {belong, belong, identity});
		for (int i = 0; i < c.getCount(); i++) {
			/** 遍历本地数据库的好友  */

			c.moveToPosition(i);
			/** 实例化一个Friend类 */
			Friend mFriend = new Friend();
			/** 获取各字段值 */
			mFriend.id = c.getInt(0);
			mFriend.name = c.getString(1);
			mFriend.headurl = c.getString(2);
			mFriend.remark = c.getString(3);
			mFriend.classId = c.getInt(4);
			mFriend.pinyin_name = c.getString(6);
			mFriend.identity = c.getString(7);
			mFriend.guid = c.getString(9);
			mFriend.username = c.getString(10);
			mFriend.headurl_small = c.getString(11);
			mFriend.headurl_large = c.getString(12);
			mFriend.schId = c.getInt(13);
			mFriend.schName = c.getString(14);
			mFriend.className = c.getString(15);
			Friends.add(mFriend);
		}
		c.close();
		return Friends;
	}

	/**
	 * 根据角色identity查找好友
	 */
	public Map<String, UserEMC> findUsersByRole(String belong, String identity) {

		// Builds UserEMC contacts keyed by the friend id as text. A HashMap does not keep the
		// pinyin order of the query; findUserListByRole returns the same contacts in that order.
		Map<String, UserEMC> users = new HashMap<String, UserEMC>();
		/** 生成SQL查询sql语句 */
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
		sb.append(" and identity=? ");
		sb.append(" order by pinyin ");
		Cursor c = db.rawQuery(sb.toString(), new String[] {belong, belong, identity});
		while (c.moveToNext()) {
			UserEMC user = new UserEMC();
			// The integer id is turned into text so it can serve both as the contact's username
			// and as the map key.
			String id = String.valueOf(c.getInt(0));
			user.setUsername(id);
			user.setNick(c.getString(1));
			user.setAvatar(c.getString(2));
			user.setPinyin(c.getString(6));
			user.setClassName(c.getString(15));
			user.setSchName(c.getString(14));
			// The header is the grouping initial: a stored pinyin such as "zhangsan" becomes "Z";
			// when pinyin is empty, the name is passed to Text_Util.getStringPinYin and that
			// result is used whole.
			String pingYinName = c.getString(6);
			if (TextUtils.isEmpty(pingYinName)) {
				pingYinName = Text_Util.getStringPinYin(c.getString(1));
			} else {
				pingYinName = pingYinName.substring(0,1).toUpperCase();
			}
			user.setHeader(pingYinName);
			users.put(id, user);
		}
		c.close();
		return users;
	}
	/**
	 * Same mapping as findUsersByRole, but into a list, so the pinyin order from the query is
	 * kept.
	 */
	public List<UserEMC> findUserListByRole(String belong, String identity) {

		List<UserEMC> users = new ArrayList<UserEMC>();
		/** 生成SQL查询sql语句 */
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
		sb.append(" and identity=? ");
		sb.append(" order by pinyin ");
		Cursor c = db.rawQuery(sb.toString(), new String[] {belong, belong, identity});
		while (c.moveToNext()) {
			UserEMC user = new UserEMC();
			String id = String.valueOf(c.getInt(0));
			user.setUsername(id);
			user.setNick(c.getString(1));
			user.setAvatar(c.getString(2));
			user.setPinyin(c.getString(6));
			user.setClassName(c.getString(15));
			user.setSchName(c.getString(14));
			String pingYinName = c.getString(6);
			if (TextUtils.isEmpty(pingYinName)) {
				pingYinName = Text_Util.getStringPinYin(c.getString(1));
			} else {
				pingYinName = pingYinName.substring(0,1).toUpperCase();
			}
			user.setHeader(pingYinName);
			users.add(user);
		}
		c.close();
		return users;
	}

	/**
	 * Same mapping as findUsersByRole without the identity filter, so it covers every confirmed
	 * friend of the owner except the owner.
	 */
	public Map<String, UserEMC> findAllUsers(String belong) {
		Map<String, UserEMC> users = new HashMap<String, UserEMC>();
		/** 生成SQL查询sql语句 */
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
		sb.append(" order by pinyin ");
		Cursor c = db.rawQuery(sb.toString(), new String[] {belong, belong});
		while (c.moveToNext()) {
			UserEMC user = new UserEMC();
			String id = String.valueOf(c.getInt(0));
			user.setUsername(id);
			user.setNick(c.getString(1));
			user.setAvatar(c.getString(2));
			user.setPinyin(c.getString(6));
			user.setClassName(c.getString(15));
			user.setSchName(c.getString(14));
			String pingYinName = c.getString(6);
			if (TextUtils.isEmpty(pingYinName)) {
				pingYinName = Text_Util.getStringPinYin(c.getString(1));
			} else {
				pingYinName = pingYinName.substring(0,1).toUpperCase();
			}
			user.setHeader(pingYinName);
			users.put(id, user);
		}
		c.close();
		return users;
	}


	/**
	 * Unlike the other friend lists, this query has no isfriend test, no self-exclusion and no
	 * order by, so it returns every stored row of the class for the owner in table order.
	 */
	public List<Friend> findFriends(int class_id, String belong) {
		List<Friend> Friends = new ArrayList<Friend>();
		/** 生成SQL查询sql语句 */
		Cursor c = db.rawQuery("SELECT * FROM friends WHERE class_id=? and belong=?",
				new String[] {String.valueOf(class_id), belong});
		for (int i = 0; i < c.getCount(); i++) {
			/** 遍历本地数据库的好友  */

			c.moveToPosition(i);
			/** 实例化一个Friend类 */
			Friend mFriend = new Friend();
			/** 获取各字段值 */
			mFriend.id = c.getInt(0);
			mFriend.name = c.getString(1);
			mFriend.headurl = c.getString(2);
			mFriend.remark = c.getString(3);
			mFriend.classId = c.getInt(4);
			mFriend.pinyin_name = c.getString(6);
			mFriend.identity = c.getString(7);
			mFriend.guid = c.getString(9);
			mFriend.username = c.getString(10);
			mFriend.headurl_small = c.getString(11);
			mFriend.headurl_large = c.getString(12);
			mFriend.schId = c.getInt(13);
			mFriend.schName = c.getString(14);
			mFriend.className = c.getString(15);
			Friends.add(mFriend);
		}
		c.close();
		return Friends;
	}

	public Friend findFriend(String friend_id, String belong) {
		// Never returns null: when no row matches, the caller gets a Friend with default field
		// values, so absence shows only through those defaults.
		Friend mFriend = new Friend();
		/** 生成SQL查询sql语句 */
		Cursor c = db.rawQuery("SELECT * FROM friends WHERE user_id=? and belong=?",
				new String[] {friend_id, belong});
		if (c != null && c.getCount() > 0) {
			c.moveToPosition(0);

			/** 获取各字段值 */
			mFriend.id = c.getInt(0);
			mFriend.name = c.getString(1);
			mFriend.headurl = c.getString(2);
			mFriend.remark = c.getString(3);
			mFriend.classId = c.getInt(4);
			mFriend.pinyin_name = c.getString(6);
			mFriend.identity = c.getString(7);
			mFriend.guid = c.getString(9);
			mFriend.username = c.getString(10);
			mFriend.headurl_small = c.getString(11);
			mFriend.headurl_large = c.getString(12);
			mFriend.schId = c.getInt(13);
			mFriend.schName = c.getString(14);
			mFriend.className = c.getString(15);
			c.close();
		}
		return mFriend;
	}

	/**
	 * Returns one message per date for the owner and type, newest first, as an index of days; the
	 * overload taking a date then loads one day. Before reading, it marks as read the sms rows
	 * whose content_type equals msgType, so the sms content type and the multimedia msgtype share
	 * values.
	 */
	public ArrayList<MultimediaMsg> getMultimediaMsg(String jid, int msgType) {
		ArrayList<MultimediaMsg> rtv = new ArrayList<MultimediaMsg>();
		String sqlStr="update sms set read=1 where content_type=? and belong = ?";
		db.execSQL(sqlStr, new String[] { String.valueOf(msgType), jid });
		// GROUP BY date collapses each day to a single row, whose other columns SQLite takes from
		// one of that day's messages.
		Cursor c = db.rawQuery("select * from multimedia_msg where msgtype=? and belong=? group by date order by time desc", new String[]{String.valueOf(msgType), jid});
		MultimediaMsg msg;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			msg = new MultimediaMsg();
			// Column layout 0 to 14: id, linkman, linkman_name, type, msgtype, time, date,
			// content_text, content_photo, content_voice, content_video, read, belong, classId,
			// className, the same order newMultimediaMsg inserts.
			msg.id = c.getString(0);
			msg.linkman = c.getString(1);
			msg.linkman_name = c.getString(2);
			msg.type = c.getInt(3);
			msg.msgtype = c.getInt(4);
			msg.time = c.getString(5);
			msg.date = c.getString(6);
			msg.content_text = c.getString(7);
			msg.content_photo = c.getString(8);
			msg.content_voice = c.getString(9);
			msg.content_video = c.getString(10);
			msg.read = c.getInt(11);
			msg.belong = c.getString(12);
			msg.classId = c.getString(13);
			msg.className = c.getString(14);


			rtv.add(msg);
		}
		c.close();
		return rtv;
	}

	/**
	 * Returns the owner's newest message of one type, or null when none exists; unlike the list
	 * readers, it changes no read flags.
	 */
	public MultimediaMsg getLatestMultimediaMsg(String uid, int msgType) {
		MultimediaMsg rtv = null;
		Cursor c = db.rawQuery("select * from multimedia_msg where msgtype=? and belong=? order by time desc", new String[]{String.valueOf(msgType), uid});

		if (c.getCount()>0) {
			c.moveToPosition(0);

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
		}
		c.close();
		return rtv;
	}

	/**
	 * Returns the person's record with the largest record_time, or null when there is none; no
	 * read flag is touched.
	 */
	public Attendance getLatestAttendance(String uid) {
		Attendance rtv = null;
		Cursor c = db.rawQuery("select * from attendance where person_id=? order by record_time desc", new String[]{uid});

		if (c.getCount()>0) {
			c.moveToPosition(0);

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

	/**
	 * Marks all of the person's records read before the select, so every returned record has read
	 * = 1. Records are sorted by record_date and then by record_time within a day, both newest
	 * first.
	 */
	public ArrayList<Attendance> getAllAttendance(String uid) {
		ArrayList<Attendance> rtv = new ArrayList<Attendance>();
		String[] belong = new String[]{uid};
		String sqlStr="update attendance set read = 1 where person_id=?";
		db.execSQL(sqlStr, belong);
		Cursor c = db.rawQuery("select * from attendance where person_id=? order by record_date desc, record_time desc", belong);
		Attendance attendance;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			attendance = new Attendance();
			attendance.id = c.getString(0);
			attendance.person_id = c.getString(1);
			attendance.card_number = c.getString(2);
			attendance.create_time = c.getLong(3);
			attendance.update_time = c.getLong(4);
			attendance.device_number = c.getString(5);
			attendance.record_type = c.getInt(6);
			attendance.record_time = c.getLong(7);
			attendance.record_date = c.getString(8);
			attendance.read = c.getInt(9);
			rtv.add(attendance);
		}
		c.close();
		return rtv;
	}

	/**
	 * Clears unread flags in both sms (by content_type) and multimedia_msg (by msgtype) for the
	 * owner, then returns every message of the type newest first. Right after this call,
	 * countNewMutimediaMsgByType for the same owner and type counts zero.
	 */
	public ArrayList<MultimediaMsg> getAllMultimediaMsg(String jid, int msgType) {
		ArrayList<MultimediaMsg> rtv = new ArrayList<MultimediaMsg>();
		String sqlStr="update sms set read=1 where content_type=? and belong = ?";
		db.execSQL(sqlStr, new String[] { String.valueOf(msgType), jid });
		String sqlStr2="update multimedia_msg set read=1 where msgtype=? and belong = ?";
		db.execSQL(sqlStr2, new String[] { String.valueOf(msgType), jid });
		Cursor c = db.rawQuery("select * from multimedia_msg where msgtype=? and belong=? order by time desc", new String[]{String.valueOf(msgType), jid});
		MultimediaMsg msg;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			msg = new MultimediaMsg();
			msg.id = c.getString(0);
			msg.linkman = c.getString(1);
			msg.linkman_name = c.getString(2);
			msg.type = c.getInt(3);
			msg.msgtype = c.getInt(4);
			msg.time = c.getString(5);
			msg.date = c.getString(6);
			msg.content_text = c.getString(7);
			msg.content_photo = c.getString(8);
			msg.content_voice = c.getString(9);
			msg.content_video = c.getString(10);
			msg.read = c.getInt(11);
			msg.belong = c.getString(12);
			msg.classId = c.getString(13);
			msg.className = c.getString(14);


			rtv.add(msg);
		}
		c.close();
		return rtv;
	}

	/**
	 * Loads one day's messages; date has to equal the stored date text exactly, as it appears in
	 * the date field of the grouped list. No read flags change here.
	 */
	public ArrayList<MultimediaMsg> getMultimediaMsg(String jid, int msgType, String date) {
		ArrayList<MultimediaMsg> rtv = new ArrayList<MultimediaMsg>();
		Cursor c = db.rawQuery("select * from multimedia_msg where msgtype=? and belong=? and date=? order by time desc", new String[]{String.valueOf(msgType), jid, date});
		MultimediaMsg msg;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			msg = new MultimediaMsg();
			msg.id = c.getString(0);
			msg.linkman = c.getString(1);
			msg.linkman_name = c.getString(2);
			msg.type = c.getInt(3);
			msg.msgtype = c.getInt(4);
			msg.time = c.getString(5);
			msg.date = c.getString(6);
			msg.content_text = c.getString(7);
			msg.content_photo = c.getString(8);
			msg.content_voice = c.getString(9);
			msg.content_video = c.getString(10);
			msg.read = c.getInt(11);
			msg.belong = c.getString(12);
			msg.classId = c.getString(13);
			msg.className = c.getString(14);


			rtv.add(msg);
		}
		c.close();
		return rtv;
	}

	/**
	 * All posts of one class, newest create_at first, with no paging.
	 */
	public ArrayList<ClasszonePost> getClasszonePosts(String classId) {
		ArrayList<ClasszonePost> rtv = new ArrayList<ClasszonePost>();
		Cursor c = db.rawQuery("select * from classzone_posts where class_id=? order by create_at desc", new String[]{classId});
		ClasszonePost msg;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			msg = new ClasszonePost();
			msg.id = c.getString(0);
			msg.classId = c.getString(1);
			msg.message = c.getString(2);
			msg.createTime = c.getLong(3);
			msg.updateTime = c.getLong(4);
			msg.comments = c.getString(5);
			msg.likes = c.getString(6);
			msg.photos = c.getString(7);


			rtv.add(msg);
		}
		c.close();
		return rtv;
	}

	/**
	 * School posts keep the school id in the column named class_id, so that column is the one
	 * filtered with schoolId here.
	 */
	public ArrayList<SchoolzonePost> getSchoolzonePosts(String schoolId) {
		ArrayList<SchoolzonePost> rtv = new ArrayList<SchoolzonePost>();
		Cursor c = db.rawQuery("select * from school_posts where class_id=? order by create_at desc", new String[]{schoolId});
		SchoolzonePost msg;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			msg = new SchoolzonePost();
			msg.id = c.getString(0);
			msg.schoolId = c.getString(1);
			msg.message = c.getString(2);
			msg.createTime = c.getLong(3);
			msg.updateTime = c.getLong(4);
			msg.comments = c.getString(5);
			msg.likes = c.getString(6);
			msg.photos = c.getString(7);


			rtv.add(msg);
		}
		c.close();
		return rtv;
	}

	/**
	 * personid is bound as text; fields are read in the index layout newMyAlbum writes.
	 */
	public ArrayList<MyAlbum> getMyAlbums(int personid) {
		ArrayList<MyAlbum> rtv = new ArrayList<MyAlbum>();
		Cursor c = db.rawQuery("select * from my_albums where person_id=? order by create_at desc", new String[]{String.valueOf(personid)});
		MyAlbum myAlbum;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			myAlbum = new MyAlbum();
			myAlbum.id = c.getString(0);
			myAlbum.personid = c.getString(1);
			myAlbum.message = c.getString(2);
			myAlbum.comments = c.getString(3);
			myAlbum.likes = c.getString(4);
			myAlbum.photos = c.getString(5);
			myAlbum.date = c.getString(6);
			myAlbum.createTime = c.getLong(7);
			myAlbum.updateTime = c.getLong(8);
			myAlbum.title = c.getString(9);
			myAlbum.category = c.getString(10);

			rtv.add(myAlbum);
		}
		c.close();
		return rtv;
	}

	/**
	 * Returns null when no album entry has this id.
	 */
	public MyAlbum getMyAlbumById(String id) {
		MyAlbum rtv = null;
		Cursor c = db.rawQuery("select * from my_albums where id=?", new String[]{id});
		if (c.getCount()>0) {
			c.moveToPosition(0);

			rtv = new MyAlbum();
			rtv.id = c.getString(0);
			rtv.personid = c.getString(1);
			rtv.message = c.getString(2);
			rtv.comments = c.getString(3);
			rtv.likes = c.getString(4);
			rtv.photos = c.getString(5);
			rtv.date = c.getString(6);
			rtv.createTime = c.getLong(7);
			rtv.updateTime = c.getLong(8);
			rtv.title = c.getString(9);
			rtv.category = c.getString(10);

		}
		c.close();
		return rtv;
	}

	/**
	 * pageNo is zero-based: pageNo 2 with pageSize 10 gives limit 10 offset 20, so rows 21 to 30
	 * come back. Both numbers are ints joined into the SQL text rather than bound.
	 */
	public ArrayList<ClasszonePost> getClasszonePosts(String classId, int pageNo, int pageSize) {
		ArrayList<ClasszonePost> rtv = new ArrayList<ClasszonePost>();
		Cursor c = db.rawQuery("select * from classzone_posts where class_id=? order by create_at desc  limit " + pageSize + " offset " + pageNo * pageSize, new String[]{classId});
		ClasszonePost msg;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			msg = new ClasszonePost();
			msg.id = c.getString(0);
			msg.classId = c.getString(1);
			msg.message = c.getString(2);
			msg.createTime = c.getLong(3);
			msg.updateTime = c.getLong(4);
			msg.comments = c.getString(5);
			msg.likes = c.getString(6);
			msg.photos = c.getString(7);


			rtv.add(msg);
		}
		c.close();
		return rtv;
	}

	/**
	 * Same paging arithmetic as the class-post overload, applied to school posts stored under
	 * class_id.
	 */
	public ArrayList<SchoolzonePost> getSchoolzonePosts(String schoolId, int pageNo, int pageSize) {
		ArrayList<SchoolzonePost> rtv = new ArrayList<SchoolzonePost>();
		Cursor c = db.rawQuery("select * from school_posts where class_id=? order by create_at desc  limit " + pageSize + " offset " + pageNo * pageSize, new String[]{schoolId});
		SchoolzonePost msg;
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			msg = new SchoolzonePost();
			msg.id = c.getString(0);
			msg.schoolId = c.getString(1);
			msg.message = c.getString(2);
			msg.createTime = c.getLong(3);
			msg.updateTime = c.getLong(4);
			msg.comments = c.getString(5);
			msg.likes = c.getString(6);
			msg.photos = c.getString(7);


			rtv.add(msg);
		}
		c.close();
		return rtv;
	}

	/**
	 * Merges posts from several classes into one newest-first page. A null or empty list returns
	 * an empty result without querying.
	 */
	public ArrayList<ClasszonePost> getClasszonePosts(List<Classzone> classzones, int pageNo, int pageSize) {
		ArrayList<ClasszonePost> rtv = new ArrayList<ClasszonePost>();
		if (classzones != null && classzones.size() != 0) {
			ClasszonePost msg;

			// One placeholder per class, each followed by a comma: three classes give "?,?,?," and
			// substring removes the final comma before the query runs.
			StringBuilder sb = new StringBuilder();
			String[] args = new String[classzones.size()];
			for (int i = 0; i < classzones.size(); i++) {
				sb.append("?");
				sb.append(",");
				args[i] = classzones.get(i).id;
			}
			// Uses SQLite's "limit offset, count" form: pageNo 1 with pageSize 20 becomes limit
			// 20,20, skipping the first 20 rows and taking the next 20.
			Cursor c = db.rawQuery("select * from classzone_posts t where class_id in (" +
					sb.substring(0, sb.length()-1) + ") " +
					"order by t.create_at desc  limit " + pageNo * pageSize + "," + pageSize, args);
			for (int i=0;i<c.getCount();i++) {
				c.moveToPosition(i);
				msg = new ClasszonePost();
				msg.id = c.getString(0);
				msg.classId = c.getString(1);
				msg.message = c.getString(2);
				msg.createTime = c.getLong(3);
				msg.updateTime = c.getLong(4);
				msg.comments = c.getString(5);
				msg.likes = c.getString(6);
				msg.photos = c.getString(7);
				rtv.add(msg);
			}
			c.close();
		}
		return rtv;
	}


	/**
	 * Insert-only: a message already stored under the same id and owner is kept as it is, so later
	 * changes to it are not written. Every value, including type, msgtype and read, is bound as
	 * text.
	 */
	public void newMultimediaMsg(MultimediaMsg mMsg) {
		/** 判断消息是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM multimedia_msg WHERE id=? and belong=?",
				new String[] {mMsg.id, mMsg.belong});

		if (c.getCount() == 0) {
			/** Cursor的count为0，不存在该记录，进行插入动作 */
			/** 建立数据 */
			String[] args=new String[15];
			args[0]=mMsg.id;
			args[1]=mMsg.linkman;
			args[2]=mMsg.linkman_name;
			args[3]=String.valueOf(mMsg.type);
			args[4]=String.valueOf(mMsg.msgtype);
			args[5]=mMsg.time;
			args[6]=mMsg.date;
			args[7]=mMsg.content_text;
			args[8]=mMsg.content_photo;
			args[9]=mMsg.content_voice;
			args[10]=mMsg.content_video;
			args[11]= String.valueOf(mMsg.read);
			args[12]=mMsg.belong;
			args[13]=mMsg.classId;
			args[14]=mMsg.className;
			db.execSQL("INSERT INTO multimedia_msg VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					args);

		}
		c.close();
	}

	/**
	 * Newest time across homework and notice messages for the owner. max() always yields exactly
	 * one row, so moving to position 0 succeeds even when nothing matches; the column is then SQL
	 * NULL.
	 */
	public long getMultimediaMsgLatestTime(int uid) {
		/** SQL查询sql语句 */
		String sqlStr="SELECT max(time) FROM multimedia_msg WHERE belong=? AND msgtype in (?, ?)";
		Cursor c=db.rawQuery(sqlStr, new String[]{String.valueOf(uid),String.valueOf(MultimediaMsg.MsgType.HOMEWORK.getValue()),String.valueOf(MultimediaMsg.MsgType.NOTICE.getValue())});
		c.moveToPosition(0);
		long rtv=c.getLong(0);
		c.close();
		return rtv;
	}

	/**
	 * Largest create_at among the person's attendance records; the aggregate always returns one
	 * row.
	 */
	public long getAttendanceLatestTime(String person_id) {
		/** SQL查询sql语句 */
		String sqlStr="select max(create_at) from attendance where person_id=?";
		Cursor c=db.rawQuery(sqlStr, new String[]{person_id});
		c.moveToPosition(0);
		long rtv=c.getLong(0);
		c.close();
		return rtv;
	}

	/**
	 * Largest create_at among the person's album entries; uid is bound as text.
	 */
	public long getMyAlbumLatestTime(int uid) {
		/** SQL查询sql语句 */
		String sqlStr="select max(create_at) from my_albums where person_id=?";
		Cursor c=db.rawQuery(sqlStr, new String[]{String.valueOf(uid)});
		c.moveToPosition(0);
		long rtv=c.getLong(0);
		c.close();
		return rtv;
	}

	/**
	 * Largest create_at of school posts, found through the class_id column that holds the school
	 * id.
	 */
	public long getSchoolzonesLatestTime(String schoolID) {
		/** SQL查询sql语句 */
		String sqlStr="select max(create_at) from school_posts where class_id=?";
		Cursor c=db.rawQuery(sqlStr, new String[]{schoolID});
		c.moveToPosition(0);
		long rtv=c.getLong(0);
		c.close();
		return rtv;
	}

	/**
	 * Largest create_at of one class's posts; an empty class gives a NULL max in the single result
	 * row.
	 */
	public long getClasszonesLatestTime(String classID) {
		/** SQL查询sql语句 */
		String sqlStr="select max(create_at) from classzone_posts where class_id=?";
		Cursor c=db.rawQuery(sqlStr, new String[]{classID});
		c.moveToPosition(0);
		long rtv=c.getLong(0);
		c.close();
		return rtv;
	}

	/**
	 * Upserts an activity for one owner, found by id and belong. The insert binds all 29 columns
	 * as text in table order. Author name and avatar are read from active.author on both paths, so
	 * author has to be set before calling.
	 */
	public void saveActive(Active active) {
		/** 判断活动是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM active WHERE id=? and belong=?",
				new String[] {String.valueOf(active.id), String.valueOf(active.belong)});
		if (c.getCount() == 0) {
			/** Cursor的count为0，不存在该记录，进行插入动作 */
			/** 建立数据 */
			String[] arg = new String[29];
			arg[0] = String.valueOf(active.id);
			arg[1] = String.valueOf(active.author_id);
			arg[2] = active.author.name;
			arg[3] = active.author.avatar;
			arg[4] = active.description;
			arg[5] = String.valueOf(active.finished_at);
			arg[6] = String.valueOf(active.headcount);
			arg[7] = String.valueOf(active.joined_count);
			arg[8] = active.logo;
			arg[9] = String.valueOf(active.started_at);
			arg[10] = String.valueOf(active.submitted_count);
			arg[11] = active.title;
			arg[12] = String.valueOf(active.is_public);
			arg[13] = String.valueOf(active.comments_count);
			arg[14] = String.valueOf(active.a_type);
			arg[15] = String.valueOf(active.likes_count);
			arg[16] = active.ownerable_id;
			arg[17] = active.join_role;
			arg[18] = active.classzone_names;
			arg[19] = String.valueOf(active.school_id);
			arg[20] = active.school_name;
			// Booleans go in as "1" or "0" text here; getActive reads them back with getInt(...)
			// != 0.
			arg[21] = active.is_over ? "1" : "0";
			arg[22] = active.is_involved ? "1" : "0";
			arg[23] = String.valueOf(active.belong);
			arg[24] = active.summary;
			arg[25] = String.valueOf(active.created_at);
			arg[26] = String.valueOf(active.updated_at);
			arg[27] = String.valueOf(active.type);
			// New-content flag stored as 1 or 0; getActive and isNewContentActive treat only 1 as
			// new.
			arg[28] = String.valueOf(active.is_new_content ? 1 : 0);
			db.execSQL("INSERT INTO active VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					arg);
		} else {
			// The update matches on id only, not belong, so every owner's copy of this activity is
			// rewritten; belong and type are not changed. is_over and is_involved are bound as
			// Boolean objects here, stored as 1 or 0.
			db.execSQL("update active set author_id=?, author_name=?,author_avatar=?,description=?,finished_at=?,headcount=?,joined_count=?,logo=?,started_at=?,submitted_count=?,title=?,is_public=?,comments_count=?,a_type=?,likes_count=?,ownerable_id=?,join_role=?,classzone_names=?,school_id=?,school_name=?,is_over=?,is_involved=?,summary=?,create_at=?,updated_at=?,is_new_content=? where id=?",
					new Object[]{active.author_id,
							active.author.name,
							active.author.avatar,
							active.description,
							active.finished_at,
							active.headcount,
							active.joined_count,
							active.logo,
							active.started_at,
							active.submitted_count,
							active.title,
							active.is_public,
							active.comments_count,
							active.a_type,
							active.likes_count,
							active.ownerable_id,
							active.join_role,
							active.classzone_names,
							active.school_id,
							active.school_name,
							active.is_over,
							active.is_involved,
							active.summary,
							active.created_at,
							active.updated_at,
							active.is_new_content ? 1 : 0,
							active.id});
		}
		c.close();
	}

	/**
	 * Returns true only when a new row was inserted; an existing post is refreshed and false is
	 * returned.
	 */
	public boolean saveActivePost(ActivePost post) {
		boolean result = false;
		/** 判断活动帖子是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM active_posts WHERE id=?",
				new String[] {String.valueOf(post.id)});
		if (c.getCount() == 0) {
			result = true;
			/** Cursor的count为0，不存在该记录，进行插入动作 */
			/** 建立数据 */
			String[] arg=new String[18];
			arg[0]=String.valueOf(post.id);
			arg[1]=String.valueOf(post.activity_id);
			arg[2]=post.author_classzone_id;
			arg[3]=String.valueOf(post.author_id);
			arg[4]=post.author.name;
			arg[5]=post.author.avatar;
			arg[6]=String.valueOf(post.comments_count);
			arg[7]=post.text;
			arg[8]=String.valueOf(post.visits_count);
			arg[9]=String.valueOf(post.likes_count);
			arg[10]=String.valueOf(post.recommend_time);
			arg[11]=String.valueOf(post.created_at);
			arg[12]=String.valueOf(post.updated_at);
			// String.valueOf turns a null comment_str or like_str into the text "null" rather than
			// SQL NULL.
			arg[13]=String.valueOf(post.comment_str);
			arg[14]=String.valueOf(post.like_str);
			arg[15]=post.photosStr;
			// New posts start unread in column 16, which getUnreadActivePost and
			// getUnreadActivePostCount select on. The update path leaves read untouched, so a post
			// already marked read stays read.
			arg[16]=String.valueOf(0);
			arg[17]=post.author.role;
			db.execSQL("INSERT INTO active_posts VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					arg);

		} else {
			// Refreshes counts, text, recommend_time, updated_at and photos; author fields,
			// comment and like strings and the read flag keep their stored values.
			db.execSQL("update active_posts set comments_count=?,text=?,visits_count=?,likes_count=?,recommend_time=?,updated_at=?,photos=? where id=?",
					new Object[]{post.comments_count,
							post.text,
							post.visits_count,
							post.likes_count,
							post.recommend_time,
							post.updated_at,
							post.photosStr,
							post.id});
		}
		c.close();
		return result;
	}

	/**
	 * Insert-only, keyed by id and owner. The column list is named, so the value order here does
	 * not have to follow the table's physical order; unread is written as "1" or "0".
	 */
	public void saveActiveNotification(ActiveNotification notification) {
		/** 判断活动通知是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM active_message WHERE id=? and belong=?",
				new String[] {String.valueOf(notification.id), notification.belong});
		if (c.getCount() == 0) {
			/** Cursor的count为0，不存在该记录，进行插入动作 */
			/** 建立数据 */
			String[] arg = new String[13];
			arg[0] = String.valueOf(notification.id);
			arg[1] = String.valueOf(notification.recipient_id);
			arg[2] = notification.author.name;
			arg[3] = notification.author.avatar;
			arg[4] = String.valueOf(notification.target_id);
			arg[5] = notification.target_type;
			arg[6] = String.valueOf(notification.activity_id);
			arg[7] = String.valueOf(notification.unread ? 1 : 0);
			arg[8] = notification.type;
			arg[9] = notification.belong;
			arg[10] = String.valueOf(notification.created_at);
			arg[11] = String.valueOf(notification.updated_at);
			arg[12] = notification.comment_text;
			db.execSQL("INSERT INTO active_message(id,recipient_id,author_name,author_avatar,target_id,target_type,activity_id,unread,type,belong,created_at,updated_at, comment_text) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					arg);
		}
		c.close();
	}

	/**
	 * Counts by loading the full unread list and taking its size.
	 */
	public int getActiveUnreadNotificationCount(int activityId) {
		ArrayList<ActiveNotification> notificationList = getActiveUnreadNotifications(activityId);
		return notificationList.size();
	}

	/**
	 * Reads columns by position in the order recipient_id, target_id, target_type, unread, type,
	 * id, author_name, author_avatar, activity_id, belong, created_at, updated_at, comment_text.
	 * The named-column insert does not fix this order; it rests on how the active_message table is
	 * declared.
	 */
	public ArrayList<ActiveNotification> getActiveUnreadNotifications(int activityId) {
		ArrayList<ActiveNotification> rtv = new ArrayList<ActiveNotification>();
		Cursor c = db.rawQuery("select * from active_message where activity_id=? and belong = ? and unread=1 order by created_at desc", new String[] {String.valueOf(activityId), String.valueOf(BaseApplication.getCampus().getUserId())});
		if (c.getCount()>0) {
			for (int index = 0; index < c.getCount(); index++) {
				int subIndex = 0;
				c.moveToPosition(index);
				ActiveNotification notification = new ActiveNotification();
				notification.recipient_id = c.getInt(subIndex++);
				notification.target_id = c.getInt(subIndex++);
				notification.target_type = c.getString(subIndex++);
				notification.unread = c.getInt(subIndex++) == 1;
				notification.type = c.getString(subIndex++);
				notification.id = c.getInt(subIndex++);
				notification.author_name = c.getString(subIndex++);
				notification.author_avatar = c.getString(subIndex++);
				// The rebuilt Author takes recipient_id as its id, since no author id column is
				// read here.
				Author author = new Author();
				author.id = notification.recipient_id;
				author.name = notification.author_name;
				author.avatar = notification.author_avatar;
				notification.author = author;
				notification.activity_id = c.getInt(subIndex++);
				notification.belong = c.getString(subIndex++);
				notification.created_at = c.getLong(subIndex++);
				notification.updated_at = c.getLong(subIndex++);
				notification.comment_text = c.getString(subIndex++);
				rtv.add(notification);
			}
		}
		c.close();
		return rtv;
	}

	/**
	 * Same mapping as getActiveUnreadNotifications, but it includes read and unread notifications
	 * of the activity for the signed-in user.
	 */
	public ArrayList<ActiveNotification> getActiveNotifications(int activityId) {
		ArrayList<ActiveNotification> rtv = new ArrayList<ActiveNotification>();
		Cursor c = db.rawQuery("select * from active_message where activity_id=? and belong = ? order by created_at desc", new String[] {String.valueOf(activityId), String.valueOf(BaseApplication.getCampus().getUserId())});
		if (c.getCount()>0) {
			for (int i=0;i<c.getCount();i++) {
				int index = 0;
				c.moveToPosition(i);
				ActiveNotification notification = new ActiveNotification();
				notification.recipient_id = c.getInt(index++);
				notification.target_id = c.getInt(index++);
				notification.target_type = c.getString(index++);
				notification.unread = c.getInt(index++) == 1;
				notification.type = c.getString(index++);
				notification.id = c.getInt(index++);
				notification.author_name = c.getString(index++);
				notification.author_avatar = c.getString(index++);
				Author author = new Author();
				author.id = notification.recipient_id;
				author.name = notification.author_name;
				author.avatar = notification.author_avatar;
				notification.author = author;
				notification.activity_id = c.getInt(index++);
				notification.belong = c.getString(index++);
				notification.created_at = c.getLong(index++);
				notification.updated_at = c.getLong(index++);
				notification.comment_text = c.getString(index++);
				rtv.add(notification);
			}
		}
		c.close();
		return rtv;
	}

	/**
	 * Clears unread for all of the signed-in user's notifications of the activity; the unread
	 * readers then return nothing for it.
	 */
	public void updateActiveNotificationUnread(int activityId) {
		db.execSQL("update active_message set unread=0 where activity_id=? and belong=?",
				new Object[]{activityId, BaseApplication.getCampus().getUserId()});
	}

	/**
	 * Unread notifications of every activity for the signed-in user, newest first, with the same
	 * positional mapping.
	 */
	public ArrayList<ActiveNotification> getAllActiveUnreadNotifications() {
		ArrayList<ActiveNotification> rtv = new ArrayList<ActiveNotification>();
		Cursor c = db.rawQuery("select * from active_message where belong = ? and unread=1 order by created_at desc", new String[] {String.valueOf(BaseApplication.getCampus().getUserId())});
		if (c.getCount()>0) {
			for (int i=0;i<c.getCount();i++) {
				int index = 0;
				c.moveToPosition(i);
				ActiveNotification notification = new ActiveNotification();
				notification.recipient_id = c.getInt(index++);
				notification.target_id = c.getInt(index++);
				notification.target_type = c.getString(index++);
				notification.unread = c.getInt(index++) == 1;
				notification.type = c.getString(index++);
				notification.id = c.getInt(index++);
				notification.author_name = c.getString(index++);
				notification.author_avatar = c.getString(index++);
				Author author = new Author();
				author.id = notification.recipient_id;
				author.name = notification.author_name;
				author.avatar = notification.author_avatar;
				notification.author = author;
				notification.activity_id = c.getInt(index++);
				notification.belong = c.getString(index++);
				notification.created_at = c.getLong(index++);
				notification.updated_at = c.getLong(index++);
				notification.comment_text = c.getString(index++);
				rtv.add(notification);
			}
		}
		c.close();
		return rtv;
	}

	/**
	 * All posts of an activity, newest first, each mapped by _fromCursor2ActivePost.
	 */
	public ArrayList<ActivePost> getActivePost(int activity_id) {
		ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
		Cursor c = db.rawQuery("select * from active_posts where activity_id=? order by create_at desc ", new String[] {String.valueOf(activity_id)});
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);

			rtv.add(_fromCursor2ActivePost(c));
		}
		c.close();
		return rtv;
	}

	/**
	 * Maps the row the cursor is on, so the caller has to position it first. The column order
	 * mirrors saveActivePost's insert: id, activity_id, author_classzone_id, author_id, author
	 * name, avatar, comments_count, text, visits_count, likes_count, recommend_time, created,
	 * updated, comment_str, like_str, photos, read, author role.
	 */
	private ActivePost _fromCursor2ActivePost(Cursor c) {
		int index = 0;
		ActivePost post = new ActivePost();
		post.id = c.getInt(index++);
		post.activity_id = c.getInt(index++);
		post.author_classzone_id = c.getString(index++);
		post.author_id = c.getInt(index++);
		Author author = new Author();
		author.id = post.author_id;
		author.name = c.getString(index++);
		author.avatar = c.getString(index++);
		post.comments_count = c.getInt(index++);
		post.text = c.getString(index++);
		post.visits_count = c.getInt(index++);
		post.likes_count = c.getInt(index++);
		post.recommend_time = c.getString(index++);
		post.created_at = c.getLong(index++);
		post.updated_at = c.getLong(index++);
		post.comment_str = c.getString(index++);
		post.like_str = c.getString(index++);
		post.photosStr = c.getString(index++);
		post.read = c.getInt(index++) == 1 ? true : false;
		author.role = c.getString(index++);

		post.author = author;
		return post;
	}

	/**
	 * Limits the activity's posts to those whose author_id equals the signed-in user.
	 */
	public ArrayList<ActivePost> getMyActivePost(int activity_id) {
		ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
		Cursor c = db.rawQuery("select * from active_posts where activity_id=? and author_id=? order by create_at desc ",
				new String[] {String.valueOf(activity_id), String.valueOf(BaseApplication.getCampus().getUserId())});
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);

			rtv.add(_fromCursor2ActivePost(c));
		}
		c.close();
		return rtv;
	}

	/**
	 * The subquery limits posts to activities stored for the signed-in user; read=0 selects posts
	 * that updateActivePostRead has not yet cleared.
	 */
	public ArrayList<ActivePost> getUnreadActivePost() {
		ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
		Cursor c = db.rawQuery("select * from active_posts where activity_id in (select id from active where belong=?) and read=0 order by create_at desc ",
				new String[] {String.valueOf(BaseApplication.getCampus().getUserId())});
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);

			rtv.add(_fromCursor2ActivePost(c));
		}
		c.close();
		return rtv;
	}

	public ArrayList<ActivePost> getActivePosts(int activity_id, int pageNo, int pageSize) {
		ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
		// Here limit and offset are bound parameters: pageNo 1 with pageSize 15 binds "15" for
		// both.
		Cursor c = db.rawQuery("select * from active_posts where activity_id=? order by create_at desc  limit ? offset ?",
				new String[] {String.valueOf(activity_id), String.valueOf(pageSize), String.valueOf(pageNo * pageSize)});
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);

			rtv.add(_fromCursor2ActivePost(c));
		}
		c.close();
		return rtv;
	}

	public ArrayList<ActivePost> getClassActivePosts(int activity_id, int classzone_id, int pageNo, int pageSize) {
		ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
		// Wrapping the comma-separated class list in commas makes the LIKE match whole ids only:
		// for classzone_id 5, the value "3,5,12" becomes ",3,5,12," and matches "%,5,%", while
		// "15" becomes ",15," and does not.
		Cursor c = db.rawQuery("select * from active_posts where activity_id=? and ','||author_classzone_id||',' like ? order by create_at desc  limit " + pageSize + " offset " + pageNo * pageSize, new String[] {String.valueOf(activity_id), "%," + classzone_id + ",%"});
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			ActivePost post = _fromCursor2ActivePost(c);

			rtv.add(post);
		}
		c.close();
		return rtv;
	}

	public ArrayList<ActivePost> getRecommendActivePosts(int activity_id, int pageNo, int pageSize) {
		ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
		// recommend_time<>0 keeps only posts with a recommendation time; a post stored with 0
		// counts as not recommended. Paging works as in getActivePosts, but the numbers are joined
		// into the SQL text.
		Cursor c = db.rawQuery("select * from active_posts where activity_id=? and recommend_time<>0 order by create_at desc  limit " + pageSize + " offset " + pageNo * pageSize, new String[] {String.valueOf(activity_id)});
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);

			rtv.add(_fromCursor2ActivePost(c));
		}
		c.close();
		return rtv;
	}

	public void deleteActivePost(int id) {
		Cursor c = db.rawQuery("SELECT * FROM active_posts WHERE id=?", new String[] {String.valueOf(id)});
		// The delete is issued only when the post exists.
		if (c.getCount() != 0) {
			db.execSQL("delete from active_posts where id=?", new Object[]{id});
		}
		c.close();
	}

	public void updateActivePostComments(String comments, int id) {
		// Replaces the stored comments string of one post, found by post id.
		db.execSQL("update active_posts set comments=? where id=?", new Object[]{comments, id});
	}

	public void updateActivePostLikes(String likes, int id) {
		// Replaces the stored likes string of one post, found by post id.
		db.execSQL("update active_posts set likes=? where id=?", new Object[]{likes, id});
	}

	public void updateActivePostRead(int id) {
		// The argument is matched against activity_id, so every post of that activity is marked
		// read.
		db.execSQL("update active_posts set read = 1 where activity_id = ?", new Object[]{id});
	}

	public void updateActiveIsNewContent(int id) {
		// Clears the new-content flag of the activity under every owner, since belong is not in
		// the where clause.
		db.execSQL("update active set is_new_content = 0 where id = ?", new Object[]{id});
	}

	/**
	 * True when any activity of the signed-in user has is_new_content = 1;
	 * getNewContentActiveCount returns how many.
	 */
	public boolean isNewContentActive() {
		boolean rtv = false;
		Cursor c = db.rawQuery("SELECT * FROM active WHERE is_new_content=? and belong=?",
				new String[] {String.valueOf(1), String.valueOf(BaseApplication.getCampus().getUserId())});
		if (c.getCount() > 0) {
			rtv = true;
		}
		c.close();
		return rtv;
	}

	/**
	 * Replaces only the summary of the activity with this id, under every owner.
	 */
	public void updateActiveSummary(String summary, int id) {
		db.execSQL("update active set summary=? where id=?", new Object[]{summary, id});
	}

	/**
	 * An aggregate query always returns one row, so the count check passes even for an activity
	 * with no posts, and the value then comes from a NULL max.
	 */
	public long getActivePostLatestTime(int activity_id) {
		long time = 0;
		/** SQL查询sql语句 */
		String sqlStr="SELECT max(create_at) FROM active_posts WHERE activity_id=?";
		Cursor c=db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id)});
		if (c.getCount()>0) {
			c.moveToPosition(0);
			time = c.getLong(0);
		}
		c.close();
		return time;
	}

	/**
	 * Mirror of getActivePostLatestTime using min(create_at), giving the oldest stored post time
	 * of the activity.
	 */
	public long getActivePostOldestTime(int activity_id) {
		long time = 0;
		/** SQL查询sql语句 */
		String sqlStr="SELECT min(create_at) FROM active_posts WHERE activity_id=?";
		Cursor c=db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id)});
		if (c.getCount()>0) {
			c.moveToPosition(0);
			time = c.getLong(0);
		}
		c.close();
		return time;
	}

	/**
	 * Newest created_at of the signed-in user's activity notifications, read from the single
	 * aggregate row.
	 */
	public long getActiveNotificationLatestTime() {
		long time = 0;
		/** SQL查询sql语句 */
		String sqlStr="SELECT max(created_at) FROM active_message WHERE belong=?";
		Cursor c=db.rawQuery(sqlStr, new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
		if (c.getCount()>0) {
			c.moveToPosition(0);
			time = c.getLong(0);
		}
		c.close();
		return time;
	}

	/**
	 * Reads the 29 active columns by position in saveActive's insert order, newest create_at
	 * first; belong is read as an int.
	 */
	public ArrayList<Active> getActive() {
		ArrayList<Active> rtv = new ArrayList<Active>();
		Cursor c = db.rawQuery("select * from active where belong=? order by create_at desc ", new String[] {String.valueOf(BaseApplication.getCampus().getUserId())});
		for (int i=0;i<c.getCount();i++) {
			int index = 0;
			c.moveToPosition(i);
			Active active = new Active();
			active.id = c.getInt(index++);
			active.author_id = c.getInt(index++);
			Author author = new Author();
			author.id = active.author_id;
			author.name = c.getString(index++);
			author.avatar = c.getString(index++);
			active.author = author;
			active.description = c.getString(index++);
			active.finished_at = c.getLong(index++);
			active.headcount = c.getInt(index++);
			active.joined_count = c.getInt(index++);
			active.logo = c.getString(index++);
			active.started_at = c.getLong(index++);
			active.submitted_count = c.getInt(index++);
			active.title = c.getString(index++);
			active.is_public = c.getInt(index++);
			active.comments_count = c.getInt(index++);
			active.a_type = c.getInt(index++);
			active.likes_count = c.getInt(index++);
			active.ownerable_id = c.getString(index++);
			active.join_role = c.getString(index++);
			active.classzone_names = c.getString(index++);
			active.school_id = c.getInt(index++);
			active.school_name = c.getString(index++);
			// Any non-zero value counts as true, so both the insert's "1" and the update's bound
			// Boolean read back as true.
			active.is_over = c.getInt(index++) != 0;
			active.is_involved = c.getInt(index++) != 0;
			active.belong = c.getInt(index++);
			active.summary = c.getString(index++);
			active.created_at = c.getLong(index++);
			active.updated_at = c.getLong(index++);
			/** 跳过type列 */
			index++;
			active.is_new_content = c.getInt(index++) == 1;

			rtv.add(active);
		}
		c.close();
		return rtv;
	}

	/**
	 * Returns null when the signed-in user has no stored activity with this id; the field mapping
	 * is the same as the list version.
	 */
	public Active getActive(int id) {
		Active active = null;
		Cursor c = db.rawQuery("select * from active where belong=? and id = ? ", new String[] {String.valueOf(BaseApplication.getCampus().getUserId()), String.valueOf(id)});
		if (c.getCount()>0) {
			int index = 0;
			c.moveToFirst();
			active = new Active();
			active.id = c.getInt(index++);
			active.author_id = c.getInt(index++);
			Author author = new Author();
			author.id = active.author_id;
			author.name = c.getString(index++);
			author.avatar = c.getString(index++);
			active.author = author;
			active.description = c.getString(index++);
			active.finished_at = c.getLong(index++);
			active.headcount = c.getInt(index++);
			active.joined_count = c.getInt(index++);
			active.logo = c.getString(index++);
			active.started_at = c.getLong(index++);
			active.submitted_count = c.getInt(index++);
			active.title = c.getString(index++);
			active.is_public = c.getInt(index++);
			active.comments_count = c.getInt(index++);
			active.a_type = c.getInt(index++);
			active.likes_count = c.getInt(index++);
			active.ownerable_id = c.getString(index++);
			active.join_role = c.getString(index++);
			active.classzone_names = c.getString(index++);
			active.school_id = c.getInt(index++);
			active.school_name = c.getString(index++);
			active.is_over = c.getInt(index++) != 0;
			active.is_involved = c.getInt(index++) != 0;
			active.belong = c.getInt(index++);
			active.summary = c.getString(index++);
			active.created_at = c.getLong(index++);
			active.updated_at = c.getLong(index++);
			/** 跳过type列 */
			index++;
			active.is_new_content = c.getInt(index++) == 1;
		}
		c.close();
		return active;
	}

	/**
	 * Upserts a class by class id and school id; classzone.school has to be set. The insert names
	 * its eleven columns; the update rewrites all but the two keys and schname, so a changed
	 * school name is not stored through this path.
	 */
	public void saveClasszone(Classzone classzone) {
		/** 判断班级是否存在 */
		Cursor c = db.rawQuery("SELECT * FROM classzone WHERE id=? and schid=?",
				new String[] {String.valueOf(classzone.id), String.valueOf(classzone.school.id)});
		if (c.getCount() == 0) {
			/** Cursor的count为0，不存在该记录，进行插入动作 */
			/** 建立数据 */
			String[] arg = new String[11];
			arg[0] = String.valueOf(classzone.id);
			arg[1] = classzone.name;
			arg[2] = classzone.body;
			arg[3] = classzone.logo_url;
			arg[4] = classzone.slug;
			arg[5] = String.valueOf(classzone.class_type);
			arg[6] = String.valueOf(classzone.open_sms);
			arg[7] = String.valueOf(classzone.open_attendace);
			arg[8] = classzone.wallpaper;
			arg[9] = String.valueOf(classzone.school.id);
			arg[10] = classzone.school.name;
			db.execSQL("INSERT INTO classzone(id" +
							",name" +
							",body" +
							",logo_url" +
							",slug" +
							",class_type" +
							",open_sms" +
							",open_attendace" +
							",wallpaper" +
							",schid" +
							",schname" +
							") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					arg);
		} else {
			db.execSQL("update classzone set name=?,body=?,logo_url=?,slug=?,class_type=?,open_sms=?,open_attendace=?,wallpaper=? where id=? and schid=?",
					new Object[]{classzone.name,
							classzone.body,
							classzone.logo_url,
							classzone.slug,
							classzone.class_type,
							classzone.open_sms,
							classzone.open_attendace,
							classzone.wallpaper,
							classzone.id,
							classzone.school.id});
		}
		c.close();
	}

	/**
	 * Reads positions 0 to 10 on the assumption that the table declares columns in the order
	 * saveClasszone names them, rebuilding the nested School from positions 9 and 10. Rows are
	 * sorted by id.
	 */
	public ArrayList<Classzone> getClasszone(int schid) {
		ArrayList<Classzone> rtv = new ArrayList<Classzone>();
		Cursor c = db.rawQuery("select * from classzone where schid=? order by id ", new String[] {String.valueOf(schid)});
		for (int i=0;i<c.getCount();i++) {
			int index = 0;
			c.moveToPosition(i);
			Classzone classzone = new Classzone();
			classzone.id = c.getString(index++);
			classzone.name = c.getString(index++);
			classzone.body = c.getString(index++);
			classzone.logo_url = c.getString(index++);
			classzone.slug = c.getString(index++);
			classzone.class_type = c.getInt(index++);
			classzone.open_sms = c.getInt(index++);
			classzone.open_attendace = c.getInt(index++);
			classzone.wallpaper = c.getString(index++);
			Classzone.School school = new Classzone.School();
			school.id = c.getInt(index++);
			school.name = c.getString(index++);
			classzone.school = school;

			rtv.add(classzone);
		}
		c.close();
		return rtv;
	}

	/**
	 * Upsert keyed on uid. args is built before the lookup but used only by the insert; the update
	 * binds its own list with uid last for the where clause, so id can change for an existing uid.
	 */
	public void addOfficer(Officer  officer) {
		Object[] args = new Object[]{officer.getId(),
				officer.getUid(),
				officer.getName(),
				officer.getName_pinyin(),
				officer.getMobileNumber(),
				officer.getAvatar(),
				officer.getOrgId(),
				officer.getOrgName(),
				officer.getDepartId(),
				officer.getDepartName(),
				officer.getJobs()
		};
		Cursor c = db.rawQuery("SELECT * FROM officer_info WHERE uid=?",
				new String[]{String.valueOf(officer.getUid())});
		if (c.getCount() == 0) {
			db.execSQL("INSERT INTO officer_info(id,uid,name,name_pinyin,mobile_number,avatar,org_id,org_name,depart_id,depart_name,jobs) VALUES(? , ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)", args);
		} else {
			db.execSQL("update officer_info set " +
							"id=?," +
							"name=?," +
							"name_pinyin=?," +
							"mobile_number=?," +
							"avatar=?," +
							"org_id=?," +
							"org_name=?," +
							"depart_id=?," +
							"depart_name=?," +
							"jobs=? where uid=?",
					new Object[]{officer.getId(),
							officer.getName(),
							officer.getName_pinyin(),
							officer.getMobileNumber(),
							officer.getAvatar(),
							officer.getOrgId(),
							officer.getOrgName(),
							officer.getDepartId(),
							officer.getDepartName(),
							officer.getJobs(),
							officer.getUid()});
		}
		c.close();
	}

	/**
	 * A null uid returns every officer; otherwise only rows with that uid. Fields are read by
	 * position in the order addOfficer names its columns.
	 */
	public List<Officer > getOfficers(String uid ) {
		List<Officer > list = new ArrayList<Officer >();
		Cursor c;
		String sqlString = "select * from officer_info ";
		String[] args;
		if (uid != null) {
			sqlString+=" where uid=?";
			args = new String[]{uid };
		} else {
			args = new String[0];
		}
		c = db.rawQuery(sqlString, args);
		for (int i=0;i<c.getCount();i++) {
			int index = 0;
			c.moveToPosition(i);
			Officer  officer  = new Officer ();
			officer.setId(c.getInt(index++));
			officer.setUid(c.getInt(index++));
			officer.setName(c.getString(index++));
			officer.setName_pinyin(c.getString(index++));
			officer.setMobileNumber(c.getString(index++));
			officer.setAvatar(c.getString(index++));
			officer.setOrgId(c.getString(index++));
			officer.setOrgName(c.getString(index++));
			officer.setDepartId(c.getString(index++));
			officer.setDepartName(c.getString(index++));
			officer.setJobs(c.getString(index++));

			list.add(officer);
		}
		c.close();
		return list;
	}

	public void deleteOfficer() {
		// Clears the whole officer table, with no owner filter.
		db.execSQL("delete from officer_info", new Object[]{});
	}

	public void deleteFriends() {
		// Clears friends for every owner at once.
		db.execSQL("delete from friends", new Object[]{});
	}

	/**
	 * Closes by reflection: it looks up the public no-argument close on the database's runtime
	 * class and invokes it. Failures are printed, not thrown, so the caller cannot tell whether
	 * the close happened.
	 */
	public void closeDB() {
		if (db != null && db.isOpen()) {
			Method m;
			try {
				m = db.getClass().getMethod("close", NULL_CLS);
				m.invoke(db, NULL_OBJ);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only while the shared handle exists and reports itself open.
	 */
	public boolean isOpen() {
		if (db != null && db.isOpen()) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Inserts an OA item only if no row has the same id and owner. Returns the row id from
	 * SQLiteDatabase.insert, -1 if the insert fails, or 0 when the item was already stored. The
	 * lookup cursor is closed before the insert.
	 */
	public long saveOAMsg(OANews oa) {
		long isok = 0;
		String sql = "select id from oa_web where id = ? and belong = ? ";
		String[] arg = new String[] { String.valueOf(oa.getId()), String.valueOf(oa.getBelong()) };
		Cursor cursor = db.rawQuery(sql, arg);
		int count = cursor.getCount();
		cursor.close();
		if (count <= 0) {
			ContentValues values = new ContentValues();
			values.put("author", oa.getAuthor());
			values.put("created_at", oa.getCreatedAt());
			values.put("look",oa.getLook());
			values.put("id", oa.getId());
			values.put("msg_type", oa.getMsgType());
			values.put("title", oa.getTitle());
			values.put("url", oa.getUrl());
			values.put("read", oa.getRead());
			values.put("belong", oa.getBelong());
			isok = db.insert("oa_web", null, values);
		}
		return isok;
	}

	/**
	 * Same contract as saveOAMsg; it also stores description, pic_url and parent_id, which
	 * getPlatformNews uses for grouping.
	 */
	public long savePlatformMsg(PlatformNews pn) {
		long isok = 0;
		String sql = "select id from platform_web where id = ? and belong = ? ";
		String[] arg = new String[] { String.valueOf(pn.getId()),String.valueOf(pn.getBelong()) };
		Cursor cursor = db.rawQuery(sql, arg);
		if (cursor != null) {
			int count = cursor.getCount();
			cursor.close();
			if (cursor == null || count <= 0) {
				ContentValues values = new ContentValues();
				values.put("author", pn.getAuthor());
				values.put("created_at", pn.getCreatedAt());
				values.put("id", pn.getId());
				values.put("description", pn.getDescription());
				values.put("msg_type", pn.getMsgType());
				values.put("pic_url", pn.getPicUrl());
				values.put("title", pn.getTitle());
				values.put("url", pn.getUrl());
				values.put("read", pn.getRead());
				values.put("parent_id", pn.getParentId());
				values.put("belong", pn.getBelong());
				isok = db.insert("platform_web", null, values);
			}
		}
		return isok;
	}

	/**
	 * Groups platform items into articles: a row whose id equals its parent_id starts a new group,
	 * and the rows after it with that parent_id join it.
	 */
	public List<List<PlatformNews>> getPlatformNews(int paltform_user_id) {
		List<List<PlatformNews>> news = new ArrayList<List<PlatformNews>>();
		List<PlatformNews> arr = null;
		PlatformNews pn = null;
		// Sorting by parent_id and then by the boolean id <> parent_id puts each group's head
		// first, since false (0) sorts before true (1). Example: rows (id 5, parent 5), (6, 5),
		// (7, 7) give groups [5, 6] and [7].
		String sql = "select * from platform_web where belong = ? order by parent_id, id <> parent_id  ";
		String[] arg = new String[] {String.valueOf(paltform_user_id)};
		Cursor cursor = db.rawQuery(sql, arg);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int parent_id = cursor.getInt(cursor
						.getColumnIndex("parent_id"));
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				if (parent_id == id) {
					arr = new ArrayList<PlatformNews>();
					news.add(arr);
				}
				pn = new PlatformNews();
				pn.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
				pn.setCreatedAt(cursor.getString(cursor
						.getColumnIndex("created_at")));
				pn.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));
				pn.setId(id);
				pn.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
				pn.setPicUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
				pn.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				pn.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				pn.setParentId(parent_id);
				pn.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
				// arr is the group opened by the latest head row, so each item joins the group of
				// its parent.
				arr.add(pn);
			}
			cursor.close();
		}
		return news;
	}

	/**
	 * Reads by column name, so it does not depend on column order; the owner's items come back in
	 * ascending id order.
	 */
	public List<OANews> getOAFromDB(int oa_user_id) {
		List<OANews> oas = new ArrayList<OANews>();
		OANews oa = null;
		String sql = "select * from oa_web where belong = ? order by id  ";
		String[] arg = new String[] { String.valueOf(oa_user_id) };
		Cursor cursor = db.rawQuery(sql, arg);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				oa = new OANews();
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				oa.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
				oa.setCreatedAt(cursor.getString(cursor
						.getColumnIndex("created_at")));
				oa.setId(id);
				oa.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
				oa.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				oa.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				oa.setLook(cursor.getString(cursor.getColumnIndex("look")));
				oa.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
				oas.add(oa);
			}
			cursor.close();
		}
		return oas;
	}

    /**
     * Newest OA item by created_at, or null when the owner has none. With limit 1, the loop body
     * runs at most once.
     */
    public OANews getOaNewsLast(int oa_user_id) {
		Cursor cursor;
		OANews oa = null;
		String sql = "select * from oa_web where belong = ? order by created_at desc  limit 1";
		String[] arg = new String[] { String.valueOf(oa_user_id) };
		cursor = db.rawQuery(sql, arg);
		if (cursor != null
				&& cursor.getCount() > 0) {
			oa = new OANews();
			while (cursor.moveToNext()) {
				oa.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
				oa.setCreatedAt(cursor.getString(cursor
						.getColumnIndex("created_at")));
				oa.setLook(cursor.getString(cursor.getColumnIndex("look")));
				oa.setId(cursor.getInt(cursor.getColumnIndex("id")));
				oa.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
				oa.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				oa.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				oa.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
			}
			cursor.close();
		} else {
            Log.d(TAG, "getOaNewsLast cursor is null");
        }

		return oa;
	}

    /**
     * Same as getOaNewsLast for platform items, including description and picture URL but not
     * parent_id.
     */
    public PlatformNews getPlatformNewsLast(int oa_user_id) {
		Cursor cursor;
		PlatformNews pn = null;
		String sql = "select * from platform_web where belong = ? order by created_at desc  limit 1";
		String[] arg = new String[] { String.valueOf(oa_user_id) };
		cursor = db.rawQuery(sql, arg);
		if (cursor != null
				&& cursor.getCount() > 0) {
			pn = new PlatformNews();
			while (cursor.moveToNext()) {
				pn.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
				pn.setCreatedAt(cursor.getString(cursor
						.getColumnIndex("created_at")));
				pn.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				pn.setId(cursor.getInt(cursor.getColumnIndex("id")));
				pn.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
				pn.setPicUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
				pn.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				pn.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				pn.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
			}
			cursor.close();
		} else {
            Log.d(TAG, "getOaNewsLast cursor is null");
        }

		return pn;
	}

	public void deletePlatformNews() {
		db.execSQL("delete from platform_web", new Object[] {});
	}

	public void deleteOANews() {
		db.execSQL("delete from oa_web", new Object[] {});
	}

	/**
	 * read = 0 in the where clause limits the write to rows still unread for this owner.
	 */
	public void updatePlatformIsRead(int user_id) {
        String arg[] = new String[] { String.valueOf(user_id) };
		db.execSQL("update platform_web set read = 1 where read = 0 and belong = ? ",
				arg);
	}

	/**
	 * Marks the owner's unread OA items read, touching only rows with read = 0.
	 */
	public void updateOAIsRead(int user_id) {
        String arg[] = new String[] { String.valueOf(user_id) };
		db.execSQL("update oa_web set read = 1 where read = 0 and belong = ? ",
				arg);
	}

	/**
	 * count() yields one row, so position 0 is always there; returns 0 when the owner has no
	 * unread items.
	 */
	public int getPlatforUnread(int user_id) {
		int count = 0;
		Cursor cursor = null;
		String sql = "select count(id) from platform_web where read = 0 and belong = ? ";
		String[] arg = new String[] { String.valueOf(user_id) };
		cursor = db.rawQuery(sql, arg);
		if (cursor == null) {
            Log.d(TAG, "getPlatforUnread cursor is null");
        } else {
			cursor.moveToPosition(0);
			count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}

	/**
	 * Same single-row count as getPlatforUnread, for OA items.
	 */
	public int getOAUnread(int user_id) {
		int count = 0;
		Cursor cursor = null;
		String sql = "select count(id) from oa_web where read = 0 and belong = ? ";
		String[] arg = new String[] { String.valueOf(user_id) };
		cursor = db.rawQuery(sql, arg);
		if (cursor == null)  {
            Log.d(TAG, "getPlatforUnread cursor is null");
        } else {
			cursor.moveToPosition(0);
			count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}

	/**
	 * read is bound as the text "0"; the result is the owner's unread letter count.
	 */
	public int getLetterUnread(int user_id) {
		int count = 0;
		Cursor cursor = null;
		String[] arg = new String[] { String.valueOf(user_id), String.valueOf(0) };
		String sql = "select count(id) from letter where belong = ? and read = ?";
		cursor = db.rawQuery(sql, arg);
		if (cursor == null) {
            Log.d(TAG, "getLetterUnread cursor is null");
        } else {

			cursor.moveToPosition(0);
			count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}

	/**
	 * Reads the owner's letters by column name, highest id first.
	 */
	public List<Letter> getLetterFromDB(int letter_user_id) {
		List<Letter> msgs = new ArrayList<Letter>();
		Letter lm = null;
		String sql = "select * from letter where belong = ? order by id  desc";
		String[] arg = new String[] { String.valueOf(letter_user_id) };
		Cursor cursor = db.rawQuery(sql, arg);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				lm = new Letter();
				lm.setAuthorAvatarUrl(cursor.getString(cursor
						.getColumnIndex("author_avatar")));
				lm.setAuthorId(cursor.getString(cursor
						.getColumnIndex("author_id")));
				lm.setAuthorName(cursor.getString(cursor
						.getColumnIndex("author_name")));
				lm.setCreateTime(cursor.getLong(cursor
						.getColumnIndex("created_time")));
				lm.setId(cursor.getInt(cursor.getColumnIndex("id")));
				lm.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				lm.setRead(cursor.getInt(cursor.getColumnIndex("read")));
				lm.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
				lm.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
				msgs.add(lm);
			}
			cursor.close();
		}
		return msgs;
	}

	/**
	 * Most recently updated letter by update_time, or null when none. belong is not copied into
	 * the result, unlike getLetterFromDB.
	 */
	public Letter getLetterLast(int letter_user_id) {
		Cursor cursor;
		Letter lm = null;
		String sql = "select * from letter where belong = ? order by update_time desc  limit 1";
		String[] arg = new String[] { String.valueOf(letter_user_id) };
		cursor = db.rawQuery(sql, arg);
		if (cursor != null
				&& cursor.getCount() > 0) {
			lm = new Letter();
			while (cursor.moveToNext()) {
				lm.setAuthorAvatarUrl(cursor.getString(cursor
						.getColumnIndex("author_avatar")));
				lm.setAuthorId(cursor.getString(cursor
						.getColumnIndex("author_id")));
				lm.setAuthorName(cursor.getString(cursor
						.getColumnIndex("author_name")));
				lm.setCreateTime(cursor.getLong(cursor
						.getColumnIndex("created_time")));
				lm.setId(cursor.getInt(cursor.getColumnIndex("id")));
				lm.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				lm.setRead(cursor.getInt(cursor.getColumnIndex("read")));
				lm.setUpdateTime(cursor.getLong(cursor
						.getColumnIndex("update_time")));
			}
			cursor.close();
		} else {
            Log.d(TAG, "getLetterLast cursor is null");
        }
		return lm;
    }

	/**
	 * Marks the owner's unread letters read; getLetterUnread then returns 0.
	 */
	public void updateLetterIsRead(int user_id) {
		String arg[] = new String[] { String.valueOf(user_id) };
		db.execSQL("update letter set read = 1 where read = 0 and belong = ? ",
				arg);
	}

	/**
	 * Insert-only by id and owner, with the same return contract as saveOAMsg: a row id, -1 on
	 * failure, or 0 when the letter is already stored.
	 */
	public long saveLetter(Letter msg) {

		long isok = 0;
		String sql = "select id from letter where id = ? and belong = ? ";
		String[] arg = new String[] { String.valueOf(msg.getId()), String.valueOf(msg.getBelong()) };
		Cursor cursor = db.rawQuery(sql, arg);
		int count = cursor.getCount();
		cursor.close();
		if (count <= 0) {
			ContentValues values = new ContentValues();
			values.put("author_avatar", msg.getAuthorAvatarUrl());
			values.put("author_id", msg.getAuthorId());
			values.put("author_name", msg.getAuthorName());
			values.put("message", msg.getMessage());
			values.put("created_time", msg.getCreateTime());
			values.put("id", msg.getId());
			values.put("update_time", msg.getUpdateTime());
			values.put("read", msg.getRead());
			values.put("belong", msg.getBelong());
			isok = db.insert("letter", null, values);
		}
		return isok;
	}

	public void deleteLetters() {
		// Removes letters of every owner.
		db.execSQL("delete from letter", new Object[] {});
	}

	/**
	 * Counts unread plain-SMS messages for the owner across all contacts; COUNT(linkman) leaves
	 * out rows whose linkman is NULL.
	 */
	public int countNewSms(String user_id) {
		/** SQL查询sql语句 */
		String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE belong=? AND read=? and content_type=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { user_id, String.valueOf(0), String.valueOf(Sms.ContentType.Sms.getValue()) });

		c.moveToPosition(0);
		int rtv = c.getInt(0);

		c.close();
		return rtv;

	}

	/**
	 * Counts the person's attendance records still at read 0; getAllAttendance sets them to 1.
	 */
	public int countNewAttendance(String person_id) {
		/** SQL查询sql语句 */
		String sqlStr = "select count(id) from attendance where person_id=? and read=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { person_id, String.valueOf(0) });

		c.moveToPosition(0);
		int rtv = c.getInt(0);

		c.close();
		return rtv;

	}

	/** 返回未读短信 */
	public int countNewSms(String user_id, int type) {
		/** SQL查询sql语句 */
		String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE belong=? AND read=? and content_type=?";
		// Same count as the one-argument version, with the content type chosen by the caller.
		Cursor c = db.rawQuery(sqlStr, new String[] { user_id, String.valueOf(0), String.valueOf(type) });

		c.moveToPosition(0);
		int rtv = c.getInt(0);

		c.close();
		return rtv;

	}

	/**
	 * Counts all of the owner's messages of the type, read or not.
	 */
	public int countSms(String user_id, int type) {
		/** SQL查询sql语句 */
		String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE belong=? and content_type=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { user_id, String.valueOf(type) });

		c.moveToPosition(0);
		int rtv = c.getInt(0);

		c.close();
		return rtv;

	}

	/** 返回未读短信 */
	public int countNewSms(String linkman_id, String user_id, int type) {
		/** SQL查询sql语句 */
		String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE linkman=? AND belong=? AND read=? and content_type=?";
		// Unread count for one contact, the number findSms clears when that conversation is
		// opened.
		Cursor c = db.rawQuery(sqlStr, new String[] { linkman_id, user_id, String.valueOf(0), String.valueOf(type) });

		c.moveToPosition(0);
		int rtv = c.getInt(0);

		c.close();
		return rtv;

	}

	/**
	 * Counts the owner's unread multimedia messages of one msgtype; getAllMultimediaMsg sets them
	 * read.
	 */
	public int countNewMutimediaMsgByType(String user_id, int type) {
		/** SQL查询sql语句 */
		String sqlStr = "SELECT COUNT(linkman) FROM multimedia_msg WHERE belong=? AND read=? and msgtype=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { user_id, String.valueOf(0), String.valueOf(type) });

		c.moveToPosition(0);
		int rtv = c.getInt(0);

		c.close();
		return rtv;

	}

	/**
	 * 查询未读活动GuideBar通知消息条数
	 */
	public int getAllActiveUnreadNotificationsCount() {
		// Returns the same number as getAllActiveUnreadNotifications().size() without building
		// objects; the aggregate gives one row.
		int count = 0;
		Cursor c = db.rawQuery("select count(id) from active_message where belong = ? and unread=1 order by created_at desc", new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
		if (c == null) {
            Log.d(TAG, "getAllActiveUnreadNotificationsCount cursor is null");
        } else {
			c.moveToPosition(0);
			count = c.getInt(0);
			c.close();
		}
		return count;
	}

	/**
	 * Count counterpart of getUnreadActivePost, limited through the same subquery to the signed-in
	 * user's activities.
	 */
	public int getUnreadActivePostCount() {
		int count = 0;
		Cursor c = db.rawQuery("select count(id) from active_posts where activity_id in (select id from active where belong=?) and read=0 order by create_at desc ",
				new String[] {String.valueOf(BaseApplication.getCampus().getUserId())});

		if (c == null) {
            Log.d(TAG, "getAllActiveUnreadNotificationsCount cursor is null");
        } else {
			c.moveToPosition(0);
			count = c.getInt(0);
			c.close();
		}
		return count;
	}

	/**
	 * Number of the signed-in user's activities with is_new_content = 1, the count behind
	 * isNewContentActive.
	 */
	public int getNewContentActiveCount() {
		int count = 0;
		Cursor c = db.rawQuery("SELECT count(id) FROM active WHERE is_new_content=? and belong=?",
				new String[] {String.valueOf(1), String.valueOf(BaseApplication.getCampus().getUserId())});

		if (c == null) {
            Log.d(TAG, "getAllActiveUnreadNotificationsCount cursor is null");
        } else {
			c.moveToPosition(0);
			count = c.getInt(0);
			c.close();
		}
		return count;
	}
}
