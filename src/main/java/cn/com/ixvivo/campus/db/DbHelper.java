/*
 * Defines the SQLite schema of the local store kept in xmpp.db and moves older copies of it up to
 * the current version. When no database file exists, onCreate builds every table in its current
 * form. When the stored version is lower, onUpgrade runs the numbered migration steps in ascending
 * order, and each step adds tables or columns. The statement constants at the bottom are shared by
 * both paths, so a table defined there gets the same definition on a fresh install and on an
 * upgrade.
 */
package cn.com.ixvivo.campus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper{

	/**
	 * SQLiteOpenHelper opens this file in the app's database directory; renaming it starts a new,
	 * empty database instead of migrating the old one.
	 */
	private static String Db_Name = "xmpp.db";
	/**
	 * Stored in the file and compared on open: if there is no file, onCreate runs; if the stored
	 * value is lower, onUpgrade runs; if it is higher, the helper's default downgrade handling
	 * throws. Raising it needs a matching oldVersion check in onUpgrade and the same change in
	 * onCreate.
	 */
	private static int DB_VERSION = 27;
	
	public DbHelper(Context context) {
		// A null cursor factory makes queries use the platform's default cursor.
		super(context, Db_Name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite applies type affinity rather than declared lengths: CHAR(n) and NVARCHAR store as
		// TEXT of any length, and BOOLEAN gets NUMERIC affinity, so flags are stored as numbers.
		db.execSQL("CREATE TABLE IF NOT EXISTS sms(linkman"
				+ " CHAR(50), linkman_name CHAR(50), type INTEGER, time CHAR(30),"
				+ " content NVARCHAR, read BOOLEAN, belong CHAR(50), send_state"
				+ " BOOLEAN, uid CHAR(32), content_type INTEGER, size CHAR(10))");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS user(user_id CHAR(30), name NVARCHAR, photo CHAR(70), identity CHAR(70))");
		// Older databases get cellphone added by upgrade20.
		db.execSQL("CREATE TABLE IF NOT EXISTS friends(user_id CHAR(30),"
						+ " name NVARCHAR, photo CHAR(100),remark NVARCHAR, class_id CHAR(10),"
						+ "belong CHAR(30), pinyin CHAR(30), identity CHAR(15), isfriend CHAR(1),"
						+ " guid CHAR(30), username CHAR(30), photo_small CHAR(100),"
						+ " photo_large CHAR(100), sch_id CHAR(10), sch_name NVARCHAR,"
						+ " class_name NVARCHAR,cellphone CHAR(30))");

		// Older databases gain class_id and class_name through upgrade8, and the last three
		// columns through upgrade21.
		db.execSQL("CREATE TABLE IF NOT EXISTS multimedia_msg(id CHAR(50),"
				+ "linkman CHAR(50), linkman_name CHAR(50), type INTEGER, msgtype"
				+ " INTEGER, time CHAR(30), date CHAR(30), content_text NVARCHAR,"
				+ " content_photo NVARCHAR, content_voice CHAR(70), content_video"
				+ " CHAR(70), read BOOLEAN, belong CHAR(50),class_id CHAR(10),"
				+ "class_name NVARCHAR, is_need_feedback INTEGER,family_feedback INTEGER,linkman_role_name CHAR(50))");
		// Older databases reach these columns in steps: upgrade3 creates the first five, upgrade4
		// adds comments and likes, and upgrade5 adds photos.
		db.execSQL("CREATE TABLE IF NOT EXISTS classzone_posts (id CHAR(50),"
						+ " class_id CHAR(10), message NVARCHAR, create_at CHAR(30),"
						+ " updated_at CHAR(30), comments NVARCHAR, likes NVARCHAR,"
						+ " photos NVARCHAR)");

		db.execSQL("create table if not exists my_albums (id CHAR(50),"
				+ " person_id CHAR(50), message NVARCHAR, comments NVARCHAR,"
				+ " likes NVARCHAR, photos NVARCHAR, date CHAR(10), create_at"
				+ " CHAR(30), updated_at CHAR(30), title NVARCHAR, category NVARCHAR)");

		db.execSQL("create table if not exists school_posts (id CHAR(50),"
						+ " class_id CHAR(10), message NVARCHAR, create_at CHAR(30),"
						+ " updated_at CHAR(30),comments NVARCHAR,likes NVARCHAR,"
						+ " photos NVARCHAR)");
		db.execSQL("create table if not exists attendance (id CHAR(20), person_id"
						+ " CHAR(20), card_number CHAR(20), create_at CHAR(30),"
						+ " updated_at CHAR(30),device_number CHAR(20),record_type"
						+ " CHAR(2), record_time CHAR(30), record_date CHAR(10),read BOOLEAN)");
		// These constants are compile-time strings declared below, so they are already set when
		// onCreate runs.
		db.execSQL(CREATE_ACTIVE);
		db.execSQL(CREATE_ACTIVE_POSTS);
		db.execSQL(CREATE_ACTIVE_MESSAGE);
		db.execSQL(CREATE_CLASSZONE);
		db.execSQL(CREATE_OA_WEB);
		db.execSQL(CREATE_PLATFORM_WEB);
		db.execSQL(CREATE_LETTER);
		db.execSQL(CREATE_OFFICER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each check compares against the original oldVersion rather than a running counter, so
		// every later step also runs. For example, oldVersion 20 runs upgrade15 through upgrade21
		// (the thresholds 21 to 27), in that order.
		if (oldVersion < 3) {
			upgrade3(db);
		}
		if (oldVersion < 5) {
			upgrade4(db);
		}
		if (oldVersion < 6) {
			upgrade5(db);
		}
		if (oldVersion < 9) {
			// The step names do not match the version numbers, so each threshold decides when a
			// step runs, not the method's name.
			upgrade6(db);
		}
		if (oldVersion < 11) {
			upgrade7(db);
		}
		if (oldVersion < 12) {
			upgrade8(db);
		}
		if (oldVersion < 13) {
			// A database below version 9 already ran upgrade6 above, and the second run changes
			// nothing because of IF NOT EXISTS. A database at version 9 to 12 creates my_albums
			// here for the first time.
			upgrade6(db);
		}
		if (oldVersion < 15) {
			upgrade9(db);
		}
		if (oldVersion < 16) {
			upgrade10(db);
		}
		if (oldVersion < 17) {
			upgrade11(db);
		}
		if (oldVersion < 18) {
			upgrade12(db);
		}
		if (oldVersion < 19) {
			upgrade13(db);
		}
		if (oldVersion < 20) {
			upgrade14(db);
		}
		if (oldVersion < 21) {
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
			upgrade19(db);
		}
		if (oldVersion < 26) {
			upgrade20(db);
		}
		if (oldVersion < 27) {
			upgrade21(db);
		}
	}

	/**
	 * IF NOT EXISTS leaves an existing classzone_posts unchanged. A new table gets only these five
	 * columns, and the next two steps add the rest.
	 */
	private void upgrade3(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS classzone_posts (id CHAR(50),"
						+ " class_id CHAR(10), message NVARCHAR, create_at CHAR(30),"
						+ " updated_at CHAR(30))");
	}

	private void upgrade4(SQLiteDatabase db) {
		// ALTER TABLE ADD fails if the column already exists, so every step that adds columns must
		// run at most once. The strict oldVersion thresholds give that guarantee.
		db.execSQL("alter table classzone_posts add comments NVARCHAR");
		db.execSQL("alter table classzone_posts add likes NVARCHAR");
	}

	private void upgrade5(SQLiteDatabase db) {
		db.execSQL("alter table classzone_posts add photos NVARCHAR");
	}

	private void upgrade6(SQLiteDatabase db) {
		// Creates my_albums without category, which upgrade10 adds later (threshold 16). A version
		// 8 database therefore ends with the same columns as onCreate.
		db.execSQL("create table if not exists my_albums (id CHAR(50),"
						+ " person_id CHAR(50), message NVARCHAR, comments NVARCHAR,"
						+ " likes NVARCHAR, photos NVARCHAR, date CHAR(10), create_at"
						+ " CHAR(30), updated_at CHAR(30), title NVARCHAR)");
	}

	private void upgrade7(SQLiteDatabase db) {
		db.execSQL("create table if not exists school_posts (id CHAR(50),"
						+ " class_id CHAR(10), message NVARCHAR, create_at CHAR(30),"
						+ " updated_at CHAR(30),comments NVARCHAR,likes NVARCHAR,"
						+ " photos NVARCHAR)");
	}

	private void upgrade8(SQLiteDatabase db) {
		db.execSQL("alter table multimedia_msg add class_id CHAR(10)");
		db.execSQL("alter table multimedia_msg add class_name NVARCHAR");
	}

	private void upgrade9(SQLiteDatabase db) {
		db.execSQL("create table if not exists attendance (id CHAR(20), person_id"
						+ " CHAR(20), card_number CHAR(20), create_at CHAR(30),"
						+ " updated_at CHAR(30),device_number CHAR(20),record_type"
						+ " CHAR(2), record_time CHAR(30), record_date CHAR(10),read BOOLEAN)");
	}

	private void upgrade10(SQLiteDatabase db) {
		db.execSQL("alter table my_albums add category NVARCHAR");
	}

	private void upgrade11(SQLiteDatabase db) {
		db.execSQL("alter table sms add size CHAR(10)");
	}

	private void upgrade12(SQLiteDatabase db) {
		// Creates the three activity tables in their first form. Later steps add columns:
		// upgrade13 and upgrade16 to active_message, upgrade15 and upgrade18 to active_posts,
		// upgrade17 to active, and upgrade21 adds activity_content. After all of these, the tables
		// match CREATE_ACTIVE, CREATE_ACTIVE_POSTS and CREATE_ACTIVE_MESSAGE, which onCreate uses.
		db.execSQL("create table if not exists active (id INTEGER, author_id"
						+ " CHAR(20), author_name CHAR(20), author_avatar NVARCHAR,"
						+ " description NVARCHAR,finished_at CHAR(30), headcount"
						+ " INTEGER, joined_count INTEGER, logo NVARCHAR, started_at"
						+ " CHAR(30), submitted_count INTEGER, title"
						+ " NVARCHAR,is_public INTEGER, comments_count INTEGER,"
						+ " a_type INTEGER, likes_count INTEGER, ownerable_id"
						+ " NVARCHAR, join_role CHAR(20), classzone_names NVARCHAR,"
						+ "school_id INTEGER, school_name CHAR(20), is_over BOOLEAN,"
						+ " is_involved BOOLEAN, belong CHAR(30), summary NVARCHAR,"
						+ " create_at CHAR(30), updated_at CHAR(30), type INTEGER)");
		db.execSQL("create table if not exists active_posts (id INTEGER,"
						+ " activity_id INTEGER, author_classzone_id NVARCHAR,"
						+ " author_id INTEGER,author_name CHAR(20), author_avatar"
						+ " NVARCHAR, comments_count INTEGER,text NVARCHAR,"
						+ " visits_count INTEGER, likes_count INTEGER, recommend_time"
						+ " CHAR(30), create_at CHAR(30), updated_at CHAR(30),comments"
						+ " NVARCHAR,likes NVARCHAR, photos NVARCHAR)");
		db.execSQL("create table if not exists active_message (recipient_id"
						+ " INTEGER, target_id INTEGER, target_type CHAR(20), unread"
						+ " BOOLEAN, type NVARCHAR)");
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
		// Runs the same statement as onCreate, so changing CREATE_CLASSZONE changes both fresh
		// installs and upgrades from below version 20.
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
		// All four statements use IF NOT EXISTS, so running them against tables that already exist
		// does nothing.
		db.execSQL(CREATE_OFFICER);
		db.execSQL(CREATE_OA_WEB);
		db.execSQL(CREATE_PLATFORM_WEB);
		db.execSQL(CREATE_LETTER);
	}

	private void upgrade20(SQLiteDatabase db) {
		db.execSQL("alter table friends add cellphone CHAR(30)");
	}
	private void upgrade21(SQLiteDatabase db) {
		// Uses the longer ADD COLUMN form, which SQLite treats the same as the plain ADD in the
		// earlier steps.
		db.execSQL("alter table multimedia_msg add column is_need_feedback INTEGER");
		db.execSQL("alter table multimedia_msg add column family_feedback INTEGER");
		db.execSQL("alter table multimedia_msg add column linkman_role_name CHAR(50)");
		db.execSQL("alter table active_message add column activity_content TEXT");
		// Empties attendance but keeps its schema, so only databases upgraded from below version
		// 27 lose their cached attendance rows. The empty array binds no arguments.
		db.execSQL("delete from attendance", new Object[0]);
	}
	
	/**
	 * Used by onCreate and upgrade14, so both paths produce the same classzone columns.
	 */
	private static final String CREATE_CLASSZONE = "create table if not exists"
		+ " classzone (id INTEGER, name CHAR(30), body NVARCHAR, logo_url"
		+ " NVARCHAR, slug NVARCHAR, class_type INTEGER, open_sms INTEGER,"
		+ " open_attendace INTEGER, wallpaper NVARCHAR, schid INTEGER, schname CHAR(30))";
	/**
	 * Used only by onCreate. Any column added here also needs an ALTER step in onUpgrade, or
	 * upgraded databases will lack it.
	 */
	private static final String CREATE_ACTIVE = "create table if not exists active (id INTEGER, author_id"
		+ " CHAR(20), author_name CHAR(20), author_avatar NVARCHAR,"
		+ " description NVARCHAR,finished_at CHAR(30), headcount"
		+ " INTEGER, joined_count INTEGER, logo NVARCHAR, started_at"
		+ " CHAR(30), submitted_count INTEGER, title"
		+ " NVARCHAR,is_public INTEGER, comments_count INTEGER,"
		+ " a_type INTEGER, likes_count INTEGER, ownerable_id"
		+ " NVARCHAR, join_role CHAR(20), classzone_names NVARCHAR,"
		+ "school_id INTEGER, school_name CHAR(20), is_over BOOLEAN,"
		+ " is_involved BOOLEAN, belong CHAR(30), summary NVARCHAR,"
		+ " create_at CHAR(30), updated_at CHAR(30), type INTEGER, is_new_content BOOLEAN)";
	/**
	 * Same as the upgrade12 version of active_posts, plus read from upgrade15 and author_role from
	 * upgrade18.
	 */
	private static final String CREATE_ACTIVE_POSTS = "create table if not exists active_posts (id INTEGER,"
		+ " activity_id INTEGER, author_classzone_id NVARCHAR,"
		+ " author_id INTEGER,author_name CHAR(20), author_avatar"
		+ " NVARCHAR, comments_count INTEGER,text NVARCHAR,"
		+ " visits_count INTEGER, likes_count INTEGER, recommend_time"
		+ " CHAR(30), create_at CHAR(30), updated_at CHAR(30),comments"
		+ " NVARCHAR,likes NVARCHAR, photos NVARCHAR, read BOOLEAN, author_role CHAR(20))";
	/**
	 * The first five columns come from upgrade12, the next seven from upgrade13, comment_text from
	 * upgrade16 and activity_content from upgrade21.
	 */
	private static final String CREATE_ACTIVE_MESSAGE = "create table if not exists active_message (recipient_id"
		+ " INTEGER, target_id INTEGER, target_type CHAR(20), unread"
		+ " BOOLEAN, type NVARCHAR, id INTEGER, author_name CHAR(20), author_avatar"
		+ " NVARCHAR, activity_id INTEGER, belong CHAR(30), created_at"
		+ " CHAR(30), updated_at CHAR(30), comment_text NVARCHAR, activity_content TEXT)";
	
	/**
	 * Types without a length, such as int and char, get INTEGER and TEXT affinity. Shared by
	 * onCreate and upgrade19.
	 */
	private static final String CREATE_OFFICER = "create table if not exists officer_info(id int , uid int , name char, name_pinyin char,mobile_number char,avatar char, org_id char, org_name char , depart_id char , depart_name char, jobs char)";
	/** OA表  */
	private static final String CREATE_OA_WEB = "CREATE TABLE IF NOT EXISTS oa_web (id" + 
			" INTEGER, author CHAR(50), created_at" + 
			" CHAR(50), look CHAR(50), msg_type" + 
			" CHAR(30), title CHAR(100), url" + 
			" CHAR(200), read INTEGER, belong INTEGER)";
	
	/**
	 * Shared by onCreate and upgrade19, so both paths create the same platform_web table.
	 */
	private static final String CREATE_PLATFORM_WEB = "CREATE TABLE IF NOT EXISTS platform_web (id" + 
			" INTEGER, author CHAR(50), created_at" + 
			" CHAR(50), description CHAR(50), msg_type" + 
			" CHAR(30), pic_url CHAR(100), title" +
			" CHAR(100), url CHAR(200), parent_id INTEGER, read INTEGER, belong INTEGER)";

	/**
	 * 站内信表
	 */
	private static final String CREATE_LETTER = "CREATE TABLE IF NOT EXISTS letter (id" + 
			" INTEGER, author_name CHAR(50), author_id"
			+ " CHAR(50), author_avatar CHAR(100)," + 
			" created_time INTEGER, update_time" + 
			" INTEGER, message CHAR(500), read" + 
			" INTEGER, belong INTEGER)";
}
