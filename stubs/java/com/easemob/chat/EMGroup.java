// Stand-in for the Easemob chat SDK (outside library): a chat group held in memory by EMGroupManager.
package com.easemob.chat;

public class EMGroup {
	private String groupId;
	private String groupName;

	public EMGroup(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
