package kr.co.brabevex.chat.market.model;

/**
 * One market post as the list reply gives it.
 */
public class Market {
	/**
	 * Every field keeps its default when the reply lacks it, so a sparse row still shows; distance
	 * defaults to "0".
	 */
	public String id = "";
	public String userId = "";
	public String nickname = "";
	/** "남" or "여" */
	public String sex = "";
	public String age = "";
	public String category = "";
	public String content = "";
	/** the picture's name under the market picture prefix; empty when the post has none */
	public String photo = "";
	/** km, parses as a double */
	public String distance = "0";
	/** the elapsed time since the post */
	public String time = "";
}
