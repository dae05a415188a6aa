/*
 * Keeps the app's local copy of messages, friends, class and school posts, activities, albums,
 * attendance, staff records and news in one SQLite database opened through DbHelper, and offers
 * methods to save, read, count and delete them. The connection lives in a static field that each
 * constructor call replaces, so every DbManager instance and getSQLiteDatabase share whichever
 * handle was opened last, and closeDB clears it for all of them. Many save methods query by key
 * first and then insert or update, and many readers map cursor columns by position, so the value
 * order in each insert must match the order its reader uses. Several unread counts live in
 * SharedPreferences under keys made of a user id plus a fixed suffix, and some readers reset those
 * counters or mark rows read before they query. Methods that need the signed-in user take it from
 * BaseApplication.getCampus().
 */
package cn.com.ixvivo.campus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.db.entity.Active4Info;
import cn.com.ixvivo.campus.db.entity.ActiveNotification;
import cn.com.ixvivo.campus.db.entity.ActivePost;
import cn.com.ixvivo.campus.db.entity.Attendance;
import cn.com.ixvivo.campus.db.entity.Author;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.db.entity.MultimediaMsg;
import cn.com.ixvivo.campus.db.entity.OANews;
import cn.com.ixvivo.campus.db.entity.Officer;
import cn.com.ixvivo.campus.db.entity.PlatformNews;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.db.entity.User;
import cn.com.ixvivo.campus.db.entity.UserEMC;
import cn.com.ixvivo.campus.schoolzones.SchoolzonePost;
import cn.com.ixvivo.campus.user.MyAlbum;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;
import cn.com.ixvivo.campus.util.Text_Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each method runs on the calling thread against the shared handle and opens and closes its own
 * cursor. An existence query and the insert or update that follows it are two separate statements,
 * with no transaction around them.
 */
public class DbManager {

    /**
     * Log tag for the news, letter and count readers that log when their cursor is empty or null.
     */
    private static final String TAG = "DbManager";

    /**
     * Shared by every instance and by the static getter. Each constructor call replaces it and
     * closeDB sets it to null, so after closeDB no instance has a handle to use until a new
     * DbManager is built.
     */
    protected static SQLiteDatabase db;

    public DbManager(Context context) {
        // The helper creates or upgrades the schema, and the writable handle it returns serves
        // both the read and the write methods.
        db = (new DbHelper(context)).getWritableDatabase();
    }

    public static SQLiteDatabase getSQLiteDatabase() {
        // Returns null before the first constructor call and after closeDB.
        return db;
    }

    private static final Object[] NULL_OBJ = new Object[]{};
    private static final Class[] NULL_CLS = new Class[]{};

