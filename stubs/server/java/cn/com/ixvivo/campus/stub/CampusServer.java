// The campus server stand-in (test-side, not the real server): a small HTTP server on 127.0.0.1 (JDK
// com.sun.net.httpserver) that does the work of every endpoint the app calls, with its state in memory, seeded
// from campus-seed.json. Each area's endpoints live in their own class (AccountApi, MessageApi, ContactsApi,
// ClasszoneApi, ActivityApi, PlatformApi, AlbumApi). Run standalone with main (port 9292 or args[0]).
package cn.com.ixvivo.campus.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CampusServer {
	public interface Handler {
		Resp handle(Req req) throws Exception;
	}

	private static class Route {
		String method;
		Pattern pattern;
		boolean open;
		Handler handler;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final List<Route> routes = new ArrayList<Route>();
	Store store;

	private CampusServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		seed();
		server.createContext("/", this::dispatch);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/** Loads the seed data into a new store and registers every area's endpoints on it. */
	private void seed() throws IOException {
		store = new Store();
		routes.clear();
		InputStream seed = CampusServer.class.getResourceAsStream("/campus-seed.json");
		if (seed == null) {
			throw new IOException("campus-seed.json not found on the classpath");
		}
		try {
			store.load(seed);
		} finally {
			seed.close();
		}
		store.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		new AccountApi(this);
		new MessageApi(this);
		new ContactsApi(this);
		new ClasszoneApi(this);
		new ActivityApi(this);
		new PlatformApi(this);
		new AlbumApi(this);
	}

	public static CampusServer start(int port) throws IOException {
		return new CampusServer(port);
	}

	public String baseUrl() {
		return store.baseUrl;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		CampusServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9292);
		System.out.println(s.baseUrl());
	}

	/** Registers an endpoint; under /api/ it needs a valid access_token unless open. */
	void route(String method, String regex, Handler handler) {
		add(method, regex, false, handler);
	}

	void open(String method, String regex, Handler handler) {
		add(method, regex, true, handler);
	}

	private void add(String method, String regex, boolean open, Handler handler) {
		Route r = new Route();
		r.method = method;
		r.pattern = Pattern.compile(regex);
		r.open = open;
		r.handler = handler;
		routes.add(r);
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			resp = answer(new Req(ex));
		} catch (Exception e) {
			e.printStackTrace();
			resp = Resp.error(500, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", resp.contentType);
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(resp.body);
		out.close();
	}

	private synchronized Resp answer(Req req) throws Exception {
		boolean pathFound = false;
		for (Route r : routes) {
			Matcher m = r.pattern.matcher(req.path);
			if (!m.matches()) {
				continue;
			}
			pathFound = true;
			if (!r.method.equals(req.method)) {
				continue;
			}
			req.groups = new String[m.groupCount()];
			for (int i = 0; i < m.groupCount(); i++) {
				req.groups[i] = m.group(i + 1);
			}
			synchronized (store) {
				Store.Token token = store.validToken(req.token);
				req.user = token == null ? null : store.users.get(token.userId);
				if (req.user == null && !r.open && req.path.startsWith("/api/")) {
					return Resp.error(401, "invalid_token");
				}
				return r.handler.handle(req);
			}
		}
		return Resp.error(pathFound ? 405 : 404, "no route for " + req.method + " " + req.path);
	}

	// ---- hooks a test may call ----

	/** Drops everything the requests changed and loads the seed data again. */
	public synchronized void reset() throws IOException {
		seed();
	}

	/** Makes a user VIP until endTime (epoch ms); endTime 0 ends it. */
	public void setVip(int userId, long endTime) {
		synchronized (store) {
			Store.User u = store.users.get(userId);
			u.vip = endTime > 0;
			u.vipEndTime = endTime;
		}
	}

	/** Makes a user a member of a class too, e.g. an officer who belongs to one. */
	public void joinClass(int userId, int classId) {
		synchronized (store) {
			store.users.get(userId).classIds.add(classId);
		}
	}

	/** The last SMS code sent to a phone number (the stand-in sends no SMS). */
	public String smsCode(String phone) {
		synchronized (store) {
			return store.smsCodes.get(phone);
		}
	}

	/** Shortens the life of a token, e.g. to test the refresh at start. */
	public void setTokenExpiresIn(String accessToken, int seconds) {
		synchronized (store) {
			Store.Token t = store.tokens.get(accessToken);
			t.createdAt = System.currentTimeMillis();
			t.expiresIn = seconds;
		}
	}

	/** Publishes a new app version for /app_versions.json (the seed has the app's own version). */
	public void setAppVersion(String version, String log) {
		synchronized (store) {
			store.appVersion.addProperty("version", version);
			store.appVersion.addProperty("log", log);
		}
	}

	/** Pushes recorded by POST /jpush/v2/sendmsg and by the server's own sends (notices). */
	public List<JsonObject> pushes() {
		synchronized (store) {
			return new ArrayList<JsonObject>(store.pushes);
		}
	}

	/** Calls recorded by /api/users/login_record. */
	public List<JsonObject> loginRecords() {
		synchronized (store) {
			return new ArrayList<JsonObject>(store.loginRecords);
		}
	}

	/** Calls recorded by /analyze/login and /analyze/register. */
	public List<JsonObject> analyzeRecords() {
		synchronized (store) {
			return new ArrayList<JsonObject>(store.analyzeRecords);
		}
	}

	/** A card swipe at the school gate now (record type 1 in, 2 out), as /api/attendances then lists it. */
	public void swipeCard(int personId, int recordType) {
		synchronized (store) {
			Store.Attendance a = new Store.Attendance();
			a.id = store.newId();
			a.personId = personId;
			a.recordType = recordType;
			a.cardNumber = store.users.get(personId).cardNumber;
			a.deviceNumber = "GATE-1";
			a.recordTime = a.createdAt = System.currentTimeMillis();
			store.attendances.add(a);
		}
	}

	/** The platform publishes a group of articles now (the first title is its head); returns their ids. */
	public List<Integer> publishNews(String author, String... titles) {
		synchronized (store) {
			List<Store.News> group = new ArrayList<Store.News>();
			List<Integer> ids = new ArrayList<Integer>();
			long now = System.currentTimeMillis();
			for (String title : titles) {
				Store.News n = new Store.News();
				n.id = store.newId();
				n.author = author;
				n.title = title;
				n.description = title;
				n.msgType = "news";
				n.body = title;
				n.createdAt = now;
				group.add(n);
				ids.add(n.id);
			}
			store.newsGroups.add(group);
			return ids;
		}
	}

	/** An OA mail to every officer, sent now; returns its id. */
	public int sendMail(String author, String title) {
		synchronized (store) {
			Store.Mail m = new Store.Mail();
			m.id = store.newId();
			m.author = author;
			m.title = title;
			m.look = "0";
			m.msgType = "mail";
			m.body = title;
			m.createdAt = System.currentTimeMillis();
			store.mails.add(m);
			return m.id;
		}
	}

	static JsonObject paramsJson(Req req) {
		JsonObject o = new JsonObject();
		o.addProperty("path", req.path);
		for (String key : req.params.keySet()) {
			o.addProperty(key, req.param(key));
		}
		return o;
	}
}
