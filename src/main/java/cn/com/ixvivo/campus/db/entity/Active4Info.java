package cn.com.ixvivo.campus.db.entity;

import java.util.ArrayList;

/**
 * Logos and ids of the newest activities, index for index.
 */
public class Active4Info {

	public ArrayList<String> urlList = new ArrayList<String>();
	public ArrayList<Integer> IDList = new ArrayList<Integer>();
}
