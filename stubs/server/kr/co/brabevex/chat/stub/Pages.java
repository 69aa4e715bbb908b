// Stand-in backend (tests only): the small web pages the app's WebViews load (webview/<x>.php).
package kr.co.brabevex.chat.stub;

class Pages {
	static String page(Backend b, String name, Call c) {
		String title;
		switch (name.replace(".php", "")) {
			case "more": title = "더보기"; break;
			case "information": title = "이용안내 " + c.fields.getOrDefault("view", ""); break;
			case "chargeNotice": title = "충전 안내"; break;
			case "talkNotice": title = "토크 이용 안내"; break;
			case "marketNotice": title = "장터 이용 안내"; break;
			case "gift": title = "선물하기"; break;
			default: title = name;
		}
		User u = b.findUser(c.fields.get("userid"));
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body><h3>").append(title).append("</h3>");
		if (u != null)
			sb.append("<p>").append(u.nickname.isEmpty() ? u.id : u.nickname).append(" : ").append(u.point).append("P</p>");
		if (name.startsWith("gift")) // MoreActivity's bridge: "giftok" sends the gift, any other message closes
			sb.append("<button onclick=\"HybridApp.setMessage('giftok')\">선물하기</button>")
					.append("<button onclick=\"HybridApp.setMessage('cancel')\">닫기</button>");
		return sb.append("</body></html>").toString();
	}
}
