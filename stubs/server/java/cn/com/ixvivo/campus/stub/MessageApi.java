// Part of the campus server stand-in (test-side, not the real server): notices and homework (list, send,
// delete, parents' "done" feedback), letters (conversations), the unread summary (users/diaspora) and the push
// send endpoint, which records each push.
package cn.com.ixvivo.campus.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

class MessageApi {
	private final Store s;

	MessageApi(CampusServer server) {
		s = server.store;
		server.route("GET", "/api/my_notices", this::myNotices);
		server.route("GET", "/api/classzones/(\\d+)/notices", this::classNotices);
		server.route("POST", "/api/classzones/(\\d+)/notices", this::createNotices);
		server.route("DELETE", "/api/notices/(\\d+)", this::deleteNotice);
		server.route("GET", "/api/classzones/(\\d+)/notices/(\\d+)/feedback\\.json", this::feedback);
		server.route("GET", "/api/classzones/(\\d+)/notices/(\\d+)/feedback_families\\.json", this::feedbackFamilies);
		server.route("GET", "/api/conversations", this::conversations);
		server.route("POST", "/api/conversations", this::sendConversation);
		server.route("GET", "/api/users/diaspora", this::diaspora);
		server.open("POST", "/jpush/v2/sendmsg", this::sendPush);
	}

	private List<Store.Notice> visibleNotices(Store.User u, String type) {
		List<Store.Notice> list = new ArrayList<Store.Notice>();
		for (Store.Notice n : s.notices) {
			if (u.classIds.contains(n.classId) && (type == null || n.type.equals(type))) {
				list.add(n);
			}
		}
		Collections.sort(list, new Comparator<Store.Notice>() {
			public int compare(Store.Notice a, Store.Notice b) {
				return Long.compare(b.createdAt, a.createdAt);
			}
		});
		return list;
	}

	private Resp noticeList(List<Store.Notice> list, Req req, boolean older) {
		long timeline = req.longParam("timeline", 0);
		int perPage = req.intParam("per_page", 20);
		JsonArray array = new JsonArray();
		for (Store.Notice n : list) {
			if (timeline > 0 && (older ? n.createdAt >= timeline : n.createdAt <= timeline)) {
				continue;
			}
			if (array.size() >= perPage) {
				break;
			}
			array.add(Store.wrap("notice", s.noticeJson(n, req.user)));
		}
		JsonObject o = new JsonObject();
		o.add("notices", array);
		o.addProperty("total_count", array.size());
		return Resp.json(o);
	}

	private Resp myNotices(Req req) {
		String type = req.param("type", "notice").equals("homework") ? "homework" : "notice";
		return noticeList(visibleNotices(req.user, type), req, true);
	}

	private Resp classNotices(Req req) {
		int classId = req.group(0);
		if (!req.user.classIds.contains(classId)) {
			return Resp.error(403, "not a member of this class");
		}
		List<Store.Notice> list = new ArrayList<Store.Notice>();
		for (Store.Notice n : visibleNotices(req.user, null)) {
			if (n.classId == classId) {
				list.add(n);
			}
		}
		return noticeList(list, req, false);
	}

	private Resp createNotices(Req req) {
		if (!s.hasRole(req.user, "teacher")) {
			return Resp.error(403, "only teachers send notices");
		}
		List<Integer> classIds = new ArrayList<Integer>();
		for (String id : req.params("classzone_ids[]")) {
			classIds.add(Integer.parseInt(id.trim()));
		}
		if (classIds.isEmpty()) {
			classIds.add(req.group(0));
		}
		for (int id : classIds) {
			if (!req.user.classIds.contains(id)) {
				return Resp.error(403, "not a teacher of class " + id);
			}
		}
		List<Integer> photoIds = new ArrayList<Integer>();
		for (String id : req.params("photos[]")) {
			if (!id.trim().isEmpty()) {
				photoIds.add(Integer.parseInt(id.trim()));
			}
		}
		JsonArray array = new JsonArray();
		for (int classId : classIds) {
			Store.Notice n = new Store.Notice();
			n.id = s.newId();
			n.authorId = req.user.id;
			n.classId = classId;
			n.type = req.param("notice[notice_type]", "notice").equals("homework") ? "homework" : "notice";
			n.title = req.param("notice[title]", "");
			n.text = req.param("notice[text]", "");
			n.photoIds = photoIds;
			n.needFeedback = n.type.equals("homework") && req.boolParam("notice[is_need_feedback]");
			n.createdAt = System.currentTimeMillis();
			s.notices.add(n);
			array.add(Store.wrap("notice", s.noticeJson(n, req.user)));
			JsonObject push = new JsonObject();
			push.addProperty("source", "server");
			push.addProperty("receiverType", 2);
			push.addProperty("receiverValue", "productclasszone_" + classId);
			push.addProperty("content_type", n.type.equals("homework") ? 1 : 2);
			push.addProperty("title", String.valueOf(req.user.id));
			push.addProperty("message", n.title);
			push.addProperty("time", n.createdAt);
			s.pushes.add(push);
		}
		JsonObject o = new JsonObject();
		o.add("notices", array);
		o.add("photos", s.photoList(photoIds));
		return Resp.json(o);
	}

