/*
 * Drives the profile screen under Robolectric against the stub servers in two scenarios. In the
 * first, a device with no profile is routed from MainActivity to ProfileActivity with action
 * "first", the form is filled and saved, and the test checks both the local prefs and the backend
 * user. In the second, an existing user picks a gallery picture, which is turned upright into the
 * cache and uploaded with the save; reopening the screen then shows the pending-picture marker and
 * refuses a sex change. started() reads launched screens from the application's queue, and open()
 * waits for the form to become usable before a test touches it.
 */
package kr.co.brabevex.chat.profile;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.stub.Backend;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.ui.MainActivity;

/** The profile screen: first-run save, a new picture awaiting approval, the weekly sex lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	/**
	 * Shared by the whole class for prefs lookups, the cache directory and the app-wide queue of
	 * started activities.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstTimeUserSavesProfileAndLandsOnMain() {
		TestSupport.phone();
		TestSupport.device("dev-new");
		// Agreement is recorded before MainActivity is built, and the test then expects
		// MainActivity itself to start ProfileActivity.
		UserPrefs.getInstance(app).setAgreed(true);
		Robolectric.buildActivity(MainActivity.class).setup();
		// A one-element array lets the lambda keep the match, because started() discards every
		// intent it passes over and the matching one can't be read again.
		Intent[] first = new Intent[1];
		waitFor(() -> (first[0] = started(ProfileActivity.class)) != null);
		assertEquals("first", first[0].getStringExtra("action"));
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, first[0]).setup().get();
		// In first-run mode the photo frame is hidden, so no picture takes part in this save.
		assertEquals(View.GONE, p.findViewById(R.id.profile_photo_fl).getVisibility());

		// Spinner position 6 is expected to read back as age 25 below, and the female radio button
		// as the stored sex "여".
		fill(p, "새친구", R.id.sex_f_rb, 6, "반가워요");
		p.findViewById(R.id.confirm_btn).performClick();
		// The prefs and backend checks below are only meaningful once the save has finished, which
		// shows as MainActivity being started.
		waitFor(() -> started(MainActivity.class) != null);
		UserPrefs prefs = UserPrefs.getInstance(app);
		assertEquals("새친구", prefs.getNickname());
		assertEquals("여", prefs.getSex());
		assertEquals(25, prefs.getAge());
		User u = StubServers.backend().findUser(prefs.getUserId());
		// Joining the four backend fields compares them all in one assertion.
		assertEquals("새친구 여 25 반가워요", u.nickname + " " + u.sex + " " + u.age + " " + u.intro);
	}

	@Test
	public void newPictureAwaitsApprovalAndChangedSexStaysForAWeek() throws Exception {
		TestSupport.phone();
		TestSupport.loginAs("dev-p", "사진맨", "남", 30);
		ProfileActivity p = open();
		File pic = new File(app.getCacheDir(), "gallery.png");
		// The picture file must exist before the pick result points at it.
		Files.write(pic.toPath(), Backend.placeholderPng());
		p.findViewById(R.id.profile_photo_iv).performClick();
		Intent pick = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered as the gallery would, with the file's URI as the result data.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		File upright = new File(app.getCacheDir(), new HashCodeFileNameGenerator().generate("file://" + pic.getPath()));
		// The loading dialog is taken now so its closing can be awaited as the end of the
		// processing.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing()); // the image loader's disk cache may write that name first
		assertTrue(upright.exists()); // the picked picture, turned upright, ready to upload
		// Checking the female button here changes the sex from "남", which the lock is tested
		// against later.
		fill(p, "사진맨", R.id.sex_f_rb, 11, "안녕");
		p.findViewById(R.id.confirm_btn).performClick();
		waitFor(p::isFinishing);
		User u = StubServers.backend().findUser(UserPrefs.getInstance(app).getUserId());
		// A non-empty photo array on the backend user shows the picture was uploaded with the
		// save.
		assertTrue(u.photo.length > 0);

		ProfileActivity again = open();
		View confirm = again.findViewById(R.id.profile_photo_confirm_tv);
		// The marker only appears after the reopened screen has loaded the profile with its
		// unapproved picture.
		waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		((RadioGroup) again.findViewById(R.id.sex_rg)).check(R.id.sex_m_rb);
		// The check is put back to female, and the toast below gives the once-a-week rule, because
		// the sex was changed in the save above.
		assertEquals(R.id.sex_f_rb, ((RadioGroup) again.findViewById(R.id.sex_rg)).getCheckedRadioButtonId());
		assertEquals("성별 변경은 일주일에 한번만 가능합니다.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens in edit mode ("profile") and treats the sex group being enabled as the sign that the
	 * form is ready.
	 */
	ProfileActivity open() {
		Intent i = new Intent(app, ProfileActivity.class).putExtra("action", "profile");
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
		waitFor(() -> p.findViewById(R.id.sex_rg).isEnabled());
		return p;
	}

	/**
	 * agePosition is a spinner index, not an age; sex is a radio button id.
	 */
	static void fill(ProfileActivity p, String nickname, int sex, int agePosition, String intro) {
		((EditText) p.findViewById(R.id.nickname_et)).setText(nickname);
		((RadioGroup) p.findViewById(R.id.sex_rg)).check(sex);
		((Spinner) p.findViewById(R.id.age_sp)).setSelection(agePosition);
		((EditText) p.findViewById(R.id.intro_et)).setText(intro);
	}

	/**
	 * Consumes the queue until an intent targets cls, returning null once it is empty so a waitFor
	 * condition can retry.
	 */
	Intent started(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (cls.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}
}
