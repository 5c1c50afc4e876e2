/*
 * Stand-in for Twitter, which is gone: its OAuth PIN flow and the REST API v1 user timeline, as
 * twitter4j 2.1.0 calls them, served on this machine for trying and testing FortuneSeeker. Not
 * Twitter's code: tokens and PINs are made here, and the statuses are read from a file at each
 * request, so statuses added to it later are served.
 *
 *   java stubs/TwitterStub.java PORT SCREEN_NAME TIMELINE_FILE
 *
 * SCREEN_NAME is the user who signs in on the authorization page. TIMELINE_FILE holds one status a
 * line, tab separated: id, screen name, created time (ISO 8601, 2026-12-01T09:30:00Z), text.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TwitterStub {
	static final DateTimeFormatter CREATED_AT = DateTimeFormatter
			.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
	static final SecureRandom RANDOM = new SecureRandom();

	public static void main(String[] args) throws IOException {
		String user = args[1];
		Path timeline = Path.of(args[2]);
		Map<String, String> pins = new ConcurrentHashMap<>(); // request token -> PIN
		Map<String, String> users = new ConcurrentHashMap<>(); // access token -> screen name
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/oauth/request_token", ex -> {
			String token = token();
			pins.put(token, String.valueOf(1000000 + RANDOM.nextInt(9000000)));
			send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token()
					+ "&oauth_callback_confirmed=true");
		});
		server.createContext("/oauth/authorize", ex -> {
			String pin = pins.get(String.valueOf(params(ex.getRequestURI().getRawQuery()).get("oauth_token")));
			if (pin == null) {
				send(ex, 404, "Unknown request token");
			} else {
				send(ex, 200, "<html><body><p>" + user + " allows the application.</p><p>PIN: <b>" + pin
						+ "</b></p></body></html>");
			}
		});
		server.createContext("/oauth/access_token", ex -> {
			String token = oauth(ex).get("oauth_token");
			String verifier = params(new String(ex.getRequestBody().readAllBytes(), UTF_8)).get("oauth_verifier");
			if (token == null || verifier == null || !verifier.equals(pins.get(token))) {
				send(ex, 401, "Invalid request token or PIN");
				return;
			}
			pins.remove(token);
			String access = token();
			users.put(access, user);
			send(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + token() + "&user_id=1&screen_name="
					+ user);
		});
		server.createContext("/1/statuses/user_timeline.json", ex -> {
			String owner = users.get(String.valueOf(oauth(ex).get("oauth_token")));
			if (owner == null) {
				send(ex, 401, "{\"error\":\"Could not authenticate you.\"}");
				return;
			}
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String name = q.getOrDefault("screen_name", owner);
			long sinceId = Long.parseLong(q.getOrDefault("since_id", "0"));
			int count = Integer.parseInt(q.getOrDefault("count", "20"));
			int page = Integer.parseInt(q.getOrDefault("page", "1"));
			List<String[]> statuses = Files.readAllLines(timeline, UTF_8).stream().map(l -> l.split("\t", 4))
					.filter(s -> s.length == 4 && s[1].equals(name) && Long.parseLong(s[0]) > sinceId)
					.sorted(Comparator.comparingLong(s -> -Long.parseLong(s[0])))
					.skip((long) (page - 1) * count).limit(count).toList();
			StringBuilder json = new StringBuilder("[");
			for (String[] s : statuses) {
				json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(s[0])
						.append(",\"created_at\":\"").append(CREATED_AT.format(Instant.parse(s[2])))
						.append("\",\"text\":").append(quote(s[3])).append("}");
			}
			send(ex, 200, json.append("]").toString());
		});
		server.start();
		System.out.println("Twitter stand-in on http://localhost:" + args[0] + "/");
	}

	static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A JSON string of the text, HTML-escaped as Twitter sent it. */
	static String quote(String text) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
		}
		return b.append('"').toString();
	}

	/** The parameters of a query string or a form body. */
	static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				map.put(URLDecoder.decode(kv[0].trim(), UTF_8), URLDecoder.decode(kv[1], UTF_8));
			}
		}
		return map;
	}

	/** The parameters of the OAuth Authorization header. */
	static Map<String, String> oauth(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		return params(header == null ? null : header.replaceFirst("^OAuth ", "").replace("\"", "").replace(",", "&"));
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8"
				: body.startsWith("[") || body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
