// Part of the campus server stand-in (test-side, not the real server): class-zone and school-zone posts with
// their photos, likes and comments.
package cn.com.ixvivo.campus.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class ClasszoneApi {
	private final Store s;

	ClasszoneApi(CampusServer server) {
		s = server.store;
		server.route("GET", "/api/classzones/(\\d+)/posts", this::classPosts);
		server.route("POST", "/api/classzones/(\\d+)/posts", this::createClassPosts);
		server.route("GET", "/api/school_posts", this::schoolPosts);
		server.route("POST", "/api/school_posts", this::createSchoolPost);
		server.route("DELETE", "/api/posts/(\\d+)", this::deletePost);
		server.route("POST", "/api/posts/(\\d+)/likes", this::like);
		server.route("DELETE", "/api/posts/(\\d+)/likes/(\\d+)", this::unlike);
		server.route("GET", "/api/posts/(\\d+)/comments", this::comments);
		server.route("POST", "/api/posts/(\\d+)/comments", this::comment);
		server.route("DELETE", "/api/comments/(\\d+)", this::deleteComment);
	}

	private boolean visible(Store.Post p, Store.User u) {
		if (p.isPublic || p.authorId == u.id || s.hasRole(u, "teacher")) {
			return true;
		}
		for (String role : u.roles) {
			if (p.ableType.contains(role)) {
				return true;
			}
		}
		return false;
	}

	private Resp list(Req req, Integer classId) {
		List<Store.Post> list = new ArrayList<Store.Post>();
		long timeline = req.longParam("timeline", 0);
		for (Store.Post p : s.posts) {
			boolean inScope = classId == null ? p.classId == null : classId.equals(p.classId);
			if (inScope && visible(p, req.user) && p.createdAt > timeline) {
				list.add(p);
			}
		}
		Collections.sort(list, new Comparator<Store.Post>() {
			public int compare(Store.Post a, Store.Post b) {
				return Long.compare(b.createdAt, a.createdAt);
			}
		});
		JsonArray array = new JsonArray();
		for (Store.Post p : req.page(list, req.perPage(20))) {
			array.add(Store.wrap("status_message", s.postJson(p)));
		}
		JsonObject o = new JsonObject();
		o.add("status_messages", array);
		o.addProperty("total_count", list.size());
		return Resp.json(o);
	}

	private Resp classPosts(Req req) {
		int classId = req.group(0);
		if (!s.classes.containsKey(classId)) {
			return Resp.error(404, "no such class");
		}
		if (!req.user.classIds.contains(classId)) {
			return Resp.error(403, "not a member of this class");
		}
		return list(req, classId);
	}

	private Store.Post newPost(Req req, Integer classId) {
		Store.Post p = new Store.Post();
		p.id = s.newId();
		p.authorId = req.user.id;
		p.classId = classId;
		p.schoolId = s.school.get("id").getAsInt();
		p.text = req.param("text", "");
		String ableType = req.param("able_type");
		p.isPublic = ableType == null || req.boolParam("public");
		if (!p.isPublic) {
			for (String role : ableType.split(",")) {
				if (!role.trim().isEmpty()) {
					p.ableType.add(role.trim());
				}
			}
		}
		for (String id : req.params("photos[]")) {
			if (!id.trim().isEmpty()) {
				p.photoIds.add(Integer.parseInt(id.trim()));
			}
		}
		p.createdAt = p.updatedAt = System.currentTimeMillis();
		s.posts.add(p);
		return p;
	}

	private Resp createClassPosts(Req req) {
		List<Integer> classIds = new ArrayList<Integer>();
		for (String id : req.params("classzone_ids[]")) {
			classIds.add(Integer.parseInt(id.trim()));
		}
		if (classIds.isEmpty()) {
			classIds.add(req.group(0));
		}
		for (int id : classIds) {
			if (!req.user.classIds.contains(id)) {
				return Resp.error(403, "not a member of class " + id);
			}
		}
		if (req.param("text", "").isEmpty() && req.params("photos[]").isEmpty()) {
			return Resp.error(422, "text or photos required");
		}
		JsonArray array = new JsonArray();
		for (int classId : classIds) {
			array.add(Store.wrap("status_message", s.postJson(newPost(req, classId))));
		}
		JsonObject o = new JsonObject();
		o.add("status_messages", array);
		return Resp.json(o);
	}

	private Resp schoolPosts(Req req) {
		return list(req, null);
	}

	private Resp createSchoolPost(Req req) {
		if (req.param("text", "").isEmpty() && req.params("photos[]").isEmpty()) {
			return Resp.error(422, "text or photos required");
		}
		return Resp.json(s.postJson(newPost(req, null)));
	}

	private Store.Post post(int id) {
		for (Store.Post p : s.posts) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	private Resp deletePost(Req req) {
		Store.Post p = post(req.group(0));
		boolean ok = p != null && p.authorId == req.user.id;
		if (ok) {
			s.posts.remove(p);
		}
		return Resp.status(ok);
	}

	private Resp like(Req req) {
		Store.Post p = post(req.group(0));
		if (p == null || !visible(p, req.user)) {
			return Resp.error(404, "no such post");
		}
		for (Store.Like l : p.likes) {
			if (l.authorId == req.user.id) {
				return Resp.json(s.likeJson(l));
			}
		}
		Store.Like l = new Store.Like();
		l.id = s.newId();
		l.authorId = req.user.id;
		l.createdAt = System.currentTimeMillis();
		p.likes.add(l);
		return Resp.json(s.likeJson(l));
	}

	private Resp unlike(Req req) {
		Store.Post p = post(req.group(0));
		Store.Like found = null;
		if (p != null) {
			for (Store.Like l : p.likes) {
				if (l.id == req.group(1) && l.authorId == req.user.id) {
					found = l;
				}
			}
		}
		if (found == null) {
			return Resp.status(false);
		}
		p.likes.remove(found);
		JsonObject o = new JsonObject();
		o.addProperty("status", true);
		o.add("likes", s.likeList(p.likes));
		return Resp.json(o);
	}

	private Resp comments(Req req) {
		Store.Post p = post(req.group(0));
		if (p == null || !visible(p, req.user)) {
			return Resp.error(404, "no such post");
		}
		JsonObject o = new JsonObject();
		o.add("comments", s.commentList(p.comments));
		return Resp.json(o);
	}

	private Resp comment(Req req) {
		Store.Post p = post(req.group(0));
		if (p == null || !visible(p, req.user)) {
			return Resp.error(404, "no such post");
		}
		String text = req.param("text", "");
		if (text.isEmpty()) {
			return Resp.error(422, "text required");
		}
		Store.Comment c = new Store.Comment();
		c.id = s.newId();
		c.authorId = req.user.id;
		c.text = text;
		c.createdAt = System.currentTimeMillis();
		p.comments.add(c);
		return Resp.json(s.commentJson(c));
	}

	private Resp deleteComment(Req req) {
		for (Store.Post p : s.posts) {
			for (Store.Comment c : p.comments) {
				if (c.id == req.group(0)) {
					boolean ok = c.authorId == req.user.id || p.authorId == req.user.id;
					if (ok) {
						p.comments.remove(c);
					}
					return Resp.status(ok);
				}
			}
		}
		return Resp.status(false);
	}
}
