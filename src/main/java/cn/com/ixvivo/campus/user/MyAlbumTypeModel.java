/*
 * Plain holder for one album category: server id, display name and system flag.
 */
package cn.com.ixvivo.campus.user;

/**
 * 我的相册分类
 */
public class MyAlbumTypeModel {
	
	public int id;
	public String name;
	public boolean system;
}
