/*
 * One swipe-card attendance record, with helpers that turn its date, time, entry-or-exit type and
 * card owner into display text.
 */
package cn.com.ixvivo.campus.db.entity;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.util.Tools;

public class Attendance {
    public String id;
    public String card_number;  // 学生证卡号
    public String device_number;// 设备号
    public long record_time;    // 刷卡时间
    public String record_date;  // 刷卡日期
    public int record_type;     // 入校离校标记 1进校
    public int read;            // 是否查看
    public long create_time;    // 创建时间
    public long update_time;    // 更新时间
    public String person_id;    // 人员id


    /**
     * 将日期转成字符串
     */
    public String date2String() {
        return "于" + record_date + " " + Tools.getOnlyTime(record_time) + " 左右 ";
    }

    /**
     * 将时间转成字符串
     */
    public String time2String() {
        return Tools.getOnlyTime(record_time) + " 左右 ";
    }

    /**
     * 将入离校类型转成字符串
     */
    public String type2String() {
        // A record_type of 1 means entering school; any other value reads as leaving.
        return record_type == 1 ? "进校" : "离校";
    }

    /**
     * 生成考勤名字
     */
    public String name2String() {
        // The owner name comes from the app's campus data, not from this record.
        return BaseApplication.getCampus().getParentName() + "的电子学生证(卡号:" + card_number + ")";
    }
}
