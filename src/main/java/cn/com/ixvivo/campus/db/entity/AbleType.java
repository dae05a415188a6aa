/*
 * Maps four audience kinds to a lowercase key and a Chinese display label, and getRole turns a
 * stored key back into its constant.
 */
package cn.com.ixvivo.campus.db.entity;

import android.text.TextUtils;

public enum AbleType {
	/*公开*/
	Public("public","公开"),	
	/*教师*/
	Teacher("teacher","老师"),	
	/*同学*/
	Student("student","同学"),	
	/*家长*/
	Family("family","家长");
	
	private String name; //名称
	private String name_cn; //名称( 中文)
	private AbleType(String name,String name_cn){
		this.name = name;
		this.name_cn = name_cn;
	}
	public String getName() {
		return name;
	}
	public String getNameCN() {
		return name_cn;
	}
	/**
	 * Matches the key exactly and case-sensitively, so null, empty or unknown input returns null;
	 * for example "teacher" gives Teacher but "Teacher" gives null.
	 */
	public static AbleType getRole(String aName){
		AbleType resultRole = null;
		if(!TextUtils.isEmpty(aName)){
			for (AbleType role : AbleType.values()) {
				if(role.name.equals(aName)){
					resultRole = role;
					break;
				}
			}
		}
		return resultRole;
	}
}
