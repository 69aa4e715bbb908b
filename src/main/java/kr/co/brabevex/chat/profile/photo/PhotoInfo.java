/*
 * Holds a user's profile photo state: buildPhotoUrl names the photo by the Base64 of the user id,
 * minus line breaks, and appends photoDate to form its URL.
 */
package kr.co.brabevex.chat.profile.photo;

import android.util.Base64;

import kr.co.brabevex.chat.ChatConfig;

public class PhotoInfo {
	
	public boolean hasNewPhoto = false;
	public String photoName = "";
	public String photoUrl = "";
	
	public void buildPhotoUrl(String userId, String photoDate) {
		this.hasNewPhoto = false;
		this.photoName = Base64.encodeToString(userId.getBytes(), Base64.DEFAULT).replace("\n", "");
		this.photoUrl = ChatConfig.profileImageUrl+this.photoName+"&photoDate="+photoDate;
	}

}
