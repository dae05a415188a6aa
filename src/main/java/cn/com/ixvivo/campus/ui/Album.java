/*
 * Serializable holder for one phone picture folder: its name, path, cover thumbnail, picture count
 * and the list of its image paths, all filled by setters.
 */
package cn.com.ixvivo.campus.ui;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 手机相册：一个图片目录
 */
public class Album implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String path;
	private String thumb;
	private int count;
	private ArrayList<String> imagePathList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Returns the stored list itself, so callers share it; it is null until set.
	 */
	public ArrayList<String> getImagePathList() {
		return imagePathList;
	}

	public void setImagePathList(ArrayList<String> imagePathList) {
		this.imagePathList = imagePathList;
	}
}
