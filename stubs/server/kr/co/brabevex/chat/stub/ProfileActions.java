// Stand-in backend (tests only): the profile, more-tab and charge actions of the app's server:
// profile photoCheck/modify, sexCheck, point, withdraw, googlePay.
package kr.co.brabevex.chat.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ProfileActions {
	static final long WEEK = 7L * 24 * 3600 * 1000;

	public static void install(final Backend b) {
		final Map<String, Long> sexChanged = new ConcurrentHashMap<>();
		final Set<String> paid = ConcurrentHashMap.newKeySet();

		b.register("profile", c -> {
			User u = c.user;
			if (u == null)
				return fail("로그인 정보가 없습니다.");
			JSONObject r = new JSONObject().put("result", "success");
			if (c.json.optString("actionType").equals("photoCheck")) {
				User who = b.findUser(c.json.optString("userid"));
				if (who == null)
					return fail("없는 회원입니다.");
				r.put("photoYN", who.photo == null ? "N" : "Y");
				r.put("photoConfirmYN", "Y".equals(who.photoStatus) ? "Y" : "N");
				r.put("photoDate", who.photoDate);
				return r.toString();
			}
			if (!c.json.optString("actionType").equals("modify"))
				return fail("잘못된 요청입니다.");
			String nickname = dec(c.json.optString("nickname"));
			String sex = dec(c.json.optString("sex")).equals("F") ? "여" : "남";
			if (!sex.equals(u.sex))
				sexChanged.put(u.id, System.currentTimeMillis());
			int birthYear = Integer.parseInt(dec(c.json.optString("birthYear", "0")));
			u.nickname = nickname;
			u.sex = sex;
			u.age = Calendar.getInstance().get(Calendar.YEAR) - birthYear + 1;
			u.intro = dec(c.json.optString("intro"));
			byte[] photo = c.files.get("photo");
			if (photo != null && photo.length > 0) {
				u.photo = photo;
				u.photoStatus = "C";
				String date = String.valueOf(System.currentTimeMillis());
				u.photoDate = date;
				b.putImage("profile", u.id, photo);
				// the address PhotoInfo builds: the profile prefix, the id in Base64, then the date
				String name = Base64.getEncoder().encodeToString(u.id.getBytes(StandardCharsets.UTF_8));
				b.putImage("profile", name + "&photoDate=" + date + "&type=thumbNail", photo);
			}
			r.put("nickname", u.nickname).put("sex", u.sex).put("birthYear", birthYear).put("intro", u.intro);
			return r.toString();
		});

		// a sex chosen within the last week stays: the answer is that sex (M or F) with the rule
		b.register("sexCheck", c -> {
			User u = c.user;
			if (u == null)
				return fail("로그인 정보가 없습니다.");
			Long at = sexChanged.get(u.id);
			JSONObject r = new JSONObject();
			if (at != null && System.currentTimeMillis() - at < WEEK && !u.sex.isEmpty()) {
				r.put("result", u.sex.equals("여") ? "F" : "M");
				r.put("msg", "성별 변경은 일주일에 한번만 가능합니다.");
			} else {
				r.put("result", "success");
			}
			return r.toString();
		});

		b.register("point", c -> {
			if (c.user == null)
				return fail("로그인 정보가 없습니다.");
			return new JSONObject().put("result", "success").put("point", c.user.point).toString();
		});

		b.register("withdraw", c -> {
			if (c.user == null)
				return new JSONObject().put("result", "fail").put("errorMsg", "로그인 정보가 없습니다.").toString();
			b.users.remove(c.user.id);
			return new JSONObject().put("result", "success").toString();
		});

		// the store's purchase data: credits the product's points once per purchase token
		b.register("googlePay", c -> {
			String signature = c.fields.get("signature");
			if (c.user == null || signature == null || signature.isEmpty())
				return "fail";
			JSONObject pay = new JSONObject(c.json.optString("payInfo", "{}"));
			String sku = pay.optString("productId");
			if (!sku.matches("point_(1000|5000|10000|30000)") || pay.optInt("purchaseState", -1) != 0)
				return "fail";
			if (!paid.add(pay.optString("purchaseToken")))
				return "duplicate";
			c.user.point += Integer.parseInt(sku.substring(6));
			return "success";
		});
	}

	static String dec(String s) throws Exception {
		return URLDecoder.decode(s, "UTF-8");
	}

	static String fail(String msg) throws Exception {
		return new JSONObject().put("result", "fail").put("msg", msg).toString();
	}
}
