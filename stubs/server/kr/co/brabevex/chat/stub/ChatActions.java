// Stand-in backend (tests only): the chat screen's actions -- report (actionType chat: the chat log) and
// 050num set/unset (a one-time number for the phone call). Each install starts the chat and file servers
// with no members or files left from before (StubServers installs every area on start and reset).
package kr.co.brabevex.chat.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ChatActions {
	/** the chat reports received since the last install */
	public static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static void install(Backend b) {
		ChatServer.reset();
		FileServer.reset();
		reports.clear();
		final Map<String, String> numbers = new ConcurrentHashMap<String, String>();
		b.register("report", c -> {
			if (!"chat".equals(c.json.optString("actionType")))
				return MemoActions.report(c);
			reports.add(c.json);
			return "{\"result\":\"success\"}";
		});
		b.register("050num", c -> {
			String type = c.json.optString("actionType");
			if (c.user == null)
				return "{\"result\":\"fail\"}";
			if (type.equals("set")) {
				String number = String.format("050%08d", Math.abs(c.user.id.hashCode()) % 100000000);
				numbers.put(c.user.id, number);
				return new JSONObject().put("result", "success").put("number", number).toString();
			}
			if (type.equals("unset")) {
				numbers.remove(c.user.id);
				return "{\"result\":\"success\"}";
			}
			return null;
		});
	}
}
