/*
 * Replacement for the app's web server, which can't be had here. It keeps users, sessions,
 * templates, sent messages and orders in memory and answers the app's calls (form POSTs to
 * /client_NAME.html, optionally followed by ;jsessionid=ID) with JSON: code "1" done, "0" refused
 * with msg, "2" when a call needs a live session and names none.
 *
 * The SMS gateway behind it is a stand-in: every text it would send is appended, with its phone
 * number, to the outbox file (one line each: phone TAB text).
 *
 * Run from its source with the JDK alone:
 *   java stubs/server/Server.java [--outbox FILE] [--user NAME:PASSWORD:PHONE[:YUAN]]...
 * It serves HTTPS on port 443 of 127.0.0.1, with the certificate in server.p12 beside this file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server implements HttpHandler {

	/** Price of one message, in thousandths of a yuan. */
	static final long PRICE = 50;
	/** What a new registered user is given: 0.5 yuan. */
	static final long REGISTER_GIFT = 500;
	static final String MOBILE = "^1[0-9]{10}$";

	static class User {
		String name, password, phone, mark = "格";
		long money, spent;
		List<Template> templates = new ArrayList<>();
		List<Sent> sent = new ArrayList<>();
	}

	static class Template {
		String id, name, content;
		int status;
	}

	static class Sent {
		String phone, position;
		int status;
		LocalDate day;
	}

	static class Session {
		final String id = UUID.randomUUID().toString().replace("-", "");
		/** Null for a registration session. */
		User user;
		/** Verification codes sent in this session, by phone. */
		final Map<String, String> codes = new HashMap<>();
	}

	final Map<String, User> users = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final List<Map<String, Object>> orders = new ArrayList<>();
	final List<Map<String, Object>> reports = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	final Path outbox;
	long nextTemplateId = 1;

	Server(Path outbox) {
		this.outbox = outbox;
	}

	public static void main(String[] args) throws Exception {
		Path outbox = Paths.get("target/outbox.txt");
		Path dir = Paths.get("stubs/server");
		List<String> newUsers = new ArrayList<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--outbox")) {
				outbox = Paths.get(args[i + 1]);
			} else if (args[i].equals("--user")) {
				newUsers.add(args[i + 1]);
			} else if (args[i].equals("--dir")) {
				dir = Paths.get(args[i + 1]);
			}
		}
		if (outbox.getParent() != null) {
			outbox.getParent().toFile().mkdirs();
		}
		Server server = new Server(outbox);
		for (String spec : newUsers) {
			String[] p = spec.split(":");
			User user = new User();
			user.name = p[0];
			user.password = md5(p[1]);
			user.phone = p[2];
			user.money = p.length > 3 ? Math.round(Double.parseDouble(p[3]) * 1000) : 0;
			server.users.put(user.name, user);
		}

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", server);
		https.start();
		System.out.println("server ready: https 443, outbox " + outbox.toAbsolutePath());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String sessionId = null;
		int semi = path.indexOf(";jsessionid=");
		if (semi >= 0) {
			sessionId = path.substring(semi + ";jsessionid=".length());
			path = path.substring(0, semi);
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
		String answer;
		int status = 200;
		if (!path.startsWith("/client_") || !path.endsWith(".html")) {
			status = 404;
			answer = "not found";
		} else {
			String call = path.substring("/client_".length(), path.length() - ".html".length());
			try {
				synchronized (this) {
					answer = call(call, sessions.get(sessionId), form);
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				answer = String.valueOf(e);
			}
			if (answer == null) {
				status = 404;
				answer = "no such call: " + call;
			}
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	String call(String call, Session session, Map<String, String> f) throws IOException {
		switch (call) {
		case "login": {
			User user = users.get(f.getOrDefault("username", ""));
			if (user == null || !user.password.equals(f.get("password"))) {
				return refuse("用户名或密码错误");
			}
			Session s = new Session();
			s.user = user;
			sessions.put(s.id, s);
			return done("sessionid", s.id, "mark", user.mark, "xunfei", "http://www.app-server.example/speech-service.apk",
					"youhui", "充值100元及以上赠送10%");
		}
		case "getLoginYzm": {
			String phone = f.getOrDefault("fddaphone", "");
			if (users.containsKey(f.getOrDefault("username", ""))) {
				return refuse("用户名已存在");
			}
			if (!phone.matches(MOBILE)) {
				return refuse("无效的手机号");
			}
			Session s = registration(session);
			sendCode(s, phone);
			return done("sessionid", s.id, "msg", "验证码已发送到" + phone);
		}
		case "reg": {
			String name = f.getOrDefault("username", "");
			String phone = f.getOrDefault("phone", "");
			if (!codeMatches(session, phone, f.get("yzm"))) {
				return refuse("验证码错误");
			}
			if (users.containsKey(name)) {
				return refuse("用户名已存在");
			}
			User user = new User();
			user.name = name;
			user.password = f.get("password");
			user.phone = phone;
			user.money = REGISTER_GIFT;
			users.put(name, user);
			session.codes.remove(phone);
			return done();
		}
		case "getPswYzm": {
			User user = users.get(f.getOrDefault("fddausername", ""));
			if (user == null) {
				return refuse("用户不存在");
			}
			Session s = registration(session);
			sendCode(s, user.phone);
			return done("sessionid", s.id, "msg", "验证码已发送到尾号" + user.phone.substring(user.phone.length() - 4) + "的手机");
		}
		case "pswRest": {
			User user = users.get(f.getOrDefault("fddausername", ""));
			if (user == null) {
				return refuse("用户不存在");
			}
			if (!codeMatches(session, user.phone, f.get("fddayzm"))) {
				return refuse("验证码错误");
			}
			user.password = f.get("password");
			session.codes.remove(user.phone);
			return done();
		}
		case "logreport": {
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("username", f.get("username"));
			report.put("info", f.get("info"));
			report.put("error", f.get("error"));
			reports.add(report);
			System.out.println("crash report from " + f.get("username") + ":\n" + f.get("info") + "\n" + f.get("error"));
			return done();
		}
		default:
			break;
		}
		if (session == null || session.user == null) {
			return json(map("code", "2"));
		}
		User user = session.user;
		switch (call) {
		case "logout":
			sessions.remove(session.id);
			return done();
		case "userinfo":
			return done("username", user.name, "phone", user.phone, "money", yuan(user.money),
					"spentMoney", yuan(user.spent), "schoolPoint", "");
		case "getPhoneYzm": {
			String phone = f.getOrDefault("fddaphone", "");
			if (!phone.matches(MOBILE)) {
				return refuse("无效的手机号");
			}
			sendCode(session, phone);
			return done("msg", "验证码已发送到" + phone);
		}
		case "usersave": {
			String phone = f.getOrDefault("phone", "");
			if (!codeMatches(session, phone, f.get("yzm"))) {
				return refuse("验证码错误");
			}
			user.phone = phone;
			session.codes.remove(phone);
			return done();
		}
		case "updatepsw":
			if (!user.password.equals(f.get("password"))) {
				return refuse("旧密码错误");
			}
			user.password = f.get("newpsw");
			return done();
		case "aboutus":
			return done("msg", "快递助手为快递员提供取件短信通知服务。客服电话：400-000-0000");
		case "templist": {
			List<Object> list = new ArrayList<>();
			String only = f.get("status");
			for (Template t : user.templates) {
				if (only == null || only.equals(String.valueOf(t.status))) {
					list.add(map("id", t.id, "name", t.name, "content", t.content, "status", t.status));
				}
			}
			String answer = done("list", list);
			return "1".equals(f.get("gzip")) ? gzip(answer) : answer;
		}
		case "savetemp": {
			Template t = f.containsKey("id") ? template(user, f.get("id")) : new Template();
			if (t == null) {
				return refuse("模板不存在");
			}
			if (t.id == null) {
				t.id = String.valueOf(nextTemplateId++);
				user.templates.add(t);
			}
			t.name = f.getOrDefault("name", "");
			t.content = f.getOrDefault("content", "");
			// There is no reviewer here: a template is approved as it is saved.
			t.status = 1;
			return done("id", t.id);
		}
		case "deltemp": {
			Template t = template(user, f.get("id"));
			if (t == null) {
				return refuse("模板不存在");
			}
			user.templates.remove(t);
			return done();
		}
		case "tempup": {
			Template t = template(user, f.get("id"));
			int i = user.templates.indexOf(t);
			if (t == null || i == 0) {
				return refuse(t == null ? "模板不存在" : "已是第一个模板");
			}
			user.templates.remove(i);
			user.templates.add(i - 1, t);
			return done();
		}
		case "sendMes":
			return sendMes(user, f);
		case "search":
			return search(user, f);
		case "createorder": {
			String account = f.get("otherzh");
			if (account != null && !users.containsKey(account)) {
				return refuse("充值账户不存在");
			}
			long money = Long.parseLong(f.getOrDefault("money", "0"));
			if (money <= 0) {
				return refuse("请输入有效金额");
			}
			String orderId = "O" + System.currentTimeMillis() + orders.size();
			orders.add(map("orderid", orderId, "user", user.name, "account", account == null ? user.name : account,
					"money", money, "paid", false));
			return done("orderid", orderId);
		}
		default:
			return null;
		}
	}

	String sendMes(User user, Map<String, String> f) throws IOException {
		String mes = f.getOrDefault("mes", "");
		if ("1".equals(f.get("gzip"))) {
			mes = gunzip(mes);
		}
		Object parsed = new Json(mes).value();
		Map<Template, List<?>> batches = new LinkedHashMap<>();
		if (f.containsKey("tid")) {
			batches.put(template(user, f.get("tid")), (List<?>) parsed);
		} else {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) parsed).entrySet()) {
				batches.put(template(user, (String) e.getKey()), (List<?>) e.getValue());
			}
		}
		int mobiles = 0;
		for (Map.Entry<Template, List<?>> batch : batches.entrySet()) {
			if (batch.getKey() == null || batch.getKey().status != 1) {
				return refuse("模板不存在或未审核");
			}
			for (Object item : batch.getValue()) {
				if (String.valueOf(((List<?>) item).get(0)).matches(MOBILE)) {
					mobiles++;
				}
			}
		}
		if (user.money < mobiles * PRICE) {
			return refuse("余额不足，请充值");
		}
		int sent = 0, failed = 0;
		for (Map.Entry<Template, List<?>> batch : batches.entrySet()) {
			for (Object item : batch.getValue()) {
				List<?> pair = (List<?>) item;
				Sent s = new Sent();
				s.phone = String.valueOf(pair.get(0));
				s.position = pair.size() > 1 ? String.valueOf(pair.get(1)) : "";
				s.day = LocalDate.now();
				if (s.phone.matches(MOBILE)) {
					sms(s.phone, batch.getKey().content.replace("@1@", s.position));
					user.money -= PRICE;
					user.spent += PRICE;
					s.status = 1;
					sent++;
				} else {
					s.status = 2;
					failed++;
				}
				user.sent.add(s);
			}
		}
		return done("msg", "成功发送" + sent + "条" + (failed > 0 ? "，失败" + failed + "条" : ""));
	}

	String search(User user, Map<String, String> f) {
		String status = f.get("status");
		LocalDate day = LocalDate.now().minusDays(Long.parseLong(f.getOrDefault("day", "0")));
		String phone = f.getOrDefault("phone", "");
		List<Sent> found = new ArrayList<>();
		for (int i = user.sent.size() - 1; i >= 0; i--) {
			Sent s = user.sent.get(i);
			if ((status == null || status.equals(String.valueOf(s.status))) && s.day.equals(day)
					&& s.phone.contains(phone)) {
				found.add(s);
			}
		}
		int pageCount = Math.max(1, (found.size() + 9) / 10);
		int page = Math.min(Math.max(1, Integer.parseInt(f.getOrDefault("curPage", "1"))), pageCount);
		List<Object> list = new ArrayList<>();
		for (Sent s : found.subList((page - 1) * 10, Math.min(found.size(), page * 10))) {
			list.add(List.of(s.phone, s.position, s.status));
		}
		return done("curPage", page, "pageCount", pageCount, "totalRecords", found.size(), "list", list);
	}

	Session registration(Session named) {
		if (named != null) {
			return named;
		}
		Session s = new Session();
		sessions.put(s.id, s);
		return s;
	}

	void sendCode(Session session, String phone) throws IOException {
		String code = String.format("%06d", random.nextInt(1000000));
		session.codes.put(phone, code);
		sms(phone, "您的验证码是" + code + "，请勿告诉他人。");
	}

	static boolean codeMatches(Session session, String phone, String code) {
		return session != null && code != null && code.equals(session.codes.get(phone));
	}

	static Template template(User user, String id) {
		for (Template t : user.templates) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** The SMS gateway stand-in: appends the text to the outbox. */
	void sms(String phone, String text) throws IOException {
		try (Writer w = new FileWriter(outbox.toFile(), StandardCharsets.UTF_8, true)) {
			w.write(phone + "\t" + text.replace('\n', ' ') + "\n");
		}
	}

	static String yuan(long thousandths) {
		return String.format("%.2f", thousandths / 1000.0);
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static String gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	static String gunzip(String text) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String done(Object... kv) {
		Map<String, Object> m = map("code", "1");
		m.putAll(map(kv));
		return json(m);
	}

	static String refuse(String msg) {
		return json(map("code", "0", "msg", msg));
	}

	static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = it.next();
				sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
				sb.append(it.hasNext() ? "," : "");
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Iterator<?> it = ((List<?>) v).iterator(); it.hasNext();) {
				sb.append(json(it.next())).append(it.hasNext() ? "," : "");
			}
			return sb.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean) {
			return String.valueOf(v);
		}
		if (v == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : v.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					skip();
					String key = (String) value();
					skip();
					expect(':');
					m.put(key, value());
					skip();
				} while (s.charAt(i++) == ',');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						char e = s.charAt(++i);
						switch (e) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
						default: sb.append(e);
						}
					} else {
						sb.append(ch);
					}
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			switch (word) {
			case "true": return true;
			case "false": return false;
			case "null": return null;
			default: return Double.valueOf(word);
			}
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
			}
		}
	}
}
