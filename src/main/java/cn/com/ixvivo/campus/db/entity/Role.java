/*
 * Maps each user role to a lowercase key and a Chinese display label; getRole looks a role up by
 * its key.
 */
package cn.com.ixvivo.campus.db.entity;

import android.text.TextUtils;

public enum Role {

	Teacher("teacher", "老师"), Student("student", "同学"), Family("family", "家长"), Officer(
			"officer", "教育局");

	private String name;
	private String name_cn;

	private Role(String name, String name_cn) {
		this.name = name;
		this.name_cn = name_cn;
	}

	public String getName() {
		return this.name;
	}

	public String getNameCN() {
		return this.name_cn;
	}

	/**
	 * Matching is exact and case-sensitive; a null, empty or unknown key returns null.
	 */
	public static Role getRole(String name) {
		Role role = null;
		if (!TextUtils.isEmpty(name)) {
			for (Role r : Role.values()) {
				if (r.name.equals(name)) {
					role = r;
					break;
				}
			}
		}

		return role;
	}
}
