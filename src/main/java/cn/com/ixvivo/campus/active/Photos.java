package cn.com.ixvivo.campus.active;

/**
 * Wrapper around one Photo; ActivePost keeps an array of these.
 */
public class Photos {
    public Photo photo;
}
