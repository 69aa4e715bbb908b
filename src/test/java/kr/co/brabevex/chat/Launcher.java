/*
 * Walks the app's first-run path in Robolectric and records each screen. run() drives the screens
 * in order, and settle() pumps the main looper until no live screen shows a ProgressDialog. show()
 * prints a text outline of the view tree, prints any new toasts and saves a PNG. Two counters
 * persist across these calls: shot numbers the pictures in the order taken, and toastsSeen makes
 * printToasts() print each toast only once.
 */
package kr.co.brabevex.chat;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.message.MessageTest;
import kr.co.brabevex.chat.profile.ProfileActivity;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.ui.MainActivity;
import kr.co.brabevex.chat.ui.PermissionActivity;

/**
 * The start command (not a test): mvn -q test -Dtest=Launcher
 * Runs the app in Robolectric against the stand-in servers as a first-time user on a phone: the agree
 * screen, MainActivity's login, the first-run profile, then each of MainActivity's six tabs, pressed in its
 * tab bar. Prints the title and what each screen shows and saves one PNG per screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
	/**
	 * A relative path, resolved against the working directory.
	 */
	private final File dir = new File("target/screens");
	/**
	 * Incremented before use, so the first picture is numbered 01.
	 */
	private int shot = 0;
	/**
	 * Index of the first toast in the application's shown-toast list not yet printed.
	 */
	private int toastsSeen = 0;

	@Test
	public void run() throws Exception {
		dir.mkdirs();
		TestSupport.phone();
		TestSupport.device("355123456789012");
		System.out.println("stand-in servers: " + StubServers.baseUrl() + ", chat 127.0.0.1:8204, files 127.0.0.1:8205");

		// The intent this first MainActivity starts next is the one used to build the agree
		// screen.
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity agree = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
		show("agree", "이용약관 동의", agree);
		// phone() granted every permission in DeviceUtils.PERMISSIONS, so missingPermissions() is
		// empty and the click goes straight to startMain().
		agree.findViewById(R.id.agree).performClick();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(agree).getNextStartedActivity()).setup().get();
		UserPrefs prefs = UserPrefs.getInstance(main);
		// phone() cleared profileImageUrl, so a non-empty value means this login has set it.
		TestSupport.waitFor(() -> !prefs.getUserId().isEmpty() && !ChatConfig.profileImageUrl.isEmpty());
		settle();
		System.out.println("login: userid " + prefs.getUserId() + ", token " + prefs.getToken() + ", points " + ChatSocket.point
				+ ", position " + ChatConfig.latitude + "," + ChatConfig.longitude);

		next = shadowOf(main).getNextStartedActivity();
		// next may be null; the profile screen is filled in only when MainActivity started
		// ProfileActivity.
		if (next != null && ProfileActivity.class.getName().equals(next.getComponent().getClassName())) {
			// the first run asks for a profile; fill it in as a user would
			Activity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
			show("profile", "프로필 (" + next.getStringExtra("action") + ")", profile);
			((EditText) profile.findViewById(R.id.nickname_et)).setText("새친구");
			((RadioButton) profile.findViewById(R.id.sex_m_rb)).performClick();
			((Spinner) profile.findViewById(R.id.age_sp)).setSelection(7);
			((EditText) profile.findViewById(R.id.intro_et)).setText("반가워요");
			profile.findViewById(R.id.confirm_btn).performClick();
			// The confirm round trip ends when the profile screen starts another activity.
			TestSupport.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
			printToasts();
			// meanwhile another user writes to the newcomer: the next login fetches it, the unread badge over 쪽지
			MessageTest.memo(MessageTest.user("friend-phone", "친구", 23), StubServers.backend().findUser(prefs.getUserId()), "반가워요!");
			main = Robolectric.buildActivity(MainActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
			settle();
		}
		TextView badge = main.findViewById(R.id.cnt);
		// idleFor advances the looper clock 5 s per pass so delayed posts run; if the badge never
		// appears, waitFor throws after 15 s.
		TestSupport.waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return badge.getVisibility() == View.VISIBLE;
		});
		show("main", main.getTitle().toString(), main);

		TabHost tabHost = main.findViewById(android.R.id.tabhost);
		String[] tags = { "chat", "talk", "market", "around", "message", "more" };
		for (int i = 0; i < tags.length; i++) {
			// TestSupport.TabBar places the indicators in the TabWidget, which is why this child
			// index reaches tag i.
			tabHost.getTabWidget().getChildAt(i).performClick(); // the TabWidget routes the press to the TabHost
			// The title is read right after the press, before the tab's screen is built.
			String title = main.getTitle().toString();
			// The tab's content intent comes from its spec, and the screen is then built from it
			// as a separate activity.
			Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
			settle();
			show("tab-" + tags[i], title, screen);
		}
		System.out.println("screens saved in " + dir.getAbsolutePath());
	}

	// runs the main looper until no progress dialog of a live screen shows (requests done; 10 s at most)
	private void settle() throws Exception {
		// The wait for the progress dialogs is capped at 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (busy() != null && System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// About 600 ms of extra passes lets work posted after a dialog closes reach the screen.
		for (int i = 0; i < 30; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// After the cap, the remaining dialog's message is printed, and the run goes on.
		if (busy() != null)
			System.out.println("   still showing: " + shadowOf(busy()).getMessage());
	}

	private ProgressDialog busy() {
		// Dialogs whose activity is finishing are ignored, so one left on a closed screen does not
		// hold up settle().
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing() && !ownerOf(d).isFinishing())
				return (ProgressDialog) d;
		return null;
	}

	private Activity ownerOf(Dialog d) {
		Context c = d.getContext();
		// Unwraps the ContextWrapper chain and relies on an Activity being somewhere in that
		// chain.
		while (!(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return (Activity) c;
	}

	private void show(String name, String title, Activity a) throws Exception {
		System.out.println();
		System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ") title: " + title);
		View root = a.getWindow().getDecorView();
		List<String> lines = new ArrayList<String>();
		describe(root, lines);
		for (String l : lines)
			System.out.println("   " + l);
		printToasts();
		int w = root.getWidth(), h = root.getHeight();
		// A window not laid out yet is measured at the display size: 360dp by 640dp at xhdpi
		// (factor 2) gives 720 by 1280 pixels.
		if (w == 0 || h == 0) {
			w = a.getResources().getDisplayMetrics().widthPixels;
			h = a.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Paints white first so areas without a background are not left transparent.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		// For example, the third picture of the main screen is "03-main.png".
		File f = new File(dir, String.format("%02d-%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + f.getPath());
	}

	// lists show their rows, web views their address, other views their visible text
	private void describe(View v, List<String> lines) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Lists are checked before ViewGroup because their children are only recycled rows; rows
		// are taken from the adapter instead.
		if (v instanceof AbsListView) {
			AbsListView list = (AbsListView) v;
			Adapter adapter = list.getAdapter();
			// A list without an adapter counts as 0 rows.
			int n = adapter == null ? 0 : adapter.getCount();
			lines.add("list: " + n + " rows");
			// At most 20 rows are listed, each built fresh by getView with no view to reuse.
			for (int i = 0; i < Math.min(n, 20); i++)
				lines.add("  row " + (i + 1) + ": " + String.join(" | ", texts(adapter.getView(i, null, list), new ArrayList<String>())));
		} else if (v instanceof WebView) {
			if (shadowOf((WebView) v).getLastLoadedUrl() != null)
				lines.add("web page: " + shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof TextView) {
			// EditText extends TextView, so fields land here and get the "field:" label.
			String s = ((TextView) v).getText().toString().trim();
			if (!s.isEmpty())
				lines.add((v instanceof EditText ? "field: " : "text: ") + s.replace("\n", " / "));
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				describe(g.getChildAt(i), lines);
		}
	}

	private List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) {
			String s = ((TextView) v).getText().toString().trim();
			// Visibility is checked only on the text views, not on their parent groups.
			if (!s.isEmpty() && v.getVisibility() == View.VISIBLE)
				out.add(s.replace("\n", " / "));
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				texts(g.getChildAt(i), out);
		}
		return out;
	}

	private void printToasts() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// The toast text is read from the shadow's "text" field by reflection.
		for (; toastsSeen < toasts.size(); toastsSeen++)
			System.out.println("   toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
	}
}
