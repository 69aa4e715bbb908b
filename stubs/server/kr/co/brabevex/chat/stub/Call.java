// Stand-in backend (tests only): one request as the handlers see it.
package kr.co.brabevex.chat.stub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Call {
	/** the decrypted "v" (for notice: the plain fields) */
	public JSONObject json;
	/** the user named by "t"; null for notice and login */
	public User user;
	/** form fields and query parameters */
	public final Map<String, String> fields = new HashMap<>();
	/** uploaded files by form field name, and their file names */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, String> fileNames = new HashMap<>();
}