    /**
     * Builds the conversation list for one owner and one content type: one entry per contact.
     */
    public ArrayList<Sms> findSmsByType(String user, int type) {
        ArrayList<Sms> msgs = new ArrayList<Sms>();
        // With GROUP BY linkman,content_type and SELECT *, SQLite returns one row per group and
        // fills the other columns from one row of that group. ORDER BY time DESC then sorts those
        // group rows, so the conversation with the newest chosen row comes first.
        String sqlStr = "SELECT * FROM sms WHERE belong=? and content_type=?  GROUP BY linkman,content_type ORDER BY time DESC";
        Cursor c = db.rawQuery(sqlStr, new String[]{user, String.valueOf(type)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Sms sms = new Sms();
            // Columns are read by position in the order newSms inserts them: linkman,
            // linkman_name, type, time, content, read, belong, send_state, uid, content_type,
            // size. A change to that insert order must be copied here and in findSms.
            int j = 0;
            sms.linkman = c.getString(j++);
            sms.linkman_name = c.getString(j++);
            sms.type = c.getInt(j++);
            sms.time = c.getLong(j++);
            sms.content = c.getString(j++);
            // read is stored as an integer, and only 1 maps to true.
            sms.read = c.getInt(j++) == 1;
            sms.belong = c.getString(j++);
            sms.send_state = c.getInt(j++);
            sms.uid = c.getString(j++);
            sms.content_type = c.getInt(j++);
            sms.size = c.getInt(j++);
            msgs.add(sms);
        }
        c.close();
        return msgs;
    }

    /**
     * Marks every message of one content type owned by this user as read, for all contacts at
     * once; findSms does the same for one contact.
     */
    public void updateSmsReadState(String user, int type) {
        ContentValues values = new ContentValues();
        values.put("read", "1");
        db.update("sms", values, "belong=? and content_type=?", new String[]{user, String.valueOf(type)});
    }

    /**
     * Returns one conversation, oldest first, and marks it read as a side effect.
     */
    public ArrayList<Sms> findSms(String user, String linkman, int type) {
        ArrayList<Sms> msgs = new ArrayList<Sms>();
        // The update runs before the query, so the objects returned already report read as true.
        // The update matches on contact and owner only, so messages of other content types from
        // the same contact are marked read too.
        ContentValues values = new ContentValues();
        values.put("read", "1");
        db.update("sms", values, "linkman=? AND belong=?", new String[]{linkman, user});
        // Ascending time puts the oldest message first, the reverse of the list order in
        // findSmsByType.
        String sqlStr = "SELECT * FROM sms WHERE linkman=? AND belong=? and content_type=? ORDER BY time";
        Cursor c = db.rawQuery(sqlStr, new String[]{linkman, user, String.valueOf(type)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Sms sms = new Sms();
            int j = 0;
            sms.linkman = c.getString(j++);
            sms.linkman_name = c.getString(j++);
            sms.type = c.getInt(j++);
            sms.time = c.getLong(j++);
            sms.content = c.getString(j++);
            sms.read = c.getInt(j++) == 1;
            sms.belong = c.getString(j++);
            sms.send_state = c.getInt(j++);
            sms.uid = c.getString(j++);
            sms.content_type = c.getInt(j++);
            sms.size = c.getInt(j++);
            msgs.add(sms);
        }
        c.close();
        return msgs;
    }

    /**
     * Inserts without checking for an existing uid, so saving the same message twice stores two
     * rows.
     */
    public void newSms(Sms sms) {
        // The positional VALUES list needs exactly eleven columns, in the order the sms readers
        // use.
        String sqlStr = "INSERT INTO sms VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // send_state is stored as 0 whatever the object holds. updateSmsSendState later changes it
        // by uid.
        Object[] args = new Object[]{sms.linkman, sms.linkman_name, sms.type, sms.time, sms.content,
                sms.read, sms.belong, 0, sms.uid, sms.content_type, sms.size};
        db.execSQL(sqlStr, args);
    }


    /**
     * Inserts without a duplicate check. The ten values follow the positions that
     * getLastAttendance and getAllAttendance read back: id, person_id, card_number, create_time,
     * update_time, device_number, record_type, record_time, record_date, read.
     */
    public void newAttendance(Attendance attendance) {
        Object[] args = new Object[]{attendance.id, attendance.person_id, attendance.card_number, attendance.create_time,
                attendance.update_time, attendance.device_number, attendance.record_type, attendance.record_time,
                attendance.record_date, attendance.read};
        db.execSQL("insert into attendance values(?,?,?,?,?,?,?,?,?,?)", args);
    }

    /**
     * 更新消息的发送状态
     *
     * @param uid
     * @param state
     */
    public void updateSmsSendState(String uid, int state) {
        // Matches on uid alone, so every row carrying that uid gets the new state.
        Object[] args = new Object[]{state, uid};
        db.execSQL("update sms set send_state=? where uid=?", args);
    }

    /**
     * 更新消息发送成功的时间
     *
     * @param uid
     * @param time
     */
    public void updateSmsSendTime(String uid, long time) {
        // Replaces the stored time, which changes where the message sorts in findSms and
        // findSmsByType.
        Object[] args = new Object[]{time, uid};
        db.execSQL("update sms set time=? where uid=?", args);
    }

    /**
     * 插入新用户数据
     *
     * @param user
     */
    public void newUser(User user) {
        // Inserts only when no row has this user_id. An existing row is left as it is, so a new
        // name or photo is not saved.
        String sqlStr = "SELECT * FROM user WHERE user_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{user.userId});
        if (c.getCount() == 0) {
            sqlStr = "INSERT INTO user VALUES(?, ?, ?)";
            Object[] args = new Object[]{user.userId, user.name, user.photo};
            db.execSQL(sqlStr, args);
        }
        c.close();
    }

    /**
     * 插入新朋友数据
     *
     * @param info
     */
    public void newFriend(Friend info, String userId) {
        // Looks a friend up by friend id and owner, so one friend can be stored once per signed-in
        // account.
        String sqlStr = "SELECT * FROM friends WHERE user_id=? and belong=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(info.id), userId});
        if (c.getCount() == 0) {
            // Seventeen positional values. The owner id goes in position 5, and isfriend and
            // identity are written only here, on insert.
            sqlStr = "INSERT INTO friends VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";
            Object[] args = new Object[]{info.id,
                    info.name,
                    info.headurl,
                    info.remark,
                    info.classId,
                    userId,
                    info.pinyin_name,
                    info.identity,
                    info.isfriend,
                    info.guid,
                    info.username,
                    info.headurl_small,
                    info.headurl_large,
                    info.schId,
                    info.schName,
                    info.className,
                    info.cellphone};
            db.execSQL(sqlStr, args);
        } else {
            // The update matches on user_id alone, so it changes this friend's row under every
            // owner. It does not touch identity, isfriend, username or belong.
            sqlStr = "update friends set name=?, photo=?, remark=?, class_id=?, pinyin=?, guid=?, photo_small=?," +
                    "photo_large=?, sch_id=?, sch_name=?, class_name=? ,cellphone=? where user_id=?";
            Object[] args = new Object[]{
                    info.name,
                    info.headurl,
                    info.remark,
                    info.classId,
                    info.pinyin_name,
                    info.guid,
                    info.headurl_small,
                    info.headurl_large,
                    info.schId,
                    info.schName,
                    info.className,
                    info.cellphone,
                    info.id
            };
            db.execSQL(sqlStr, args);
        }
        c.close();
    }

    /**
     * 插入新班级动态数据
     *
     * @param classzonePost
     */
    public void newClasszonePost(ClasszonePost classzonePost) {
        // Upserts a class post by id.
        String sqlStr = "SELECT * FROM classzone_posts WHERE id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{classzonePost.id});
        if (c.getCount() == 0) {
            sqlStr = "INSERT INTO classzone_posts VALUES(?, ?, ?, ?, ?, ?, ?,?)";
            Object[] args = new Object[]{
                    classzonePost.id,
                    classzonePost.classId,
                    classzonePost.message,
                    classzonePost.createTime,
                    classzonePost.updateTime,
                    classzonePost.comments,
                    classzonePost.likes,
                    classzonePost.photos
            };
            db.execSQL(sqlStr, args);
        } else {
            // On update only the message, comments, likes and photos change. Class id and both
            // timestamps keep their first stored values.
            sqlStr = "update classzone_posts set message=?, comments=?, likes=?, photos=? where id=? ";
            Object[] args = new Object[]{
                    classzonePost.message,
                    classzonePost.comments,
                    classzonePost.likes,
                    classzonePost.photos,
                    classzonePost.id
            };
            db.execSQL(sqlStr, args);
        }
        c.close();
    }

    /**
     * 删除班级动态
     *
     * @param id 班级id
     */
    public void deleteClasszonePost(String id) {
        // The parameter is a class id: every post of that class is removed, not one post.
        String sqlStr = "delete from classzone_posts where class_id=?";
        db.execSQL(sqlStr, new Object[]{id});
    }

    /**
     * 删除一条班级动态
     *
     * @param id 班级动态id
     */
    public void deleteClasszonePostById(String id) {
        // Removes one post by its own id. Compare deleteClasszonePost, which removes by class.
        String sqlStr = "delete from classzone_posts where id=?";
        db.execSQL(sqlStr, new Object[]{id});
    }

    /**
     * 删除校园动态
     *
     * @param id 校园动态id
     */
    public void deleteSchoolzonePost(String id) {
        String sqlStr;
        //先查询后删除
        sqlStr = "SELECT * FROM school_posts WHERE id=?";
        // The lookup decides only whether the delete runs. With no matching row nothing is
        // executed.
        Cursor c = db.rawQuery(sqlStr, new String[]{id});
        if (c.getCount() != 0) {
            sqlStr = "delete from school_posts where id=?";
            db.execSQL(sqlStr, new Object[]{id});
        }
        c.close();
    }


    /**
     * 删除家庭相册
     *
     * @param id id
     */
    public void deleteArticle(String id) {
        // Removes one my_albums row by id, the row that newMyAlbum stores.
        String sqlStr = "delete from my_albums where id=?";
        db.execSQL(sqlStr, new Object[]{id});
    }


    /**
     * 删除本地用户的短信
     *
     * @param userId
     */
    public void deleteSmsByUser(String userId) {
        // Removes the whole conversation with one contact for the signed-in user, limited to the
        // plain Sms content type. Other content types from that contact stay.
        String sqlStr = "delete from sms where linkman=? and belong=? and content_type=?";
        db.execSQL(sqlStr, new Object[]{
                userId,
                BaseApplication.getCampus().getUserId(),
                Sms.ContentType.Sms.getValue()
        });
    }


    /**
     * 更新班级动态评论
     *
     * @param id       班级动态id
     * @param comments 评论json
     */
    public void updateClasszonePostComments(String id, String comments) {
        // Replaces the whole comments JSON string. If no row has this id nothing changes.
        String sqlStr = "update classzone_posts set comments=? where id=? ";
        Object[] args = new Object[]{
                comments,
                id
        };
        db.execSQL(sqlStr, args);
    }


    /**
     * 更新校园动态评论
     *
     * @param id       校园动态id
     * @param comments 评论json
     */
    public void updateSchoolzonePostComments(String id, String comments) {
        // Same as updateClasszonePostComments but on school_posts; the whole JSON string is
        // replaced.
        String sqlStr = "update school_posts set comments=? where id=? ";
        Object[] args = new Object[]{
                comments,
                id
        };
        db.execSQL(sqlStr, args);
    }


    /**
     * 更新班级赞
     *
     * @param id    班级动态id
     * @param likes 点赞json
     */
    public void updateClasszonePostLikes(String id, String likes) {
        // Replaces the whole likes JSON string of one class post.
        String sqlStr = "update classzone_posts set likes=? where id=? ";
        Object[] args = new Object[]{
                likes,
                id
        };
        db.execSQL(sqlStr, args);
    }

    /**
     * 更新校园赞
     *
     * @param id    校园动态id
     * @param likes 点赞json
     */
    public void updateSchoolzonePostLikes(String id, String likes) {
        // Replaces the whole likes JSON string of one school post.
        String sqlStr = "update school_posts set likes=? where id=? ";
        Object[] args = new Object[]{
                likes,
                id
        };
        db.execSQL(sqlStr, args);
    }

    /**
     * 根据班级动态id获取班级动态详细信息
     *
     * @param id 班级动态id
     * @return ClasszonePost对象
     */
    public ClasszonePost getClasszonePost(String id) {
        // Returns null when no row has this id. Columns are read in the order newClasszonePost
        // inserts them.
        ClasszonePost rtv = null;
        String sqlStr = "SELECT * FROM classzone_posts WHERE id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{id});
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(0);
            rtv = new ClasszonePost();
            rtv.id = c.getString(0);
            rtv.classId = c.getString(1);
            rtv.message = c.getString(2);
            rtv.createTime = c.getLong(3);
            rtv.updateTime = c.getLong(4);
            rtv.comments = c.getString(5);
            rtv.likes = c.getString(6);
            rtv.photos = c.getString(7);
            c.close();
        }
        return rtv;
    }

    /**
     * Upserts a school post by id. On update, school id and timestamps keep their first stored
     * values.
     */
    public void newSchoolzonePost(SchoolzonePost post) {
        Cursor c = db.rawQuery("SELECT * FROM school_posts WHERE id=?", new String[]{post.id});
        if (c.getCount() == 0) {
            db.execSQL("INSERT INTO school_posts VALUES(?, ?, ?, ?, ?, ?, ?,?)",
                    new Object[]{post.id, post.schoolId, post.message, post.createTime, post.updateTime, post.comments, post.likes, post.photos});
        } else {
            db.execSQL("update school_posts set message=?, comments=?, likes=?, photos=? where id=? ",
                    new Object[]{post.message, post.comments, post.likes, post.photos, post.id});
        }
        c.close();
    }

    /**
     * Returns null when the id is not stored. The mapping is shared with the list reader through
     * readSchoolzonePost.
     */
    public SchoolzonePost getSchoolzonePost(String id) {
        SchoolzonePost rtv = null;
        Cursor c = db.rawQuery("SELECT * FROM school_posts WHERE id=?", new String[]{id});
        if (c.getCount() > 0) {
            c.moveToPosition(0);
            rtv = readSchoolzonePost(c);
        }
        c.close();
        return rtv;
    }

    /**
     * pageNo counts from 0, like getClasszonePosts(String, int, int).
     */
    public ArrayList<SchoolzonePost> getSchoolzonePosts(String schoolId, int pageNo, int pageSize) {
        // Queries match the school id against the class_id column. Worked example: pageNo 2 with
        // pageSize 10 binds limit 10 and offset 20, which gives the 21st to 30th newest posts.
        ArrayList<SchoolzonePost> rtv = new ArrayList<SchoolzonePost>();
        Cursor c = db.rawQuery("select * from school_posts where class_id=? order by create_at desc limit ? offset ?",
                new String[]{schoolId, String.valueOf(pageSize), String.valueOf(pageNo * pageSize)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(readSchoolzonePost(c));
        }
        c.close();
        return rtv;
    }

    /**
     * Positions 0 to 7 follow the order of the insert in newSchoolzonePost.
     */
    private SchoolzonePost readSchoolzonePost(Cursor c) {
        SchoolzonePost post = new SchoolzonePost();
        post.id = c.getString(0);
        post.schoolId = c.getString(1);
        post.message = c.getString(2);
        post.createTime = c.getLong(3);
        post.updateTime = c.getLong(4);
        post.comments = c.getString(5);
        post.likes = c.getString(6);
        post.photos = c.getString(7);
        return post;
    }

    /**
     * Upsert by id. The insert order is the my_albums column order that readMyAlbum reads back.
     */
    public void newMyAlbum(MyAlbum article) {
        // Looks the album up by id alone, without the person id.
        Cursor c = db.rawQuery("select * from my_albums where id=?", new String[]{article.id});
        if (c.getCount() == 0) {
            db.execSQL("insert into my_albums values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{article.id, article.personid, article.message,
                    article.comments, article.likes, article.photos, article.date, article.createTime, article.updateTime, article.title, article.category});
        } else {
            // On update the person id, date and timestamps are kept, so an album never moves to
            // another person here.
            db.execSQL("update my_albums set message=?,comments=?,likes=?,photos=?,title=?, category=? where id=?", new Object[]{article.message,
                    article.comments, article.likes, article.photos, article.title, article.category, article.id});
        }
        c.close();
    }

    /**
     * Newest first by create_at. The int person id is bound as its decimal string.
     */
    public ArrayList<MyAlbum> getMyAlbums(int personid) {
        ArrayList<MyAlbum> rtv = new ArrayList<MyAlbum>();
        Cursor c = db.rawQuery("select * from my_albums where person_id=? order by create_at desc", new String[]{String.valueOf(personid)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(readMyAlbum(c));
        }
        c.close();
        return rtv;
    }

    /**
     * Returns null when no album has this id.
     */
    public MyAlbum getMyAlbumById(String id) {
        MyAlbum rtv = null;
        Cursor c = db.rawQuery("select * from my_albums where id=?", new String[]{id});
        if (c.getCount() > 0) {
            c.moveToPosition(0);
            rtv = readMyAlbum(c);
        }
        c.close();
        return rtv;
    }

    private MyAlbum readMyAlbum(Cursor c) {
        MyAlbum myAlbum = new MyAlbum();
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
        return myAlbum;
    }


    /**
     * 修改朋友的班级id
     *
     * @param classId
     * @param userId
     */
    public void updateFriendClass(int classId, String userId) {
        // Matches on user_id alone, so the class id changes in this friend's row under every
        // owner.
        String sqlStr = "update friends set class_id=? where user_id=? ";
        Object[] args = new Object[]{classId, userId};
        db.execSQL(sqlStr, args);
    }


    /**
     * @param pinyin
     * @param userId
     */
    public void updateFriendPinYin(String pinyin, String userId) {
        // Changes the sort key that findFriends and the role queries use for ORDER BY pinyin, and
        // the source of their header letter.
        String sqlStr = "update friends set pinyin=? where user_id=?";
        Object[] args = new Object[]{pinyin, userId};
        db.execSQL(sqlStr, args);
    }


    /**
     * 根据用户id获取详细信息
     *
     * @param userId 用户id
     * @return User对象
     */
    public User findUser(String userId) {
        // Returns null when the user is not stored. Columns are read in newUser's insert order:
        // id, name, photo.
        User rtv = null;
        String sqlStr = "SELECT * FROM user WHERE user_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{userId});
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(0);
            rtv = new User();
            int i = 0;
            rtv.userId = c.getString(i++);
            rtv.name = c.getString(i++);
            rtv.photo = c.getString(i++);
            c.close();
        }
        return rtv;
    }


    /**
     * 根据登录用户id获取其所有朋友
     *
     * @param userId 登录用户id
     * @return 朋友（好友）列表
     */
    public List<Friend> findFriends(String userId) {
        // Lists only rows marked isfriend 'Y' for this owner and leaves out the owner's own row,
        // sorted by pinyin.
        List<Friend> rtv = new ArrayList<Friend>();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append("order by pinyin ");
        Cursor c = db.rawQuery(sb.toString(), new String[]{userId, userId});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Friend fr = new Friend();
            // Positions 5 (owner) and 8 (isfriend flag) are skipped, because the filter has
            // already fixed them.
            fr.id = c.getInt(0);
            fr.name = c.getString(1);
            fr.headurl = c.getString(2);
            fr.remark = c.getString(3);
            fr.classId = c.getInt(4);
            fr.pinyin_name = c.getString(6);
            fr.identity = c.getString(7);
            fr.guid = c.getString(9);
            fr.username = c.getString(10);
            fr.headurl_small = c.getString(11);
            fr.headurl_large = c.getString(12);
            fr.schId = c.getInt(13);
            fr.schName = c.getString(14);
            fr.className = c.getString(15);
            fr.cellphone = c.getString(16);
            rtv.add(fr);
        }
        c.close();
        return rtv;
    }


