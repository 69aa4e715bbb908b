// Stand-in backend (tests only): the notice and login actions of the app's server.
package kr.co.brabevex.chat.stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CoreActions {
	public static void install(final Backend b) {
		b.register("notice", c -> {
			String base = StubServers.baseUrl();
			JSONObject r = new JSONObject();
			r.put("talkCnt", b.talkPageSize);
			r.put("marketCnt", b.marketPageSize);
			r.put("profileImgUrl", base + "img/profile/");
			r.put("talkImgUrl", base + "img/talk/");
			r.put("marketImgUrl", base + "img/market/");
			r.put("chatImgUrl", base + "img/chat/");
			r.put("messagePoint", b.messagePoint);
			r.put("talkEventPoint", b.talkEventPoint);
			r.put("adList", b.adList);
			r.put("chatNoti", "욕설과 음란한 대화는 이용이 제한됩니다.");
			r.put("chatUrl", base + "webview/information.php?view=chat&app=" + c.json.optString("app"));
			r.put("version", b.latestVersion > 0 ? b.latestVersion : c.json.optInt("version"));
			r.put("isAgreeDefault", false);
			// banned words: whole words only, never an empty match
			r.put("pattern", "(씨발|시발|개새끼|병신|fuck)");
			return r.toString();
		});
		b.register("login", c -> {
			String deviceId = c.json.optString("deviceId");
			User u = b.findByDevice(deviceId);
			if (u == null) {
				u = b.newUser(deviceId);
				u.point = b.joinPoint;
			}
			if (c.fields.containsKey("regId"))
				u.regId = c.fields.get("regId");
			if (c.json.optDouble("latitude", -1) != -1) {
				u.latitude = c.json.optDouble("latitude");
				u.longitude = c.json.optDouble("longitude");
			}
			JSONObject r = new JSONObject();
			r.put("userid", u.id);
			r.put("token", u.token);
			r.put("point", u.point);
			r.put("server", "127.0.0.1");
			r.put("fileServer", "127.0.0.1");
			r.put("status", u.suspendedUntil == null ? "ok" : "noe");
			r.put("xdate", u.suspendedUntil == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(u.suspendedUntil));
			if (!u.nickname.isEmpty()) {
				r.put("nickname", u.nickname);
				r.put("intro", u.intro);
			}
			return r.toString();
		});
	}
}
