package kr.co.brabevex.chat.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The picture view of the photo screens (declared in layouts). */
public class ScaleImageView extends ImageView {

	public ScaleImageView(Context context) {
		super(context);
	}

	/**
	 * The constructor that layout inflation calls.
	 */
	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
