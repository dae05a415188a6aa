/*
 * Plain data holder for a school's id, name, usage state and time.
 */
package cn.com.ixvivo.campus.db.entity;

public class School {
	// 学校使用状态
	public static final int STATE_NOT_FREE = 0x3;
	public int schId;
	public String schName;
	public int state;
	public long formal_time;
}
