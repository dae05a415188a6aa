/*
 * Plain field holder for one post shown in Studios; toStudio fills every field except personid and
 * title.
 */
package cn.com.ixvivo.campus.studio;

public class Studio {
	
	public String id;
	public String personid;
	public String message;
	public String comments;
	public String likes;
	public String photos;
	
	public long createTime;
	public long updateTime;
	
	public String title;

}
