package cn.com.ixvivo.campus.db.entity;

/**
 * One row of the friends table.
 */
public class Friend {

	public int id;
	public String name;
	public String headurl;
	public String headurl_small;
	public String headurl_large;
	public String remark;
	public int classId;
	public String pinyin_name;
	public String first_name;
	public String identity;
	public char isfriend;
	public String guid;
	public String username;
	public int schId;
	public String schName;
	public String className;
	public String cellphone;
}
