// Part of the campus server stand-in (test-side, not the real server): the child's attendance records, the
// public platform's news (lists, article pages, pictures), the officers' OA mail (lists and mail pages) and
// the OA login page.
package cn.com.ixvivo.campus.stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PlatformApi {
	/** A 1x1 PNG served for every news picture. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	private final Store s;

	PlatformApi(CampusServer server) {
		s = server.store;
		server.route("GET", "/api/attendances", this::attendances);
		for (String path : new String[] { "/renrent/getMobileNews\\.action", "/oa/getMobileNews\\.action" }) {
			server.open("GET", path, this::news);
		}
		for (String path : new String[] { "/mobile/getMobileMail\\.action", "/oa/getMobileMail\\.action" }) {
			server.open("GET", path, this::mails);
		}
		server.open("GET", "/renrent/news/(\\d+)\\.html", this::newsPage);
		server.open("GET", "/files/news/(\\d+)\\.png(?:!.*)?", req -> new Resp(200, "image/png", PNG));
		server.open("GET", "/oa/mail/(\\d+)\\.html", this::mailPage);
		server.open("GET", "/renrent/mobileLogin\\.action", this::oaLogin);
	}

	/** Outside /api the user comes from the token when it is valid, else from uid. */
	private Store.User caller(Req req) {
		if (req.user != null) {
			return req.user;
		}
		return s.users.get(req.intParam("uid", req.intParam("id", -1)));
	}

	private Resp attendances(Req req) {
		Store.User u = req.user;
		Integer person = u.childId != null ? u.childId : (s.hasRole(u, "student") ? Integer.valueOf(u.id) : null);
		long timeline = req.longParam("timeline", 0);
		int perPage = Math.max(1, req.intParam("per_page", 30));
		List<Store.Attendance> list = new ArrayList<Store.Attendance>();
		for (Store.Attendance a : s.attendances) {
			if (person != null && a.personId == person && a.createdAt > timeline) {
				list.add(a);
			}
		}
		Collections.sort(list, new Comparator<Store.Attendance>() {
			public int compare(Store.Attendance a, Store.Attendance b) {
				return Long.compare(a.createdAt, b.createdAt);
			}
		});
		JsonArray array = new JsonArray();
		for (Store.Attendance a : list) {
			if (array.size() >= perPage) {
				break;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(a.id));
			o.addProperty("person_id", a.personId);
			o.addProperty("card_number", a.cardNumber);
			o.addProperty("device_number", a.deviceNumber);
			o.addProperty("record_type", a.recordType);
			o.addProperty("record_time", a.recordTime);
			o.addProperty("created_at", a.createdAt);
			o.addProperty("updated_at", a.createdAt);
			array.add(Store.wrap("attendance", o));
		}
		JsonObject o = new JsonObject();
		o.add("attendances", array);
		return Resp.json(o);
	}

	private Resp news(Req req) {
		if (caller(req) == null) {
			return Resp.error(401, "unknown user");
		}
		List<List<Store.News>> groups = new ArrayList<List<Store.News>>(s.newsGroups);
		Collections.sort(groups, new Comparator<List<Store.News>>() {
			public int compare(List<Store.News> a, List<Store.News> b) {
				return Long.compare(b.get(0).createdAt, a.get(0).createdAt);
			}
		});
		int perPage = req.perPage(3);
		JsonArray datas = new JsonArray();
		for (List<Store.News> items : req.page(groups, perPage)) {
			JsonArray news = new JsonArray();
			for (Store.News n : items) {
				JsonObject o = new JsonObject();
				o.addProperty("id", String.valueOf(n.id));
				o.addProperty("author", n.author);
				o.addProperty("created_at", n.createdAt);
				o.addProperty("description", n.description);
				o.addProperty("msg_type", n.msgType);
				o.addProperty("pic_url", s.baseUrl + "/files/news/" + n.id + ".png");
				o.addProperty("title", n.title);
				o.addProperty("url", s.baseUrl + "/renrent/news/" + n.id + ".html");
				news.add(Store.wrap("new", o));
			}
			JsonObject group = new JsonObject();
			group.add("news", news);
			datas.add(Store.wrap("group", group));
		}
		JsonObject o = new JsonObject();
		o.add("datas", datas);
		o.addProperty("current_page", req.page());
		o.addProperty("total_pages", (groups.size() + perPage - 1) / perPage);
		return Resp.json(o);
	}

	private Resp newsPage(Req req) {
		for (List<Store.News> group : s.newsGroups) {
			for (Store.News n : group) {
				if (n.id == req.group(0)) {
					return Resp.html(n.title, "<p>" + n.author + "</p><p>" + n.body + "</p>");
				}
			}
		}
		return Resp.error(404, "no such article");
	}

	private boolean mayRead(Store.Mail m, Store.User u) {
		return s.hasRole(u, "officer") && (m.recipients.isEmpty() || m.recipients.contains(u.id));
	}

	private Resp mails(Req req) {
		Store.User u = caller(req);
		if (u == null) {
			return Resp.error(401, "unknown user");
		}
		List<Store.Mail> list = new ArrayList<Store.Mail>();
		for (Store.Mail m : s.mails) {
			if (mayRead(m, u)) {
				list.add(m);
			}
		}
		Collections.sort(list, new Comparator<Store.Mail>() {
			public int compare(Store.Mail a, Store.Mail b) {
				return Long.compare(b.createdAt, a.createdAt);
			}
		});
		int perPage = req.perPage(20);
		JsonArray datas = new JsonArray();
		for (Store.Mail m : req.page(list, perPage)) {
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(m.id));
			o.addProperty("author", m.author);
			o.addProperty("created_at", m.createdAt);
			o.addProperty("look", m.look);
			o.addProperty("msg_type", m.msgType);
			o.addProperty("title", m.title);
			o.addProperty("url", s.baseUrl + "/oa/mail/" + m.id + ".html");
			datas.add(Store.wrap("mail", o));
		}
		JsonObject o = new JsonObject();
		o.add("datas", datas);
		o.addProperty("current_page", req.page());
		o.addProperty("total_pages", (list.size() + perPage - 1) / perPage);
		return Resp.json(o);
	}

	private Resp mailPage(Req req) {
		for (Store.Mail m : s.mails) {
			if (m.id == req.group(0)) {
				m.look = "1";
				return Resp.html(m.title, "<p>" + m.author + "</p><p>" + m.body + "</p>");
			}
		}
		return Resp.error(404, "no such mail");
	}

	private Resp oaLogin(Req req) {
		Store.Token t = s.validToken(req.param("token"));
		Store.User u = t == null ? null : s.users.get(t.userId);
		if (u == null || u.id != req.intParam("id", -1)) {
			return Resp.html("登录失败", "<p>请重新登录</p>");
		}
		StringBuilder body = new StringBuilder("<p>" + u.name + "，欢迎进入办公系统</p><ul>");
		for (Store.Mail m : s.mails) {
			if (mayRead(m, u)) {
				body.append("<li><a href=\"/oa/mail/").append(m.id).append(".html\">").append(m.title).append("</a></li>");
			}
		}
		return Resp.html("办公系统", body.append("</ul>").toString());
	}
}
