// Stand-in for the Easemob chat SDK (outside library): login, contacts and nick kept in memory; a test seeds the
// contacts with addContact. login answers on the caller's thread.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final List<String> contacts = new ArrayList<String>();
	private String currentUser;
	private String currentNick;

	public static EMChatManager getInstance() {
		return instance;
	}

	public static void addContact(String username) {
		synchronized (instance.contacts) {
			instance.contacts.add(username);
		}
	}

	public void login(String username, String password, EMCallBack callback) {
		// Any non-empty username and password log in here, unlike the real SDK, which checks them
		// with its chat server.
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			callback.onError(-1, "invalid username or password");
			return;
		}
		currentUser = username;
		callback.onSuccess();
	}

	public List<String> getContactUserNames() throws EaseMobException {
		if (currentUser == null) {
			throw new EaseMobException("not logged in");
		}
		synchronized (contacts) {
			return new ArrayList<String>(contacts);
		}
	}

	public boolean updateCurrentUserNick(String nick) {
		if (currentUser == null) {
			return false;
		}
		currentNick = nick;
		return true;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public String getCurrentUserNick() {
		return currentNick;
	}
}
