package com.tnkfactory.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the Tnk offerwall SDK (free points for installing advertised apps). It keeps the user
 * name and shows the offerwall as a dialog with no offers.
 */
public class TnkSession {
	private static String userName;

	public static void setUserName(Context context, String name) {
		userName = name;
	}

	public static void showAdList(Activity activity, String title) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage("참여할 수 있는 광고가 없습니다.")
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
