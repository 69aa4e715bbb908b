package kr.co.brabevex.chat.ui;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;

/**
 * The first-start screen: the terms with an agree button. Agreeing stores the agreement, asks for the
 * runtime permissions the app uses, then starts MainActivity again.
 */
public class PermissionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);
		findViewById(R.id.agree).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The agreement is stored before the prompt, so it holds whatever the permission
				// answers are.
				UserPrefs.getInstance(PermissionActivity.this).setAgreed(true);
				// Below M, permissions are granted at install, so the app goes straight on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && missingPermissions().length > 0) {
					requestPermissions(missingPermissions(), 1);
				} else {
					startMain();
				}
			}
		});
	}

	// the runtime permissions the app uses that are not granted yet
	private String[] missingPermissions() {
		ArrayList<String> missing = new ArrayList<String>();
		for (String p : DeviceUtils.PERMISSIONS) {
			if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		return missing.toArray(new String[0]);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// MainActivity starts whatever was granted or denied, and the request code is not checked.
		startMain();
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
