/*
 * Data holder for one post in an activity, with author, counters and photos. read starts false and
 * marks whether the post has been viewed.
 */
package cn.com.ixvivo.campus.db.entity;

public class ActivePost {
    public int id;
    public int activity_id;
    public int author_id;
    public long created_at;
    public long updated_at;
    public String author_classzone_id;
    public int likes_count;
    public int comments_count;
    public int visits_count;
    public String guid;
    public String text;
    public String like_str;
    public String comment_str;
    public String recommend_time;
    public Author author;
    public Photos[] photos;
    public String photosStr;
    public boolean read = false; // 是否已读标记
}
