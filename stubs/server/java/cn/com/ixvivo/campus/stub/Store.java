// Part of the campus server stand-in (test-side, not the real server): the in-memory state – users, school,
// classes, tokens, notices, posts, letters, activities, attendance, news, mail, photos – seeded from
// campus-seed.json, plus the JSON views the API classes answer with.
package cn.com.ixvivo.campus.stub;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Store {
	public static class User {
		public int id;
		public String username, password, name, email = "", guid, mobile = "", avatar = "", bio = "";
		public List<String> roles = new ArrayList<String>();
		public List<Integer> classIds = new ArrayList<Integer>();
		public Integer childId;
		public String cardNumber = "";
		public boolean gm;
		public boolean vip;
		public long vipEndTime;
		public String departId = "", departName = "";
		public List<String> jobs = new ArrayList<String>();
	}

	public static class Classzone {
		public int id;
		public String slug, name;
	}

	public static class Token {
		public String access, refresh;
		public int userId;
		public long createdAt; // ms
		public int expiresIn = 7200;
	}

	public static class Photo {
		public int id, ownerId;
		public String albumId = "", title = "", fileName, contentType;
		public byte[] data;
		public long createdAt;
	}

	public static class Album {
		public int id, ownerId;
		public String name, description;
	}

	public static class Notice {
		public int id, authorId, classId;
		public String type, title, text;
		public List<Integer> photoIds = new ArrayList<Integer>();
		public long createdAt;
		public boolean needFeedback;
		public Set<Integer> fedBack = new LinkedHashSet<Integer>();
	}

	public static class Comment {
		public int id, authorId;
		public String text;
		public long createdAt;
	}

	public static class Like {
		public int id, authorId;
		public long createdAt;
	}

	public static class Post {
		public int id, authorId;
		public Integer classId;
		public int schoolId;
		public String text;
		public boolean isPublic = true;
		public List<String> ableType = new ArrayList<String>();
		public List<Integer> photoIds = new ArrayList<Integer>();
		public long createdAt, updatedAt;
		public List<Comment> comments = new ArrayList<Comment>();
		public List<Like> likes = new ArrayList<Like>();
	}

	public static class Message {
		public int id, authorId;
		public String text;
		public long createdAt, updatedAt;
	}

	public static class Conversation {
		public int id;
		public String subject = "";
		public List<Integer> participants = new ArrayList<Integer>();
		public List<Message> messages = new ArrayList<Message>();
	}

	public static class Activity {
		public int id, authorId, aType = 1, isPublic = 1;
		public String title, description = "", logo = "", joinRole = "", summary = "";
		public long startedAt, finishedAt, createdAt, updatedAt;
		public List<Integer> classIds = new ArrayList<Integer>();
	}

	public static class Content {
		public int id, activityId, authorId, visits;
		public Integer classId;
		public String text, category = "";
		public String recommendTime = "";
		public List<Integer> photoIds = new ArrayList<Integer>();
		public long createdAt, updatedAt;
		public List<Comment> comments = new ArrayList<Comment>();
		public List<Like> likes = new ArrayList<Like>();
	}

	public static class ActivityMessage {
		public int id, recipientId, authorId, targetId, activityId;
		public String type, commentText = "";
		public long createdAt;
		public boolean unread = true;
	}

	public static class Attendance {
		public int id, personId, recordType;
		public String cardNumber, deviceNumber;
		public long recordTime, createdAt;
	}

	public static class News {
		public int id;
		public String author, description, msgType, title, body;
		public long createdAt;
	}

	public static class Mail {
		public int id;
		public List<Integer> recipients = new ArrayList<Integer>();
		public String author, look, msgType, title, body;
		public long createdAt;
	}

	public static class Article {
		public int id, personId;
		public String title, content, viewable, category;
		public List<Integer> photoIds = new ArrayList<Integer>();
		public long createdAt, updatedAt;
	}

	final long startTime = System.currentTimeMillis();
	String baseUrl = "";
	String resetSecretKey = "";
	JsonObject school = new JsonObject();
	int orgId;
	String orgName = "";
	JsonObject appVersion = new JsonObject();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Classzone> classes = new LinkedHashMap<Integer, Classzone>();
	final Map<String, Token> tokens = new HashMap<String, Token>();
	final Map<String, Token> refreshTokens = new HashMap<String, Token>();
	final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
	final Map<Integer, Album> albums = new LinkedHashMap<Integer, Album>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Post> posts = new ArrayList<Post>();
	final List<Conversation> conversations = new ArrayList<Conversation>();
	final List<Activity> activities = new ArrayList<Activity>();
	final List<Content> contents = new ArrayList<Content>();
	final List<ActivityMessage> activityMessages = new ArrayList<ActivityMessage>();
	final List<Attendance> attendances = new ArrayList<Attendance>();
	final List<List<News>> newsGroups = new ArrayList<List<News>>();
	final List<Mail> mails = new ArrayList<Mail>();
	final List<Article> articles = new ArrayList<Article>();
	final JsonArray categories = new JsonArray();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	final Set<String> verifiedAccounts = new LinkedHashSet<String>();
	final List<JsonObject> pushes = new ArrayList<JsonObject>();
	final List<JsonObject> loginRecords = new ArrayList<JsonObject>();
	final List<JsonObject> analyzeRecords = new ArrayList<JsonObject>();
	private int nextId = 100000;

	synchronized int newId() {
		return ++nextId;
	}

	long ago(JsonObject o) {
		return startTime - (o.has("minutes_ago") ? o.get("minutes_ago").getAsLong() : 0) * 60000L;
	}

	static String str(JsonObject o, String key, String def) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
	}

	static List<Integer> ints(JsonObject o, String key) {
		List<Integer> list = new ArrayList<Integer>();
		if (o.has(key)) {
			for (JsonElement e : o.getAsJsonArray(key)) {
				list.add(e.getAsInt());
			}
		}
		return list;
	}

	static List<String> strings(JsonObject o, String key) {
		List<String> list = new ArrayList<String>();
		if (o.has(key)) {
			for (JsonElement e : o.getAsJsonArray(key)) {
				list.add(e.getAsString());
			}
		}
		return list;
	}

	void load(InputStream in) {
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		resetSecretKey = str(seed, "reset_secret_key", "");
		appVersion = seed.getAsJsonObject("app_version");
		JsonObject org = seed.getAsJsonObject("organization");
		orgId = org.get("id").getAsInt();
		orgName = str(org, "name", "");
		school = seed.getAsJsonObject("school");
		for (JsonElement e : seed.getAsJsonArray("classes")) {
			JsonObject o = e.getAsJsonObject();
			Classzone c = new Classzone();
			c.id = o.get("id").getAsInt();
			c.slug = str(o, "slug", "class-" + c.id);
			c.name = str(o, "name", "");
			classes.put(c.id, c);
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.id = o.get("id").getAsInt();
			u.username = str(o, "username", "");
			u.password = str(o, "password", "");
			u.name = str(o, "name", "");
			u.email = str(o, "email", "");
			u.guid = str(o, "guid", "guid-" + u.id);
			u.mobile = str(o, "mobile", "");
			u.bio = str(o, "bio", "");
			u.roles = strings(o, "roles");
			u.classIds = ints(o, "classes");
			u.childId = o.has("child") ? o.get("child").getAsInt() : null;
			u.cardNumber = str(o, "card_number", "");
			u.gm = o.has("is_classzone_gm") && o.get("is_classzone_gm").getAsBoolean();
			u.departId = str(o, "depart_id", "");
			u.departName = str(o, "depart_name", "");
			u.jobs = strings(o, "jobs");
			users.put(u.id, u);
		}
		for (JsonElement e : seed.getAsJsonArray("notices")) {
			JsonObject o = e.getAsJsonObject();
			Notice n = new Notice();
			n.id = o.get("id").getAsInt();
			n.authorId = o.get("author").getAsInt();
			n.classId = o.get("class").getAsInt();
			n.type = str(o, "type", "notice");
			n.title = str(o, "title", "");
			n.text = str(o, "text", "");
			n.needFeedback = o.has("is_need_feedback") && o.get("is_need_feedback").getAsBoolean();
			n.fedBack.addAll(ints(o, "fed_back"));
			n.createdAt = ago(o);
			notices.add(n);
		}
		for (JsonElement e : seed.getAsJsonArray("posts")) {
			JsonObject o = e.getAsJsonObject();
			Post p = new Post();
			p.id = o.get("id").getAsInt();
			p.authorId = o.get("author").getAsInt();
			p.classId = o.has("class") ? o.get("class").getAsInt() : null;
			p.schoolId = school.get("id").getAsInt();
			p.text = str(o, "text", "");
			p.createdAt = p.updatedAt = ago(o);
			if (o.has("comments")) {
				for (JsonElement c : o.getAsJsonArray("comments")) {
					JsonObject co = c.getAsJsonObject();
					Comment comment = new Comment();
					comment.id = co.get("id").getAsInt();
					comment.authorId = co.get("author").getAsInt();
					comment.text = str(co, "text", "");
					comment.createdAt = p.createdAt + 60000;
					p.comments.add(comment);
				}
			}
			for (int liker : ints(o, "liked_by")) {
				Like like = new Like();
				like.id = newId();
				like.authorId = liker;
				like.createdAt = p.createdAt + 60000;
				p.likes.add(like);
			}
			posts.add(p);
		}
		for (JsonElement e : seed.getAsJsonArray("conversations")) {
			JsonObject o = e.getAsJsonObject();
			Conversation c = new Conversation();
			c.id = o.get("id").getAsInt();
			c.subject = str(o, "subject", "");
			c.participants = ints(o, "participants");
			for (JsonElement m : o.getAsJsonArray("messages")) {
				JsonObject mo = m.getAsJsonObject();
				Message msg = new Message();
				msg.id = mo.get("id").getAsInt();
				msg.authorId = mo.get("author").getAsInt();
				msg.text = str(mo, "text", "");
				msg.createdAt = msg.updatedAt = ago(mo);
				c.messages.add(msg);
			}
			conversations.add(c);
		}
		for (JsonElement e : seed.getAsJsonArray("activities")) {
			JsonObject o = e.getAsJsonObject();
			Activity a = new Activity();
			a.id = o.get("id").getAsInt();
			a.authorId = o.get("author").getAsInt();
			a.title = str(o, "title", "");
			a.description = str(o, "description", "");
			a.aType = o.has("a_type") ? o.get("a_type").getAsInt() : 1;
			a.joinRole = str(o, "join_role", "");
			a.classIds = ints(o, "classes");
			a.createdAt = a.updatedAt = a.startedAt = ago(o);
			a.finishedAt = o.has("days_left") ? startTime + o.get("days_left").getAsLong() * 86400000L : 0;
			activities.add(a);
		}
		for (JsonElement e : seed.getAsJsonArray("activity_contents")) {
			JsonObject o = e.getAsJsonObject();
			Content c = new Content();
			c.id = o.get("id").getAsInt();
			c.activityId = o.get("activity").getAsInt();
			c.authorId = o.get("author").getAsInt();
			c.classId = o.has("class") ? o.get("class").getAsInt() : null;
			c.text = str(o, "text", "");
			c.createdAt = c.updatedAt = ago(o);
			if (o.has("recommended") && o.get("recommended").getAsBoolean()) {
				c.recommendTime = String.valueOf(c.createdAt);
			}
			contents.add(c);
		}
		for (JsonElement e : seed.getAsJsonArray("attendances")) {
			JsonObject o = e.getAsJsonObject();
			Attendance a = new Attendance();
			a.id = o.get("id").getAsInt();
			a.personId = o.get("person").getAsInt();
			a.recordType = o.get("record_type").getAsInt();
			a.cardNumber = users.get(a.personId).cardNumber;
			a.deviceNumber = str(o, "device_number", "");
			a.recordTime = a.createdAt = ago(o);
			attendances.add(a);
		}
		for (JsonElement g : seed.getAsJsonArray("news_groups")) {
			List<News> group = new ArrayList<News>();
			for (JsonElement e : g.getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				News n = new News();
				n.id = o.get("id").getAsInt();
				n.author = str(o, "author", "");
				n.title = str(o, "title", "");
				n.description = str(o, "description", "");
				n.msgType = str(o, "msg_type", "news");
				n.body = str(o, "body", "");
				n.createdAt = ago(o);
				group.add(n);
			}
			newsGroups.add(group);
		}
		for (JsonElement e : seed.getAsJsonArray("mails")) {
			JsonObject o = e.getAsJsonObject();
			Mail m = new Mail();
			m.id = o.get("id").getAsInt();
			m.recipients = ints(o, "recipients");
			m.author = str(o, "author", "");
			m.title = str(o, "title", "");
			m.look = str(o, "look", "0");
			m.msgType = str(o, "msg_type", "mail");
			m.body = str(o, "body", "");
			m.createdAt = ago(o);
			mails.add(m);
		}
		for (JsonElement e : seed.getAsJsonArray("articles")) {
			JsonObject o = e.getAsJsonObject();
			Article a = new Article();
			a.id = o.get("id").getAsInt();
			a.personId = o.get("person").getAsInt();
			a.title = str(o, "title", "");
			a.content = str(o, "content", "");
			a.viewable = str(o, "viewable", "self");
			a.category = str(o, "category", "");
			a.createdAt = a.updatedAt = ago(o);
			articles.add(a);
		}
		categories.addAll(seed.getAsJsonArray("categories"));
		for (JsonElement e : seed.getAsJsonArray("albums")) {
			JsonObject o = e.getAsJsonObject();
			Album a = new Album();
			a.id = o.get("id").getAsInt();
			a.ownerId = o.get("owner").getAsInt();
			a.name = str(o, "name", "");
			a.description = str(o, "description", a.name);
			albums.put(a.id, a);
		}
	}

	// ---- lookups ----

	User userByName(String username) {
		for (User u : users.values()) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}

	User userByGuidOrId(String key) {
		for (User u : users.values()) {
			if (u.guid.equals(key) || String.valueOf(u.id).equals(key)) {
				return u;
			}
		}
		return null;
	}

	List<User> members(int classId) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.classIds.contains(classId)) {
				list.add(u);
			}
		}
		return list;
	}

	boolean hasRole(User u, String role) {
		return u.roles.contains(role);
	}

	User parentOf(User child) {
		for (User u : users.values()) {
			if (u.childId != null && u.childId == child.id) {
				return u;
			}
		}
		return null;
	}

	Token issueToken(int userId) {
		Token t = new Token();
		t.access = UUID.randomUUID().toString().replace("-", "");
		t.refresh = UUID.randomUUID().toString().replace("-", "");
		t.userId = userId;
		t.createdAt = System.currentTimeMillis();
		tokens.put(t.access, t);
		refreshTokens.put(t.refresh, t);
		return t;
	}

	Token validToken(String access) {
		Token t = access == null ? null : tokens.get(access);
		if (t == null || expiresInSeconds(t) <= 0) {
			return null;
		}
		return t;
	}

	long expiresInSeconds(Token t) {
		return t.expiresIn - (System.currentTimeMillis() - t.createdAt) / 1000;
	}

	// ---- JSON views ----

	static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	String roleName(User u) {
		return u.roles.isEmpty() ? "" : u.roles.get(0);
	}

	JsonObject author(int userId) {
		User u = users.get(userId);
		JsonObject o = new JsonObject();
		o.addProperty("id", userId);
		o.addProperty("name", u == null ? "" : u.name);
		o.addProperty("avatar", u == null ? "" : u.avatar);
		o.addProperty("role_name", u == null ? "" : roleName(u));
		o.addProperty("role", u == null ? "" : roleName(u));
		o.addProperty("guid", u == null ? "" : u.guid);
		return o;
	}

	JsonObject avatarSizes(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("small", u.avatar);
		o.addProperty("medium", u.avatar);
		o.addProperty("large", u.avatar);
		return o;
	}

	String photoUrl(Photo p, String size) {
		return baseUrl + "/files/photos/" + p.id + "/" + size + "/" + p.fileName;
	}

	JsonObject photoSizes(Photo p) {
		JsonObject sizes = new JsonObject();
		for (String size : new String[] { "small", "medium", "large", "full" }) {
			sizes.addProperty(size, photoUrl(p, size));
		}
		return sizes;
	}

	JsonObject photoJson(Photo p) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("title", p.title);
		o.addProperty("album_id", p.albumId);
		o.add("sizes", photoSizes(p));
		o.addProperty("image_url_small", photoUrl(p, "small"));
		o.addProperty("image_url_medium", photoUrl(p, "medium"));
		o.addProperty("image_url_large", photoUrl(p, "large"));
		o.addProperty("created_at", p.createdAt);
		return o;
	}

	JsonArray photoList(List<Integer> ids) {
		JsonArray array = new JsonArray();
		for (int id : ids) {
			Photo p = photos.get(id);
			if (p != null) {
				array.add(wrap("photo", photoJson(p)));
			}
		}
		return array;
	}

	JsonObject commentJson(Comment c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("text", c.text);
		o.add("author", author(c.authorId));
		o.addProperty("created_at", c.createdAt);
		return o;
	}

	JsonArray commentList(List<Comment> comments) {
		JsonArray array = new JsonArray();
		for (Comment c : comments) {
			array.add(wrap("comment", commentJson(c)));
		}
		return array;
	}

	JsonObject likeJson(Like l) {
		JsonObject o = new JsonObject();
		o.addProperty("id", l.id);
		o.add("author", author(l.authorId));
		o.addProperty("created_at", l.createdAt);
		return o;
	}

	JsonArray likeList(List<Like> likes) {
		JsonArray array = new JsonArray();
		for (Like l : likes) {
			array.add(wrap("like", likeJson(l)));
		}
		return array;
	}

	JsonObject postJson(Post p) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		if (p.classId != null) {
			o.addProperty("classzone_id", p.classId);
		}
		o.addProperty("school_id", p.schoolId);
		o.addProperty("text", p.text);
		o.addProperty("public", p.isPublic);
		o.addProperty("created_at", p.createdAt);
		o.addProperty("updated_at", p.updatedAt);
		o.add("author", author(p.authorId));
		o.add("comments", commentList(p.comments));
		o.add("likes", likeList(p.likes));
		o.add("photos", photoList(p.photoIds));
		return o;
	}

	String noticeText(Notice n) {
		StringBuilder text = new StringBuilder(n.text);
		for (int id : n.photoIds) {
			Photo p = photos.get(id);
			if (p != null) {
				text.append("<br/><img src=\"").append(photoUrl(p, "full")).append("\"/>");
			}
		}
		return text.toString();
	}

	JsonObject noticeJson(Notice n, User viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", n.id);
		o.add("author", author(n.authorId));
		o.addProperty("notice_type", n.type);
		o.addProperty("created_at", n.createdAt);
		o.addProperty("title", n.title);
		o.addProperty("text", noticeText(n));
		o.addProperty("ownable_type", "Classzone");
		o.addProperty("ownable_id", n.classId);
		o.addProperty("is_need_feedback", n.needFeedback);
		o.addProperty("family_feedback", viewer != null && n.fedBack.contains(viewer.id));
		o.add("photos", photoList(n.photoIds));
		return o;
	}

	JsonObject messageJson(Message m) {
		JsonObject o = new JsonObject();
		o.addProperty("id", m.id);
		o.addProperty("text", m.text);
		o.addProperty("created_at", m.createdAt);
		o.addProperty("updated_at", m.updatedAt);
		o.add("author", author(m.authorId));
		return o;
	}

	JsonObject contentJson(Content c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("activity_id", c.activityId);
		o.addProperty("author_id", c.authorId);
		o.addProperty("author_classzone_id", c.classId == null ? "" : String.valueOf(c.classId));
		o.addProperty("created_at", c.createdAt);
		o.addProperty("updated_at", c.updatedAt);
		o.addProperty("likes_count", c.likes.size());
		o.addProperty("comments_count", c.comments.size());
		o.addProperty("visits_count", c.visits);
		o.addProperty("text", c.text);
		o.addProperty("recommend_time", c.recommendTime.isEmpty() ? "0" : c.recommendTime);
		o.addProperty("person_category_list", c.category);
		o.addProperty("guid", users.containsKey(c.authorId) ? users.get(c.authorId).guid : "");
		o.add("author", author(c.authorId));
		o.add("photos", photoList(c.photoIds));
		o.add("comments", commentList(c.comments));
		o.add("likes", likeList(c.likes));
		return o;
	}

	JsonObject activityJson(Activity a, User viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("author_id", a.authorId);
		o.add("author", author(a.authorId));
		o.addProperty("title", a.title);
		o.addProperty("description", a.description);
		o.addProperty("logo", a.logo);
		o.addProperty("started_at", a.startedAt);
		o.addProperty("finished_at", a.finishedAt);
		o.addProperty("created_at", a.createdAt);
		o.addProperty("updated_at", a.updatedAt);
		o.addProperty("a_type", a.aType);
		o.addProperty("is_public", a.isPublic);
		o.addProperty("join_role", a.joinRole);
		o.addProperty("summary", a.summary);
		o.addProperty("ownerable_id", school.get("id").getAsString());
		o.addProperty("school_id", school.get("id").getAsInt());
		o.addProperty("school_name", str(school, "name", ""));
		StringBuilder names = new StringBuilder();
		for (int id : a.classIds) {
			if (classes.containsKey(id)) {
				names.append(names.length() > 0 ? "," : "").append(classes.get(id).name);
			}
		}
		o.addProperty("classzone_names", names.toString());
		int joined = 0, likes = 0, comments = 0;
		Set<Integer> authors = new LinkedHashSet<Integer>();
		for (Content c : contents) {
			if (c.activityId == a.id) {
				authors.add(c.authorId);
				likes += c.likes.size();
				comments += c.comments.size();
			}
		}
		joined = authors.size();
		o.addProperty("headcount", joined);
		o.addProperty("joined_count", joined);
		o.addProperty("submitted_count", countContents(a.id));
		o.addProperty("likes_count", likes);
		o.addProperty("comments_count", comments);
		o.addProperty("is_over", a.finishedAt > 0 && a.finishedAt < System.currentTimeMillis());
		o.addProperty("is_involved", viewer != null && authors.contains(viewer.id));
		return o;
	}

	int countContents(int activityId) {
		int n = 0;
		for (Content c : contents) {
			if (c.activityId == activityId) {
				n++;
			}
		}
		return n;
	}

	static String md5(String s) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decodeBase64(String s) {
		return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
