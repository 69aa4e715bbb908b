// Stand-in backend (tests only): the memo server behind ChatConfig.memoUrl -- action chat (send, sendPhoto,
// receive, delete, deleteAll), report chatting, and around (the users near a position, nearest first).
// Memos wait in the receiver's User.memos queue until its receive empties it.
package kr.co.brabevex.chat.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemoActions {
	/** the conversation reports (actionType chatting) received since the last install */
	public static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static void install(final Backend b) {
		reports.clear();
		final AtomicInteger photoNo = new AtomicInteger(1);
		b.register("chat", c -> {
			String type = c.json.optString("actionType");
			if (c.user == null)
				return type.equals("receive") ? "" : "{\"result\":\"fail\",\"msg\":\"로그인 되지 않았습니다.\"}";
			if (type.equals("receive")) {
				synchronized (c.user.memos) {
					if (c.user.memos.isEmpty())
						return "";
					JSONArray a = new JSONArray(c.user.memos);
					c.user.memos.clear();
					return a.toString();
				}
			}
			if (type.equals("delete") || type.equals("deleteAll")) {
				// each partner's app wipes the conversation when it fetches this entry
				for (String id : c.json.optString("targetid").split("///")) {
					User partner = b.findUser(id);
					if (partner != null)
						partner.memos.add(new JSONObject().put("msgType", "delete").put("userid", c.user.id));
				}
				return "success";
			}
			if (!type.equals("send") && !type.equals("sendPhoto"))
				return "{\"result\":\"fail\"}";
			User target = b.findUser(c.json.optString("targetid"));
			JSONObject r = new JSONObject();
			if (target == null) {
				r.put("result", "close");
			} else if (c.user.point < b.messagePoint) {
				r.put("result", "charge");
			} else {
				String msg = text(c.json, "msg");
				if (type.equals("sendPhoto")) {
					byte[] png = c.files.get("uploadedfile");
					if (png == null)
						return "{\"result\":\"fail\",\"msg\":\"사진이 없습니다.\"}";
					// the app shows it at the chat prefix + Base64(name), with "&type=thumbNail" for the bubble
					msg = "p" + c.user.id + "_" + photoNo.getAndIncrement() + ".png";
					String key = Base64.getEncoder().encodeToString(msg.getBytes(StandardCharsets.UTF_8));
					b.putImage("chat", key, png);
					b.putImage("chat", key + "&type=thumbNail", png);
					r.put("photo", msg);
				}
				c.user.point -= b.messagePoint;
				JSONObject m = new JSONObject();
				m.put("userid", c.user.id);
				m.put("nickname", text(c.json, "nickname"));
				m.put("sex", c.json.optString("sex"));
				m.put("birthYear", c.json.optString("birthYear"));
				m.put("targetid", target.id);
				m.put("targetNickname", text(c.json, "targetNickname"));
				m.put("targetSex", c.json.optString("targetSex"));
				m.put("targetBirthYear", c.json.optString("targetBirthYear"));
				m.put("distance", c.json.optString("distance"));
				m.put("msgType", c.json.optString("msgType"));
				m.put("msg", msg);
				m.put("regDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				target.memos.add(m);
				r.put("result", "success");
			}
			r.put("point", c.user.point);
			return r.toString();
		});
		b.register("report", MemoActions::report);
		b.register("around", c -> {
			final double lat = c.json.optDouble("latitude", -1), lon = c.json.optDouble("longitude", -1);
			List<User> near = new ArrayList<User>();
			for (User u : b.users.values())
				if (u.latitude != -1 && (c.user == null || !u.id.equals(c.user.id)))
					near.add(u);
			near.sort((x, y) -> Double.compare(km(lat, lon, x), km(lat, lon, y)));
			JSONArray list = new JSONArray();
			for (User u : near) {
				list.put(new JSONObject().put("userid", u.id).put("nickname", u.nickname)
						.put("sex", u.sex.equals("남") || u.sex.equals("M") ? "M" : "F").put("age", u.age)
						.put("distance", String.format(Locale.US, "%.1f", km(lat, lon, u))));
			}
			return new JSONObject().put("result", "success").put("list", list).toString();
		});
	}

	/** report chatting (ChatActions hands over the report actions that are not its own) */
	static String report(Call c) {
		if (!"chatting".equals(c.json.optString("actionType")))
			return null;
		reports.add(c.json);
		return "{\"result\":\"신고가 접수되었습니다.\"}";
	}

	/** a text field as the app sends it: URL-encoded, quotes doubled */
	private static String text(JSONObject json, String key) throws Exception {
		return URLDecoder.decode(json.optString(key), "UTF-8").replace("''", "'");
	}

	/** great-circle distance in km */
	private static double km(double lat, double lon, User u) {
		double dLat = Math.toRadians(u.latitude - lat), dLon = Math.toRadians(u.longitude - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(u.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
