/*
 * Wraps one Photo; ActivePost keeps an array of these.
 */
package cn.com.ixvivo.campus.db.entity;

public class Photos {
    public Photo photo;
}
