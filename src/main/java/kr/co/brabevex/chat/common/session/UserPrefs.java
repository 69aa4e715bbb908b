/*
 * Typed getters and setters over one private preferences file, one key per setting. Each
 * getInstance call builds a fresh wrapper around the given context. Missing values fall back to
 * defaults: strings are "" except the two categories, which are "all"; ints are 0; Agreed is
 * false; sound, vibration and push are true. Writes go through apply.
 */
package kr.co.brabevex.chat.common.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's account and settings, kept in SharedPreferences.
 * Screens get it from field initialisers, before they have a base context, so the
 * preferences are opened on first use.
 */
public class UserPrefs {
	/**
	 * Every wrapper opens this same file, so a value written through one instance is read back
	 * through any other.
	 */
	private static final String NAME = "user_prefs";

	private final Context context;
	private SharedPreferences prefs;

	private UserPrefs(Context context) {
		this.context = context;
	}

	public static UserPrefs getInstance(Context context) {
		// No instance is cached. Construction only stores the context, so creating wrappers freely
		// costs nothing until first use.
		return new UserPrefs(context);
	}

	private SharedPreferences prefs() {
		if (prefs == null) {
			// The application context is resolved only here. A wrapper made in a field initialiser
			// therefore works, provided its first read or write comes after the screen's context
			// is attached.
			prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	private String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	private void putString(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after a set already sees the new value.
		prefs().edit().putString(key, value).apply();
	}

	private int getInt(String key) {
		// Every int setting reads 0 when it was never written, for example Age before a profile
		// exists.
		return prefs().getInt(key, 0);
	}

	private void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	private boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	private void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	/**
	 * The string settings read "" when unset, so callers test for emptiness rather than null.
	 */
	public String getUserId() { return getString("UserId", ""); }
	public void setUserId(String value) { putString("UserId", value); }

	public String getToken() { return getString("Token", ""); }
	public void setToken(String value) { putString("Token", value); }

	public String getNickname() { return getString("Nickname", ""); }
	public void setNickname(String value) { putString("Nickname", value); }

	public String getIntro() { return getString("Intro", ""); }
	public void setIntro(String value) { putString("Intro", value); }

	public String getMobile() { return getString("Mobile", ""); }
	public void setMobile(String value) { putString("Mobile", value); }

	/** "남" or "여"; "" before the profile is made. */
	public String getSex() { return getString("Sex", ""); }
	public void setSex(String value) { putString("Sex", value); }

	public String getChatNotice() { return getString("ChatNotice", ""); }
	public void setChatNotice(String value) { putString("ChatNotice", value); }

	public String getChatNoticeUrl() { return getString("ChatNoticeUrl", ""); }
	public void setChatNoticeUrl(String value) { putString("ChatNoticeUrl", value); }

	/**
	 * Both category filters start at "all" until the user picks one.
	 */
	public String getTalkCategory() { return getString("TalkCategory", "all"); }
	public void setTalkCategory(String value) { putString("TalkCategory", value); }

	public String getMarketCategory() { return getString("MarketCategory", "all"); }
	public void setMarketCategory(String value) { putString("MarketCategory", value); }

	public int getAge() { return getInt("Age"); }
	public void setAge(int value) { putInt("Age", value); }

	public int getChatLocalPosition() { return getInt("ChatLocalPosition"); }
	public void setChatLocalPosition(int value) { putInt("ChatLocalPosition", value); }

	/**
	 * The chat and message targets are only written through this class.
	 */
	public void setChatTarget(int value) { putInt("ChatTarget", value); }

	public void setMessageTarget(int value) { putInt("MessageTarget", value); }

	/**
	 * Stays false until agreement is stored; DeviceUtils.isAgreedAndPermitted requires it.
	 */
	public boolean isAgreed() { return getBoolean("Agreed", false); }
	public void setAgreed(boolean value) { putBoolean("Agreed", value); }

	/**
	 * The sound, vibration and push toggles default to on, so a fresh install or a cleared file
	 * has all three enabled.
	 */
	public boolean isSoundEnabled() { return getBoolean("SoundEnabled", true); }
	public void setSoundEnabled(boolean value) { putBoolean("SoundEnabled", value); }

	public boolean isVibeEnabled() { return getBoolean("VibeEnabled", true); }
	public void setVibeEnabled(boolean value) { putBoolean("VibeEnabled", value); }

	public boolean isPushEnabled() { return getBoolean("PushEnabled", true); }
	public void setPushEnabled(boolean value) { putBoolean("PushEnabled", value); }

	/** Withdrawal: forgets the account, so the next start agrees and logs in afresh. */
	public void clear() {
		// Removing every key sends each getter back to its default: Agreed false, categories
		// "all", toggles true, strings "", ints 0.
		prefs().edit().clear().apply();
	}
}
