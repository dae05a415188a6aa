package cn.com.ixvivo.campus.db.entity;

/**
 * One receiver of a homework and whether it has answered.
 */
public class Feedback {

	public String name;
	public boolean is_feedback;
}
