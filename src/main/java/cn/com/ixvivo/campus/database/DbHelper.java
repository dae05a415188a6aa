/*
 * Creates and migrates the app's local SQLite database through SQLiteOpenHelper. A fresh install
 * runs onCreate, which builds every table directly in its current shape. An existing database with
 * a lower stored version runs onUpgrade instead, which replays the numbered upgrade steps from the
 * old version onward. Both paths must end with the same tables and columns, so a schema change
 * means editing the CREATE statement that onCreate uses, adding a new upgrade step behind its own
 * version check, and raising DB_VERSION.
 */
package cn.com.ixvivo.campus.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	private static String Db_Name = "xmpp.db";

	/**
	 * When the database is opened, SQLiteOpenHelper compares this value with the version stored in
	 * the file. A lower stored version triggers onUpgrade, and once that succeeds the stored
	 * version becomes 25.
	 */
	private static int DB_VERSION = 25;

	public DbHelper(Context context) {
		super(context, Db_Name, null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables that have a history of upgrade steps are created here with every added column
		// already in place, for example sms with size and classzone_posts with comments, likes and
		// photos, so onUpgrade is never needed after a fresh create.
		db.execSQL("CREATE TABLE IF NOT EXISTS sms(linkman CHAR(50), linkman_name CHAR(50), type INTEGER, time CHAR(30), content NVARCHAR, read BOOLEAN, belong CHAR(50), send_state BOOLEAN, uid CHAR(32), content_type INTEGER, size CHAR(10))");
		db.execSQL("CREATE TABLE IF NOT EXISTS user(user_id CHAR(30), name NVARCHAR, photo CHAR(70), identity CHAR(70))");
		db.execSQL("CREATE TABLE IF NOT EXISTS friends(user_id CHAR(30), name NVARCHAR, photo CHAR(100),remark NVARCHAR, class_id CHAR(10),belong CHAR(30), pinyin CHAR(30), identity CHAR(15), isfriend CHAR(1), guid CHAR(30), username CHAR(30), photo_small CHAR(100), photo_large CHAR(100), sch_id CHAR(10), sch_name NVARCHAR, class_name NVARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS multimedia_msg(id CHAR(50),linkman CHAR(50), linkman_name CHAR(50), type INTEGER, msgtype INTEGER, time CHAR(30), date CHAR(30), content_text NVARCHAR, content_photo NVARCHAR, content_voice CHAR(70), content_video CHAR(70), read BOOLEAN, belong CHAR(50),class_id CHAR(10),class_name NVARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS classzone_posts (id CHAR(50), class_id CHAR(10), message NVARCHAR, create_at CHAR(30), updated_at CHAR(30), comments NVARCHAR, likes NVARCHAR, photos NVARCHAR)");
		db.execSQL("create table if not exists my_albums (id CHAR(50), person_id CHAR(50), message NVARCHAR, comments NVARCHAR, likes NVARCHAR, photos NVARCHAR, date CHAR(10), create_at CHAR(30), updated_at CHAR(30), title NVARCHAR, category NVARCHAR)");
		db.execSQL("create table if not exists school_posts (id CHAR(50), class_id CHAR(10), message NVARCHAR, create_at CHAR(30), updated_at CHAR(30),comments NVARCHAR,likes NVARCHAR, photos NVARCHAR)");
		db.execSQL("create table if not exists attendance (id CHAR(20), person_id CHAR(20), card_number CHAR(20), create_at CHAR(30), updated_at CHAR(30),device_number CHAR(20),record_type CHAR(2), record_time CHAR(30), record_date CHAR(10),read BOOLEAN)");
		// These constants are also used by upgrade14 and upgrade19, which keeps the fresh and
		// upgraded copies of those tables identical.
		db.execSQL(CREATE_ACTIVE);
		db.execSQL(CREATE_ACTIVE_POSTS);
		db.execSQL(CREATE_ACTIVE_MESSAGE);
		db.execSQL(CREATE_CLASSZONE);
		
		db.execSQL(CREATE_OA_WEB);
		db.execSQL(CREATE_PLATFORM_WEB);
		db.execSQL(CREATE_LETTER);
		
		db.execSQL(CREATE_OFFICER);
		
	}

	
	/**
	 * Has the same columns, in the same order, as the table upgrade12 creates plus is_new_content
	 * from upgrade17.
	 */
	private static final String CREATE_ACTIVE = "create table if not exists active (id INTEGER, author_id CHAR(20), author_name CHAR(20), author_avatar NVARCHAR, description NVARCHAR,finished_at CHAR(30), headcount INTEGER, joined_count INTEGER, logo NVARCHAR, started_at CHAR(30), submitted_count INTEGER, title NVARCHAR,is_public INTEGER, comments_count INTEGER, a_type INTEGER, likes_count INTEGER, ownerable_id NVARCHAR, join_role CHAR(20), classzone_names NVARCHAR,school_id INTEGER, school_name CHAR(20), is_over BOOLEAN, is_involved BOOLEAN, belong CHAR(30), summary NVARCHAR, create_at CHAR(30), updated_at CHAR(30), type INTEGER, is_new_content BOOLEAN)";
	private static final String CREATE_ACTIVE_POSTS = "create table if not exists active_posts (id INTEGER, activity_id INTEGER, author_classzone_id NVARCHAR, author_id INTEGER,author_name CHAR(20), author_avatar NVARCHAR, comments_count INTEGER,text NVARCHAR, visits_count INTEGER, likes_count INTEGER, recommend_time CHAR(30), create_at CHAR(30), updated_at CHAR(30),comments NVARCHAR,likes NVARCHAR, photos NVARCHAR, read BOOLEAN, author_role CHAR(20))";

	/**
	 * Matches the five columns upgrade12 creates, followed by the seven that upgrade13 adds and
	 * comment_text from upgrade16, in that order.
	 */
	private static final String CREATE_ACTIVE_MESSAGE = "create table if not exists active_message (recipient_id INTEGER, target_id INTEGER, target_type CHAR(20), unread BOOLEAN, type NVARCHAR, id INTEGER, author_name CHAR(20), author_avatar NVARCHAR, activity_id INTEGER, belong CHAR(30), created_at CHAR(30), updated_at CHAR(30), comment_text NVARCHAR)";
	private static final String CREATE_CLASSZONE = "create table if not exists classzone (id INTEGER, name CHAR(30), body NVARCHAR, logo_url NVARCHAR, slug NVARCHAR, class_type INTEGER, open_sms INTEGER, open_attendace INTEGER, wallpaper NVARCHAR, schid INTEGER, schname CHAR(30))";

	
	private static final String CREATE_OA_WEB = "CREATE TABLE IF NOT EXISTS oa_web (id INTEGER, author CHAR(50), created_at CHAR(50), look CHAR(50), msg_type CHAR(30), title CHAR(100), url CHAR(200), read INTEGER, belong INTEGER)";
	private static final String CREATE_PLATFORM_WEB = "CREATE TABLE IF NOT EXISTS platform_web (id INTEGER, author CHAR(50), created_at CHAR(50), description CHAR(50), msg_type CHAR(30), pic_url CHAR(100), title CHAR(100), url CHAR(200), parent_id INTEGER, read INTEGER, belong INTEGER)";
	private static final String CREATE_LETTER = "CREATE TABLE IF NOT EXISTS letter (id INTEGER, author_name CHAR(50), author_id CHAR(50), author_avatar CHAR(100), created_time INTEGER, update_time INTEGER, message CHAR(500), read INTEGER, belong INTEGER)";

	// 职务
	private static final String CREATE_OFFICER = "create table if not exists officer_info(id int , uid int , name char, name_pinyin char,mobile_number char,avatar char, org_id char, org_name char , depart_id char , depart_name char, jobs char)";

	/**
	 * The checks are separate ifs rather than else-if, so every step newer than the stored version
	 * runs, in ascending order; for example, oldVersion 16 runs upgrade11 through upgrade19.
	 * SQLiteOpenHelper wraps this call in a transaction, so if any statement fails, none of the
	 * steps are kept and the stored version is not raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) { // 版本2升级版本3
			upgrade3(db);
		}

		// Order matters here: upgrade4 and upgrade5 alter classzone_posts, which in a database
		// older than version 3 exists only after upgrade3 above has run.
		if (oldVersion < 5) { // 版本4升级版本5
			upgrade4(db);
		}
		if (oldVersion < 6) { // 版本5升级版本6
			upgrade5(db);
		}
		// upgrade6 runs when oldVersion is below 9 and again when it is below 13. Its CREATE TABLE
		// IF NOT EXISTS makes the second run a no-op once the table exists, so a version 8
		// database passes through it twice without error.
		if (oldVersion < 9) { // 版本8升级版本9
			upgrade6(db);
		}
		if (oldVersion < 11) { // 版本10升级版本11
			upgrade7(db);
		}

		if (oldVersion < 12) { // 版本11升级版本12
			upgrade8(db);
		}
		if (oldVersion < 13) { // 版本12升级版本13
			upgrade6(db);
		}
		if (oldVersion < 15) { // 版本14升级版本15
			upgrade9(db);
		}
		// upgrade10 adds category to the my_albums table that upgrade6 creates without it. A
		// database at version 16 or later already has the column and skips this step, which
		// matters because SQLite rejects ALTER TABLE ADD for a column that already exists.
		if (oldVersion < 16) { // 版本15升级版本16
			upgrade10(db);
		}
		if (oldVersion < 17) { // 版本16升级版本17,为sms表添加size字段
			upgrade11(db);
		}

		// upgrade12 must come before upgrade13 and upgrade15 through upgrade18, because each of
		// those alters a table that this step creates.
		if (oldVersion < 18) { // 版本17升级版本18，新增active、active_posts、active_message表
			upgrade12(db);
		}

		if (oldVersion < 19) { // 版本18升级版本19，active_message表新增字段
			upgrade13(db);
		}

		if (oldVersion < 20) { // 版本19升级版本20，新增classzone表
			upgrade14(db);
		}
		if (oldVersion < 21) { // 版本20升级版本21，active_posts表新增read字段
			upgrade15(db);
		}
		
		if (oldVersion < 22) {
			upgrade16(db);
		}
		if (oldVersion < 23) {
			upgrade17(db);
		}
		if (oldVersion < 24) {
			upgrade18(db);
		}

		if (oldVersion < 25) {
			//新增职务及oa表
			upgrade19(db);
		}
	}

	/**
	 * 创建classzone_posts表
	 */
	private void upgrade3(SQLiteDatabase db) {
		// Creates the table with only its first five columns; upgrade4 and upgrade5 add the other
		// three, and they run after this step for any database old enough to need it.
		db.execSQL("CREATE TABLE IF NOT EXISTS classzone_posts (id CHAR(50), class_id CHAR(10), message NVARCHAR, create_at CHAR(30), updated_at CHAR(30))");
	}

	/**
	 * 给classzone_posts表添加两个字段
	 */
	private void upgrade4(SQLiteDatabase db) {
		// Each ALTER TABLE ADD fails if the column already exists, so these statements rely on the
		// version check in onUpgrade to run them only once per database.
		db.execSQL("alter table classzone_posts add comments NVARCHAR");
		db.execSQL("alter table classzone_posts add likes NVARCHAR");
	}

	/**
	 * 给classzone_posts表添加字段photos
	 */
	private void upgrade5(SQLiteDatabase db) {
		db.execSQL("alter table classzone_posts add photos NVARCHAR");
	}

	/**
	 * 创建my_albums表
	 */
	private void upgrade6(SQLiteDatabase db) {
		// Unlike the table built in onCreate, this one has no category column; upgrade10 adds it
		// later in the chain.
		db.execSQL("create table if not exists my_albums (id CHAR(50), person_id CHAR(50), message NVARCHAR, comments NVARCHAR, likes NVARCHAR, photos NVARCHAR, date CHAR(10), create_at CHAR(30), updated_at CHAR(30), title NVARCHAR)");

	}

	/**
	 * 创建school_posts表
	 */
	private void upgrade7(SQLiteDatabase db) {
		db.execSQL("create table if not exists school_posts (id CHAR(50), class_id CHAR(10), message NVARCHAR, create_at CHAR(30), updated_at CHAR(30),comments NVARCHAR,likes NVARCHAR, photos NVARCHAR)");
	}

	/**
	 * multimedia_msg表添加班级id和班级名称
	 */
	private void upgrade8(SQLiteDatabase db) {
		db.execSQL("alter table multimedia_msg add class_id CHAR(10)");
		db.execSQL("alter table multimedia_msg add class_name NVARCHAR");
	}

	/**
	 * 创建attendance表
	 */
	private void upgrade9(SQLiteDatabase db) {
		db.execSQL("create table if not exists attendance (id CHAR(20), person_id CHAR(20), card_number CHAR(20), create_at CHAR(30), updated_at CHAR(30),device_number CHAR(20),record_type CHAR(2), record_time CHAR(30), record_date CHAR(10),read BOOLEAN)");
	}

	/**
	 * my_albums表添加相册分类字段
	 */
	private void upgrade10(SQLiteDatabase db) {
		db.execSQL("alter table my_albums add category NVARCHAR");
	}

	/**
	 * sms表添加文件size字段
	 */
	private void upgrade11(SQLiteDatabase db) {
		// Brings an upgraded sms table up to the column set that onCreate creates.
		db.execSQL("alter table sms add size CHAR(10)");
	}

	private void upgrade12(SQLiteDatabase db) {

		// This active table lacks is_new_content, and active_posts below lacks read and
		// author_role; upgrade17, upgrade15 and upgrade18 add those columns later.
		db.execSQL("create table if not exists active (id INTEGER, author_id CHAR(20), author_name CHAR(20), author_avatar NVARCHAR, description NVARCHAR,finished_at CHAR(30), headcount INTEGER, joined_count INTEGER, logo NVARCHAR, started_at CHAR(30), submitted_count INTEGER, title NVARCHAR,is_public INTEGER, comments_count INTEGER, a_type INTEGER, likes_count INTEGER, ownerable_id NVARCHAR, join_role CHAR(20), classzone_names NVARCHAR,school_id INTEGER, school_name CHAR(20), is_over BOOLEAN, is_involved BOOLEAN, belong CHAR(30), summary NVARCHAR, create_at CHAR(30), updated_at CHAR(30), type INTEGER)");
		db.execSQL("create table if not exists active_posts (id INTEGER, activity_id INTEGER, author_classzone_id NVARCHAR, author_id INTEGER,author_name CHAR(20), author_avatar NVARCHAR, comments_count INTEGER,text NVARCHAR, visits_count INTEGER, likes_count INTEGER, recommend_time CHAR(30), create_at CHAR(30), updated_at CHAR(30),comments NVARCHAR,likes NVARCHAR, photos NVARCHAR)");
		db.execSQL("create table if not exists active_message (recipient_id INTEGER, target_id INTEGER, target_type CHAR(20), unread BOOLEAN, type NVARCHAR)");

	}

	private void upgrade13(SQLiteDatabase db) {
		db.execSQL("alter table active_message add id INTEGER");
		db.execSQL("alter table active_message add author_name CHAR(20)");
		db.execSQL("alter table active_message add author_avatar NVARCHAR");
		db.execSQL("alter table active_message add activity_id INTEGER");
		db.execSQL("alter table active_message add belong CHAR(30)");
		db.execSQL("alter table active_message add created_at CHAR(30)");
		db.execSQL("alter table active_message add updated_at CHAR(30)");

	}

	private void upgrade14(SQLiteDatabase db) {
		// Reuses the onCreate constant, so an upgraded classzone table has exactly the same
		// columns as a fresh install.
		db.execSQL(CREATE_CLASSZONE);

	}

	private void upgrade15(SQLiteDatabase db) {
		db.execSQL("alter table active_posts add read BOOLEAN");
	}
	
	private void upgrade16(SQLiteDatabase db) {
		db.execSQL("alter table active_message add comment_text NVARCHAR");
	}
	
	private void upgrade17(SQLiteDatabase db) {
		db.execSQL("alter table active add is_new_content BOOLEAN");
	}
	
	private void upgrade18(SQLiteDatabase db) {
		db.execSQL("alter table active_posts add author_role CHAR(20)");
	}
	
	private void upgrade19(SQLiteDatabase db) {

		// All four statements use IF NOT EXISTS, so running this step on a database that already
		// has these tables changes nothing.
		db.execSQL(CREATE_OFFICER);

		db.execSQL(CREATE_OA_WEB);
		db.execSQL(CREATE_PLATFORM_WEB);
		db.execSQL(CREATE_LETTER);
	}
}
