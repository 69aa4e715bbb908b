// Stand-in backend (tests only): stands in for the ad network behind the bundled ad library
// (com.rentanix.adlib). Answers the banner and interstitial requests at AdPlatformConfig's URLs
// (pointed here by StubServers.pointApp) in the form ExAdManager parses; the network has no house ads,
// so a house-ad request ("house"=Y) gets a no-fill.
package kr.co.brabevex.chat.stub;

import org.json.JSONObject;

public class AdActions {
	public static void install(Backend b) {
		b.registerPath("adlib/banner", c -> answer(c, "banner"));
		b.registerPath("adlib/interstitial", c -> answer(c, "interstitial"));
	}

	private static String answer(Call c, String kind) throws Exception {
		JSONObject data = new JSONObject().put("interval", 60);
		String key = c.fields.get("key");
		if (key == null || c.fields.get("adid") == null || "Y".equals(c.fields.get("house")))
			return new JSONObject().put("result", "0").put("data", data.put("count", 0)).toString();
		String size = c.fields.containsKey("width") ? " " + c.fields.get("width") + "x" + c.fields.get("height") : "";
		String adm = "<html><body><a href=\"https://ad.example/click?key=" + key + "\">stub " + kind + " ad"
				+ size + " for " + c.fields.get("pkg") + "</a></body></html>";
		data.put("count", 1).put("ad", new JSONObject().put("adm", adm));
		return new JSONObject().put("result", "0").put("data", data).toString();
	}
}
