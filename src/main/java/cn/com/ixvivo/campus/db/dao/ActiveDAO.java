/*
 * Keeps a local copy of activities and their messages. saveActive checks for a row with the same
 * id and belong, then inserts the activity or updates it. saveActiveNotification only inserts a
 * message when none with that id and belong exists. getActiveNotificationLatestTime reads the
 * newest stored message time for the current user in one activity. The two updateActivePost
 * methods overwrite the comments or likes text of one post. Each existence check opens a cursor
 * that is closed after the write.
 */
package cn.com.ixvivo.campus.db.dao;

import android.database.Cursor;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.db.entity.ActiveNotification;

public class ActiveDAO extends DAO {

    /**
     * Upsert of one activity, keyed on id and belong. active.author is dereferenced in both
     * branches, so it must not be null.
     */
    public void saveActive(Active active) {
        // 保存该活动
        Cursor cursor = db
                .rawQuery(
                        "SELECT * FROM active WHERE id=? and belong=?",
                        new String[]{String.valueOf(active.id),
                                String.valueOf(active.belong)});
        // The cursor is used only for its row count. Zero rows means this id has no row under this
        // belong yet.
        if (cursor.getCount() == 0) {
            // A positional insert with no column list, so the 29 values must follow the table's
            // column order exactly. Booleans become "1" or "0". belong and type are written here
            // only, because the update below does not set them.
            db.execSQL(
                    "INSERT INTO active VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new String[]{String.valueOf(active.id),
                            String.valueOf(active.author_id),
                            active.author.name, active.author.avatar,
                            active.description,
                            String.valueOf(active.finished_at),
                            String.valueOf(active.headcount),
                            String.valueOf(active.joined_count), active.logo,
                            String.valueOf(active.started_at),
                            String.valueOf(active.submitted_count),
                            active.title,
                            String.valueOf(active.is_public),
                            String.valueOf(active.comments_count),
                            String.valueOf(active.a_type),
                            String.valueOf(active.likes_count),
                            active.ownerable_id, active.join_role,
                            active.classzone_names,
                            String.valueOf(active.school_id),
                            active.school_name, active.is_over ? "1" : "0",
                            active.is_involved ? "1" : "0",
                            String.valueOf(active.belong), active.summary,
                            String.valueOf(active.created_at),
                            String.valueOf(active.updated_at),
                            String.valueOf(active.type),
                            String.valueOf(active.is_new_content ? 1 : 0)});
        } else {
            // The update sets 26 columns and binds id last for the WHERE clause. It passes Object
            // values, so numbers and booleans go to SQLite as they are rather than as strings.
            db.execSQL(
                    "update active set author_id=?, author_name=?,author_avatar=?,description=?,finished_at=?,headcount=?,joined_count=?,logo=?,started_at=?,submitted_count=?,title=?,is_public=?,comments_count=?,a_type=?,likes_count=?,ownerable_id=?,join_role=?,classzone_names=?,school_id=?,school_name=?,is_over=?,is_involved=?,summary=?,create_at=?,updated_at=?,is_new_content=? where id=?",
                    new Object[]{active.author_id, active.author.name, active.author.avatar,
                    active.description, active.finished_at, active.headcount, active.joined_count,
                    active.logo, active.started_at, active.submitted_count, active.title, active.is_public,
                    active.comments_count, active.a_type, active.likes_count, active.ownerable_id, active.join_role,
                    active.classzone_names, active.school_id, active.school_name, active.is_over, active.is_involved,
                    active.summary, active.created_at, active.updated_at, active.is_new_content ? 1 : 0, active.id});
        }
        // This runs on both branches, so the check cursor is released whether the row was inserted
        // or updated.
        cursor.close();
    }

    /**
     * Returns the newest created_at among the current user's messages of this activity, or 0 if
     * none could be read.
     */
    public long getActiveNotificationLatestTime(int activity_id) {
        long created_at = 0;
        // max() is an aggregate, so the query returns one row even when no message matches. The
        // value in that row is then SQL NULL.
        String sqlStr = "SELECT max(created_at) FROM active_message WHERE belong=? AND activity_id=?";
        // belong is bound to the logged-in user's userid, so only that user's messages count.
        Cursor cursor = db.rawQuery(sqlStr, new String[]{BaseApplication.getInstance().userid, String.valueOf(activity_id)});
        if (cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            created_at = cursor.getLong(0);
        }
        cursor.close();
        return created_at;
    }

    /**
     * Insert-only: when a message with the same id and belong already exists, it is left
     * unchanged.
     */
    public void saveActiveNotification(ActiveNotification activeNotification) {
        // 保存该活动消息
        Cursor cursor = db.rawQuery(
                "SELECT * FROM active_message WHERE id=? and belong=?",
                new String[]{String.valueOf(activeNotification.id), activeNotification.belong});
        if (cursor.getCount() == 0) {
            // Named columns make this insert independent of the table's column order. unread is
            // stored as 1 or 0.
            db.execSQL(
                    "INSERT INTO active_message(id,recipient_id,author_name,author_avatar,target_id,target_type,activity_id,unread,type,belong,created_at,updated_at, comment_text ,activity_content) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)",
                    new String[]{String.valueOf(activeNotification.id),
                            String.valueOf(activeNotification.recipient_id),
                            activeNotification.author_name,
                            activeNotification.author_avatar,
                            String.valueOf(activeNotification.target_id),
                            activeNotification.target_type,
                            String.valueOf(activeNotification.activity_id),
                            String.valueOf(activeNotification.unread ? 1 : 0),
                            activeNotification.type,
                            activeNotification.belong,
                            String.valueOf(activeNotification.created_at),
                            String.valueOf(activeNotification.updated_at),
                            activeNotification.comment_text,
                            activeNotification.activity_content
                    });
        }
        cursor.close();
    }

    /**
     * Replaces the whole comments text of the post. If no post has this id, no row changes.
     */
    public void updateActivePostComments(String comments, int activePostId) {
        db.execSQL("update active_posts set comments=? where id=?", new Object[]{comments, activePostId});
    }

    /**
     * Replaces the whole likes text of the post. If no post has this id, no row changes.
     */
    public void updateActivePostLikes(String likes, int activePostId) {
        db.execSQL("update active_posts set likes=? where id=?", new Object[]{likes, activePostId});
    }

}
