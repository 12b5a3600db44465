package stubs.server;

/*
 * BackendStub: a stand-in for the app's backend server (the project does not have the real one), so that the
 * app can be run and tested on this machine. JDK only (com.sun.net.httpserver). It answers from the files of its
 * data folder (stubs/server/data; the first line of each .txt file names its columns, "changed" is the time of a
 * record's last change as yyyy-MM-dd HH:mm:ss (contacts go with their staff's), status 0 marks a deleted record;
 * departments.txt holds departments (type 0), public workgroups (1) and workgroups of an owner staff (2)), read
 * anew on each request. Tokens are random; access tokens expire after the lifetime the server is started with,
 * refresh tokens are good for one refresh. Uploads go to a temporary folder. It serves:
 *   GET  /mobile/cfg4.txt, /update.xml, /help.html, /img/*, /files/*, /web/*  static files under data/www
 *        ({host} in .txt, .xml and .html files becomes the request's Host header; /files/* as chunked
 *        attachments); /uploads/* the uploaded files
 *   POST /api/login          JSON {username, pwd} -> {access_token, refresh_token}; else 403 {ErrorNo, Descript}
 *   POST /api/refresh        refresh_token (JSON or form body, or query) -> a new token pair; else 401
 *   with "Authorization: Bearer <access_token>" (else 401):
 *   any  /api/staffinfo      StaffInfo JSON of the token's user
 *   any  /api/webfunction    WebFunction list (Code -2 carries the ApiUrl of the contact API)
 *   any  /api/contactsync/?time=T   organ XML of the user's account, only records changed after T (all if empty)
 *   any  /api/WorkingGroup?time=T   organ XML of the account's public workgroups (ca 1) and the user's own (ca 2)
 *   POST /api/upload         multipart parts f1, f2, ... saved -> {success, data: [{field, name, size, url}]}
 *   any  /api/echo           answers what was sent (method, query, JSON or form body) and who sent it
 * Run from the project folder: java stubs/server/BackendStub.java [port=80] [tokenLifetimeSeconds=3600] [dataDir]
 * From tests: BackendStub s = BackendStub.start(port, tokenLifetimeMillis, dataDir); ... s.stop();
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final long lifetime;
	private final Path data;
	private final Path uploads;
	private final Map<String, String> accessUser = new ConcurrentHashMap<>();
	private final Map<String, Long> accessExpiry = new ConcurrentHashMap<>();
	private final Map<String, String> refreshUser = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 3600;
		Path dir = Paths.get(args.length > 2 ? args[2] : "stubs/server/data");
		start(port, seconds * 1000, dir);
		System.out.println("BackendStub: http://127.0.0.1:" + port + "/ data " + dir.toAbsolutePath() + ", tokens live " + seconds + " s");
	}

	public static BackendStub start(int port, long tokenLifetimeMillis, Path dataDir) throws IOException {
		return new BackendStub(port, tokenLifetimeMillis, dataDir);
	}

	private BackendStub(int port, long lifetime, Path data) throws IOException {
		this.lifetime = lifetime;
		this.data = data.toAbsolutePath().normalize();
		this.uploads = Files.createTempDirectory("backendstub-uploads");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(threads);
		server.start();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "127.0.0.1:" + server.getAddress().getPort() : host;
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/api/login")) {
				Map<?, ?> p = params(ex, body);
				Map<String, String> user = find(rows("users"), "username", String.valueOf(p.get("username")));
				if (user == null || !user.get("password").equals(String.valueOf(p.get("pwd")))) {
					send(ex, 403, error(1001, "用户名或密码错误"), "application/json");
				} else {
					send(ex, 200, json(issue(user.get("username"))), "application/json");
				}
			} else if (path.equals("/api/refresh")) {
				String username = refreshUser.remove(String.valueOf(params(ex, body).get("refresh_token")));
				if (username == null) {
					send(ex, 401, error(401, "刷新令牌无效"), "application/json");
				} else {
					send(ex, 200, json(issue(username)), "application/json");
				}
			} else if (path.startsWith("/api/")) {
				api(ex, path.replaceAll("/+$", ""), host, body);
			} else {
				file(ex, path, host);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, error(500, String.valueOf(e)), "application/json");
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** The calls that need a valid access token. */
	private void api(HttpExchange ex, String path, String host, byte[] body) throws IOException {
		String token = header(ex, "Authorization").replaceFirst("^Bearer ", "");
		Long expiry = accessExpiry.get(token);
		if (expiry == null || expiry < System.currentTimeMillis()) {
			accessUser.remove(token);
			accessExpiry.remove(token);
			send(ex, 401, error(401, "访问令牌无效或已过期"), "application/json");
			return;
		}
		String username = accessUser.get(token);
		Map<String, String> me = find(rows("staff"), "username", username);
		String since = query(ex).getOrDefault("time", "");
		switch (path) {
		case "/api/staffinfo": {
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("StaffId", Integer.valueOf(me.get("id")));
			info.put("StaffName", me.get("name"));
			info.put("UserName", username);
			info.put("AcctId", Integer.valueOf(me.get("acct")));
			info.put("AcctName", find(rows("accounts"), "id", me.get("acct")).get("name"));
			info.put("DepartmentName", "");
			for (Map<String, String> a : rows("assigns")) {
				Map<String, String> d = department(a.get("deptAcct"), a.get("dept"));
				if (a.get("staffAcct").equals(me.get("acct")) && a.get("staff").equals(me.get("id")) && a.get("parttime").equals("0")
						&& !a.get("status").equals("0") && d != null && d.get("type").equals("0")) {
					info.put("DepartmentName", d.get("name"));
				}
			}
			send(ex, 200, json(info), "application/json");
			break;
		}
		case "/api/webfunction": {
			List<Object> list = new ArrayList<>();
			for (Map<String, String> f : rows("webfunctions")) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("Code", f.get("code"));
				m.put("Title", f.get("title"));
				m.put("Url", f.get("url").replace("{host}", host));
				m.put("ApiUrl", f.get("apiUrl").replace("{host}", host));
				list.add(m);
			}
			send(ex, 200, json(list), "application/json");
			break;
		}
		case "/api/contactsync":
			send(ex, 200, organ(me, since, false), "text/xml; charset=utf-8");
			break;
		case "/api/WorkingGroup":
			send(ex, 200, organ(me, since, true), "text/xml; charset=utf-8");
			break;
		case "/api/upload":
			send(ex, 200, upload(ex, body, "http://" + host), "application/json");
			break;
		case "/api/echo": {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("method", ex.getRequestMethod());
			m.put("type", header(ex, "Content-Type").replaceFirst(";.*", ""));
			m.put("user", username);
			m.put("staffName", me.get("name"));
			m.put("query", new LinkedHashMap<>(query(ex)));
			m.put("body", body.length == 0 ? null : params(ex, body));
			send(ex, 200, result(true, m), "application/json");
			break;
		}
		default:
			send(ex, 404, error(404, "没有此接口：" + path), "application/json");
		}
	}

	/** A new token pair for the user. */
	private Map<String, Object> issue(String username) {
		String access = UUID.randomUUID().toString().replace("-", "");
		String refresh = UUID.randomUUID().toString().replace("-", "");
		accessUser.put(access, username);
		accessExpiry.put(access, System.currentTimeMillis() + lifetime);
		refreshUser.put(refresh, username);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("access_token", access);
		m.put("refresh_token", refresh);
		m.put("expires_in", lifetime / 1000);
		return m;
	}

	/**
	 * The organ XML: departments (d) of the user's account, or its workgroups, their assignments (a) and, for the
	 * departments, the staff (st, with contacts c) of the account or assigned to it. Only records changed after
	 * since; the version is the newest change of all of them.
	 */
	private String organ(Map<String, String> me, String since, boolean workgroups) {
		List<Map<String, String>> ds = new ArrayList<>(), as = new ArrayList<>(), ss = new ArrayList<>();
		Set<String> keys = new HashSet<>();
		for (Map<String, String> d : rows("departments")) {
			String type = d.get("type");
			if (d.get("acct").equals(me.get("acct")) && (workgroups ? type.equals("1") || type.equals("2") && d.get("owner").equals(me.get("id")) : type.equals("0"))) {
				ds.add(d);
				keys.add(d.get("acct") + "/" + d.get("id"));
			}
		}
		for (Map<String, String> a : rows("assigns")) {
			if (keys.contains(a.get("deptAcct") + "/" + a.get("dept"))) {
				as.add(a);
				keys.add("staff " + a.get("staffAcct") + "/" + a.get("staff"));
			}
		}
		for (Map<String, String> s : workgroups ? List.<Map<String, String>>of() : rows("staff")) {
			if (s.get("acct").equals(me.get("acct")) || keys.contains("staff " + s.get("acct") + "/" + s.get("id"))) {
				ss.add(s);
			}
		}
		String version = "";
		for (List<Map<String, String>> list : List.of(ds, as, ss)) {
			for (Map<String, String> r : list) {
				version = r.get("changed").compareTo(version) > 0 ? r.get("changed") : version;
			}
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<organ version=\"" + esc(version) + "\">\n");
		for (Map<String, String> d : ds) {
			if (d.get("changed").compareTo(since) > 0) {
				x.append(tag("d", d, "i:id ac:acct ca:type u:upper o:sort s:status c:code n:name")).append("/>\n");
			}
		}
		List<Map<String, String>> contacts = rows("contacts");
		for (Map<String, String> s : ss) {
			if (s.get("changed").compareTo(since) > 0) {
				x.append(tag("st", s, "i:id ac:acct u:username n:name sa:samp p:phone s:status")).append(">");
				for (Map<String, String> c : contacts) {
					if (c.get("acct").equals(s.get("acct")) && c.get("staff").equals(s.get("id"))) {
						x.append(tag("c", c, "i:id o:open p:property vt:valueType e:encoding")).append(">").append(esc(c.get("value"))).append("</c>");
					}
				}
				x.append("</st>\n");
			}
		}
		for (Map<String, String> a : as) {
			if (a.get("changed").compareTo(since) > 0) {
				x.append(tag("a", a, "i:id d:dept da:deptAcct st:staff sa:staffAcct pt:parttime o:sort s:status")).append("/>\n");
			}
		}
		return x.append("</organ>\n").toString();
	}

	private static String tag(String name, Map<String, String> row, String attributes) {
		StringBuilder x = new StringBuilder("<" + name);
		for (String a : attributes.split(" ")) {
			String[] p = a.split(":");
			x.append(' ').append(p[0]).append("=\"").append(esc(row.get(p[1]))).append('"');
		}
		return x.toString();
	}

	/** Saves each file part of the multipart body and names what was kept. */
	private String upload(HttpExchange ex, byte[] body, String base) throws IOException {
		String type = header(ex, "Content-Type");
		byte[] boundary = ("\r\n--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		List<Object> kept = new ArrayList<>();
		int at = indexOf(all, boundary, 0);
		while (at >= 0) {
			int start = at + boundary.length + 2;
			int next = indexOf(all, boundary, start);
			int split = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || split < 0 || split > next) {
				break;
			}
			String head = new String(all, start, split - start, StandardCharsets.UTF_8);
			String field = head.replaceFirst("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
			String name = head.contains("filename=\"") ? head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1") : "";
			name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			if (!name.isEmpty()) {
				String saved = UUID.randomUUID().toString().substring(0, 8) + "_" + name.replaceAll("[^\\w.\\-\\u4e00-\\u9fa5]", "_");
				Files.write(uploads.resolve(saved), java.util.Arrays.copyOfRange(all, split + 4, next));
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("field", field);
				m.put("name", name);
				m.put("size", next - split - 4);
				m.put("url", base + "/uploads/" + saved);
				kept.add(m);
			}
			at = next;
		}
		return result(!kept.isEmpty(), kept);
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer:
		for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A static file from data/www (or an upload), {host} filled in text files. */
	private void file(HttpExchange ex, String path, String host) throws IOException {
		Path root = path.startsWith("/uploads/") ? uploads : data.resolve("www");
		Path f = root.resolve(path.substring(path.startsWith("/uploads/") ? 9 : 1)).normalize();
		if (!f.startsWith(root) || !Files.isRegularFile(f)) {
			send(ex, 404, error(404, "没有此文件：" + path), "application/json");
			return;
		}
		String name = f.getFileName().toString();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		Map<String, String> types = Map.of("html", "text/html; charset=utf-8", "xml", "text/xml; charset=utf-8", "txt", "text/plain; charset=utf-8",
				"png", "image/png", "apk", "application/vnd.android.package-archive");
		byte[] bytes = Files.readAllBytes(f);
		if (ext.equals("html") || ext.equals("xml") || ext.equals("txt")) {
			bytes = new String(bytes, StandardCharsets.UTF_8).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
		}
		if (path.startsWith("/files/")) {
			// Downloads are streamed in chunks, with no length, under a quoted file name.
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
			ex.getResponseHeaders().set("Content-Type", types.getOrDefault(ext, "application/octet-stream"));
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(bytes);
			return;
		}
		send(ex, 200, bytes, types.getOrDefault(ext, "application/octet-stream"));
	}

	/** The rows of data/NAME.txt as maps by the column names of its first line ("#a|b|c"). */
	private List<Map<String, String>> rows(String name) {
		try {
			List<String> lines = Files.readAllLines(data.resolve(name + ".txt"), StandardCharsets.UTF_8);
			String[] columns = lines.get(0).substring(1).split("\\|");
			List<Map<String, String>> rows = new ArrayList<>();
			for (String line : lines.subList(1, lines.size())) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] v = line.split("\\|", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < columns.length; i++) {
					row.put(columns[i], i < v.length ? v[i].trim() : "");
				}
				rows.add(row);
			}
			return rows;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
		for (Map<String, String> r : rows) {
			if (r.get(column).equals(value)) {
				return r;
			}
		}
		return null;
	}

	private Map<String, String> department(String acct, String id) {
		for (Map<String, String> d : rows("departments")) {
			if (d.get("acct").equals(acct) && d.get("id").equals(id)) {
				return d;
			}
		}
		return null;
	}

	private static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	/** The query with the body's fields over it: a JSON object, or a form; a JSON value that is no object stays whole. */
	private static Map<String, Object> params(HttpExchange ex, byte[] body) {
		Map<String, Object> m = new LinkedHashMap<>(query(ex));
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{") || text.startsWith("[")) {
			Object v = new Json(text).value();
			if (v instanceof Map<?, ?> map) {
				map.forEach((k, o) -> m.put(String.valueOf(k), o));
			} else {
				m.put("json", v);
			}
		} else {
			m.putAll(form(text));
		}
		return m;
	}

	private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
		send(ex, code, text.getBytes(StandardCharsets.UTF_8), type.contains("charset") ? type : type + "; charset=utf-8");
	}

	private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String header(HttpExchange ex, String name) {
		String value = ex.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}

	/** The answer in the app's own JsonResult form. */
	private static String result(boolean success, Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", success);
		m.put("data", data);
		return json(m);
	}

	private static String error(int no, String text) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ErrorNo", no);
		m.put("Descript", text);
		return json(m);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			return String.valueOf(o);
		}
		StringBuilder b = new StringBuilder();
		if (o instanceof Map<?, ?> m) {
			m.forEach((k, v) -> b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(k))).append(':').append(json(v)));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			c.forEach(v -> b.append(b.length() == 0 ? "[" : ",").append(json(v)));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		b.append('"');
		for (char ch : o.toString().toCharArray()) {
			b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
		}
		return b.append('"').toString();
	}

	/** A small JSON reader: objects become maps, arrays lists, numbers Double. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				boolean object = c == '{';
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				i++;
				while (true) {
					while (Character.isWhitespace(s.charAt(i))) {
						i++;
					}
					if (s.charAt(i) == (object ? '}' : ']')) {
						i++;
						return object ? m : l;
					}
					if (s.charAt(i) == ',') {
						i++;
					} else if (object) {
						String k = (String) value();
						while (s.charAt(i) != ':') {
							i++;
						}
						i++;
						m.put(k, value());
					} else {
						l.add(value());
					}
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						int at = "bfnrt".indexOf(ch);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (at >= 0) {
							ch = "\b\f\n\r\t".charAt(at);
						}
					}
					b.append(ch);
				}
				i++;
				return b.toString();
			}
			int start = i;
			while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Double.valueOf(word);
		}
	}
}
