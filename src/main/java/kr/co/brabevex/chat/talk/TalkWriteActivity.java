/*
 * Lets the user write a talk post of 1 to 200 characters with at most one attached image, send it
 * to the server, and return RESULT_OK. onCreate sets up an untitled window and calls initViews.
 * initViews closes the screen for blocked statuses; otherwise it wires the buttons, loads a notice
 * page and asks loadWriteInfo for default text. The gallery and camera buttons start activities
 * whose results go through onActivityResult to handleImageResult. That method scales the image,
 * fixes its orientation and saves it as the only entry of selectedImages, which submitTalk then
 * passes to SubmitTalkTask with the text and the profile-photo flag. capturedFile is state shared
 * by the camera button, the result handler and the image loader callbacks.
 */
package kr.co.brabevex.chat.talk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.FileUtil;
import kr.co.brabevex.chat.common.billing.ImageUtils;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.profile.task.PhotoCheckTask;
import kr.co.brabevex.chat.talk.task.SubmitTalkTask;
import kr.co.brabevex.chat.talk.task.TalkWriteInfoTask;
import kr.co.brabevex.chat.wv.CAndroid;
import kr.co.brabevex.chat.wv.webChromeClient;
import kr.co.brabevex.chat.wv.webViewClient;

public class TalkWriteActivity extends Activity {

    /**
     * Both request codes lead to the same handler; they are kept apart only so the result can be
     * matched to a known request.
     */
    private final int galleryRequestCode = 0;
    private final int cameraRequestCode = 1;
    /**
     * Keyed by the hashed name of the cache file. It holds at most one entry, because each
     * successful load clears the map before adding.
     */
    private LinkedHashMap<String, File> selectedImages;
    /**
     * Set when the instance is created, so the constructor and every listener use the activity
     * itself as the Context.
     */
    private Context context = this;
    private UserPrefs userInfo;
    private Button galleryButton;
    private Button cameraButton;
    private TextView userInfoView;
    private EditText contentEdit;
    private ImageView closeButton;
    private WebView infoWebView;
    private TextView attachPhotoView;
    private CheckBox showProfileCheck;
    private Button submitButton;
    // image loader
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Destination of the pending camera shot. While it is non-null, the next image result is read
     * from this file instead of from the Intent data.
     */
    private File capturedFile;

    /**
     * Runs before onCreate, so userInfo is available when initViews builds the header and the
     * listeners.
     */
    public TalkWriteActivity() {
        userInfo = UserPrefs.getInstance(context);
        selectedImages = new LinkedHashMap<>();

    }