	private Store.Notice notice(int id) {
		for (Store.Notice n : s.notices) {
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	private Resp deleteNotice(Req req) {
		Store.Notice n = notice(req.group(0));
		boolean ok = n != null && n.authorId == req.user.id;
		if (ok) {
			s.notices.remove(n);
		}
		return Resp.status(ok);
	}

	private Resp feedback(Req req) {
		Store.Notice n = notice(req.group(1));
		boolean ok = n != null && n.classId == req.group(0) && n.needFeedback && s.hasRole(req.user, "family")
				&& req.user.classIds.contains(n.classId);
		if (ok) {
			n.fedBack.add(req.user.id);
		}
		return Resp.status(ok);
	}

	private Resp feedbackFamilies(Req req) {
		Store.Notice n = notice(req.group(1));
		if (n == null || n.classId != req.group(0)) {
			return Resp.error(404, "no such notice");
		}
		JsonArray people = new JsonArray();
		for (Store.User u : s.members(n.classId)) {
			if (s.hasRole(u, "family")) {
				JsonObject person = new JsonObject();
				person.addProperty("id", u.id);
				person.addProperty("name", u.name);
				person.addProperty("is_feedback", n.fedBack.contains(u.id));
				people.add(Store.wrap("person", person));
			}
		}
		JsonObject o = new JsonObject();
		o.add("people", people);
		o.addProperty("total_count", people.size());
		return Resp.json(o);
	}

	private List<Store.Conversation> myConversations(Store.User u) {
		List<Store.Conversation> list = new ArrayList<Store.Conversation>();
		for (Store.Conversation c : s.conversations) {
			if (c.participants.contains(u.id)) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Store.Conversation>() {
			public int compare(Store.Conversation a, Store.Conversation b) {
				return Long.compare(last(b), last(a));
			}
		});
		return list;
	}

	private static long last(Store.Conversation c) {
		return c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).createdAt;
	}

	private JsonObject conversationJson(Store.Conversation c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("subject", c.subject);
		JsonArray participants = new JsonArray();
		for (int id : c.participants) {
			participants.add(s.author(id));
		}
		o.add("participants", participants);
		JsonArray messages = new JsonArray();
		for (Store.Message m : c.messages) {
			messages.add(Store.wrap("message", s.messageJson(m)));
		}
		o.add("messages", messages);
		return o;
	}

	private Resp conversations(Req req) {
		List<Store.Conversation> list = myConversations(req.user);
		int perPage = req.intParam("per_page", 10);
		int page = Math.max(1, req.intParam("page", 1));
		JsonArray array = new JsonArray();
		for (int i = (page - 1) * perPage; i < list.size() && i < page * perPage; i++) {
			array.add(Store.wrap("conversation", conversationJson(list.get(i))));
		}
		JsonObject o = new JsonObject();
		o.add("conversations", array);
		o.addProperty("current_page", page);
		o.addProperty("total_pages", (list.size() + perPage - 1) / perPage);
		o.addProperty("total_count", list.size());
		return Resp.json(o);
	}

	private Resp sendConversation(Req req) {
		Store.User to = s.users.get(req.intParam("person_id", -1));
		String text = req.param("text", "");
		if (to == null || text.isEmpty()) {
			return Resp.error(422, "person_id and text are required");
		}
		Store.Conversation conversation = null;
		for (Store.Conversation c : s.conversations) {
			if (c.participants.size() == 2 && c.participants.contains(to.id) && c.participants.contains(req.user.id)) {
				conversation = c;
			}
		}
		if (conversation == null) {
			conversation = new Store.Conversation();
			conversation.id = s.newId();
			conversation.subject = req.param("subject", "");
			conversation.participants.add(req.user.id);
			conversation.participants.add(to.id);
			s.conversations.add(conversation);
		}
		Store.Message m = new Store.Message();
		m.id = s.newId();
		m.authorId = req.user.id;
		m.text = text;
		m.createdAt = m.updatedAt = System.currentTimeMillis();
		conversation.messages.add(m);
		JsonObject o = new JsonObject();
		o.add("conversation", conversationJson(conversation));
		o.add("message", s.messageJson(m));
		return Resp.json(o);
	}

	private JsonObject latestNotice(Store.User u, String type, long timeline) {
		Store.Notice latest = null;
		int count = 0;
		for (Store.Notice n : visibleNotices(u, type)) {
			if (n.createdAt > timeline && n.authorId != u.id) {
				count++;
				if (latest == null) {
					latest = n;
				}
			}
		}
		if (latest == null) {
			return null;
		}
		JsonObject o = s.noticeJson(latest, u);
		o.addProperty("total_count", count);
		return o;
	}

	private Resp diaspora(Req req) {
		Store.User u = req.user;
		JsonObject o = new JsonObject();
		JsonObject notices = latestNotice(u, "notice", req.longParam("notices_timeline", 0));
		JsonObject homeworks = latestNotice(u, "homework", req.longParam("homeworks_timeline", 0));
		o.add("notices", notices == null ? JsonNull.INSTANCE : notices);
		o.add("homeworks", homeworks == null ? JsonNull.INSTANCE : homeworks);
		long lettersSince = req.longParam("conversations_timeline", 0);
		JsonArray messages = new JsonArray();
		for (Store.Conversation c : myConversations(u)) {
			for (Store.Message m : c.messages) {
				if (m.createdAt > lettersSince && m.authorId != u.id) {
					messages.add(Store.wrap("message", s.messageJson(m)));
				}
			}
		}
		if (messages.size() > 0) {
			JsonObject conversations = new JsonObject();
			conversations.add("messages", messages);
			conversations.addProperty("total_count", messages.size());
			o.add("conversations", conversations);
		} else {
			o.add("conversations", JsonNull.INSTANCE);
		}
		int attendanceCount = 0;
		long attendanceSince = req.longParam("attendances_timeline", 0);
		Integer person = u.childId != null ? u.childId : (s.hasRole(u, "student") ? Integer.valueOf(u.id) : null);
		for (Store.Attendance a : s.attendances) {
			if (person != null && a.personId == person && a.createdAt > attendanceSince) {
				attendanceCount++;
			}
		}
		if (attendanceCount > 0) {
			JsonObject attendances = new JsonObject();
			attendances.addProperty("total_count", attendanceCount);
			o.add("attendances", attendances);
		} else {
			o.add("attendances", JsonNull.INSTANCE);
		}
		return Resp.json(o);
	}

	/**
	 * Every request gets a success reply: no device receives anything and no verification_code is
	 * checked, unlike the JPush v2 sendmsg service, which checks that code and delivers the
	 * message. sendno is the number of pushes recorded so far, including the server's own notice
	 * pushes, not the sendno sent in the request, which that service echoes back.
	 */
	private Resp sendPush(Req req) {
		JsonObject push = CampusServer.paramsJson(req);
		push.addProperty("source", "client");
		long now = System.currentTimeMillis();
		s.pushes.add(push);
		JsonObject o = new JsonObject();
		o.addProperty("sendno", s.pushes.size());
		o.addProperty("msg_id", s.newId());
		o.addProperty("errcode", 0);
		o.addProperty("errmsg", "Succeed");
		o.addProperty("time", now);
		return Resp.json(o);
	}
}
