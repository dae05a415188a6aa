// Part of the campus server stand-in (test-side, not the real server): OAuth tokens, the user's own account,
// password reset by SMS code, the billing stand-in (always unpaid/refused), login/usage records and the app
// version check.
package cn.com.ixvivo.campus.stub;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class AccountApi {
	private final Store s;
	private final Random random = new Random();

	AccountApi(CampusServer server) {
		s = server.store;
		server.open("POST", "/oauth/token", this::token);
		server.open("GET", "/oauth/token/info", this::tokenInfo);
		server.route("GET", "/api/users/me", this::me);
		server.route("POST", "/api/users/modify_pwd", this::modifyPassword);
		server.route("POST", "/api/users/modify_head_pic", this::modifyHeadPic);
		server.open("POST", "/api/users/send_sms", this::sendSms);
		server.open("POST", "/api/users/valid_random_code", this::validRandomCode);
		server.open("POST", "/api/users/reset_pwd", this::resetPassword);
		server.route("GET", "/api/users/charge_detail", this::chargeDetail);
		server.route("POST", "/api/users/charge_card", req -> refused("充值卡无效"));
		server.route("GET", "/api/users/online_pay", req -> refused("暂不支持在线支付"));
		server.route("POST", "/api/users/login_record", this::loginRecord);
		server.open("POST", "/analyze/login", this::analyze);
		server.open("POST", "/analyze/register", this::analyze);
		server.open("GET", "/app_versions\\.json", this::appVersion);
		server.open("GET", "/files/app/([^/]+)", this::appFile);
		server.route("GET", "/api/people/(\\d+)/parents", this::parents);
	}

	private JsonObject tokenJson(Store.Token t) {
		JsonObject o = new JsonObject();
		o.addProperty("access_token", t.access);
		o.addProperty("refresh_token", t.refresh);
		o.addProperty("token_type", "bearer");
		o.addProperty("expires_in", t.expiresIn);
		o.addProperty("created_at", t.createdAt / 1000);
		return o;
	}

	private Resp token(Req req) {
		String grant = req.param("grant_type", "");
		if (grant.equals("password")) {
			Store.User u = s.userByName(req.param("username", ""));
			if (u == null || !u.password.equals(req.param("password"))) {
				return Resp.error(401, "invalid_grant");
			}
			return Resp.json(tokenJson(s.issueToken(u.id)));
		}
		if (grant.equals("refresh_token")) {
			Store.Token old = s.refreshTokens.remove(req.param("refresh_token", ""));
			if (old == null) {
				return Resp.error(401, "invalid_grant");
			}
			s.tokens.remove(old.access);
			return Resp.json(tokenJson(s.issueToken(old.userId)));
		}
		return Resp.error(400, "unsupported_grant_type");
	}

	private Resp tokenInfo(Req req) {
		Store.Token t = s.validToken(req.token);
		if (t == null) {
			return Resp.error(401, "invalid_token");
		}
		JsonObject o = new JsonObject();
		o.addProperty("resource_owner_id", t.userId);
		o.addProperty("expires_in_seconds", s.expiresInSeconds(t));
		o.add("scopes", new JsonArray());
		o.add("application", new JsonObject());
		o.addProperty("created_at", t.createdAt / 1000);
		return Resp.json(o);
	}

	private Resp me(Req req) {
		Store.User u = req.user;
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("username", u.username);
		o.addProperty("name", u.name);
		o.addProperty("email", u.email);
		o.addProperty("guid", u.guid);
		o.addProperty("avatar", u.avatar);
		o.addProperty("mobile_number", u.mobile);
		o.addProperty("viper", u.vip && u.vipEndTime > System.currentTimeMillis());
		o.addProperty("is_classzone_gm", u.gm);
		JsonObject school = s.school.deepCopy();
		school.addProperty("organizations", s.orgId);
		o.add("school", school);
		JsonArray identities = new JsonArray();
		for (String role : u.roles) {
			JsonObject identity = new JsonObject();
			identity.addProperty("name", role);
			identities.add(Store.wrap("identity", identity));
		}
		o.add("identities", identities);
		JsonArray classzones = new JsonArray();
		for (int id : u.classIds) {
			Store.Classzone c = s.classes.get(id);
			JsonObject cz = new JsonObject();
			cz.addProperty("id", c.id);
			cz.addProperty("slug", c.slug);
			cz.addProperty("name", c.name);
			classzones.add(Store.wrap("classzone", cz));
		}
		o.add("classzones", classzones);
		return Resp.json(o);
	}

	private Resp modifyPassword(Req req) {
		String current = req.param("user[current_password]", "");
		String password = req.param("user[password]", "");
		String confirmation = req.param("user[password_confirmation]", "");
		boolean ok = req.user.password.equals(current) && password.length() >= 6 && password.equals(confirmation);
		if (ok) {
			req.user.password = password;
		}
		return Resp.status(ok);
	}

	private Resp modifyHeadPic(Req req) {
		Req.Upload upload = req.files.get("pic");
		if (upload == null) {
			return Resp.error(422, "pic missing");
		}
		Store.Photo p = AlbumApi.savePhoto(s, req.user, upload, req.param("photo[title]", ""), "");
		req.user.avatar = s.photoUrl(p, "medium");
		return Resp.json(Store.wrap("photo", s.photoJson(p)));
	}

	private Resp sendSms(Req req) {
		String phone = req.param("user_phone", "");
		boolean known = false;
		for (Store.User u : s.users.values()) {
			known |= !phone.isEmpty() && u.mobile.equals(phone);
		}
		if (known) {
			s.smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
		}
		return Resp.status(known);
	}

	private Resp validRandomCode(Req req) {
		String phone = req.param("user_phone", "");
		String code = s.smsCodes.get(phone);
		JsonArray users = new JsonArray();
		if (code != null && code.equals(req.param("random_code", ""))) {
			for (Store.User u : s.users.values()) {
				if (u.mobile.equals(phone)) {
					JsonObject user = new JsonObject();
					user.addProperty("id", u.id);
					user.addProperty("sys_username", u.username);
					user.addProperty("name", u.name);
					JsonArray roles = new JsonArray();
					for (String role : u.roles) {
						JsonObject r = new JsonObject();
						r.addProperty("name", role);
						roles.add(r);
					}
					user.add("roles", roles);
					users.add(Store.wrap("user", user));
					s.verifiedAccounts.add(u.username);
				}
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("total_count", users.size());
		o.add("users", users);
		return Resp.json(o);
	}

	private Resp resetPassword(Req req) {
		String account;
		try {
			account = Store.decodeBase64(req.param("login_name", ""));
		} catch (IllegalArgumentException e) {
			return Resp.status(false);
		}
		String password = req.param("user[password]", "");
		Store.User u = s.userByName(account);
		boolean ok = u != null && s.verifiedAccounts.contains(account) && password.length() > 0
				&& Store.md5(account + s.resetSecretKey).equalsIgnoreCase(req.param("secret", ""));
		if (ok) {
			u.password = password;
			s.verifiedAccounts.remove(account);
		}
		return Resp.status(ok);
	}

	private Resp chargeDetail(Req req) {
		JsonObject o = new JsonObject();
		boolean vip = req.user.vip && req.user.vipEndTime > System.currentTimeMillis();
		o.addProperty("viper", vip);
		o.addProperty("end_time", vip ? req.user.vipEndTime : 0);
		return Resp.json(o);
	}

	private Resp refused(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", false);
		o.addProperty("paid", false);
		o.addProperty("message", message);
		return Resp.json(o);
	}

	private Resp loginRecord(Req req) {
		s.loginRecords.add(CampusServer.paramsJson(req));
		return Resp.status(true);
	}

	private Resp analyze(Req req) {
		s.analyzeRecords.add(CampusServer.paramsJson(req));
		return Resp.status(true);
	}

	private String apkName() {
		return "campus-" + s.appVersion.get("version").getAsString() + ".apk";
	}

	/**
	 * The download is only a short UTF-8 text naming the package, not an installable Android
	 * package as a real app download is, even though appFile labels it with the APK content type;
	 * appVersion reports this text's length as file_size, so the announced size and the served
	 * body agree.
	 */
	private byte[] apkBytes() {
		return ("stand-in package " + apkName()).getBytes(StandardCharsets.UTF_8);
	}

	private Resp appVersion(Req req) {
		JsonObject o = new JsonObject();
		o.addProperty("version", s.appVersion.get("version").getAsString());
		o.addProperty("file_url", s.baseUrl + "/files/app/" + apkName());
		o.addProperty("file_size", apkBytes().length);
		o.addProperty("log", Store.str(s.appVersion, "log", ""));
		return Resp.json(o);
	}

	private Resp appFile(Req req) {
		if (!req.groups[0].equals(apkName())) {
			return Resp.error(404, "no such file");
		}
		return new Resp(200, "application/vnd.android.package-archive", apkBytes());
	}

	private Resp parents(Req req) {
		Store.User u = s.users.get(req.group(0));
		if (u == null) {
			return Resp.error(404, "no such person");
		}
		Store.User other = u.childId != null ? s.users.get(u.childId) : s.parentOf(u);
		if (other == null) {
			return Resp.json(new JsonObject());
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", other.id);
		o.addProperty("name", other.name);
		o.addProperty("guid", other.guid);
		o.add("avatar", s.avatarSizes(other));
		o.addProperty("card_number", other.cardNumber);
		return Resp.json(o);
	}
}
