/*
 * Author fields that ActivePost and ActiveNotification hold as author.
 */
package cn.com.ixvivo.campus.db.entity;

public class Author {
    public int id;
    public String name;
    public String avatar;
    public String role;
    public String guid;
}
