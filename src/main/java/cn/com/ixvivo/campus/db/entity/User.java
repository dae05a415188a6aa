/*
 * Plain data holder for a user's id, name and photo.
 */
package cn.com.ixvivo.campus.db.entity;

/**
 * 用户信息实体类
 */
public class User {

	public String userId;
	public String name;
	public String photo;
}
