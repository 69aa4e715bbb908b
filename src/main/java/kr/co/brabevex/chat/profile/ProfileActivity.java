/*
 * Lets the user view and edit their chat profile (photo, nickname, sex, age, one-line intro and
 * push notification preferences), then submits it to the server. onCreate first reads whether the
 * activity was opened for a first run, then wires the views, starts a server check that fixes
 * which sex may be chosen, and fills the form from UserPrefs plus an async photo lookup. A picked
 * gallery image is reoriented, saved into the cache directory and recorded in the shared
 * profileData, which saveProfile hands to ProfileModifyTask together with the validated form
 * fields. On a first run the close button does nothing, and a successful save opens MainActivity.
 */
package kr.co.brabevex.chat.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.FileUtil;
import kr.co.brabevex.chat.common.billing.ImageUtils;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.profile.photo.PhotoInfo;
import kr.co.brabevex.chat.profile.task.PhotoCheckTask;
import kr.co.brabevex.chat.profile.task.ProfileModifyTask;
import kr.co.brabevex.chat.profile.task.SexCheckTask;
import kr.co.brabevex.chat.ui.MainActivity;

/**
 * Notification checkboxes write to UserPrefs as soon as they change, while the other fields are
 * only sent when the confirm button is pressed.
 */
public class ProfileActivity extends Activity {
	
	/**
	 * Used both to launch the image picker and to match its result in onActivityResult.
	 */
	protected static int pickRequestCode;
	private Context context = this;
	/**
	 * Field initializers run in textual order, so context already refers to this activity when
	 * UserPrefs is looked up.
	 */
	private UserPrefs settings = UserPrefs.getInstance(context);
	/**
	 * Set by checkFirstAction and read when wiring the views, so it must be set before initViews
	 * runs.
	 */
	private boolean firstRun = false;
	private ImageView closeImage;
	private FrameLayout photoLayout;
	private ImageView photoView;
	private TextView photoConfirmText;
	private EditText nicknameEdit;
	private RadioGroup sexGroup;
	private RadioButton maleButton;
	private RadioButton femaleButton;
	private Spinner ageSpinner;
	private EditText introEdit;
	private CheckBox pushSoundCheck;
	private CheckBox pushVibeCheck;
	private CheckBox pushSwitchCheck;
	private Button confirmButton;
	private TextView profileInfoText;
	private ArrayAdapter<CharSequence> ageAdapter;
	private final int minAge = 20;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.imageScaleType(ImageScaleType.EXACTLY)
	.resetViewBeforeLoading(false)
	.delayBeforeLoading(0)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.build();

	/**
	 * Null until either the server reports an existing photo or the user picks a new one, and
	 * passed as-is to ProfileModifyTask.
	 */
	private PhotoInfo profileData;
	
