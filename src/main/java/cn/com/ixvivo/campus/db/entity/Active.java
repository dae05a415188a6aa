package cn.com.ixvivo.campus.db.entity;

/**
 * One activity, filled by Gson from the server or from the active table.
 */
public class Active {

	public int id;
	public int author_id;
	public Author author;
	public String description;
	public long finished_at;
	public int headcount;
	public int joined_count;
	public String logo;
	public long started_at;
	public int submitted_count;
	public String title;
	public int is_public;
	public int comments_count;
	public int a_type;
	public int likes_count;
	public String ownerable_id;
	public String join_role;
	public String classzone_names;
	public int school_id;
	public String school_name;
	public boolean is_over;
	public boolean is_involved;
	public int belong;
	public String summary;
	public long created_at;
	public long updated_at;
	public Type type;
	public boolean is_new_content;

	public enum Type {
		All
	}

	/**
	 * 活动范围: a_type 2 is an activity the classes join.
	 */
	public String getAType() {
		return a_type == 2 ? "班级" : "个人";
	}

	/**
	 * 参加对象: the labels of the roles in join_role, which is a comma list of role names.
	 */
	public String getRole() {
		StringBuilder sb = new StringBuilder();
		if (join_role != null) {
			for (String name : join_role.split(",")) {
				AbleType role = AbleType.getRole(name.trim());
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(role == null ? name : role.getNameCN());
			}
		}
		return sb.toString();
	}

	public boolean isPublic() {
		return is_public == 1;
	}
}
