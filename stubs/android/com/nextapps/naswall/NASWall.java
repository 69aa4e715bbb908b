package com.nextapps.naswall;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the NAS offerwall SDK (free points for taking part in ads). It shows the offerwall
 * for the given user as a dialog with no offers.
 */
public class NASWall {
	public static void open(Activity activity, String userId) {
		new AlertDialog.Builder(activity).setTitle("무료충전소").setMessage("참여할 수 있는 광고가 없습니다.")
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
