package kr.co.brabevex.chat.talk.model;

import kr.co.brabevex.chat.ChatConfig;

/**
 * One talk post as the list reply gives it. The "Y"/"N" flags and photoStatus ("Y", "C", "N") are
 * compared as text by TalkAdapter.
 */
public class Talk {
	public String id = "";
	public String photoStatus = "N";
	public String usesProfilePhoto = "N";
	public String showProfilePhoto = "N";
	public String profilePhotoApproved = "N";
	public String userId = "";
	public String profilePhotoKey = "";
	public String content = "";
	public String nickname = "";
	/** sex and age as shown, e.g. "남25세" */
	public String subInfo = "";
	/** the elapsed time since the post */
	public String infoPrefix = "";
	/** km, parses as a double */
	public String distance = "0";

	/** the post's picture: the talk picture prefix from the notice, then the post id */
	public String getPhotoUrl() {
		// The id is appended as it stands, with no separator.
		return ChatConfig.talkImageUrl + this.id;
	}

	public String getSex() {
		// The first character of subInfo, e.g. "남" from "남25세"; empty text when subInfo is empty.
		return this.subInfo.length() > 0 ? this.subInfo.substring(0, 1) : "";
	}

	public String getAge() {
		// Every non-digit is dropped: "남25세" gives "25"; no digits give empty text.
		return this.subInfo.replaceAll("[^0-9]", "");
	}
}