	/**
	 * Resolves the picked URI to a file path and aborts with a toast if it cannot. The image is
	 * then loaded at about 360x360 and shown behind a non-cancelable progress dialog.
	 */
	private void handlePickResult(Intent intent) {
		
		String filePath = null;
		if(intent.getData() != null) filePath = FileUtil.getPath(context, intent.getData());
		
		if(filePath == null) {
			Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		ImageSize imageSize = new ImageSize(360, 360);
		imageLoader.loadImage("file://" + filePath, imageSize, displayOptions, new SimpleImageLoadingListener()
		{
			// The dialog is created in onLoadingStarted and dismissed in each of the complete,
			// failed and cancelled callbacks.
			ProgressDialog progressDialog;
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
				super.onLoadingStarted(imageUri, view);
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Loading..");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
				super.onLoadingComplete(imageUri, view, loadedImage);

				// The cache file name is derived from the image URI, so picking the same image
				// again overwrites the earlier copy.
				HashCodeFileNameGenerator namer = new HashCodeFileNameGenerator();
				String filename = namer.generate(imageUri);

				try {
					File destination = new File(context.getCacheDir(), filename);
					if(destination.exists()) destination.delete();
					destination.createNewFile();
					
					FileOutputStream out = new FileOutputStream(destination);
					// Rotation is read from the original file's orientation data and applied
					// before writing a PNG. PNG is lossless, so the quality value 80 has no
					// visible effect.
					ImageUtils.applyOrientation(loadedImage, ImageUtils.getOrientation(new File(Uri.parse(imageUri).getPath())))
							.compress(Bitmap.CompressFormat.PNG, 80, out);
					out.close();

					// Keeps an existing PhotoInfo when the server already had a photo, marking it
					// as replaced. The photo URL then points at the local cache file.
					if(profileData == null) profileData = new PhotoInfo();
					profileData.hasNewPhoto = true;
					profileData.photoName = filename;
					profileData.photoUrl = Uri.fromFile(destination).toString();
					showPhoto();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				progressDialog.dismiss();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
				super.onLoadingFailed(imageUri, view, failReason);
				
				progressDialog.dismiss();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
				super.onLoadingCancelled(imageUri, view);
				
				progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Sets firstRun only when the launching intent carries the extra "action" with value "first".
	 * A missing extra leaves it false.
	 */
	private void checkFirstAction() {
		
		Intent intent = getIntent();
		
		if(intent.getStringExtra("action") != null) {
			
			if(intent.getStringExtra("action").equals("first")) {
				firstRun = true;
			}
		}
	}
	
	private void initViews() {
		
		if(!imageLoader.isInited()) DeviceUtils.initImageLoader(context);
		
		closeImage = (ImageView) findViewById(R.id.close_iv);
		photoLayout = (FrameLayout) findViewById(R.id.profile_photo_fl);
		photoView = (ImageView) findViewById(R.id.profile_photo_iv);
		photoConfirmText = (TextView) findViewById(R.id.profile_photo_confirm_tv);
		nicknameEdit = (EditText) findViewById(R.id.nickname_et);
		sexGroup = (RadioGroup) findViewById(R.id.sex_rg);
		maleButton = (RadioButton) findViewById(R.id.sex_m_rb);
		femaleButton = (RadioButton) findViewById(R.id.sex_f_rb);
		ageSpinner = (Spinner) findViewById(R.id.age_sp);
		introEdit = (EditText) findViewById(R.id.intro_et);
		pushSoundCheck = (CheckBox) findViewById(R.id.push_sound_cb);
		pushVibeCheck = (CheckBox) findViewById(R.id.push_vibe_cb);
		pushSwitchCheck = (CheckBox) findViewById(R.id.push_switch_cb);
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		profileInfoText = (TextView) findViewById(R.id.profile_information_tv);
		
		closeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// On a first run the only way out is a successful save.
				if(!firstRun) finish();
			}
		});
		
		photoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, pickRequestCode);
			}
		});
		
		// Both sex buttons stay disabled until SexCheckTask answers, so nothing can be chosen
		// before the allowed value is known.
		sexGroup.setEnabled(false);
		findViewById(R.id.sex_m_rb).setEnabled(false);
		findViewById(R.id.sex_f_rb).setEnabled(false);
		new SexCheckTask(context, new Callback<SexCheckTask>() {

			@Override
			public void accept(final SexCheckTask task) {
				
				sexGroup.setEnabled(true);
				findViewById(R.id.sex_m_rb).setEnabled(true);
				findViewById(R.id.sex_f_rb).setEnabled(true);
				// After the check, choosing the opposite of the result ("M" or "F") switches the
				// selection back and shows the task's message. Any other result leaves the choice
				// free.
				sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						
						if(task.getResult().equals("M") && checkedId == R.id.sex_f_rb) {
							sexGroup.check(R.id.sex_m_rb);
						} else if(task.getResult().equals("F") && checkedId == R.id.sex_m_rb) {
							sexGroup.check(R.id.sex_f_rb);
						} else return;
						Toast.makeText(context, task.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		}).execute();
		
		ageAdapter = ArrayAdapter.createFromResource(this, R.array.age, android.R.layout.simple_spinner_item);
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(ageAdapter);
		
		pushSoundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Checking sound or vibration clears the "off" switch. That switch's listener then
				// stores push as enabled.
				if(isChecked) pushSwitchCheck.setChecked(false);
				settings.setSoundEnabled(isChecked);
			}
			
		});
		
		pushVibeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked) pushSwitchCheck.setChecked(false);
				settings.setVibeEnabled(isChecked);
			}
			
		});
		
		pushSwitchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// The switch is an off toggle, so checked stores push as disabled. Unchecking
				// sound and vibration here also fires their listeners, which store both as false.
				if(isChecked) {
					pushSoundCheck.setChecked(false);
					pushVibeCheck.setChecked(false);
				}
				settings.setPushEnabled(!isChecked);
			}
			
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				saveProfile();
			}
			
		});
		
		// A first-run screen hides the photo area and the profile info text.
		int visibility = firstRun ? View.GONE : View.VISIBLE;
		photoLayout.setVisibility(visibility);
		profileInfoText.setVisibility(visibility);
		
		loadProfile();
	}
	
	private void loadProfile() {
		
		// Shows the stored photo's thumbnail only when the lookup succeeds and reports a photo. An
		// unconfirmed photo also reveals the confirm notice.
		new PhotoCheckTask(context, settings.getUserId(), new Callback<PhotoCheckTask>() {

			@Override
			public void accept(PhotoCheckTask task) {
				
				if(task.isSuccess() && task.getPhotoYN().equals("Y")) {
					profileData = new PhotoInfo();
					profileData.buildPhotoUrl(
							task.getUserId(), 
							task.getPhotoDate());
					imageLoader.displayImage(profileData.photoUrl + "&type=thumbNail", photoView, displayOptions);
					if(task.getPhotoConfirmYN().equals("N")) photoConfirmText.setVisibility(View.VISIBLE);
				}
			}
		}).execute();
		
		nicknameEdit.setText(settings.getNickname());
		
		// Stored values that match neither option leave no radio button checked, which saveProfile
		// later rejects.
		if(settings.getSex().equals("남")) sexGroup.check(R.id.sex_m_rb);
		else if(settings.getSex().equals("여")) sexGroup.check(R.id.sex_f_rb);
		// spinner position 1 corresponds to age 20
		int offset = settings.getAge() - minAge + 1;
		// Ages outside the adapter's range fall back to position 0. For example, age 25 gives
		// offset 25 - 20 + 1 = 6, while an age of 19 or below gives 0 or less, which is clamped to
		// 0.
		if(offset >= ageAdapter.getCount() || offset < 0) offset = 0;
		ageSpinner.setSelection(offset);
		introEdit.setText(settings.getIntro());
		pushSoundCheck.setChecked(settings.isSoundEnabled());
		pushVibeCheck.setChecked(settings.isVibeEnabled());
		pushSwitchCheck.setChecked(!settings.isPushEnabled());
	}
	
	private void saveProfile() {
		
		String nickname = nicknameEdit.getText().toString().trim();
		String sex = (sexGroup.getCheckedRadioButtonId() == R.id.sex_m_rb) ? "M" : 
			(sexGroup.getCheckedRadioButtonId() == R.id.sex_f_rb) ? "F" : "";
		// Inverse of the offset in loadProfile: position 6 gives 6 + 20 - 1 = 25, while position 0
		// gives 19. That fails the minAge check, so position 0 acts as "not selected".
		int age = ageSpinner.getSelectedItemPosition() + minAge - 1;
		String intro = introEdit.getText().toString().trim();
		
		// Checks run in order and stop at the first failure with a toast. The nickname must be 2
		// to 8 characters after trimming, and sex, age and intro must all be set.
		if(nickname == null || nickname.equals("")) {
			Toast.makeText(context, "닉네임을 입력해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		} else if(nickname.length() < 2 || nickname.length() > 8) {
			Toast.makeText(context, "닉네임을 2~8자 이내로 입력해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(sex == null || sex.equals("")) {
			Toast.makeText(context, "성별을 선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(age < minAge) {
			Toast.makeText(context, "나이를 선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(intro == null || intro.equals("")) {
			Toast.makeText(context, "한줄소개를 입력해주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The selected age is converted to the birth year sent to the server.
		int birthyear = DeviceUtils.ageFromBirthYear(age);
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("nickname", nickname);
		options.put("sex", sex);
		options.put("birthYear", Integer.toString(birthyear));
		options.put("intro", intro);
		
		new ProfileModifyTask(context, options, profileData, new Callback<ProfileModifyTask>() {

			@Override
			public void accept(ProfileModifyTask task) {
				
				// A failed save shows nothing here and keeps the activity open.
				if(task.isSucceeded()) {
					Toast.makeText(context, "프로필을 수정하였습니다.", Toast.LENGTH_SHORT).show();
					if(firstRun) {
						Intent intent = new Intent(context, MainActivity.class);
						startActivity(intent);
					}
					finish();
				}
			}
		}).execute();
	}
	
	/**
	 * Shows whatever profileData.photoUrl holds, whether a server URL or a cached file URI. Errors
	 * are only printed.
	 */
	protected void showPhoto() {
		
		try {
			imageLoader.displayImage(profileData.photoUrl, photoView, displayOptions);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled picks and other request codes are ignored.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == pickRequestCode) {
				handlePickResult(data);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Applied before setContentView, and the no-title request must also come before it.
		DeviceUtils.setSecureFlag(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);
		
		// Must come before initViews, which reads firstRun.
		checkFirstAction();
		initViews();
    }
}
