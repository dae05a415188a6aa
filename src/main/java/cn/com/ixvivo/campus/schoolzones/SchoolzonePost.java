/*
 * Plain data holder for one school-zone post, filled from the server's JSON reply and then stored.
 */
package cn.com.ixvivo.campus.schoolzones;

public class SchoolzonePost {

	public String id;
	public String schoolId;
	public String message;
	public long createTime;
	public long updateTime;
	public String comments;
	public String likes;
	public String photos;

}
