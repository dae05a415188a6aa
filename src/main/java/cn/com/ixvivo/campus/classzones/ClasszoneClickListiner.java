/*
 * Callback receiving the id of a class zone chosen for deletion.
 */
package cn.com.ixvivo.campus.classzones;

public interface ClasszoneClickListiner {
	void onClickDelete(String classZoneId);
}
