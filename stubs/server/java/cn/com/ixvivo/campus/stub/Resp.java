// Part of the campus server stand-in (test-side, not the real server): one HTTP answer (status, type, body).
package cn.com.ixvivo.campus.stub;

import java.nio.charset.StandardCharsets;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Resp {
	public final int status;
	public final String contentType;
	public final byte[] body;

	public Resp(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Resp json(int status, JsonElement json) {
		String text = new GsonBuilder().serializeNulls().create().toJson(json);
		return new Resp(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Resp json(JsonElement json) {
		return json(200, json);
	}

	public static Resp error(int status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return json(status, o);
	}

	public static Resp status(boolean ok) {
		JsonObject o = new JsonObject();
		o.addProperty("status", ok);
		return json(o);
	}

	public static Resp html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
		return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}
}
