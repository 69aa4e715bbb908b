/*
 * Holds the chat client's settings as public static mutable fields: server base URLs, page sizes
 * for talk and market lists, a coordinate pair, image URL prefixes, point amounts and one display
 * flag.
 */
package kr.co.brabevex.chat;

public class ChatConfig 
{
	//채팅 client 관련 설정 
	static public String chatUrl = "http://chat.example/";
	static public String mobileUrl = "http://m.example/";
	static public String mobileWebUrl = "http://m.example/";
	static public String memoUrl = "http://memo.example/";
	static public int talkPageSize = 100;
	static public int marketPageSize = 100;
	/**
	 * Both coordinates start at -1; since they are non-final, any code can overwrite them at
	 * runtime.
	 */
	static public double latitude = -1;
	static public double longitude = -1;
	static public String profileImageUrl = "";
	static public String talkImageUrl = "";
	static public String marketImageUrl = "";
	static public String chatImageUrl = "";
	
	static public int messagePoint = 90;
	static public int talkEventPoint = 100;
	
	//채팅 client 관련 설정 끝	
	
	static public boolean showExtraPayment = false;
	
	
}
