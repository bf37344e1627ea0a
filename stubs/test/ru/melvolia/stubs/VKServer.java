// Stand-in for VK's servers; see README.md, "Stand-ins".
package ru.melvolia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for VK's servers on 127.0.0.1: the OAuth authorize page, the API's calls.start, the
 * calls platform's fb.do (anonymous login, joining by link) and captcha images. It issues tokens at
 * authorize, refuses other tokens with VK's error 5, asks each token once for a captcha whose
 * answer it draws into the image it serves, and makes up fresh TURN creds for every join.
 */
public final class VKServer implements AutoCloseable {
	/** The user that signs in here. */
	public static final long USER_ID = 42;

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> solved = ConcurrentHashMap.newKeySet();
	private final Map<String, String> captchas = new ConcurrentHashMap<>();
	private final Set<String> links = ConcurrentHashMap.newKeySet();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** The answers drawn into the captcha images, in the order asked (what a reader of them types). */
	public final List<String> captchaAnswers = new CopyOnWriteArrayList<>();

	public VKServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/authorize", this::authorize);
		http.createContext("/method/calls.start", api(this::callsStart));
		http.createContext("/fb.do", api(this::calls));
		http.createContext("/captcha.png", this::captchaImage);
		http.start();
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}


	@Override public void close() {
		http.stop(0);
	}

	private String fresh() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * Redirects at once with a fresh token, with no sign-in or consent page as VK shows. Only
	 * redirect_uri is read, and the token never expires here despite the stated expires_in.
	 */
	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		String token = "vk1." + fresh();
		tokens.add(token);
		ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "#access_token=" + token + "&expires_in=86400&user_id=" + USER_ID);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private JSONObject callsStart(Map<String, String> f) throws JSONException {
		String token = f.get("access_token");
		if (token == null || !tokens.contains(token)) {
			return error(5, "User authorization failed: invalid access_token");
		}
		if (!solved.contains(token)) {
			String answer = captchas.remove(String.valueOf(f.get("captcha_sid")));
			if (answer == null || !answer.equals(f.get("captcha_key"))) {
				String sid = fresh();
				String drawn = String.valueOf(1000 + random.nextInt(9000));
				captchas.put(sid, drawn);
				captchaAnswers.add(drawn);
				JSONObject e = error(14, "Captcha needed");
				e.getJSONObject("error").put("captcha_sid", sid).put("captcha_img", base() + "/captcha.png?sid=" + sid);
				return e;
			}
			solved.add(token);
		}
		String link = fresh();
		links.add(link);
		return new JSONObject().put("response", new JSONObject().put("join_link", "https://vk.com/call/join/" + link));
	}

	private JSONObject calls(Map<String, String> f) throws JSONException {
		String method = String.valueOf(f.get("method"));
		if (method.equals("auth.anonymLogin")) {
			String session = fresh();
			sessions.add(session);
			return new JSONObject().put("session_key", session);
		}
		if (method.equals("vchat.joinConversationByLink")) {
			if (!sessions.contains(f.get("session_key"))) return error(102, "Invalid session key");
			if (!links.contains(f.get("joinLink"))) return error(9000, "Call not found");
			return new JSONObject().put("turn_server", new JSONObject()
					.put("urls", new JSONArray().put("turn:127.0.0.1:" + (3478 + random.nextInt(100)) + "?transport=udp"))
					.put("username", "u" + fresh())
					.put("credential", fresh()));
		}
		return error(3, "Unknown method passed");
	}

	private static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", msg));
	}

	/** The answer's digits drawn as seven-segment figures, dark on white. */
	private void captchaImage(HttpExchange ex) throws IOException {
		String answer = captchas.getOrDefault(parse(ex.getRequestURI().getRawQuery()).get("sid"), "");
		int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
		int[][] rects = {{2, 0, 12, 2}, {14, 2, 2, 12}, {14, 16, 2, 12}, {2, 28, 12, 2}, {0, 16, 2, 12}, {0, 2, 2, 12}, {2, 14, 12, 2}};
		BufferedImage img = new BufferedImage(20 * answer.length() + 10, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xFFFFFF);
		for (int i = 0; i < answer.length(); i++) {
			int bits = segments[answer.charAt(i) - '0'];
			for (int s = 0; s < 7; s++) {
				if ((bits & (1 << s)) == 0) continue;
				int[] r = rects[s];
				for (int x = 0; x < r[2]; x++) for (int y = 0; y < r[3]; y++) img.setRGB(5 + 20 * i + r[0] + x, 5 + r[1] + y, 0x202020);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ex.getResponseHeaders().add("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		ex.getResponseBody().write(png.toByteArray());
		ex.close();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> m = new HashMap<>();
		if (query == null) return m;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private interface Api {
		JSONObject answer(Map<String, String> form) throws JSONException;
	}

	/** Answers a form POST with the JSON that api makes of it. */
	private static HttpHandler api(Api api) {
		return ex -> {
			byte[] bytes;
			try {
				bytes = api.answer(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
						.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		};
	}
}
