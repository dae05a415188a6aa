/*
 * Plain holder for one album's fields; counts and the date are kept as strings, while create and
 * update times are longs.
 */
package cn.com.ixvivo.campus.user;

public class MyAlbum {
	public String id;
	public String personid;//创建人id
	public String title;
	public String date;//日期
	public long createTime;
	public long updateTime;
	public String likes;//赞数
	public String comments;//评论数
	public String message;
	public String category;
	public String photos;
}
