/*
 * Adds one attendance row positionally, so the ten values must follow the table's column order. No
 * duplicate check is made before inserting.
 */
package cn.com.ixvivo.campus.db.dao;

import cn.com.ixvivo.campus.db.entity.Attendance;

public class AttendanceDAO extends DAO {


	public void newAttendance(Attendance attendance) {
		db.execSQL("insert into attendance values(?,?,?,?,?,?,?,?,?,?)", new Object[] {
				attendance.id,attendance.person_id,attendance.card_number,
				attendance.create_time,attendance.update_time,attendance.device_number,
				attendance.record_type,attendance.record_time,attendance.record_date,
				attendance.read
		});
	}
}
