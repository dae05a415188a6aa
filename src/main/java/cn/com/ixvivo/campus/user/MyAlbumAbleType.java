/*
 * Lists three album visibility levels, each with a lowercase key and a Chinese label, and getRole
 * maps a key back to its constant.
 */
package cn.com.ixvivo.campus.user;

import android.text.TextUtils;

public enum MyAlbumAbleType {
	/*秘密*/
	Self("self","秘密"),	
	/*公开*/
	AnyBody("anybody","公开"),	
	/*朋友*/
	Contact("contact","朋友");
	
	private String name; //名称
	private String name_cn; //名称( 中文)
	private MyAlbumAbleType(String name,String name_cn){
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
	 * Uses an exact, case-sensitive key match; null, empty or unmatched input returns null, so
	 * callers must check the result before using it.
	 */
	public static MyAlbumAbleType getRole(String aName){
		MyAlbumAbleType resultRole = null;
		if(!TextUtils.isEmpty(aName)){
			for (MyAlbumAbleType role : MyAlbumAbleType.values()) {
				if(role.name.equals(aName)){
					resultRole = role;
					break;
				}
			}
		}
		return resultRole;
	}
}
