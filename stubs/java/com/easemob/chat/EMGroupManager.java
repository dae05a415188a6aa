// Stand-in for the Easemob chat SDK (outside library): chat groups kept in memory; a test seeds them with addGroup.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.easemob.exceptions.EaseMobException;

public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager();
	private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public static void addGroup(String groupId, String groupName) {
		synchronized (instance.groups) {
			instance.groups.put(groupId, new EMGroup(groupId, groupName));
		}
	}

	/**
	 * Returns every seeded group with no network call; the real SDK fetches the user's groups from
	 * its server.
	 */
	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		synchronized (groups) {
			return new ArrayList<EMGroup>(groups.values());
		}
	}

	public EMGroup getGroup(String groupId) {
		synchronized (groups) {
			return groups.get(groupId);
		}
	}

	public void changeGroupName(String groupId, String groupName) throws EaseMobException {
		synchronized (groups) {
			EMGroup group = groups.get(groupId);
			if (group == null) {
				throw new EaseMobException("group not found: " + groupId);
			}
			group.setGroupName(groupName);
		}
	}
}
