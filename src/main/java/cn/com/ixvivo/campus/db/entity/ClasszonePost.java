/*
 * Plain data holder for a class-zone post, with public fields and no behavior.
 */
package cn.com.ixvivo.campus.db.entity;

public class ClasszonePost {

	public long createTime;
	
	public long updateTime;
	
	public String id;
	
	public String classId;
	
	public String message;
	
	public String photos;
	
	public String comments;
	
	public String likes;
}
