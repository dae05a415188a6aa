/*
 * Serializable class-zone record that travels in intent extras; equality depends only on id, and
 * toString returns name, which is the text list adapters show for it.
 */
package cn.com.ixvivo.campus.db.entity;

import java.io.Serializable;

public class Classzone implements Serializable {

	private static final long serialVersionUID = 773778589994401735L;
	
	public String id;

	public String name;
	
	public int class_type;
	
	public String body;
	
	public School school;
	
	public String slug;
	
	public String wallpaper;
	
	public String logo_url;
	
	public int open_sms;
	
	public int open_attendace;
	
	private boolean isSelect;
	
	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	public String toString() {
		return name;
	}
	
	@Override
    public boolean equals(Object obj) {
        return ((obj instanceof Classzone) && ((Classzone) obj).id.equals(this.id));
    }

	/**
	 * Nested school reference with a numeric id, unlike the string id of Classzone.
	 */
	public static class School {
		public int id;
		
		public String name;
	}
}
