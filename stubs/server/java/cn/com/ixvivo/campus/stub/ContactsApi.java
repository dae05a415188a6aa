// Part of the campus server stand-in (test-side, not the real server): class member lists (contacts), the
// user's classes and the school's classes, and the OA address list of the education office's officers.
package cn.com.ixvivo.campus.stub;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class ContactsApi {
	private final Store s;

	ContactsApi(CampusServer server) {
		s = server.store;
		server.route("GET", "/api/classzones/(\\d+)/contacts", this::contacts);
		server.route("GET", "/api/people/contacts", this::allContacts);
		server.route("GET", "/api/classzones", this::myClasses);
		server.route("GET", "/api/school_classzones\\.json", this::schoolClasses);
		server.open("GET", "/renrent/mobileAddressList\\.action", this::officers);
	}

	private JsonObject classJson(Store.Classzone c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("slug", c.slug);
		o.addProperty("name", c.name);
		o.addProperty("schid", s.school.get("id").getAsInt());
		o.addProperty("schname", Store.str(s.school, "name", ""));
		JsonObject school = new JsonObject();
		school.addProperty("id", s.school.get("id").getAsInt());
		school.addProperty("name", Store.str(s.school, "name", ""));
		o.add("school", school);
		return o;
	}

	private JsonObject personJson(Store.User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("name", u.name);
		o.addProperty("username", u.username);
		o.addProperty("guid", u.guid);
		o.addProperty("avatar", u.avatar);
		o.addProperty("name_pinyin", "");
		o.addProperty("bio", u.bio);
		o.addProperty("mobile_number", u.mobile);
		JsonArray classzones = new JsonArray();
		for (int id : u.classIds) {
			Store.Classzone c = s.classes.get(id);
			JsonObject cz = new JsonObject();
			cz.addProperty("id", c.id);
			cz.addProperty("name", c.name);
			classzones.add(Store.wrap("classzone", cz));
		}
		o.add("classzones", classzones);
		JsonArray roles = new JsonArray();
		for (String role : u.roles) {
			JsonObject r = new JsonObject();
			r.addProperty("name", role);
			roles.add(Store.wrap("role", r));
		}
		o.add("roles", roles);
		return o;
	}

	private Resp people(Iterable<Store.User> users) {
		JsonArray people = new JsonArray();
		for (Store.User u : users) {
			people.add(Store.wrap("person", personJson(u)));
		}
		JsonObject o = new JsonObject();
		o.add("people", people);
		o.addProperty("total_count", people.size());
		return Resp.json(o);
	}

	private Resp contacts(Req req) {
		int classId = req.group(0);
		if (!s.classes.containsKey(classId)) {
			return Resp.error(404, "no such class");
		}
		if (!req.user.classIds.contains(classId)) {
			return Resp.error(403, "not a member of this class");
		}
		return people(s.members(classId));
	}

	private Resp allContacts(Req req) {
		Set<Store.User> users = new LinkedHashSet<Store.User>();
		for (int classId : req.user.classIds) {
			users.addAll(s.members(classId));
		}
		return people(users);
	}

	private Resp myClasses(Req req) {
		JsonArray array = new JsonArray();
		for (int id : req.user.classIds) {
			array.add(Store.wrap("classzone", classJson(s.classes.get(id))));
		}
		JsonObject o = new JsonObject();
		o.add("classzones", array);
		return Resp.json(o);
	}

	private Resp schoolClasses(Req req) {
		if (req.intParam("school_id", -1) != s.school.get("id").getAsInt()) {
			return Resp.error(404, "no such school");
		}
		JsonArray array = new JsonArray();
		for (Store.Classzone c : s.classes.values()) {
			array.add(Store.wrap("classzone", classJson(c)));
		}
		JsonObject o = new JsonObject();
		o.add("classzones", array);
		return Resp.json(o);
	}

	private Resp officers(Req req) {
		Store.User me = s.users.get(req.intParam("uid", -1));
		if (me == null) {
			return Resp.error(404, "no such user");
		}
		JsonArray array = new JsonArray();
		for (Store.User u : s.users.values()) {
			// only an officer has the OA address list; anybody else gets an empty one
			if (!s.hasRole(me, "officer") || !s.hasRole(u, "officer")) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", u.id);
			o.addProperty("uid", u.id);
			o.addProperty("name", u.name);
			o.addProperty("name_pinyin", "");
			o.addProperty("mobile_number", u.mobile);
			o.addProperty("org_id", String.valueOf(s.orgId));
			o.addProperty("org_name", s.orgName);
			o.addProperty("depart_id", u.departId);
			o.addProperty("depart_name", u.departName);
			o.addProperty("avatarsmall", u.avatar);
			JsonArray jobs = new JsonArray();
			for (String job : u.jobs) {
				JsonObject j = new JsonObject();
				j.addProperty("job", job);
				jobs.add(j);
			}
			o.add("jobs", jobs);
			array.add(o);
		}
		return Resp.json(array);
	}
}
