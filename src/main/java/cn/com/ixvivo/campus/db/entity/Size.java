/*
 * Four string variants of one photo: large, medium, small, full.
 */
package cn.com.ixvivo.campus.db.entity;

public class Size {
    public String large;
    public String medium;
    public String small;
    public String full;
}
