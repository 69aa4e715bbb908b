/*
 * Shows one ad screen in its own activity: either an interstitial built from JSON passed in the
 * launching intent, or a dialog looked up by id in AdlibConfig. onCreate reads the intent extras,
 * builds the view, dims the window and sets the content, or finishes at once when nothing can be
 * shown. For interstitials, events go to a Handler registered with AdPlatform under the intent's
 * callback key: message 2 on an ad click, 8528 at the end of onCreate, and 8527 when the screen
 * finishes or cannot be built. onResume and onPause handle the back-key delay, the display
 * deadline and closing after a click.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.rentanix.adlib.dlg.AdlibDialogView;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AdlibDialogActivity extends Activity {
	/**
	 * Read from the "type" extra in onCreate before anything else uses it; it becomes "dialog"
	 * when absent but a dialog id is given.
	 */
	String adType;

	private String dialogId;

	private ViewGroup.LayoutParams dialogLayoutParams;

	private AdlibDialogView dialogView;

	private ImageView closeButton;

	/**
	 * Divides by the display density and truncates, e.g. 1080 px at density 3.0 gives 360 dp.
	 */
	private int pxToDp(int px) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return (int)(px / dm.density);
	}

	/**
	 * Fades the visible view out over 200 ms and hides it; an interstitial whose view is null is
	 * not animated but still finishes.
	 */
	protected final void hideWithAnimation()
	{
		AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0.0f); 
		alphaAni.setDuration(200);

		if(adType.equals("interstitial")) {
			if(interstitialView !=null) {
				interstitialView.setAnimation(alphaAni);
				interstitialView.setVisibility(View.GONE);
			}
		} else {
			dialogView.setAnimation(alphaAni);
			dialogView.setVisibility(View.GONE);
		}
		// finish waits the same 200 ms as the fade, so the fade can play before the activity
		// closes.
		new Handler().postDelayed(new Runnable(){
			public final void run() {
				finish();
			}}, 200);
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reset to false on every resume and set true after backDelayMillis, so back is ignored until
	 * then.
	 */
	private boolean backEnabled = false;
	/**
	 * Set by an ad click or an opened link; onResume uses it to close an interstitial once the
	 * user comes back.
	 */
	boolean adClicked = false;
	/**
	 * Taken from the "backSec" extra and passed straight to postDelayed, so it is used as
	 * milliseconds.
	 */
	private int backDelayMillis = 0;
	private AdlibInterstitialView interstitialView = null;
	private Handler callbackHandler = null;
	private boolean preload = false;
	private String mediaKey = null;
	private int adMode = 0;
	/**
	 * Sent as the obj of every callback message so the receiver can tell house ads from the
	 * others.
	 */
	private String adSource = "ADLIBr";

	private boolean exitPosition = false;
	/**
	 * Display time in ms from the "expTime" extra; 0 means no deadline. expireAtMillis holds the
	 * absolute deadline computed from it.
	 */
	private long expireTime = 0;
	private long expireAtMillis = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.adType = getIntent().getStringExtra("type");
		dialogId = getIntent().getStringExtra("did");
		adSource = getIntent().getBooleanExtra("isHouse", false)?"HOUSE":"ADLIBr";

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Without a type, a dialog id alone makes this a dialog; with neither there is nothing to
		// show, so the activity finishes.
		if(adType == null) {
			if(dialogId == null) {
				finish();
				if(callbackHandler!=null) {
					Message msg = Message.obtain(callbackHandler, 8527, adSource);
					callbackHandler.sendMessage(msg);
				}
				return;
			} else {
				adType = "dialog";
			}
		}


		if(adType.equals("interstitial")) {
			preload = getIntent().getBooleanExtra("preload", false);
			adMode = getIntent().getIntExtra("adMode", 0);
			String data = getIntent().getStringExtra("data");

			mediaKey = getIntent().getStringExtra("mediaKey");

			String callbackKey = getIntent().getStringExtra("amc");

			final String position = getIntent().getStringExtra("position");
			expireTime = getIntent().getLongExtra("expTime", 0);
			// Start and exit positions record today's date as yyyyMMdd under the media key and
			// look up no callback handler.
			if( position != null && (position.equals("@start") || position.equals("@exit"))) {
				if(position.equals("@exit")) exitPosition = true;
				if( mediaKey != null ) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					AdPlatform.getInstance().putStringPref(this, "inters_display_date", mediaKey, sdf.format(new Date()));
				}
			} else if( callbackKey != null ) {
				// Preloaded ads are registered under the callback key with a "_preload" suffix.
				if(preload) {
					callbackHandler = AdPlatform.getInstance().getRegisteredHandler(callbackKey+"_preload");
				} else {
					callbackHandler = AdPlatform.getInstance().getRegisteredHandler(callbackKey);
				}
			}

			boolean rendered = false;

			if(data != null) {
				try {
					JSONObject adData = null;
					// Only mode 21 builds a view and parses the JSON; for any other mode
					// interstitialView stays null, loadData throws, and the catch leaves rendered
					// false.
					switch (adMode) {
					case 21:
					{
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						interstitialView = new AdlibAdInterstitialExchange(this, mediaKey);
						adData = new JSONObject(data);
						break;
					}
					}

					rendered = interstitialView.loadData(adData);
				} catch (Exception e) {
					rendered = false;
				}
			}

			if(rendered) {

				// Shows the ad with its options, reports clicks as message 2, and dims what lies
				// behind the window to 85%.
				if(adMode == 21) {
					if(interstitialView!=null && adMode == 21 ) {
						interstitialView.setDisplayOptions(true, true);
						interstitialView.show();
						interstitialView.setAdClickListener( new View.OnClickListener() {

							public void onClick(View view) {
								adClicked = true;
								if(callbackHandler!=null) {
									Message msg = Message.obtain(callbackHandler, 2, adSource);
									callbackHandler.sendMessage(msg);
								}						
							}
						} );
					}

					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					params.dimAmount=0.85f;
					getWindow().setAttributes(params);
				}

				backDelayMillis = getIntent().getIntExtra("backSec", 0);
			} else {
				// A view that failed to load is destroyed and cleared, so the later null check
				// finishes the activity.
				if(interstitialView!=null) {
					interstitialView.destroy();
					interstitialView=null;
				}
			}
		} else {
			// Dialogs dim what lies behind the window to 70%.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			params.dimAmount=0.7f;
			getWindow().setAttributes(params);
		}

		if(!adType.equals("interstitial")) {
			int screenWidth = AdPlatform.getInstance().getScreenWidth(this);
			int screenHeight = AdPlatform.getInstance().getScreenHeight(this);
			// The thresholds are tested against the raw screen size while the insets are
			// subtracted in dp. E.g. a 1080 px wide screen at density 3.0 gets inset 80, so the
			// width is 360 - 80 = 280 dp.
			int wInset = 25;
			if ( screenWidth >= 1000 ) wInset = 80;
			else if ( screenWidth >= 700 ) wInset = 50;

			int hInset = 40;
			if ( screenHeight >= 1000 ) hInset = 100;
			else if ( screenHeight >= 700 ) hInset = 70;

			int dpwidth  = pxToDp(screenWidth)-wInset;
			int dpheight = pxToDp(screenHeight)-hInset;

			// The dialog view is only built when the config knows this id; otherwise dialogView
			// stays null and the activity finishes below.
			if(AdlibConfig.getInstance().hasDialog(dialogId)) {
				dialogView = new AdlibDialogView(this, adType, dialogId, dpwidth, dpheight);
			}
		}

		dialogLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);


		// Handles hide and link requests coming from the dialog view
		Handler handler = new Handler() {
			@Override
			public final void handleMessage(Message msg)
			{
				try {
					switch (msg.what) {
					// 10 hides the dialog, 20 opens the URL in msg.obj with a plain view intent,
					// and 30 and 40 prefer a browsable app's launch intent.
					case 10:
					{
						hideWithAnimation();
						return;
					}
					case 20:
					{
						String url = (String)msg.obj;
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							startActivity(i);
							adClicked = true;
							if(adType.equals("interstitial")) {
							}
						} catch (Exception e) { }				
						return;
					}
					case 30:
					case 40:
					{
						String url = (String)msg.obj;
						Intent intent = null;
						Intent detail = new Intent();
						detail.setAction(Intent.ACTION_VIEW);
						detail.addCategory(Intent.CATEGORY_BROWSABLE);
						detail.setData(Uri.parse(url));
						
						// Takes the first browsable app whose package name has "miniapp" at some
						// position after the start. If that package has no launch intent,
						// setAction throws, and the loop stops with intent still null.
						List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(detail, 0);

						if(resolveInfos.size()>0) {
							for(ResolveInfo resolveInfo : resolveInfos) {
								try {
									String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
									if(packageName.indexOf("miniapp")>0) continue;
									intent = getPackageManager().getLaunchIntentForPackage(packageName);
									intent.setAction(Intent.ACTION_VIEW);
									intent.addCategory(Intent.CATEGORY_BROWSABLE);
									intent.setData(Uri.parse(url));
									break;
								} catch (Exception e) {
									break;
								}
							}
						}

						// Falls back to a generic browsable view intent when no app was chosen;
						// failures to start either intent are swallowed.
						if(intent==null) {
							intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(url));
						}
						
						try {
							startActivity( intent );
							adClicked = true;
							if(adType.equals("interstitial")) {
							}
						} catch (Exception e) { }
						return;
					}
					}

				} catch (Exception e){}
			}
		};



		if(adType.equals("interstitial")) {
			if(interstitialView!=null) {
				// A 32 dp close button sits at the top right with 20 dp margins and is added on
				// top of the interstitial view.
				closeButton = new ImageView(this);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AdPlatform.getInstance().dpToPx(this, 32), AdPlatform.getInstance().dpToPx(this, 32));
				layoutParams.gravity = Gravity.RIGHT; 
				layoutParams.topMargin = AdPlatform.getInstance().dpToPx(this, 20);
				layoutParams.rightMargin = AdPlatform.getInstance().dpToPx(this, 20);
				closeButton.setLayoutParams(layoutParams);

				try {
					ImageLoader.getInstance().displayImage("assets://adlib/adlib_btn_close.png", new ImageViewAware(closeButton), (DisplayImageOptions) null);
				} catch (Exception e) {
					LogUtil.getInstance().logException(AdPlatform.class, e);
				}

				// Swaps in the pressed image on down and back on up; returning false lets the
				// click listener still fire.
				closeButton.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ImageLoader.getInstance().displayImage("assets://adlib/adlib_btn_close_p.png", new ImageViewAware(closeButton), (DisplayImageOptions) null);
							break;
						case MotionEvent.ACTION_UP:
							ImageLoader.getInstance().displayImage("assets://adlib/adlib_btn_close.png", new ImageViewAware(closeButton), (DisplayImageOptions) null);
							break;
						}
						return false;
					}
				});

				closeButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The flag lets repeated taps during the fade start only one hide.
						if(clicked) return;
						clicked = true;
						hideWithAnimation();
					}
					private boolean clicked = false;
				} );
				interstitialView.addView(closeButton);

				final SurfaceView surfaceV = new SurfaceView(this);
				ViewGroup.LayoutParams sflayoutParams = new ViewGroup.LayoutParams(0, 0);
				surfaceV.setLayoutParams(sflayoutParams);
				surfaceV.setVisibility(View.GONE);

				setContentView(surfaceV);

				setContentView(interstitialView,dialogLayoutParams);
				// The interstitial fades in from half opacity over 100 ms.
				AlphaAnimation alphaAni = new AlphaAnimation(0.5f, 1.0f); 
				alphaAni.setDuration(100);
				AnimationSet set = new AnimationSet(false);
				set.addAnimation(alphaAni);
				interstitialView.setAnimation(set);
			}else {
				finish();
				if(callbackHandler!=null) {
					Message msg = Message.obtain(callbackHandler, 8527, adSource);
					callbackHandler.sendMessage(msg);
				}
			}
		} else {
			if(dialogView != null) {
				dialogView.setHandler( handler );
				setContentView(dialogView,dialogLayoutParams);
			} else {
				finish();
				if(callbackHandler!=null) {
					Message msg = Message.obtain(callbackHandler, 8527, adSource);
					callbackHandler.sendMessage(msg);
				}				
			}
		}

		// 8528 is sent even when the view was null and 8527 was already sent above. The deadline
		// starts counting here, at creation time.
		if(adType.equals("interstitial")) {
			if(callbackHandler!=null) {
				Message msg = Message.obtain(callbackHandler, 8528, adSource);
				callbackHandler.sendMessage(msg);
			}
			if(expireTime > 0) {
				expireAtMillis = new Date().getTime() + expireTime;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both views are released before the platform; an exit-position ad also releases
		// AdPlatform as a whole.
		try {
			if(dialogView!=null)
				dialogView.onDestroy();
			if(interstitialView!=null)
				interstitialView.destroy();
		} catch (Exception e) { }
		try {
			if(exitPosition) AdPlatform.getInstance().release();
		} catch (Exception e) { }	
			
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// Back is always consumed; before backDelayMillis have passed since the last resume it does
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if(backEnabled) {
				hideWithAnimation();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Runnable finishRunnable;
	private Handler delayHandler;
	@Override
	protected void onPause() {
		if(adType.equals("interstitial")) {
			try{
				// Drops any pending deadline finish while paused; onResume schedules it again for
				// the time that is left.
				if(delayHandler!=null) delayHandler.removeCallbacks(finishRunnable);
			}catch (Exception e) { }
		}
		// An interstitial that is finishing reports 8527 here, whether it was closed, timed out or
		// finished after a click.
		if(isFinishing()) {
			if(adType.equals("interstitial")) {
				try {
					if(callbackHandler!=null) {
						Message msg = Message.obtain(callbackHandler, 8527, adSource);
						callbackHandler.sendMessage(msg);
					}
				} catch (Exception ee) { }
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		try {
			// Each resume starts the back-key delay over.
			backEnabled = false;
			new Handler().postDelayed(new Runnable(){
				public final void run() {
					backEnabled = true;
				}},backDelayMillis);
		} catch (Exception e) { }


		super.onResume();

		if(adType.equals("interstitial")) {
			// The deadline is absolute. E.g. with expTime 5000, resuming 2000 ms after creation
			// finishes 3000 ms later, while resuming after 6000 ms finishes at once.
			if(expireTime > 0) {
				long now = (new Date()).getTime();
				long delay = expireAtMillis - now;
				if(delay>0) {
					finishRunnable = new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									finish();
								}
							});
						}
					};
					delayHandler = new Handler();
					delayHandler.postDelayed(finishRunnable, delay);
				} else {
					finish();
				}
			} else if (adClicked) {
				finish();
			}
		}
	} // end onResume()




} // end class