    /**
     * Same as findFriends(String) plus an identity filter, so only friends with the given role
     * string are listed.
     */
    public List<Friend> findFriendsByRole(String userId, String role) {
        List<Friend> rtv = new ArrayList<Friend>();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" and identity=? ");
        sb.append(" order by pinyin ");
        Cursor c = db.rawQuery(sb.toString(), new String[]{userId, userId, role});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Friend fr = new Friend();
            fr.id = c.getInt(0);
            fr.name = c.getString(1);
            fr.headurl = c.getString(2);
            fr.remark = c.getString(3);
            fr.classId = c.getInt(4);
            fr.pinyin_name = c.getString(6);
            fr.identity = c.getString(7);
            fr.guid = c.getString(9);
            fr.username = c.getString(10);
            fr.headurl_small = c.getString(11);
            fr.headurl_large = c.getString(12);
            fr.schId = c.getInt(13);
            fr.schName = c.getString(14);
            fr.className = c.getString(15);
            fr.cellphone = c.getString(16);
            rtv.add(fr);
        }
        c.close();
        return rtv;
    }


    /**
     * Returns friends of one role keyed by friend id as a string. A HashMap does not keep the
     * pinyin order that the query sorts by.
     */
    public Map<String, UserEMC> findUsersByRole(String userId, String role) {

        Map<String, UserEMC> rtv = new HashMap<String, UserEMC>();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" and identity=? ");
        sb.append(" order by pinyin ");
        Cursor c = db.rawQuery(sb.toString(), new String[]{userId, userId, role});
        while (c.moveToNext()) {
            UserEMC user = new UserEMC();
            String id = String.valueOf(c.getInt(0));
            // The chat user name comes from the username column, unlike findUserListByRole and
            // findAllUsers, which use the friend id.
            user.setUsername(c.getString(10));//指定环信用户名
            user.setNick(c.getString(1));
            user.setAvatar(c.getString(2));
            user.setPinyin(c.getString(6));
            user.setClassName(c.getString(15));
            user.setSchName(c.getString(14));
            String header = null;
            user.setCellphone(c.getString(16));
            header = c.getString(6);
            // Header rule: a stored pinyin of "zhangsan" gives "Z". With no pinyin, the value from
            // Text_Util.getStringPinYin on the name is used as is, without being cut to one
            // letter.
            if (TextUtils.isEmpty(header)) {
                header = Text_Util.getStringPinYin(c.getString(1));
            } else {
                header = header.substring(0, 1).toUpperCase();
            }
            user.setHeader(header);
            rtv.put(id, user);

        }
        c.close();
        return rtv;
    }

    //过滤班级名
    public Map<String, UserEMC> findUsersByRole2(String userId, String role, String classname) {

        // Like findUsersByRole, with an optional class-name filter. A null classname skips the
        // filter and the extra bind argument.
        Map<String, UserEMC> rtv = new HashMap<String, UserEMC>();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" and identity=? ");
        String[] args;
        if (classname != null) {
            sb.append(" and class_name like ? ");
            // The value is wrapped in % for a substring match. Worked example: "1" matches class
            // names "Class 1" and "Class 11".
            args = new String[]{userId, userId, role, "%" + classname + "%"};
        } else {
            args = new String[]{userId, userId, role};
        }
        sb.append(" order by pinyin ");
        Cursor c = db.rawQuery(sb.toString(), args);
        while (c.moveToNext()) {
            UserEMC user = new UserEMC();
            String id = String.valueOf(c.getInt(0));
            user.setUsername(c.getString(10));//指定环信用户名
            user.setNick(c.getString(1));
            user.setAvatar(c.getString(2));
            user.setPinyin(c.getString(6));
            user.setClassName(c.getString(15));
            user.setSchName(c.getString(14));
            user.setCellphone(c.getString(16));
            String header = c.getString(6);
            // Here the header is cut to its first upper-case letter whether it came from the
            // stored pinyin or from the name, and the result is left as is when both give an empty
            // string.
            if (TextUtils.isEmpty(header)) {
                header = Text_Util.getStringPinYin(c.getString(1));
            }
            if (!TextUtils.isEmpty(header)) {
                header = header.substring(0, 1).toUpperCase();
            }
            user.setHeader(header);
            rtv.put(id, user);

        }
        c.close();
        return rtv;
    }
    /**
     * Lists teachers only, since the role is fixed to Role.Teacher's name, whose class name
     * contains the given text. Keyed by friend id.
     */
    public Map<String, UserEMC> findUsersByClassName(String userId,String  classname) {
        Map<String, UserEMC> rtv = new HashMap<String, UserEMC>();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" and identity=? ");
        sb.append(" and class_name like ? ");
        sb.append(" order by pinyin ");
        // A null classname would be joined into the pattern as the text "null", because the method
        // has no null branch.
        Cursor c = db.rawQuery(sb.toString(), new String[]{userId, userId, Role.Teacher.getName(), "%" + classname + "%"});
        while (c.moveToNext()) {
            UserEMC user = new UserEMC();
            String id = String.valueOf(c.getInt(0));
            user.setUsername(c.getString(10));//指定环信用户名
            user.setNick(c.getString(1));
            user.setAvatar(c.getString(2));
            user.setPinyin(c.getString(6));
            user.setClassName(c.getString(15));
            user.setSchName(c.getString(14));
            user.setCellphone(c.getString(16));
            String header = c.getString(6);
            if (TextUtils.isEmpty(header)) {
                header = Text_Util.getStringPinYin(c.getString(1));
            } else {
                header = header.substring(0, 1).toUpperCase();
            }
            user.setHeader(header);
            rtv.put(id, user);

        }
        c.close();
        return rtv;
    }


    /**
     * Returns a list, so the pinyin order from the query is kept. The user name is set to the
     * friend id, and the cellphone is not copied.
     */
    public List<UserEMC> findUserListByRole(String userId, String role) {

        List<UserEMC> rtv = new ArrayList<UserEMC>();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" and identity=? ");
        sb.append(" order by pinyin ");
        Cursor c = db.rawQuery(sb.toString(), new String[]{userId, userId, role});
        while (c.moveToNext()) {
            UserEMC user = new UserEMC();
            String id = String.valueOf(c.getInt(0));
            user.setUsername(id);
            user.setNick(c.getString(1));
            user.setAvatar(c.getString(2));
            user.setPinyin(c.getString(6));
            user.setClassName(c.getString(15));
            user.setSchName(c.getString(14));
            String header = c.getString(6);
            if (TextUtils.isEmpty(header)) {
                header = Text_Util.getStringPinYin(c.getString(1));
            } else {
                header = header.substring(0, 1).toUpperCase();
            }
            user.setHeader(header);
            rtv.add(user);

        }
        c.close();
        return rtv;
    }

    /**
     * Every friend of this owner, with no role filter, keyed by friend id. The user name is the id
     * here as well.
     */
    public Map<String, UserEMC> findAllUsers(String userId) {

        Map<String, UserEMC> rtv = new HashMap<String, UserEMC>();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM friends WHERE belong=? and isfriend='Y' and user_id<>? ");
        sb.append(" order by pinyin ");
        Cursor c = db.rawQuery(sb.toString(), new String[]{userId, userId});
        while (c.moveToNext()) {
            UserEMC user = new UserEMC();
            String id = String.valueOf(c.getInt(0));
            user.setUsername(id);
            user.setNick(c.getString(1));
            user.setAvatar(c.getString(2));
            user.setPinyin(c.getString(6));
            user.setClassName(c.getString(15));
            user.setSchName(c.getString(14));
            String header = c.getString(6);
            if (TextUtils.isEmpty(header)) {
                header = Text_Util.getStringPinYin(c.getString(1));
            } else {
                header = header.substring(0, 1).toUpperCase();
            }
            user.setHeader(header);
            rtv.put(id, user);

        }
        c.close();
        return rtv;
    }


    /**
     * 根据班级id获取校园内所有朋友
     *
     * @param classId 班级id
     * @param userId  user_id
     * @return 朋友（好友）列表
     */
    public List<Friend> findFriends(int classId, String userId) {
        // Unlike findFriends(String), this has no isfriend filter and does not leave out the
        // owner's own row, so every stored row of the class for this owner comes back.
        List<Friend> rtv = new ArrayList<Friend>();
        String sqlStr = "SELECT * FROM friends WHERE class_id=? and belong=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(classId), userId});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Friend fr = new Friend();
            fr.id = c.getInt(0);
            fr.name = c.getString(1);
            fr.headurl = c.getString(2);
            fr.remark = c.getString(3);
            fr.classId = c.getInt(4);
            fr.pinyin_name = c.getString(6);
            fr.identity = c.getString(7);
            fr.guid = c.getString(9);
            fr.username = c.getString(10);
            fr.headurl_small = c.getString(11);
            fr.headurl_large = c.getString(12);
            fr.schId = c.getInt(13);
            fr.schName = c.getString(14);
            fr.className = c.getString(15);
            fr.cellphone = c.getString(16);
            rtv.add(fr);
        }
        c.close();
        return rtv;
    }


    /**
     * 根据朋友id获取详细信息
     *
     * @param friendId 朋友id
     * @param userId   登录用户id
     * @return Friend对象
     */
    public Friend findFriend(String friendId, String userId) {
        // Always returns a Friend object. When no row matches, its fields keep their defaults, so
        // callers cannot test for null to see whether the friend exists.
        Friend fr = new Friend();
        String sqlStr = "SELECT * FROM friends WHERE user_id=? and belong=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{friendId, userId});
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(0);
            fr.id = c.getInt(0);
            fr.name = c.getString(1);
            fr.headurl = c.getString(2);
            fr.remark = c.getString(3);
            fr.classId = c.getInt(4);
            fr.pinyin_name = c.getString(6);
            fr.identity = c.getString(7);
            fr.guid = c.getString(9);
            fr.username = c.getString(10);
            fr.headurl_small = c.getString(11);
            fr.headurl_large = c.getString(12);
            fr.schId = c.getInt(13);
            fr.schName = c.getString(14);
            fr.className = c.getString(15);
            fr.cellphone = c.getString(16);
            c.close();
        }

        return fr;
    }

    /**
     * 获得多媒体消息
     *
     * @param jid 用户id
     * @return 多媒体消息列表
     * @msgtype 消息类型
     */
    public ArrayList<MultimediaMsg> getMultimediaMsg(String jid, int msgtype) {
        // Resets the SharedPreferences unread counter for this type before reading, so opening
        // this list clears that badge count.
        ArrayList<MultimediaMsg> rtv = new ArrayList<MultimediaMsg>();
        updateMutimediaMsgIsRead(jid, msgtype);
        // GROUP BY date gives one row per distinct date, so the result works as a list of days.
        // getMultimediaMsg with a date then fetches a day's messages.
        String sqlStr = "select * from multimedia_msg where msgtype=? and belong=? group by date order by time desc";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(msgtype), jid});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            MultimediaMsg msg = new MultimediaMsg();
            // Eighteen columns are read by position, in the order newMultimediaMsg inserts them.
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
            msg.is_need_feedback = c.getInt(15);
            msg.family_feedback = c.getInt(16);
            msg.linkman_role_name = c.getString(17);
            rtv.add(msg);
        }
        c.close();
        return rtv;
    }

    /**
     * 获得最新的多媒体消息
     *
     * @param uid 用户id
     * @return 多媒体消息
     * @msgtype 消息类型
     */
    public MultimediaMsg getLastMultimediaMsg(String uid, int msgtype) {
        // Takes the first row by time descending, or returns null when nothing is stored. Unlike
        // getMultimediaMsg, it does not reset the unread counter.
        MultimediaMsg rtv = null;
        String sqlStr = "select * from multimedia_msg where msgtype=? and belong=? order by time desc";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(msgtype), uid});
        if (c.getCount() > 0) {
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
            rtv.is_need_feedback = c.getInt(15);
            rtv.family_feedback = c.getInt(16);
            rtv.linkman_role_name = c.getString(17);
        }
        c.close();
        return rtv;
    }


    /**
     * The newest record by record_time for this person, or null. Positions follow newAttendance's
     * insert order.
     */
    public Attendance getLastAttendance(String uid) {
        Attendance rtv = null;
        String sqlStr = "select * from attendance where person_id=? order by record_time desc";
        Cursor c = db.rawQuery(sqlStr, new String[]{uid});
        if (c.getCount() > 0) {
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
     * Also resets the attendance unread counter for this user, before the query runs.
     */
    public ArrayList<Attendance> getAllAttendance(String uid) {

        ArrayList<Attendance> rtv = new ArrayList<Attendance>();
        // Sorts by day first and then by time within the day, newest first.
        String sqlStr = "select * from attendance where person_id=? order by record_date desc, record_time desc";
        String[] args = {uid};
        updateAttendance(uid);
        Cursor c = db.rawQuery(sqlStr, args);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Attendance attendance = new Attendance();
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
     * 删除多媒体消息
     *
     * @param id 多媒体消息Id
     * @return
     */
    public int deleteMultimediaMsg(String id) {

        String sqlStr = "id=?";

        // Returns the number of rows removed. It matches on id alone, so copies stored under every
        // owner are removed.
        return db.delete("multimedia_msg", sqlStr, new String[]{id});

    }

    /**
     * 删除所有多媒体消息
     *
     * @param uid  用户id
     * @param type 消息类型
     * @return
     */
    public int deleteMultimediaMsg(String uid, int type) {

        // Removes every message of one type for one owner and returns how many went.
        return db.delete("multimedia_msg", "belong=? and msgtype=?", new String[]{uid, String.valueOf(type)});

    }


    /**
     * 获得多媒体消息列表
     *
     * @param jid     用户id
     * @param msgtype 信息类型
     * @return
     */
    public ArrayList<MultimediaMsg> getAllMultimediaMsg(String jid, int msgtype) {
        // Marks sms rows read where content_type equals msgtype, then resets the SharedPreferences
        // counter, then returns every message of the type, newest first.
        ArrayList<MultimediaMsg> rtv = new ArrayList<MultimediaMsg>();
        String sqlStr = "update sms set read=1 where content_type=? and belong = ?";
        // The msgtype value is used here as an sms content_type, so the two numbering schemes have
        // to agree.
        db.execSQL(sqlStr, new String[]{String.valueOf(msgtype), jid});
        updateMutimediaMsgIsRead(jid, msgtype);
        sqlStr = "select * from multimedia_msg where msgtype=? and belong=? order by time desc";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(msgtype), jid});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            MultimediaMsg msg = new MultimediaMsg();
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
            msg.is_need_feedback = c.getInt(15);
            msg.family_feedback = c.getInt(16);
            msg.linkman_role_name = c.getString(17);
            rtv.add(msg);
        }
        c.close();
        return rtv;
    }


    /**
     * 根据日期返回多媒体消息列表
     *
     * @param jid     用户id
     * @param msgtype 信息类型
     * @param date    发送时间
     * @return
     */
    public ArrayList<MultimediaMsg> getMultimediaMsg(String jid, int msgtype, String date) {
        // One day's messages, newest first. It leaves read flags and counters unchanged.
        ArrayList<MultimediaMsg> rtv = new ArrayList<MultimediaMsg>();
        String sqlStr = "select * from multimedia_msg where msgtype=? and belong=? and date=? order by time desc";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(msgtype), jid, date});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            MultimediaMsg msg = new MultimediaMsg();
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
            msg.is_need_feedback = c.getInt(15);
            msg.family_feedback = c.getInt(16);
            msg.linkman_role_name = c.getString(17);
            rtv.add(msg);
        }
        c.close();
        return rtv;
    }


    /**
     * 根据班级的Id获取班级的评论
     *
     * @param classId 班级Id
     * @return 班级评论列表
     */
    public ArrayList<ClasszonePost> getClasszonePosts(String classId) {
        // Every post of one class, newest first, with no paging.
        ArrayList<ClasszonePost> rtv = new ArrayList<ClasszonePost>();
        String sqlStr = "select * from classzone_posts where class_id=? order by create_at desc";
        Cursor c = db.rawQuery(sqlStr, new String[]{classId});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            ClasszonePost post = new ClasszonePost();
            post.id = c.getString(0);
            post.classId = c.getString(1);
            post.message = c.getString(2);
            post.createTime = c.getLong(3);
            post.updateTime = c.getLong(4);
            post.comments = c.getString(5);
            post.likes = c.getString(6);
            post.photos = c.getString(7);
            rtv.add(post);
        }
        c.close();
        return rtv;
    }


    /**
     * 根据班级的Id获取班级的评论
     *
     * @param classId  班级Id
     * @param pageNo   页码
     * @param pageSize 每页数目
     * @return 班级评论列表
     */
    public ArrayList<ClasszonePost> getClasszonePosts(String classId, int pageNo, int pageSize) {
        ArrayList<ClasszonePost> rtv = new ArrayList<ClasszonePost>();

        // The page numbers are ints joined into the SQL text. Worked example: pageNo 0 and
        // pageSize 20 give "limit 20 offset 0", the twenty newest posts.
        String sqlStr = "select * from classzone_posts where class_id=? order by create_at desc  limit " + pageSize
                + " offset " + (pageNo * pageSize);

        Cursor c = db.rawQuery(sqlStr, new String[]{classId});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            ClasszonePost post = new ClasszonePost();
            post.id = c.getString(0);
            post.classId = c.getString(1);
            post.message = c.getString(2);
            post.createTime = c.getLong(3);
            post.updateTime = c.getLong(4);
            post.comments = c.getString(5);
            post.likes = c.getString(6);
            post.photos = c.getString(7);
            rtv.add(post);
        }
        c.close();
        return rtv;
    }

    /**
     * 根据班级的Id获取班级的评论
     *
     * @param classId 班级Id
     * @return 班级评论列表
     */
    public ArrayList<ClasszonePost> getAllClasszonePosts(String classId) {
        // Same query and mapping as getClasszonePosts(String): every post of the class, newest
        // first.
        ArrayList<ClasszonePost> rtv = new ArrayList<ClasszonePost>();

        String sqlStr = "select * from classzone_posts where class_id=? order by create_at desc ";


        Cursor c = db.rawQuery(sqlStr, new String[]{classId});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            ClasszonePost post = new ClasszonePost();
            post.id = c.getString(0);
            post.classId = c.getString(1);
            post.message = c.getString(2);
            post.createTime = c.getLong(3);
            post.updateTime = c.getLong(4);
            post.comments = c.getString(5);
            post.likes = c.getString(6);
            post.photos = c.getString(7);
            rtv.add(post);
        }
        c.close();
        return rtv;
    }


    /**
     * 根据班级的Id列表获取班级的评论
     *
     * @param classzones 班级列表
     * @param pageNo     页码
     * @param pageSize   每页数目
     * @return 班级评论列表
     */
    public ArrayList<ClasszonePost> getClasszonePosts(List<Classzone> classzones, int pageNo, int pageSize) {
        ArrayList<ClasszonePost> rtv = new ArrayList<ClasszonePost>();
        // A null or empty list returns an empty result without building an IN clause.
        if (classzones == null || classzones.size() == 0) {
            return rtv;
        }
        StringBuilder sb = new StringBuilder();
        String[] args = new String[classzones.size()];
        // Builds one placeholder per class. Three classes give "?,?,?," and the substring below
        // drops the last comma.
        for (int i = 0; i < classzones.size(); i++) {
            sb.append("?");
            sb.append(",");
            args[i] = classzones.get(i).id;
        }

        // SQLite reads "limit a,b" as offset a and count b. Worked example: pageNo 1 and pageSize
        // 10 give "limit 10,10", rows 11 to 20 of the combined feed.
        String sqlStr = "select * from classzone_posts t where class_id in (" + sb.substring(0, sb.length() - 1)
                + ") order by t.create_at desc  limit " + (pageNo * pageSize) + "," + pageSize;

        Cursor c = db.rawQuery(sqlStr, args);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            ClasszonePost post = new ClasszonePost();
            post.id = c.getString(0);
            post.classId = c.getString(1);
            post.message = c.getString(2);
            post.createTime = c.getLong(3);
            post.updateTime = c.getLong(4);
            post.comments = c.getString(5);
            post.likes = c.getString(6);
            post.photos = c.getString(7);
            rtv.add(post);
        }
        c.close();
        return rtv;
    }


    /**
     * 插入一条新的多媒体消息
     *
     * @param msg 多媒体消息对象
     */
    public void newMultimediaMsg(MultimediaMsg msg) {
        // Insert only: when the same id already exists for this owner, the stored row is kept
        // unchanged, including its feedback value.
        String sqlStr = "SELECT * FROM multimedia_msg WHERE id=? and belong=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{msg.id, msg.belong});
        if (c.getCount() == 0) {
            sqlStr = "INSERT INTO multimedia_msg VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)";
            // type, msgtype and read are stored as strings. The reader turns them back with
            // getInt, and the order matches the eighteen positions it reads.
            Object[] info = new Object[]{
                    msg.id,
                    msg.linkman,
                    msg.linkman_name,
                    String.valueOf(msg.type),
                    String.valueOf(msg.msgtype),
                    msg.time,
                    msg.date,
                    msg.content_text,
                    msg.content_photo,
                    msg.content_voice,
                    msg.content_video,
                    String.valueOf(msg.read),
                    msg.belong,
                    msg.classId,
                    msg.className,
                    msg.is_need_feedback,
                    msg.family_feedback,
                    msg.linkman_role_name
            };
            db.execSQL(sqlStr, info);
        }
        c.close();
    }


    /**
     * 获取最新的多媒体消息的创建时间
     *
     * @param id 登录账号id
     * @param classId 班级id
     * @return 最新创建时间
     */
    public long getMultimediaMsgLatestTime(int id, String classId) {
        // Newest time among this class's homework and notice messages for the account. An
        // aggregate query without GROUP BY returns one row even when nothing matches, so
        // moveToPosition(0) has a row to read.
        String sqlStr = "SELECT max(time) FROM multimedia_msg WHERE belong=? AND class_id=? AND msgtype in (?, ?)";
        Cursor c = db.rawQuery(sqlStr, new String[]{
                String.valueOf(id),
                classId,
                String.valueOf(MultimediaMsg.MsgType.HOMEWORK.getValue()),
                String.valueOf(MultimediaMsg.MsgType.NOTICE.getValue())
        });
        c.moveToPosition(0);
        long rtv = c.getLong(0);
        c.close();
        return rtv;
    }

    /**
     * 获取最新的考勤记录的创建时间
     *
     * @param uid 人员id
     * @return 最新创建时间
     */
    public long getAttendanceLatestTime(String uid) {
        // Newest create_at among this person's attendance rows, again a single aggregate row.
        String sqlStr = "select max(create_at) from attendance where person_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{uid});
        c.moveToPosition(0);
        long rtv = c.getLong(0);
        c.close();
        return rtv;
    }


    /**
     * 获取最新的家庭相册的创建时间
     *
     * @param id 登录账号id
     * @return 最新创建时间
     */
    public long getMyAlbumLatestTime(int id) {
        // Newest create_at among this person's album rows.
        String sqlStr = "select max(create_at) from my_albums where person_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(id)});
        c.moveToPosition(0);
        long rtv = c.getLong(0);
        c.close();
        return rtv;
    }
    /**
     * 获取最新的校园动态的创建时间
     *
     * @param schoolId 班级id
     * @return 最新创建时间
     */
    public long getSchoolzonesLatestTime(String schoolId) {
        // The school id is matched against class_id, the same as in getSchoolzonePosts.
        String sqlStr = "select max(create_at) from school_posts where class_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{schoolId});
        c.moveToPosition(0);
        long rtv = c.getLong(0);
        c.close();
        return rtv;
    }

    /**
     * 获取最新的班级动态的创建时间
     *
     * @param classId 班级id
     * @return 最新创建时间
     */
    public long getClasszonesLatestTime(String classId) {
        // Newest create_at among this class's posts.
        String sqlStr = "select max(create_at) from classzone_posts where class_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{classId});
        c.moveToPosition(0);
        long rtv = c.getLong(0);
        c.close();
        return rtv;
    }

    /**
     * 保存活动中表
     *
     * @param active 活动
     */
    public void saveActive(Active active) {
        // Keys an activity on id plus owner, so each account keeps its own copy.
        Cursor c = db.rawQuery("SELECT * FROM active WHERE id=? and belong=?", new String[]{String.valueOf(active.id),String.valueOf(active.belong)});
        if (c.getCount() == 0) {
            // Twenty-nine positional values. Position 27 holds type and position 28 holds
            // is_new_content; getActive reads past 27 and reads 28. Booleans are stored as "1" or
            // "0".
            Object[] info = new Object[]{
                    String.valueOf(active.id),
                    String.valueOf(active.author_id),
                    active.author.name,
                    active.author.avatar,
                    active.description,
                    String.valueOf(active.finished_at),
                    String.valueOf(active.headcount),
                    String.valueOf(active.joined_count),
                    active.logo,
                    String.valueOf(active.started_at),
                    String.valueOf(active.submitted_count),
                    active.title,
                    String.valueOf(active.is_public),
                    String.valueOf(active.comments_count),
                    String.valueOf(active.a_type),
                    String.valueOf(active.likes_count),
                    active.ownerable_id,
                    active.join_role,
                    active.classzone_names,
                    String.valueOf(active.school_id),
                    active.school_name,
                    active.is_over?"1":"0",
                    active.is_involved?"1":"0",
                    String.valueOf(active.belong),
                    active.summary,
                    String.valueOf(active.created_at),
                    String.valueOf(active.updated_at),
                    String.valueOf(active.type),
                    String.valueOf(active.is_new_content?1:0)};
            db.execSQL("INSERT INTO active VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", info);
        } else {
            // The update matches on id alone, so every owner's copy of this activity gets these
            // values. belong and type are left as first inserted.
            db.execSQL("update active set author_id=?, author_name=?,author_avatar=?,description=?,finished_at=?,headcount=?,joined_count=?,logo=?,started_at=?,submitted_count=?,title=?,is_public=?,comments_count=?,a_type=?,likes_count=?,ownerable_id=?,join_role=?,classzone_names=?,school_id=?,school_name=?,is_over=?,is_involved=?,summary=?,create_at=?,updated_at=?,is_new_content=? where id=?", new Object[]{
                    active.author_id,active.author.name,active.author.avatar,active.description,active.finished_at,active.headcount,active.joined_count,active.logo,active.started_at,active.submitted_count,active.title,active.is_public,
                    active.comments_count,active.a_type,active.likes_count,active.ownerable_id,active.join_role,active.classzone_names,active.school_id,active.school_name,active.is_over,active.is_involved,
                    active.summary,active.created_at,active.updated_at,active.is_new_content?1:0,active.id});
        }
        c.close();
    }

    //获取活动中最新的四条的图片URL
    public Active4Info getActiveLast4URL() {
        // Reads columns by name, so the table's column order does not matter here. The result
        // holds up to four logo URLs and ids in matching positions, newest first, for the
        // signed-in user.
        Active4Info result = new Active4Info();
        Cursor c = db.rawQuery("select * from active where belong=? order by create_at desc limit 4 ", new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            result.urlList.add(c.getString(c.getColumnIndex("logo")));
            result.IDList.add(c.getInt(c.getColumnIndex("id")));
        }
        c.close();
        return result;
    }

    /**
     * Returns true only when the post was new and was inserted, so callers can count new posts.
     */
    public boolean saveActivePost(ActivePost post) {
        boolean isNew = false;
        Cursor c = db.rawQuery("SELECT * FROM active_posts WHERE id=?", new String[]{String.valueOf(post.id)});
        if (c.getCount() == 0) {
            isNew = true;
            // New posts start with read "0" at position 16, which getUnreadActivePost picks up
            // until updateActivePostRead sets it.
            Object[] info = new Object[]{
                    String.valueOf(post.id),
                    String.valueOf(post.activity_id),
                    post.author_classzone_id,
                    String.valueOf(post.author_id),
                    post.author.name,
                    post.author.avatar,
                    String.valueOf(post.comments_count),
                    post.text,
                    String.valueOf(post.visits_count),
                    String.valueOf(post.likes_count),
                    String.valueOf(post.recommend_time),
                    String.valueOf(post.created_at),
                    String.valueOf(post.updated_at),
                    String.valueOf(post.comment_str),
                    String.valueOf(post.like_str),
                    post.photosStr,
                    String.valueOf(0),
                    post.author.role

            };
            db.execSQL("INSERT INTO active_posts VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", info);
        }else {
            // The update leaves read, activity id, author and class id as they were, so a post
            // already read stays read.
            db.execSQL("update active_posts set comments_count=?,text=?,visits_count=?,likes_count=?,recommend_time=?,updated_at=?,comments=?,likes=?,photos=? where id=?",new Object[]{
                    post.comments_count,post.text,post.visits_count,post.likes_count,post.recommend_time,post.updated_at,post.comment_str,post.like_str,post.photosStr,post.id
            });
        }
        c.close();
        return isNew;
    }

    /**
     * Removes every stored post of one activity.
     */
    public void deleteActivePostByActivity_id(String activity_id) {
        String sqlStr = "delete from active_posts where activity_id=?";
        db.execSQL(sqlStr, new Object[]{activity_id});
    }

    public void saveActiveNotification(ActiveNotification notification) {
        // Insert only, keyed on notification id plus owner. A stored notification is never updated
        // here.
        Cursor c = db.rawQuery("SELECT * FROM active_message WHERE id=? and belong=?", new String[]{String.valueOf(notification.id), notification.belong});
        if (c.getCount() == 0) {
            Object[] info = new Object[]{
                    String.valueOf(notification.id),
                    String.valueOf(notification.recipient_id),
                    notification.author_name,
                    notification.author_avatar,
                    String.valueOf(notification.target_id),
                    notification.target_type,
                    String.valueOf(notification.activity_id),
                    String.valueOf(notification.unread ? 1 : 0),
                    notification.type,
                    notification.belong,
                    String.valueOf(notification.created_at),
                    String.valueOf(notification.updated_at),
                    notification.comment_text,};
            // Uses a named column list, so the insert is independent of the table's column order.
            // The readers below are not: they read by position.
            db.execSQL("INSERT INTO active_message(id,recipient_id,author_name,author_avatar,target_id,target_type,activity_id,unread,type,belong,created_at,updated_at, comment_text) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", info);
        }
        c.close();
    }

    public int getActiveUnreadNotificationCount(int activity_id) {
        // Builds the full list only to count it. getAllActiveUnreadNotificationsCount counts in
        // SQL instead.
        return getActiveUnreadNotifications(activity_id).size();
    }

    public ArrayList<ActiveNotification> getActiveUnreadNotifications(int activity_id) {
        ArrayList<ActiveNotification> rtv = new ArrayList<ActiveNotification>();
        // Unread notifications of one activity for the signed-in user, newest first.
        Cursor c = db.rawQuery("select * from active_message where activity_id=? and belong = ? and unread=1 order by created_at desc", new String[]{String.valueOf(activity_id), String.valueOf(BaseApplication.getCampus().getUserId())});
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                ActiveNotification notification = new ActiveNotification();
                // Positions follow the active_message table's declared column order (recipient_id,
                // target_id, target_type, unread, type, id, ...), not the named list used in
                // saveActiveNotification.
                int index = 0;
                notification.recipient_id = c.getInt(index++);
                notification.target_id = c.getInt(index++);
                notification.target_type = c.getString(index++);
                notification.unread = c.getInt(index++) == 1 ? true : false;
                notification.type = c.getString(index++);
                notification.id = c.getInt(index++);
                notification.author_name = c.getString(index++);
                notification.author_avatar = c.getString(index++);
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

    public ArrayList<ActiveNotification> getActiveNotifications(int activity_id) {
        ArrayList<ActiveNotification> rtv = new ArrayList<ActiveNotification>();
        // All notifications of one activity for the signed-in user, read or not, newest first.
        Cursor c = db.rawQuery("select * from active_message where activity_id=? and belong = ? order by created_at desc", new String[]{String.valueOf(activity_id), String.valueOf(BaseApplication.getCampus().getUserId())});
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                ActiveNotification notification = new ActiveNotification();
                int index = 0;
                notification.recipient_id = c.getInt(index++);
                notification.target_id = c.getInt(index++);
                notification.target_type = c.getString(index++);
                notification.unread = c.getInt(index++) == 1 ? true : false;
                notification.type = c.getString(index++);
                notification.id = c.getInt(index++);
                notification.author_name = c.getString(index++);
                notification.author_avatar = c.getString(index++);
                notification.activity_id = c.getInt(index++);
                notification.belong = c.getString(index++);
                notification.created_at = c.getLong(index++);
                notification.updated_at = c.getLong(index++);
                notification.comment_text = c.getString(index++);
                // Reads a fourteenth column, activity_content, which saveActiveNotification does
                // not fill, so it holds whatever the table stores for rows saved there.
                notification.activity_content = c.getString(index++);
                rtv.add(notification);
            }
        }
        c.close();
        return rtv;
    }

    public void updateActiveNotificationUnread(int activity_id) {
        // Marks every notification of this activity read for the signed-in user only.
        String sqlStr = "update active_message set unread=0 where activity_id=? and belong=?";
        db.execSQL(sqlStr, new Object[]{activity_id, BaseApplication.getCampus().getUserId()});
    }

    public ArrayList<ActiveNotification> getAllActiveUnreadNotifications() {
        ArrayList<ActiveNotification> rtv = new ArrayList<ActiveNotification>();
        // Unread notifications across all activities for the signed-in user.
        Cursor c = db.rawQuery("select * from active_message where belong = ? and unread=1 order by created_at desc", new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                ActiveNotification notification = new ActiveNotification();
                int index = 0;
                notification.recipient_id = c.getInt(index++);
                notification.target_id = c.getInt(index++);
                notification.target_type = c.getString(index++);
                notification.unread = c.getInt(index++) == 1 ? true : false;
                notification.type = c.getString(index++);
                notification.id = c.getInt(index++);
                notification.author_name = c.getString(index++);
                notification.author_avatar = c.getString(index++);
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

    public ArrayList<ActivePost> getActivePost(int activity_id) {

        ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
        // Every stored post of the activity, newest first. getActivePosts runs the same query.
        String sqlStr = "select * from active_posts where activity_id=? order by create_at desc ";

        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(_fromCursor2ActivePost(c));
        }
        c.close();
        return rtv;
    }

    /**
     * Rebuilds the post and its Author from eighteen positions in saveActivePost's insert order.
     * The author id is copied from post.author_id, not read twice.
     */
    private ActivePost _fromCursor2ActivePost(Cursor c) {
        ActivePost post = new ActivePost();
        int index = 0;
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
        // Only 1 counts as read, and new rows are stored with 0.
        post.read = c.getInt(index++) == 1;
        author.role = c.getString(index++);
        post.author = author;
        return post;
    }

    public ArrayList<ActivePost> getMyActivePost(int activity_id) {

        ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
        // Posts of the activity written by the signed-in user, matched through author_id.
        String sqlStr = "select * from active_posts where activity_id=? and author_id=? order by create_at desc ";

        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id), String.valueOf(BaseApplication.getCampus().getUserId())});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(_fromCursor2ActivePost(c));
        }
        c.close();
        return rtv;
    }


    public ArrayList<ActivePost> getUnreadActivePost() {

        ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
        // The subquery limits posts to activities stored under the signed-in user, since
        // active_posts carries no owner column in these queries.
        String sqlStr = "select * from active_posts where activity_id in (select id from active where belong=?) and read=0 order by create_at desc ";

        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(_fromCursor2ActivePost(c));
        }
        c.close();
        return rtv;
    }


    public ArrayList<ActivePost> getActivePosts(int activity_id) {

        ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
        // Same query as getActivePost: every post of the activity, newest first.
        String sqlStr = "select * from active_posts where activity_id=? order by create_at desc ";

        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(_fromCursor2ActivePost(c));
        }
        c.close();
        return rtv;
    }

    public ArrayList<ActivePost> getClassActivePosts(int activity_id, int classzone_id) {

        ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
        // The id is matched whole, as one item of a comma-separated list.
        String sqlStr = "select * from active_posts where activity_id=? and ','||author_classzone_id||',' like ? order by create_at desc ";

        // Worked example: classzone_id 5 gives pattern "%,5,%". A stored "3,5,12" becomes
        // ",3,5,12," and matches; "15" becomes ",15," and does not.
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id), "%," + classzone_id + ",%"});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(_fromCursor2ActivePost(c));
        }
        c.close();
        return rtv;
    }


    public ArrayList<ActivePost> getRecommendActivePosts(int activity_id) {

        ArrayList<ActivePost> rtv = new ArrayList<ActivePost>();
        // Recommended posts are those with a non-zero recommend_time.
        String sqlStr = "select * from active_posts where activity_id=? and recommend_time<>0 order by create_at desc ";

        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rtv.add(_fromCursor2ActivePost(c));
        }
        c.close();
        return rtv;
    }

    /**
     * 删除活动回帖
     *
     * @param id  id
     */
    public void deleteActivePost(int id) {
        String sqlStr;
        //先查询后删除
        sqlStr = "SELECT * FROM active_posts WHERE id=?";
        // The lookup decides only whether the delete runs.
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(id)});
        if (c.getCount() != 0) {
            sqlStr = "delete from active_posts where id=?";
            db.execSQL(sqlStr, new Object[]{id});
        }
        c.close();
    }


    /**
     * 更新活动回帖评论
     *
     * @param id       活动回帖id
     * @param comments 评论json
     */
    public void updateActivePostComments(String comments, int id) {
        // Parameter order is (comments, id), the reverse of the class and school versions that
        // take (id, comments).
        String sqlStr = "update active_posts set comments=? where id=?";
        Object[] args = new Object[]{
                comments,
                id
        };
        db.execSQL(sqlStr, args);
    }


    /**
     * 更新活动回帖赞
     *
     * @param id    活动回帖id
     * @param likes 点赞json
     */
    public void updateActivePostLikes(String likes, int id) {
        // Parameter order is (likes, id), the reverse of the class and school versions.
        String sqlStr = "update active_posts set likes=? where id=?";
        Object[] args = new Object[]{
                likes,
                id
        };
        db.execSQL(sqlStr, args);
    }

    public void updateActivePostRead(int activity_id) {
        // Marks every post of the activity read, which clears them from getUnreadActivePost and
        // getUnreadActivePostCount.
        String sqlStr = "update active_posts set read = 1 where activity_id = ?";
        db.execSQL(sqlStr, new Object[]{activity_id});

    }

    public void updateActiveIsNewContent(int activity_id) {
        // Matches on id alone, so the flag clears for this activity under every owner.
        String sqlStr = "update active set is_new_content = 0 where id = ?";
        db.execSQL(sqlStr, new Object[]{activity_id});
    }

    public boolean isNewContentActive() {
        boolean isNewContentActive = false;
        // True when at least one activity of the signed-in user still has is_new_content set to 1.
        Cursor c = db.rawQuery("SELECT * FROM active WHERE is_new_content=? and belong=?", new String[]{String.valueOf(1), String.valueOf(BaseApplication.getCampus().getUserId())});
        if (c.getCount() > 0) {
            isNewContentActive = true;
        }
        c.close();
        return isNewContentActive;
    }

    public void updateActiveSummary(String text, int id) {
        // Replaces the summary of the activity with this id under every owner.
        String sqlStr = "update active set summary=? where id=?";
        Object[] args = new Object[]{
                text,
                id
        };
        db.execSQL(sqlStr, args);
    }

    /**
     * 获取最新的活动回帖的创建时间
     *
     * @param activity_id 活动id
     * @return 最新创建时间
     */
    public long getActivePostLatestTime(int activity_id) {
        long time = 0;
        // Newest post time of the activity. The aggregate returns one row even with no posts, so
        // the count check passes and the value read is from that row.
        String sqlStr = "SELECT max(create_at) FROM active_posts WHERE activity_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id)});
        if (c.getCount() > 0) {
            c.moveToPosition(0);
            time = c.getLong(0);
        }
        c.close();
        return time;
    }

    /**
     * 获取最旧的活动回帖的创建时间
     *
     * @param activity_id 活动id
     * @return 最早创建时间
     */
    public long getActivePostOldestTime(int activity_id) {
        long time = 0;
        // Oldest post time of the activity, read the same way as the newest.
        String sqlStr = "SELECT min(create_at) FROM active_posts WHERE activity_id=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(activity_id)});
        if (c.getCount() > 0) {
            c.moveToPosition(0);
            time = c.getLong(0);
        }
        c.close();
        return time;
    }


    /**
     * 获取最新的提醒的创建时间
     *
     * @return 最新创建时间
     */
    public long getActiveNotificationLatestTime() {
        long time = 0;
        // Newest created_at among the signed-in user's activity notifications.
        String sqlStr = "SELECT max(created_at) FROM active_message WHERE belong=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
        if (c.getCount() > 0) {
            c.moveToPosition(0);
            time = c.getLong(0);
        }
        c.close();
        return time;
    }


    /**
     * 获取活动数据
     *
     * @return 活动
     */
    public ArrayList<Active> getActive() {

        // Every activity of the signed-in user, newest first by create_at.
        ArrayList<Active> rtv = new ArrayList<Active>();
        String sqlStr = "select * from active where belong=? order by create_at desc ";

        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Active active = new Active();
            int index = 0;
            // Positions follow saveActive's insert order: 0 to 26 are mapped here in that order.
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
            active.is_over = c.getInt(index++)!=0;
            active.is_involved = c.getInt(index++)!=0;
            active.belong = c.getInt(index++);
            active.summary = c.getString(index++);
            active.created_at = c.getLong(index++);
            active.updated_at = c.getLong(index++);
            // Skips position 27, which saveActive fills from active.type, so is_new_content is
            // read from position 28.
            index++;
            active.is_new_content = c.getInt(index++) == 1;
            rtv.add(active);
        }
        c.close();
        return rtv;
    }

    /**
     * One activity by id for the signed-in user, or null, with the same position mapping as
     * getActive().
     */
    public Active getActive(int id) {
        Active active = null;
        Cursor c = db.rawQuery("select * from active where belong=? and id = ? ", new String[]{String.valueOf(BaseApplication.getCampus().getUserId()), String.valueOf(id)});
        if (c.getCount() > 0) {
            c.moveToFirst();
            active = new Active();
            int index = 0;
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
            index++;
            active.is_new_content = c.getInt(index++) == 1;
        }
        c.close();
        return active;
    }

    /**
     * 保存班级到本地
     *
     * @param classzone 班级
     */
    public void saveClasszone(Classzone classzone) {
        // Keys a class on class id plus school id, so the same id under two schools gives two
        // rows.
        Cursor c = db.rawQuery("SELECT * FROM classzone WHERE id=? and schid=?", new String[]{String.valueOf(classzone.id),String.valueOf(classzone.school.id)});
        if (c.getCount() == 0) {
            Object[] info = new Object[]{
                    String.valueOf(classzone.id),
                    classzone.name,
                    classzone.body,
                    classzone.logo_url,
                    classzone.slug,
                    String.valueOf(classzone.class_type),
                    String.valueOf(classzone.open_sms),
                    String.valueOf(classzone.open_attendace),
                    classzone.wallpaper,
                    String.valueOf(classzone.school.id),
                    classzone.school.name
            };
            // The named list puts schid and schname last. getClasszone reads by position, so it
            // assumes the table declares its columns in this same order.
            db.execSQL("INSERT INTO classzone(id,name,body,logo_url,slug,class_type,open_sms,open_attendace,wallpaper,schid,schname) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", info);
        } else {
            // The update keeps the school name as first inserted.
            db.execSQL("update classzone set name=?,body=?,logo_url=?,slug=?,class_type=?,open_sms=?,open_attendace=?,wallpaper=? where id=? and schid=?", new Object[]{
                    classzone.name,classzone.body,classzone.logo_url,classzone.slug,classzone.class_type,classzone.open_sms,
                    classzone.open_attendace,classzone.wallpaper, classzone.id,classzone.school.id});
        }
        c.close();
    }

    /**
     * 获取对应机构的班级
     *
     * @param schid 机构id
     * @return 班级列表
     */
    public ArrayList<Classzone> getClasszone(int schid) {
        // Classes of one school in id order. A Classzone.School is rebuilt from the last two
        // columns.
        ArrayList<Classzone> rtv = new ArrayList<Classzone>();
        String sqlStr = "select * from classzone where schid=? order by id ";
        Cursor c = db.rawQuery(sqlStr, new String[]{String.valueOf(schid)});
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Classzone classzone = new Classzone();
            int index = 0;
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
     * 添加个人信息到数据库中
     *
     * @param officer 个人信息对象
     */
    public void addOfficer(Officer officer) {

        // The eleven insert values are built before the lookup and are used only by the insert
        // branch.
        Object[] args = new Object[]{
                officer.getId(),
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

        // Keyed on uid, so one row per uid. The update below can change the id column.
        Cursor c = db.rawQuery("SELECT * FROM officer_info WHERE uid=?", new String[]{String.valueOf(officer.getUid())});
        if (c.getCount() == 0) {
            String sqlStr = "INSERT INTO officer_info(id,uid,name,name_pinyin,mobile_number,avatar,org_id" +
                    ",org_name,depart_id,depart_name,jobs) VALUES(? , ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)";
            db.execSQL(sqlStr, args);
        } else {
            // Same fields as the insert but with uid moved to the end as the WHERE key.
            String sqlStr = "update officer_info set id=?,name=?,name_pinyin=?,mobile_number=?,avatar=?,org_id=?,org_name=?,depart_id=?,depart_name=?,jobs=? where uid=?";

            db.execSQL(sqlStr, new Object[]{officer.getId(),
                    officer.getName(),
                    officer.getName_pinyin(),
                    officer.getMobileNumber(),
                    officer.getAvatar(),
                    officer.getOrgId(),
                    officer.getOrgName(),
                    officer.getDepartId(),
                    officer.getDepartName(),
                    officer.getJobs(),
                    officer.getUid()
            });
        }
        c.close();
    }

    /**
     * 根据用户id获取个人信息
     *
     * @param uid 用户id
     * @return 用户信息
     */
    public List<Officer> getOfficers(String uid) {
        // Rows for one uid, in the order SQLite returns them since there is no ORDER BY.
        List<Officer> list = new ArrayList<Officer>();
        String sqlString = "select * from officer_info ";

        String[] args;
        //uid为null,则查询所有的数据
        if (uid != null) {
            args = new String[]{uid};
            sqlString += " where uid=?";
        } else {
            // An empty argument array matches the query with no placeholders.
            args = new String[0];
        }
        Cursor c = db.rawQuery(sqlString, args);

        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Officer officer = new Officer();
            int index = 0;
            officer.setId(c.getInt(index++));
            officer.setUid(c.getInt(index++));
            String userName = c.getString(index++);
            officer.setName(userName);
            String pinyinName = c.getString(index++);
            officer.setName_pinyin(pinyinName);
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


    /**
     * 删除个人信息
     */
    public void deleteOfficer() {
        // Removes every staff row for all users.
        db.execSQL("delete from officer_info");
    }


    /**
     * 删除朋友信息
     */
    public void deleteFriends() {
        // Removes every friend row for every owner.
        db.execSQL("delete from friends");
    }


    /**
     * 根据班级名删除朋友
     */
    public void deleteFriendsByClassid(String uid,String classname) {
        // Matches the owner (belong) plus a substring match on class_name.
        db.delete("friends", "belong=? and class_name like ?", new String[]{uid, "%" + classname + "%"});
    }


    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Only an open handle is closed. The field is set to null only when close succeeds, and
        // the change affects every instance because the field is static.
        if (db != null && db.isOpen()) {
            try {
                db.close();
                db = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 数据库是否开启
     *
     * @return
     */
    public boolean isOpen() {
        // False after closeDB or before any constructor call, and also when the shared handle was
        // closed elsewhere.
        boolean open = false;
        if (db != null && db.isOpen()) {
            open = true;
        }

        return open;
    }

    /**
     * Returns the new row id from insert, which is -1 when the insert fails, or 0 when a row with
     * this id and owner is already stored.
     */
    public long saveOAMsg(OANews oa) {
        String sql = "select id from oa_web where id = ? and belong = ? ";
        String[] arg = new String[]{String.valueOf(oa.getId()), String.valueOf(oa.getBelong())};
        Cursor cursor = db.rawQuery(sql, arg);
        int count = cursor.getCount();
        // The cursor is closed before the insert, since only its count is needed.
        cursor.close();
        long rt = 0;
        if (!(count > 0)) {
            ContentValues values = new ContentValues();
            values.put("author", oa.getAuthor());
            values.put("created_at", oa.getCreatedAt());
            values.put("look", oa.getLook());
            values.put("id", oa.getId());
            values.put("msg_type", oa.getMsgType());
            values.put("title", oa.getTitle());
            values.put("url", oa.getUrl());
            values.put("read", oa.getRead());
            values.put("belong", oa.getBelong());

            rt = db.insert("oa_web", null, values);
        }
        return rt;
    }

    /**
     * Same contract as saveOAMsg: new row id, -1 on insert failure, 0 when already stored, also 0
     * when the cursor is null.
     */
    public long savePlatformMsg(PlatformNews pn) {
        long rt = 0;
        String sql = "select id from platform_web where id = ? and belong = ? ";
        String[] arg = new String[]{String.valueOf(pn.getId()), String.valueOf(pn.getBelong())};
        Cursor cursor = db.rawQuery(sql, arg);
        if (null != cursor) {
            int count = cursor.getCount();
            cursor.close();
            if (!(null != cursor && count > 0)) {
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
                rt = db.insert("platform_web", null, values);
            }
        }
        return rt;
    }

    /**
     * Groups platform news into threads for one user, in created_at order.
     */
    public List<List<PlatformNews>> getPlatformNews(int userId) {
        List<List<PlatformNews>> lists = new ArrayList<List<PlatformNews>>();
        String sql = "select * from platform_web where belong = ? order by created_at  ";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null != cursor) {
            List<PlatformNews> list = null;
            while (cursor.moveToNext()) {
                int parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                // A row whose parent_id equals its own id opens a new group, and each later row
                // joins the newest group. Worked example: rows (id 5, parent 5), (id 6, parent 5),
                // (id 9, parent 9) give [[5, 6], [9]]. The grouping relies on each parent row
                // sorting before its children.
                if (parentId == id) {
                    list = new ArrayList<PlatformNews>();
                    lists.add(list);
                }

                PlatformNews pn = new PlatformNews();
                pn.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                pn.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                pn.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                pn.setId(id);
                pn.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
                pn.setPicUrl(cursor.getString(cursor.getColumnIndex("pic_url")));
                pn.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                pn.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                pn.setParentId(parentId);
                pn.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
                list.add(pn);
            }
            cursor.close();
        }

        return lists;
    }

    /**
     * All OA items of one user in ascending id order. The read column is not copied into the
     * objects.
     */
    public List<OANews> getOAFromDB(int userId) {
        List<OANews> list = new ArrayList<OANews>();
        String sql = "select * from oa_web where belong = ? order by id  ";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null != cursor) {
            while (cursor.moveToNext()) {

                OANews oa = new OANews();
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                oa.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                oa.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                oa.setId(id);
                oa.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
                oa.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                oa.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                oa.setLook(cursor.getString(cursor.getColumnIndex("look")));
                oa.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
                list.add(oa);
            }
            cursor.close();
        }

        return list;
    }

    public OANews getOaNewsLast(int userId) {
        OANews oa = null;
        // limit 1 means the loop below runs at most once, and returns the newest item by
        // created_at.
        String sql = "select * from oa_web where belong = ? order by created_at desc  limit 1";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null != cursor && cursor.getCount() > 0) {
            oa = new OANews();
            while (cursor.moveToNext()) {
                oa.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                oa.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                oa.setLook(cursor.getString(cursor.getColumnIndex("look")));
                oa.setId(cursor.getInt(cursor.getColumnIndex("id")));
                oa.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
                oa.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                oa.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                oa.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
            }
            cursor.close();
        } else {
            // Also reached when the cursor is empty, so the method returns null with no stored
            // item.
            Log.d(TAG, "getOaNewsLast cursor is null");
        }

        return oa;
    }

    public PlatformNews getPlatformNewsLast(int userId) {
        PlatformNews pn = null;
        // Newest platform item by created_at, or null when none is stored.
        String sql = "select * from platform_web where belong = ? order by created_at desc  limit 1";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null != cursor && cursor.getCount() > 0) {
            pn = new PlatformNews();
            while (cursor.moveToNext()) {
                pn.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                pn.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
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
        // Removes platform news for every user.
        db.execSQL("delete from platform_web");
    }

    public void deleteOANews() {
        // Removes OA items for every user; the int overload limits the delete to one owner.
        db.execSQL("delete from oa_web");
    }

    public void deleteOANews(int belong) {
        // Removes OA items of one owner only.
        db.delete("oa_web", "belong =?", new String[]{belong + ""});
    }

    public void updatePlatformIsRead(int userId) {

        String[] args = new String[]{String.valueOf(userId)};
        // Sets every unread platform item of this user to read.
        db.execSQL("update platform_web set read = 1 where read = 0 and belong = ? ", args);
    }

    public void updateOAIsRead(int userId) {

        String[] args = new String[]{String.valueOf(userId)};
        // Sets every unread OA item of this user to read.
        db.execSQL("update oa_web set read = 1 where read = 0 and belong = ? ", args);
    }

    public int getPlatforUnread(int userId) {
        int rt = 0;
        // count(id) gives one row holding the number of unread platform items for this user.
        String sql = "select count(id) from platform_web where read = 0 and belong = ? ";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null == cursor) {
            Log.d(TAG, "getPlatforUnread cursor is null");
        } else {
            cursor.moveToPosition(0);
            rt = cursor.getInt(0);
            cursor.close();
        }
        return rt;
    }

    public int getOAUnread(int userId) {
        int rt = 0;
        // Same count as getPlatforUnread, over oa_web.
        String sql = "select count(id) from oa_web where read = 0 and belong = ? ";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null == cursor) {
            Log.d(TAG, "getPlatforUnread cursor is null");
        } else {
            cursor.moveToPosition(0);
            rt = cursor.getInt(0);
            cursor.close();
        }
        return rt;
    }

    //获取精准信息的未读数
    public int getLetterUnread(int userId) {
        // The count comes from SharedPreferences, not the letter table. Worked example: user 42
        // reads the key "42MESSAGE_CENTER_UNREAD".
        return SharedPreferencesUtil.getInt(userId + "MESSAGE_CENTER_UNREAD");

    }

    public List<Letter> getLetterFromDB(int userId) {
        List<Letter> list = new ArrayList<Letter>();
        // Newest id first. Every field, including belong, is read by column name.
        String sql = "select * from letter where belong = ? order by id  desc";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                Letter letter = new Letter();
                letter.setAuthorAvatarUrl(cursor.getString(cursor.getColumnIndex("author_avatar")));
                letter.setAuthorId(cursor.getString(cursor.getColumnIndex("author_id")));
                letter.setAuthorName(cursor.getString(cursor.getColumnIndex("author_name")));
                letter.setCreateTime(cursor.getLong(cursor.getColumnIndex("created_time")));
                letter.setId(cursor.getInt(cursor.getColumnIndex("id")));
                letter.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                letter.setRead(cursor.getInt(cursor.getColumnIndex("read")));
                letter.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                letter.setBelong(cursor.getInt(cursor.getColumnIndex("belong")));
                list.add(letter);
            }
            cursor.close();
        }

        return list;
    }

    public Letter getLetterLast(int userId) {
        Letter letter = null;
        // The newest letter by update_time, or null. Unlike getLetterFromDB it does not copy
        // belong into the result.
        String sql = "select * from letter where belong = ? order by update_time desc  limit 1";
        String[] args = new String[]{String.valueOf(userId)};
        Cursor cursor = db.rawQuery(sql, args);
        if (null != cursor && cursor.getCount() > 0) {
            letter = new Letter();
            while (cursor.moveToNext()) {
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
        } else {
            Log.d(TAG, "getLetterLast cursor is null");
        }
        return letter;
    }

    public void updateLetterIsRead(int userId) {
        // Resets the SharedPreferences counter that getLetterUnread reads. The letter rows' read
        // column is not changed.
        SharedPreferencesUtil.putInt(userId + "MESSAGE_CENTER_UNREAD",0);
    }

    /**
     * Same contract as saveOAMsg: new row id, -1 on insert failure, or 0 when the id and owner are
     * already stored.
     */
    public long saveLetter(Letter letter) {
        String sql = "select id from letter where id = ? and belong = ? ";
        String[] arg = new String[]{String.valueOf(letter.getId()), String.valueOf(letter.getBelong())};
        Cursor cursor = db.rawQuery(sql, arg);

        int count = cursor.getCount();
        cursor.close();
        long rt = 0;
        if (!(count > 0)) {
            ContentValues values = new ContentValues();
            values.put("author_avatar", letter.getAuthorAvatarUrl());
            values.put("author_id", letter.getAuthorId());
            values.put("author_name", letter.getAuthorName());
            values.put("message", letter.getMessage());
            values.put("created_time", letter.getCreateTime());
            values.put("id", letter.getId());
            values.put("update_time", letter.getUpdateTime());
            values.put("read", letter.getRead());
            values.put("belong", letter.getBelong());

            rt = db.insert("letter", null, values);
        }
        return rt;
    }

    public void deleteLetters() {
        // Removes letters for every user.
        db.execSQL("delete from letter");
    }

    public void deleteAttendance() {
        // Removes attendance rows for every person.
        db.execSQL("delete from attendance");
    }


    /**
     * 获取自己所有的未读短信
     *
     * @param user
     * @return
     */
    public int countNewSms(String user) {
        // Counts unread rows of the plain Sms content type only. COUNT(linkman) skips rows whose
        // linkman is NULL.
        String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE belong=? AND read=? and content_type=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{
                user,
                String.valueOf(0),
                String.valueOf(Sms.ContentType.Sms.getValue())
        });
        c.moveToPosition(0);
        int rtv = c.getInt(0);
        c.close();
        return rtv;
    }

    //每个用户的考勤未读数
    public int countNewAttendance(String user) {
        // Worked example: user "42" reads the key "42ATTENCE_UNREAD"; getAllAttendance resets it
        // through updateAttendance.
        return SharedPreferencesUtil.getInt(user + "ATTENCE_UNREAD");
    }

    //每个用户的普通考勤未读改为0
    public void updateAttendance(String user) {
        // Writes 0 under the same key that countNewAttendance reads.
        SharedPreferencesUtil.putInt(user + "ATTENCE_UNREAD",0);
    }

    /**
     * 按照类型获取自己的未读消息
     *
     * @param user
     * @param type
     * @return
     */
    public int countNewSms(String user, int type) {
        // Unread messages of any given content type for this owner.
        String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE belong=? AND read=? and content_type=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{
                user,
                String.valueOf(0),
                String.valueOf(type)
        });
        c.moveToPosition(0);
        int rtv = c.getInt(0);
        c.close();
        return rtv;
    }

    /**
     * 按照类型获取自己的所有消息
     *
     * @param user
     * @param type
     * @return
     */
    public int countSms(String user, int type) {
        // All messages of one content type for this owner, read or not.
        String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE belong=? and content_type=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{
                user,
                String.valueOf(type)
        });
        c.moveToPosition(0);
        int rtv = c.getInt(0);
        c.close();
        return rtv;
    }

    /**
     * 获取与用户间的未读消息
     * 短信消息
     *
     * @param user
     * @param linkman
     * @return
     */
    public int countNewSms(String user, String linkman, int type) {
        // Unread messages from one contact of one content type, the badge count for a single
        // conversation.
        String sqlStr = "SELECT COUNT(linkman) FROM sms WHERE linkman=? AND belong=? AND read=? and content_type=?";
        Cursor c = db.rawQuery(sqlStr, new String[]{
                linkman,
                user,
                String.valueOf(0),
                String.valueOf(type)
        });
        c.moveToPosition(0);
        int rtv = c.getInt(0);
        c.close();
        return rtv;
    }

    /**
     * 根据消息类型获取未读消息
     *
     * @param user
     * @param type 消息类型
     * @return
     */
    public int countNewMutimediaMsgByType(String user, int type) {
        int rtv;
        // Only the Notice value picks "NOTICE_UNREAD". Any other type, homework or not, reads the
        // "HOMEWORK_UNREAD" key, so user "42" with a non-notice type reads "42HOMEWORK_UNREAD".
        if (type == Sms.ContentType.Notice.getValue()) {
            rtv = SharedPreferencesUtil.getInt(user + "NOTICE_UNREAD");
        } else {
            rtv = SharedPreferencesUtil.getInt(user + "HOMEWORK_UNREAD");
        }
        return rtv;
    }

    /**
     * 根据消息类型修改未读消息数目
     *
     * @param user
     * @param type 消息类型
     */
    public void updateMutimediaMsgIsRead(String user, int type) {
        // Same key choice as countNewMutimediaMsgByType: Notice resets its own counter, and every
        // other type resets the homework counter.
        if (type == Sms.ContentType.Notice.getValue()) {
            SharedPreferencesUtil.putInt(user + "NOTICE_UNREAD",0);
        } else {
            SharedPreferencesUtil.putInt(user + "HOMEWORK_UNREAD",0);
        }
    }

    public void updateMutimediaMsgIsFeedback(String id, int feedback) {

        ContentValues newValues = new ContentValues();
        newValues.put("family_feedback", feedback);
        // Matches on message id alone, so copies under every owner get the feedback value.
        db.update("multimedia_msg", newValues, "id=?", new String[]{id});
    }


    public int getAllActiveUnreadNotificationsCount() {
        int rt = 0;
        // One aggregate row holding the unread notification count for the signed-in user; the
        // ORDER BY does not change the count.
        Cursor cursor = db.rawQuery("select count(id) from active_message where belong = ? and unread=1 order by created_at desc", new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
        if (null == cursor) {
            Log.d(TAG, "getAllActiveUnreadNotificationsCount cursor is null");
        } else {
            cursor.moveToPosition(0);
            rt = cursor.getInt(0);
            cursor.close();
        }
        return rt;
    }

    public int getUnreadActivePostCount() {
        int rt = 0;
        // Counts unread posts in activities stored for the signed-in user, the same set that
        // getUnreadActivePost returns.
        Cursor cursor = db.rawQuery("select count(id) from active_posts where activity_id in (select id from active where belong=?) and read=0 order by create_at desc ", new String[]{String.valueOf(BaseApplication.getCampus().getUserId())});
        if (null == cursor) {
            Log.d(TAG, "getAllActiveUnreadNotificationsCount cursor is null");
        } else {
            cursor.moveToPosition(0);
            rt = cursor.getInt(0);
            cursor.close();
        }
        return rt;
    }

    public int getNewContentActiveCount() {
        int rt = 0;
        // Counts the signed-in user's activities whose is_new_content is 1, the number
        // isNewContentActive reduces to a boolean.
        Cursor cursor = db.rawQuery("SELECT count(id) FROM active WHERE is_new_content=? and belong=?", new String[]{String.valueOf(1), String.valueOf(BaseApplication.getCampus().getUserId())});
        if (null == cursor) {
            Log.d(TAG, "getAllActiveUnreadNotificationsCount cursor is null");
        } else {
            cursor.moveToPosition(0);
            rt = cursor.getInt(0);
            cursor.close();
        }
        return rt;
    }
}
