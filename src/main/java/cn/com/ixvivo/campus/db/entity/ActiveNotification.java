package cn.com.ixvivo.campus.db.entity;

/**
 * Plain data for one activity notification. The fields are public and filled in directly, with no
 * checks.
 */
public class ActiveNotification {
    public int id;              // 通知ID
    public String type;         // 通知类型
    public String target_type;  // 目标类型
    public int target_id;       // 目标ID
    public boolean unread;      // 未读标识
    public int recipient_id;    // 接收者ID
    public String author_name;  // 作者姓名
    public String author_avatar;// 作者头像
    public long created_at;     // 创建时间
    public long updated_at;     // 更新时间
    public String comment_text; // 评论文字
    public String belong;       // 活动／活动状态评论
    public int activity_id;     // 活动ID
    public Author author;       // 作者
    public String activity_content;
}
