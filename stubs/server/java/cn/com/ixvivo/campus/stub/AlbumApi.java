// Part of the campus server stand-in (test-side, not the real server): photo uploads (multipart "pic") and
// the files they are served from, albums, personal articles ("growth records") and their categories.
package cn.com.ixvivo.campus.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class AlbumApi {
	private final Store s;

	AlbumApi(CampusServer server) {
		s = server.store;
		server.route("POST", "/api/photos", this::upload);
		server.open("GET", "/files/photos/(\\d+)/(small|medium|large|full)/[^/]*", this::file);
		server.open("GET", "/fileserver/file/f", this::fileServer);
		server.route("GET", "/api/people/([^/]+)/albums", this::albums);
		server.route("POST", "/api/people/([^/]+)/albums", this::createAlbum);
		server.route("GET", "/api/people/(\\d+)/articles", this::articles);
		server.route("POST", "/api/people/(\\d+)/articles", this::createArticle);
		server.route("PUT", "/api/articles/(\\d+)", this::changeArticle);
		server.route("DELETE", "/api/articles/(\\d+)", this::deleteArticle);
		server.route("GET", "/api/people/([^/]+)/categories", this::categories);
	}

	static Store.Photo savePhoto(Store s, Store.User owner, Req.Upload upload, String title, String albumId) {
		Store.Photo p = new Store.Photo();
		p.id = s.newId();
		p.ownerId = owner.id;
		p.title = title;
		p.albumId = albumId;
		String name = upload.fileName == null ? "" : upload.fileName.replaceAll(".*[/\\\\]", "");
		p.fileName = name.isEmpty() ? p.id + ".jpg" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		p.contentType = upload.contentType;
		if (p.contentType == null || p.contentType.equals("application/octet-stream")) {
			String lower = p.fileName.toLowerCase();
			p.contentType = lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif" : "image/jpeg";
		}
		p.data = upload.data;
		p.createdAt = System.currentTimeMillis();
		s.photos.put(p.id, p);
		return p;
	}

	private Resp upload(Req req) {
		Req.Upload upload = req.files.get("pic");
		if (upload == null) {
			return Resp.error(422, "pic missing");
		}
		String albumId = req.param("album_id", "");
		if (!albumId.isEmpty()) {
			Store.Album album = s.albums.get(Integer.valueOf(albumId));
			if (album == null || album.ownerId != req.user.id) {
				return Resp.error(404, "no such album");
			}
		}
		Store.Photo p = savePhoto(s, req.user, upload, req.param("photo[title]", ""), albumId);
		return Resp.json(s.photoJson(p));
	}

	private Resp photoFile(Store.Photo p) {
		if (p == null) {
			return Resp.error(404, "no such file");
		}
		return new Resp(200, p.contentType, p.data);
	}

	private Resp file(Req req) {
		return photoFile(s.photos.get(req.group(0)));
	}

	private Resp fileServer(Req req) {
		String fid = req.param("fid", "");
		for (Store.Photo p : s.photos.values()) {
			if (String.valueOf(p.id).equals(fid) || p.fileName.equals(fid)) {
				return photoFile(p);
			}
		}
		return Resp.error(404, "no such file");
	}

	private JsonObject albumJson(Store.Album a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(a.id));
		o.addProperty("name", a.name);
		o.addProperty("description", a.description);
		int count = 0;
		for (Store.Photo p : s.photos.values()) {
			count += p.albumId.equals(String.valueOf(a.id)) ? 1 : 0;
		}
		o.addProperty("photos_count", count);
		return o;
	}

	private Resp albums(Req req) {
		Store.User owner = s.userByGuidOrId(req.groups[0]);
		if (owner == null) {
			return Resp.error(404, "no such person");
		}
		JsonArray array = new JsonArray();
		for (Store.Album a : s.albums.values()) {
			if (a.ownerId == owner.id) {
				array.add(Store.wrap("album", albumJson(a)));
			}
		}
		JsonObject o = new JsonObject();
		o.add("albums", array);
		return Resp.json(o);
	}

	private Resp createAlbum(Req req) {
		Store.User owner = s.userByGuidOrId(req.groups[0]);
		if (owner == null || owner.id != req.user.id) {
			return Resp.error(403, "not your albums");
		}
		Store.Album a = new Store.Album();
		a.id = s.newId();
		a.ownerId = owner.id;
		a.name = req.param("album[name]", "");
		a.description = req.param("album[description]", "");
		s.albums.put(a.id, a);
		return Resp.json(albumJson(a));
	}

	private boolean related(Store.User a, Store.User b) {
		return a.id == b.id || (a.childId != null && a.childId == b.id) || (b.childId != null && b.childId == a.id);
	}

	private JsonObject articleJson(Store.Article a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(a.id));
		o.addProperty("person_id", a.personId);
		o.addProperty("title", a.title);
		o.addProperty("content", a.content);
		o.addProperty("viewable", a.viewable);
		o.addProperty("category", a.category);
		o.add("comments", new JsonArray());
		o.add("likes", new JsonArray());
		o.add("photos", s.photoList(a.photoIds));
		o.addProperty("created_at", a.createdAt);
		o.addProperty("updated_at", a.updatedAt);
		return o;
	}

	private Resp articles(Req req) {
		Store.User owner = s.users.get(req.group(0));
		if (owner == null) {
			return Resp.error(404, "no such person");
		}
		long timeline = req.longParam("timeline", 0);
		List<Store.Article> list = new ArrayList<Store.Article>();
		for (Store.Article a : s.articles) {
			if (a.personId == owner.id && a.updatedAt > timeline
					&& (related(req.user, owner) || a.viewable.equals("anybody"))) {
				list.add(a);
			}
		}
		Collections.sort(list, new Comparator<Store.Article>() {
			public int compare(Store.Article a, Store.Article b) {
				return Long.compare(b.createdAt, a.createdAt);
			}
		});
		int perPage = Math.max(1, req.intParam("per_page", 20));
		JsonArray array = new JsonArray();
		for (Store.Article a : list) {
			if (array.size() < perPage) {
				array.add(Store.wrap("article", articleJson(a)));
			}
		}
		JsonObject o = new JsonObject();
		o.add("articles", array);
		return Resp.json(o);
	}

	private void fill(Store.Article a, Req req) {
		a.title = req.param("article[title]", "");
		a.content = req.param("article[content]", "");
		a.viewable = req.param("article[viewable]", "self");
		a.category = req.param("article[person_category_list]", "");
		a.photoIds = new ArrayList<Integer>();
		for (String id : req.params("photos[]")) {
			if (!id.trim().isEmpty()) {
				a.photoIds.add(Integer.parseInt(id.trim()));
			}
		}
		a.updatedAt = System.currentTimeMillis();
	}

	private Resp createArticle(Req req) {
		Store.User owner = s.users.get(req.group(0));
		if (owner == null || !related(req.user, owner)) {
			return Resp.error(403, "not allowed");
		}
		Store.Article a = new Store.Article();
		a.id = s.newId();
		a.personId = owner.id;
		fill(a, req);
		a.createdAt = a.updatedAt;
		s.articles.add(a);
		return Resp.json(articleJson(a));
	}

	private Store.Article article(int id) {
		for (Store.Article a : s.articles) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	private Resp changeArticle(Req req) {
		Store.Article a = article(req.group(0));
		if (a == null || !related(req.user, s.users.get(a.personId))) {
			return Resp.error(404, "no such article");
		}
		fill(a, req);
		return Resp.json(articleJson(a));
	}

	private Resp deleteArticle(Req req) {
		Store.Article a = article(req.group(0));
		boolean ok = a != null && related(req.user, s.users.get(a.personId));
		if (ok) {
			s.articles.remove(a);
		}
		return Resp.status(ok);
	}

	private Resp categories(Req req) {
		if (s.userByGuidOrId(req.groups[0]) == null) {
			return Resp.error(404, "no such person");
		}
		JsonArray array = new JsonArray();
		for (int i = 0; i < s.categories.size(); i++) {
			array.add(Store.wrap("tag_category", s.categories.get(i)));
		}
		JsonObject o = new JsonObject();
		o.add("tag_categories", array);
		return Resp.json(o);
	}
}
