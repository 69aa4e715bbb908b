package kr.co.brabevex.chat.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.billing.DeviceUtils;

/** Shows the picture at the "url" extra. */
public class PhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_photo);
		DeviceUtils.initImageLoader(this);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), (ImageView) findViewById(R.id.photo_image));
	}
}
