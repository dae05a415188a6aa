/*
 * One photo: its id and guid, plus its Size variants.
 */
package cn.com.ixvivo.campus.db.entity;

public class Photo {
    public String guid;
    public int id;
    public Size sizes;
}
