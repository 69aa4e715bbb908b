// Stand-in backend (tests only): one account as the stand-in server keeps it in memory.
package kr.co.brabevex.chat.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class User {
	public String id, token, deviceId, regId = "";
	public String nickname = "", intro = "", sex = "";
	public int age, point;
	public double latitude = -1, longitude = -1;
	public byte[] photo;
	/** set while the account is suspended (login answers status "noe" and this as xdate) */
	public Date suspendedUntil;
	/** "N" none, "C" being checked, "Y" approved */
	public String photoStatus = "N";
	/** when the profile photo was uploaded: part of its address */
	public String photoDate = "";
	/** the receive queue of memos */
	public final List<JSONObject> memos = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final Set<String> blocked = Collections.synchronizedSet(new HashSet<String>());
}
