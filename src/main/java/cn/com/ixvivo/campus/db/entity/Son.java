package cn.com.ixvivo.campus.db.entity;

/**
 * The child of a family account.
 */
public class Son {

	public String id;
	public String name;
	public String avatar;
	public String guid;
}
