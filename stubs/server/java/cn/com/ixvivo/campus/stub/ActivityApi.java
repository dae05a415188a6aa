// Part of the campus server stand-in (test-side, not the real server): theme activities, their contents
// (posts with photos), likes, comments, the author's summary and the like/comment notifications.
package cn.com.ixvivo.campus.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class ActivityApi {
	private static final String JSON = "(?:\\.json)?";
	private final Store s;
	/** When each user ("user:activity") last fetched an activity's contents; newer contents of others are new to them. */
	private final Map<String, Long> seen = new HashMap<String, Long>();

	ActivityApi(CampusServer server) {
		s = server.store;
		server.route("GET", "/api/activities\\.json", this::activities);
		server.route("GET", "/api/activities/(\\d+)" + JSON, this::activity);
		server.route("PUT", "/api/activities/(\\d+)" + JSON, this::summary);
		server.route("GET", "/api/activity_contents" + JSON, this::contents);
		server.route("POST", "/api/activity_contents" + JSON, this::createContent);
		server.route("GET", "/api/activity_contents/(\\d+)" + JSON, this::content);
		server.route("DELETE", "/api/activity_contents/(\\d+)" + JSON, this::deleteContent);
		server.route("POST", "/api/activity_contents/(\\d+)/likes" + JSON, this::like);
		server.route("DELETE", "/api/activity_contents/(\\d+)/likes/(\\d+)" + JSON, this::unlike);
		server.route("GET", "/api/activity_contents/(\\d+)/comments" + JSON, this::comments);
		server.route("POST", "/api/activity_contents/(\\d+)/comments" + JSON, this::comment);
		server.route("DELETE", "/api/activity_contents/(\\d+)/comments/(\\d+)" + JSON, this::deleteComment);
	}

	private Store.Activity activity(int id) {
		for (Store.Activity a : s.activities) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	private Store.Content content(int id) {
		for (Store.Content c : s.contents) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	private boolean visible(Store.Activity a, Store.User u) {
		if (a.classIds.isEmpty() || a.authorId == u.id) {
			return true;
		}
		for (int id : a.classIds) {
			if (u.classIds.contains(id)) {
				return true;
			}
		}
		return false;
	}

	private Resp activities(Req req) {
		if (req.param("type", "").equals("notifications")) {
			return notifications(req);
		}
		List<Store.Activity> list = new ArrayList<Store.Activity>();
		for (Store.Activity a : s.activities) {
			if (visible(a, req.user)) {
				list.add(a);
			}
		}
		Collections.sort(list, new Comparator<Store.Activity>() {
			public int compare(Store.Activity a, Store.Activity b) {
				return Long.compare(b.createdAt, a.createdAt);
			}
		});
		int perPage = Math.max(1, req.intParam("per_page", 20));
		JsonArray array = new JsonArray();
		for (Store.Activity a : list) {
			if (array.size() < perPage) {
				JsonObject o = s.activityJson(a, req.user);
				o.addProperty("is_new_content", hasNewContent(a, req.user));
				array.add(Store.wrap("activity", o));
			}
		}
		JsonObject o = new JsonObject();
		o.add("activities", array);
		return Resp.json(o);
	}

	private boolean hasNewContent(Store.Activity a, Store.User u) {
		Long since = seen.get(u.id + ":" + a.id);
		for (Store.Content c : s.contents) {
			if (c.activityId == a.id && c.authorId != u.id && (since == null || c.createdAt > since)) {
				return true;
			}
		}
		return false;
	}

	private Resp notifications(Req req) {
		long timeline = req.longParam("timeline", 0);
		int activityId = req.intParam("activity_id", 0);
		JsonArray array = new JsonArray();
		for (Store.ActivityMessage m : s.activityMessages) {
			if (m.recipientId != req.user.id || m.createdAt <= timeline || (activityId > 0 && m.activityId != activityId)) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", m.id);
			o.addProperty("recipient_id", m.recipientId);
			o.add("author", s.author(m.authorId));
			o.addProperty("target_id", m.targetId);
			o.addProperty("target_type", "ActivityContent");
			o.addProperty("activity_id", m.activityId);
			o.addProperty("unread", m.unread);
			o.addProperty("type", m.type);
			o.addProperty("comment_text", m.commentText);
			Store.Content c = content(m.targetId);
			if (c != null) {
				o.add("activity_content", s.contentJson(c));
			}
			o.addProperty("created_at", m.createdAt);
			o.addProperty("updated_at", m.createdAt);
			array.add(Store.wrap("message", o));
			m.unread = false;
		}
		JsonObject o = new JsonObject();
		o.add("messages", array);
		return Resp.json(o);
	}

	private Resp activity(Req req) {
		Store.Activity a = activity(req.group(0));
		if (a == null || !visible(a, req.user)) {
			return Resp.error(404, "no such activity");
		}
		Set<Integer> classIds = new LinkedHashSet<Integer>(a.classIds);
		for (Store.Content c : s.contents) {
			if (c.activityId == a.id && c.classId != null) {
				classIds.add(c.classId);
			}
		}
		JsonArray classzones = new JsonArray();
		for (int id : classIds) {
			Store.Classzone c = s.classes.get(id);
			JsonObject cz = new JsonObject();
			cz.addProperty("id", String.valueOf(c.id));
			cz.addProperty("slug", c.slug);
			cz.addProperty("name", c.name);
			classzones.add(cz);
		}
		JsonObject o = new JsonObject();
		o.add("classzones", classzones);
		if (!req.param("type", "").equals("participation_in_class")) {
			o.add("activity", s.activityJson(a, req.user));
		}
		return Resp.json(o);
	}

	private Resp summary(Req req) {
		Store.Activity a = activity(req.group(0));
		if (a == null) {
			return Resp.error(404, "no such activity");
		}
		if (a.authorId != req.user.id) {
			return Resp.error(403, "only the author writes the summary");
		}
		a.summary = req.param("activity[summary]", "");
		a.updatedAt = System.currentTimeMillis();
		return Resp.json(s.activityJson(a, req.user));
	}

	private static boolean flag(Req req, String... names) {
		for (String name : names) {
			if (req.boolParam(name)) {
				return true;
			}
		}
		return false;
	}

	private Resp contents(Req req) {
		Store.Activity a = activity(req.intParam("activity_id", -1));
		if (a == null || !visible(a, req.user)) {
			return Resp.error(404, "no such activity");
		}
		seen.put(req.user.id + ":" + a.id, System.currentTimeMillis());
		long maxTime = req.longParam("max_time", 0);
		int classId = req.intParam("classzone_id", 0);
		boolean recommend = flag(req, "is_recommend", "isrecommend", "recommend");
		List<Store.Content> list = new ArrayList<Store.Content>();
		for (Store.Content c : s.contents) {
			if (c.activityId != a.id || (maxTime > 0 && c.createdAt >= maxTime)
					|| (classId > 0 && (c.classId == null || c.classId != classId))
					|| (recommend && c.recommendTime.isEmpty())) {
				continue;
			}
			list.add(c);
		}
		Collections.sort(list, new Comparator<Store.Content>() {
			public int compare(Store.Content x, Store.Content y) {
				return Long.compare(y.createdAt, x.createdAt);
			}
		});
		JsonArray array = new JsonArray();
		for (Store.Content c : req.page(list, req.perPage(10))) {
			array.add(Store.wrap("activity_content", s.contentJson(c)));
		}
		JsonObject o = new JsonObject();
		o.add("activity_contents", array);
		o.addProperty("total_count", list.size());
		return Resp.json(o);
	}

	private Resp createContent(Req req) {
		Store.Activity a = activity(req.intParam("activity_content[activity_id]", -1));
		if (a == null || !visible(a, req.user)) {
			return Resp.error(404, "no such activity");
		}
		if (a.finishedAt > 0 && a.finishedAt < System.currentTimeMillis()) {
			return Resp.error(200, "activity is over");
		}
		Store.Content c = new Store.Content();
		c.id = s.newId();
		c.activityId = a.id;
		c.authorId = req.user.id;
		c.classId = req.user.classIds.isEmpty() ? null : req.user.classIds.get(0);
		c.text = req.param("activity_content[text]", "");
		c.category = req.param("activity_content[person_category_list]", "");
		for (String id : req.params("photo[]")) {
			if (!id.trim().isEmpty()) {
				c.photoIds.add(Integer.parseInt(id.trim()));
			}
		}
		c.createdAt = c.updatedAt = System.currentTimeMillis();
		s.contents.add(c);
		return Resp.json(s.contentJson(c));
	}

	private Resp content(Req req) {
		Store.Content c = content(req.group(0));
		if (c == null) {
			return Resp.error(404, "no such content");
		}
		c.visits++;
		return Resp.json(s.contentJson(c));
	}

	private Resp deleteContent(Req req) {
		Store.Content c = content(req.group(0));
		boolean ok = c != null && c.authorId == req.user.id;
		if (ok) {
			s.contents.remove(c);
		}
		return Resp.status(ok);
	}

	private void notify(Store.Content c, Store.User from, String type, String text) {
		if (c.authorId == from.id) {
			return;
		}
		Store.ActivityMessage m = new Store.ActivityMessage();
		m.id = s.newId();
		m.recipientId = c.authorId;
		m.authorId = from.id;
		m.targetId = c.id;
		m.activityId = c.activityId;
		m.type = type;
		m.commentText = text;
		m.createdAt = System.currentTimeMillis();
		s.activityMessages.add(m);
	}

	private Resp like(Req req) {
		Store.Content c = content(req.group(0));
		if (c == null) {
			return Resp.error(404, "no such content");
		}
		for (Store.Like l : c.likes) {
			if (l.authorId == req.user.id) {
				return Resp.json(s.likeJson(l));
			}
		}
		Store.Like l = new Store.Like();
		l.id = s.newId();
		l.authorId = req.user.id;
		l.createdAt = System.currentTimeMillis();
		c.likes.add(l);
		notify(c, req.user, "Notifications::LikeOnActivityContent", "");
		return Resp.json(s.likeJson(l));
	}

	private Resp unlike(Req req) {
		Store.Content c = content(req.group(0));
		if (c != null) {
			for (Store.Like l : c.likes) {
				if (l.id == req.group(1) && l.authorId == req.user.id) {
					c.likes.remove(l);
					return Resp.status(true);
				}
			}
		}
		return Resp.status(false);
	}

	private Resp comments(Req req) {
		Store.Content c = content(req.group(0));
		if (c == null) {
			return Resp.error(404, "no such content");
		}
		JsonObject o = new JsonObject();
		o.add("comments", s.commentList(c.comments));
		return Resp.json(o);
	}

	private Resp comment(Req req) {
		Store.Content c = content(req.group(0));
		if (c == null) {
			return Resp.error(404, "no such content");
		}
		String text = req.param("comment[text]", req.param("text", ""));
		if (text.isEmpty()) {
			return Resp.error(422, "text required");
		}
		Store.Comment comment = new Store.Comment();
		comment.id = s.newId();
		comment.authorId = req.user.id;
		comment.text = text;
		comment.createdAt = System.currentTimeMillis();
		c.comments.add(comment);
		notify(c, req.user, "Notifications::CommentOnActivityContent", text);
		return Resp.json(s.commentJson(comment));
	}

	private Resp deleteComment(Req req) {
		Store.Content c = content(req.group(0));
		if (c != null) {
			for (Store.Comment comment : c.comments) {
				if (comment.id == req.group(1) && (comment.authorId == req.user.id || c.authorId == req.user.id)) {
					c.comments.remove(comment);
					return Resp.status(true);
				}
			}
		}
		return Resp.status(false);
	}
}