    private void initViews() {
        // Status "noe" or "nok" closes the screen before any view, listener or request is set up.
        if (ChatSocket.status.equals("noe")) {
            Toast.makeText(context, "일시적으로 이용이 제한되었습니다.(" + ChatSocket.restrictedUntil + "까지)", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (ChatSocket.status.equals("nok")) {
            Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        closeButton = (ImageView) findViewById(R.id.close_iv);
        userInfoView = (TextView) findViewById(R.id.user_info_tv);
        contentEdit = (EditText) findViewById(R.id.content_et);
        showProfileCheck = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
        attachPhotoView = (TextView) findViewById(R.id.attach_photo_tv);
        galleryButton = (Button) findViewById(R.id.attach_gallery_btn);
        cameraButton = (Button) findViewById(R.id.attach_camera_btn);
        submitButton = (Button) findViewById(R.id.submit_btn);
        infoWebView = (WebView) findViewById(R.id.info_wv);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the exact sex string "남" gets the blue colour; any other value, including an
        // unexpected one, gets pink. With sex "남", age 25 and nickname "abc", the label reads
        // "[남25세]abc".
        if (userInfo.getSex().equals("남")) {
            userInfoView.setTextColor(Color.parseColor("#0052FE"));
        } else {
            userInfoView.setTextColor(Color.parseColor("#FC1EFD"));
        }
        userInfoView.setText("[" + userInfo.getSex() + userInfo.getAge() + "세]" + userInfo.getNickname());
        showProfileCheck = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
        // Every toggle, on or off, starts PhotoCheckTask. The box is unchecked only when the check
        // succeeds and the photo flag is not "Y"; if the task fails, the box keeps its new state.
        showProfileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                new PhotoCheckTask(context, userInfo.getUserId(), new Callback<PhotoCheckTask>() {
                    @Override
                    public void accept(PhotoCheckTask task) {
                        if (task.isSuccess() && !task.getPhotoYN().equals("Y")) {
                            showProfileCheck.setChecked(false);
                            Toast.makeText(context, "프로필 사진 등록 후에 체크해주세요", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).execute();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a capture left over from a cancelled camera shot must not replace the picked image
                capturedFile = null;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, galleryRequestCode);
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture always goes to the same file in app-private storage, so each shot
                // overwrites the last one. The file is exposed to the camera app through the
                // FileProvider authority "<package>.provider", which must match the provider
                // declared for the app.
                File temp = new File(getFilesDir(), "capture_image");
                if (!temp.exists()) {
                    temp.mkdirs();
                }
                capturedFile = new File(temp, "capturedImage.jpg");
                Uri fileUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", capturedFile);
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(i, cameraRequestCode);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTalk();
            }
        });

        // The notice page runs with JavaScript on and can call CAndroid through the name
        // "android".
        infoWebView.setWebChromeClient(new webChromeClient(context));
        infoWebView.setWebViewClient(new webViewClient(context));
        infoWebView.addJavascriptInterface(new CAndroid(context), "android");
        infoWebView.setHorizontalScrollBarEnabled(false);
        infoWebView.getSettings().setJavaScriptEnabled(true);
        infoWebView.loadUrl(ChatConfig.chatUrl + "webview/talkNotice.php");
        // image loader
        imageLoader = ImageLoader.getInstance();
        // The image loader is a process-wide singleton; it is initialised here only if nothing
        // else has done so yet.
        if (!imageLoader.isInited()) {
            DeviceUtils.initImageLoader(context);
        }
        // EXACTLY scales the decoded image to the requested size. With both caches off, picking
        // the same file again decodes it again instead of reusing a stale bitmap.
        displayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(0)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
        // Clears the memory cache of the shared loader, which affects every screen that uses it.
        imageLoader.clearMemoryCache();
        loadWriteInfo();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView; requesting one afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceUtils.setSecureFlag(this);
        setContentView(R.layout.activity_talk_write);
        // initViews calls findViewById, so it has to run after the layout is set.
        initViews();
    }

    /**
     * Resolves the picked or captured image to a file path and loads it asynchronously. The result
     * is saved as a rotated, resized file in the cache directory.
     */
    private void handleImageResult(Intent data) {
        String path = null;
        // capturedFile is set only while a camera shot is pending; the gallery button clears it.
        if (capturedFile != null) {
            path = capturedFile.getAbsolutePath();
        } else if (data.getData() != null) {
            path = FileUtil.getPath(context, data.getData());
        }
        // The path is null when neither source resolves, for example when FileUtil.getPath cannot
        // map the content Uri to a file.
        if (path == null) {
            Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The 360x360 target combined with EXACTLY scaling keeps the uploaded bitmap near that
        // size, whatever the size of the source photo.
        final ImageSize imageSize = new ImageSize(360, 360);
        final String imageUrl = "file://" + path;
        imageLoader.loadImage(imageUrl, imageSize, displayOptions, new SimpleImageLoadingListener() {
            // Created in onLoadingStarted and dismissed in each of the three terminal callbacks,
            // so the non-cancelable dialog never stays on screen.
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
                // The name comes from the URI's hash, so picking the same path twice maps to the
                // same cache file; that is why any existing file is deleted first.
                String fileName = new HashCodeFileNameGenerator().generate(imageUri);
                try {
                    File resizedImg = new File(context.getCacheDir(), fileName);
                    if (resizedImg.exists()) {
                        resizedImg.delete();
                    }
                    resizedImg.createNewFile();
                    loadedImage = ImageUtils.applyOrientation(loadedImage, ImageUtils.getOrientation(new File(Uri.parse(imageUri).getPath())));
                    // PNG is lossless, so the quality value 80 has no effect.
                    FileOutputStream out = new FileOutputStream(resizedImg);
                    loadedImage.compress(Bitmap.CompressFormat.PNG, 80, out);
                    out.close();
                    // Clearing first makes a new pick replace the earlier attachment instead of
                    // adding to it.
                    selectedImages.clear();
                    selectedImages.put(fileName, resizedImg);
                    attachPhotoView.setText("사진첨부: 첨부됨");
                } catch (Exception ex) {
                    // The entry whose file was overwritten is removed; the label follows the list.
                    if (selectedImages.containsKey(fileName)) {
                        selectedImages.remove(fileName);
                    }
                    if (selectedImages.isEmpty()) {
                        attachPhotoView.setText("사진첨부: 없음");
                    }
                    Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                }
                // Only the resized copy in the cache is kept, so the raw camera file is deleted
                // whether or not the copy was written.
                if (capturedFile != null) {
                    capturedFile.delete();
                    capturedFile = null;
                }
                progressDialog.dismiss();
            }

            // On failure, selectedImages and the attachment label are left unchanged, so an
            // earlier attachment still stands.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                if (capturedFile != null) {
                    capturedFile.delete();
                    capturedFile = null;
                }
                progressDialog.dismiss();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                if (capturedFile != null) {
                    capturedFile.delete();
                    capturedFile = null;
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Fetches default post text asynchronously. A non-empty default replaces whatever the editor
     * holds when the task returns; an empty one changes nothing.
     */
    private void loadWriteInfo() {
        new TalkWriteInfoTask(context, new Callback<TalkWriteInfoTask>() {
            @Override
            public void accept(TalkWriteInfoTask task) {
                if (task.isSuccess()) {
                    String content = task.getDefaultContent();
                    if (content.length() > 0) {
                        contentEdit.setText(content);
                    }
                }
            }
        }).execute();
    }

    private void submitTalk() {
        // Single quotes are doubled for the server; the 200-character limit counts the text as typed.
        String text = contentEdit.getText().toString();
        String content = text.replace("'", "''");
        if (text.length() < 1 || text.length() > 200) {
            Toast.makeText(this, "내용의 길이는 1~200자 입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The filter runs on the escaped text; with no pattern loaded, no content check is done.
        // For example, "it's" counts as 4 characters but is matched and sent as "it''s".
        if (ChatSocket.pattern != null && ChatSocket.pattern.matcher(content).find()) {
            Toast.makeText(this, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // selectedImages is passed even when it is empty, meaning no attachment. If the task
        // fails, the screen stays open with the text intact.
        new SubmitTalkTask(this, content, showProfileCheck.isChecked(), selectedImages, new Callback<SubmitTalkTask>() {
            @Override
            public void accept(SubmitTalkTask task) {
                if (task.isSuccess()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }).execute(null, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera result leaves capturedFile set until the gallery button clears it.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Any exception from handling the image is caught here, so a bad result shows a toast
        // instead of ending the activity.
        if (requestCode == galleryRequestCode || requestCode == cameraRequestCode) {
            try {
                handleImageResult(data);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
