// Stand-in backend (tests only): the market board of the app's server -- market list/write/delete/
// myTalk and report market. Posts live in memory; pictures are served at the market prefix
// (img/market/<id>).
package kr.co.brabevex.chat.stub;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import kr.co.brabevex.chat.stub.TalkActions.Post;

public class MarketActions {
	/** the posts (oldest first) and reports since the last install */
	public static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
	public static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private static int nextId;

	public static void install(final Backend b) {
		posts.clear();
		reports.clear();
		nextId = 1;
		b.register("market", c -> {
			User u = c.user;
			if (u == null)
				return TalkActions.fail("로그인 되지 않았습니다.");
			String type = c.json.optString("actionType");
			String category = c.json.optString("category", "all");
			synchronized (posts) {
				if (type.equals("list"))
					return list(b, c, category);
				if (type.equals("write"))
					return write(b, c, u, category);
				if (type.equals("myTalk")) {
					Post last = null;
					for (Post p : posts)
						if (p.userId.equals(u.id) && p.category.equals(category))
							last = p;
					if (last == null)
						return "{\"result\":\"none\"}";
					return new JSONObject().put("result", "success").put("category", last.category).put("content", last.content).toString();
				}
				if (type.equals("delete"))
					return TalkActions.delete(posts, c.json.optString("marketid"), u, "본인이 쓴 글만 삭제할 수 있습니다.", "이미 삭제된 글입니다.");
			}
			return TalkActions.fail("잘못된 요청입니다.");
		});
		TalkActions.registerReport(b, "market", reports);
	}

	private static String list(Backend b, Call c, String category) throws Exception {
		int offset = c.json.optInt("offset", 0), size = c.json.optInt("pageSize", b.marketPageSize);
		double lat = c.json.optDouble("latitude", -1), lon = c.json.optDouble("longitude", -1);
		JSONArray list = new JSONArray();
		int skipped = 0;
		for (int i = posts.size() - 1; i >= 0 && list.length() < size; i--) {
			Post p = posts.get(i);
			User w = b.findUser(p.userId);
			if ((!category.equals("all") && !p.category.equals(category)) || w == null || skipped++ < offset)
				continue;
			double km = TalkActions.km(lat, lon, p.latitude, p.longitude);
			list.put(new JSONObject().put("id", String.valueOf(p.id)).put("userid", p.userId)
					.put("nickname", w.nickname).put("sex", w.sex).put("age", w.age).put("category", p.category)
					.put("content", p.content).put("photo", p.hasPhoto ? String.valueOf(p.id) : "")
					.put("distance", String.format(Locale.US, "%.1f", Math.max(km, 0))).put("regDate", p.regDate));
		}
		return new JSONObject().put("result", "success").put("list", list).toString();
	}

	/** the reply's result is shown as a toast; close false keeps the write screen open */
	private static String write(Backend b, Call c, User u, String category) throws Exception {
		String content = URLDecoder.decode(c.json.optString("content"), "UTF-8").replace("''", "'");
		if (content.trim().isEmpty() || content.length() > 200)
			return new JSONObject().put("result", "내용의 길이는 1~200자 입니다.").put("close", false).toString();
		Post p = new Post(nextId++, u, content, c);
		p.category = category;
		byte[] photo = c.files.get("uploadedfile");
		if (photo != null && photo.length > 0) {
			p.hasPhoto = true;
			b.putImage("market", String.valueOf(p.id), photo);
		}
		posts.add(p);
		return new JSONObject().put("result", "등록되었습니다.").put("point", u.point).toString();
	}
}
