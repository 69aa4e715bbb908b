package kr.co.brabevex.chat.common;

import android.app.Activity;

/** Base of the tab screens (they live inside MainActivity's TabActivity). */
public class BaseActivity extends Activity {
}
