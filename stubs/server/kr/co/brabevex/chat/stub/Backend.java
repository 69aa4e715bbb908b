// Stand-in backend (tests only): stands in for the app's HTTPS server (ChatConfig.chatUrl/memoUrl).
// Keeps users, images and the action handlers in memory; decrypts "v" and dispatches on its "action".
// Area files keep their own state inside install(Backend) (StubServers.reset() builds a new Backend).
package kr.co.brabevex.chat.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Backend implements HttpHandler {
	/** the key MainActivity.login encrypts with; later requests use the user's token */
	public static final String LOGIN_KEY = "CHANGE_ME_32_BYTE_ENCRYPTION_KEY";

	public final Map<String, User> users = new ConcurrentHashMap<>();
	/** the settings the notice hands out (an area may change them in its install) */
	public int talkPageSize = 20, marketPageSize = 20, messagePoint = 10, talkEventPoint = 100, joinPoint = 100;
	public String adList = "adlib";
	/** the newest app version the notice announces; 0: the version the asking app has */
	public int latestVersion;
	private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
	/** handlers by path, for requests that carry no action (the ad library's) */
	private final Map<String, Handler> paths = new ConcurrentHashMap<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1001);
	private final SecureRandom random = new SecureRandom();
	private static byte[] placeholder;

	/** several areas may answer one action (report): the later handler goes first, a null reply passes the call on */
	public void register(String action, Handler h) {
		Handler before = handlers.get(action);
		handlers.put(action, before == null ? h : c -> {
			String r = h.handle(c);
			return r != null ? r : before.handle(c);
		});
	}

	public void registerPath(String path, Handler h) {
		paths.put(path, h);
	}

	public User findUser(String id) {
		return id == null ? null : users.get(id);
	}

	public User findByDevice(String deviceId) {
		for (User u : users.values())
			if (u.deviceId != null && u.deviceId.equals(deviceId))
				return u;
		return null;
	}

	public User newUser(String deviceId) {
		User u = new User();
		u.id = String.valueOf(nextId.getAndIncrement());
		u.deviceId = deviceId;
		u.token = newToken();
		users.put(u.id, u);
		return u;
	}

	public String newToken() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public void putImage(String kind, String name, byte[] png) {
		images.put(kind + "/" + name, png);
	}

	public byte[] getImage(String kind, String name) {
		return images.get(kind + "/" + name);
	}

	public static String decrypt(String key, String v) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		String s = v.trim().replace('+', '-').replace('/', '_').replace("=", "");
		return new String(c.doFinal(Base64.getUrlDecoder().decode(s)), StandardCharsets.UTF_8);
	}

	public static String encrypt(String key, String json) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(c.doFinal(json.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("^/+", "").replaceAll("/+", "/");
			if (path.startsWith("img/")) {
				String[] p = path.split("/", 3);
				byte[] png = p.length == 3 ? getImage(p[1], URLDecoder.decode(p[2], "UTF-8")) : null;
				reply(ex, 200, "image/png", png != null ? png : placeholderPng());
				return;
			}
			Call c = readCall(ex);
			if (path.startsWith("webview/")) {
				reply(ex, 200, "text/html; charset=utf-8", Pages.page(this, path.substring(8), c).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (c.json == null) {
				reply(ex, 200, "text/plain; charset=utf-8", "{\"result\":\"fail\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String action = c.json.optString("action", null);
			Handler h = paths.containsKey(path) ? paths.get(path) : action == null ? null : handlers.get(action);
			if (h == null) {
				System.err.println("stub server: no handler for " + path + " " + c.json + " " + c.fields.keySet());
				reply(ex, 404, "text/plain", "unknown action".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body = h.handle(c);
			reply(ex, 200, "text/plain; charset=utf-8", (body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** query + urlencoded or multipart form, then "v" decrypted with the user's token (by "t") or, for login, the login key */
	private Call readCall(HttpExchange ex) throws Exception {
		Call c = new Call();
		parseQuery(ex.getRequestURI().getRawQuery(), c.fields);
		InputStream in = ex.getRequestBody();
		byte[] body = in.readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			Multipart.parse(body, type, c);
		} else if (body.length > 0) {
			parseQuery(new String(body, StandardCharsets.UTF_8), c.fields);
		}
		String v = c.fields.get("v");
		String t = c.fields.get("t");
		if (v == null) {
			c.json = new JSONObject(c.fields);
			return c;
		}
		// login is read with the fixed key, every other action with its user's token only
		c.user = findUser(t);
		try {
			c.json = new JSONObject(decrypt(c.user != null ? c.user.token : LOGIN_KEY, v));
			if ((c.user == null) != "login".equals(c.json.optString("action")))
				c.json = null;
		} catch (Exception e) {
			c.json = null; // refused: handle answers a failure
		}
		return c;
	}

	static void parseQuery(String q, Map<String, String> into) throws Exception {
		if (q == null || q.isEmpty())
			return;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0)
				into.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	/** a plain grey square */
	public static synchronized byte[] placeholderPng() throws Exception {
		if (placeholder == null) {
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 96; x++)
				for (int y = 0; y < 96; y++)
					img.setRGB(x, y, 0xCCCCCC);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			placeholder = out.toByteArray();
		}
		return placeholder;
	}
}
