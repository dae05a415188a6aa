// Part of the campus server stand-in (test-side, not the real server): one parsed HTTP request – query,
// form-encoded or multipart/form-data parameters, uploaded files, path captures and the token's user.
package cn.com.ixvivo.campus.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class Req {
	public static class Upload {
		public String fileName;
		public String contentType;
		public byte[] data;
	}

	public final String method;
	public final String path;
	public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	public String[] groups = new String[0];
	public Store.User user;
	public String token;

	Req(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod().toUpperCase();
		path = ex.getRequestURI().getRawPath();
		parseForm(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0) {
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		token = param("access_token");
		if ((token == null || token.isEmpty()) && auth != null && auth.toLowerCase().startsWith("bearer ")) {
			token = auth.substring(7).trim();
		}
	}

	public String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public String param(String name, String def) {
		String value = param(name);
		return value == null ? def : value;
	}

	public List<String> params(String name) {
		List<String> values = params.get(name);
		return values == null ? new ArrayList<String>() : values;
	}

	public long longParam(String name, long def) {
		try {
			return Long.parseLong(param(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public int intParam(String name, int def) {
		long value = longParam(name, def);
		return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
	}

	/** The "per_page" parameter, at least 1; byDefault when it is absent. */
	public int perPage(int byDefault) {
		return Math.max(1, intParam("per_page", byDefault));
	}

	/** The "page" parameter, counted from 1. */
	public int page() {
		return Math.max(1, intParam("page", 1));
	}

	/** The requested page of the list: perPage items from (page() - 1) * perPage on. */
	public <T> List<T> page(List<T> list, int perPage) {
		long from = Math.min(list.size(), (long) (page() - 1) * perPage);
		return list.subList((int) from, (int) Math.min(list.size(), from + perPage));
	}

	public boolean boolParam(String name) {
		String value = param(name);
		return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
	}

	public int group(int i) {
		return Integer.parseInt(groups[i]);
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	private void parseForm(String form) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			add(decode(name), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void parseMultipart(byte[] body, String type) {
		String boundary = null;
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary=")) {
				boundary = part.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = next - 2; // CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (name != null) {
				if (fileName != null) {
					Upload upload = new Upload();
					upload.fileName = fileName;
					upload.data = data;
					for (String line : headers.split("\r\n")) {
						if (line.toLowerCase().startsWith("content-type:")) {
							upload.contentType = line.substring(13).trim();
						}
					}
					files.put(name, upload);
				} else {
					add(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerValue(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String item : line.split(";")) {
				item = item.trim();
				if (item.startsWith(key + "=")) {
					String value = item.substring(key.length() + 1);
					if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
						value = value.substring(1, value.length() - 1);
					}
					return value;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
