package cn.com.ixvivo.campus.active;

/**
 * One photo: its identifiers plus its size variants in sizes.
 */
public class Photo {
    public String guid;
    public int id;
    public Size sizes;
}
