// Stand-in backend (tests only): the talk board of the app's server -- talk list/write/delete/myTalk
// and report talk. Posts live in memory; pictures are served at the talk prefix (img/talk/<id>).
package kr.co.brabevex.chat.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkActions {
	/** one post as the server keeps it (talk: showProfilePhoto; market, whose board shares it: category) */
	public static class Post {
		public int id;
		public String userId, content, showProfilePhoto, category, regDate;
		public double latitude, longitude;
		public boolean hasPhoto;

		/** u's post at the request's position, dated now */
		Post(int id, User u, String content, Call c) {
			this.id = id;
			this.userId = u.id;
			this.content = content;
			this.latitude = c.json.optDouble("latitude", -1);
			this.longitude = c.json.optDouble("longitude", -1);
			this.regDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}
	}

	/** the posts (oldest first) and reports since the last install */
	public static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
	public static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private static int nextId;

	public static void install(final Backend b) {
		posts.clear();
		reports.clear();
		nextId = 1;
		b.register("talk", c -> {
			User u = c.user;
			if (u == null)
				return fail("로그인 되지 않았습니다.");
			String type = c.json.optString("actionType");
			synchronized (posts) {
				if (type.equals("list"))
					return list(b, c, u);
				if (type.equals("write"))
					return write(b, c, u);
				if (type.equals("myTalk")) {
					String content = "";
					for (Post p : posts)
						if (p.userId.equals(u.id))
							content = p.content;
					return new JSONObject().put("result", "success").put("content", content).toString();
				}
				if (type.equals("delete"))
					return delete(posts, c.json.optString("talkid"), u, "본인이 쓴 토크만 삭제할 수 있습니다.", "이미 삭제된 토크입니다.");
			}
			return fail("잘못된 요청입니다.");
		});
		registerReport(b, "talk", reports);
	}

	/** deletes u's own post of that id; notOwn and gone are the failures' messages */
	static String delete(List<Post> posts, String id, User u, String notOwn, String gone) throws Exception {
		for (Post p : posts)
			if (String.valueOf(p.id).equals(id)) {
				if (!p.userId.equals(u.id))
					return fail(notOwn);
				posts.remove(p);
				return "{\"result\":\"success\"}";
			}
		return fail(gone);
	}

	/** report with actionType board: kept in reports */
	static void registerReport(Backend b, String board, List<JSONObject> reports) {
		b.register("report", c -> {
			if (!board.equals(c.json.optString("actionType")))
				return null;
			reports.add(c.json);
			return "{\"result\":\"신고가 접수되었습니다.\"}";
		});
	}

	private static String list(Backend b, Call c, User u) throws Exception {
		String category = c.json.optString("category", "all");
		int lastId = c.json.optInt("lastId", 0), size = c.json.optInt("pageSize", b.talkPageSize);
		double lat = c.json.optDouble("latitude", -1), lon = c.json.optDouble("longitude", -1);
		double limit = category.endsWith("km") ? Double.parseDouble(category.replace("km", "")) : -1;
		JSONArray list = new JSONArray();
		for (int i = posts.size() - 1; i >= 0 && list.length() < size; i--) {
			Post p = posts.get(i);
			double km = km(lat, lon, p.latitude, p.longitude);
			if ((lastId > 0 && p.id >= lastId) || (category.equals("my") && !p.userId.equals(u.id))
					|| (limit > 0 && (km < 0 || km > limit)) || b.findUser(p.userId) == null)
				continue;
			User w = b.findUser(p.userId);
			list.put(new JSONObject().put("id", String.valueOf(p.id)).put("userid", p.userId)
					.put("photoStatus", p.hasPhoto ? "Y" : "N")
					.put("usesProfilePhoto", w.photo != null ? "Y" : "N").put("showProfilePhoto", p.showProfilePhoto)
					.put("profilePhotoApproved", "Y".equals(w.photoStatus) ? "Y" : "N").put("photoDate", w.photoDate)
					.put("content", p.content).put("nickname", w.nickname).put("sex", w.sex).put("age", w.age)
					.put("distance", String.format(Locale.US, "%.1f", Math.max(km, 0))).put("regDate", p.regDate));
		}
		return new JSONObject().put("result", "success").put("list", list).toString();
	}

	private static String write(Backend b, Call c, User u) throws Exception {
		String content = c.json.optString("content").replace("''", "'");
		if (content.trim().isEmpty() || content.length() > 200)
			return fail("내용의 길이는 1~200자 입니다.");
		Post p = new Post(nextId++, u, content, c);
		p.showProfilePhoto = c.json.optString("showProfilePhoto", "N");
		for (String field : c.files.keySet())
			if (field.startsWith("photo") && !p.hasPhoto) {
				p.hasPhoto = true;
				b.putImage("talk", String.valueOf(p.id), c.files.get(field));
				b.putImage("talk", p.id + "&type=thumbNail", c.files.get(field));
			}
		// the talk event: the first talk earns its points
		boolean first = true;
		for (Post q : posts)
			first &= !q.userId.equals(u.id);
		if (first)
			u.point += b.talkEventPoint;
		posts.add(p);
		return new JSONObject().put("result", "success").put("point", u.point).toString();
	}

	static String fail(String msg) throws Exception {
		return new JSONObject().put("result", "fail").put("msg", msg).toString();
	}

	/** great-circle distance in km, -1 when a position is unknown */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		if (lat1 <= 0 || lon1 <= 0 || lat2 <= 0 || lon2 <= 0)
			return -1;
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
