/*
 * Drives a WebView's loading and link routing. An optional ProgressBar is shown when a page starts
 * and hidden when it finishes or fails, and a failed load is replaced by a blank grey page. Links
 * containing openWithExternalBrowser go to an outside viewer, and http or https links load in the
 * same WebView. Any other scheme is parsed as an intent: URI, with a store-page fallback and then
 * a toast when no app can take it.
 */
package kr.co.brabevex.chat.wv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

public class mWebViewClient extends WebViewClient {
    Context context;
    ProgressBar mProgressBar;
    ProgressDialog dialog;

    public mWebViewClient(Context context, ProgressBar mProgressBar){
        this.context = context;
        this.mProgressBar = mProgressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
        String html = "<html>";
        html+="<body bgcolor=\"#EEEEEE\"></body>";
        html+="</html>";
        // Shows an empty grey page in place of whatever the failed load left behind.
        view.loadData(html, "text/html", "UTF-8");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String UrlString) {
        Uri uriData;

        if (UrlString.indexOf("openWithExternalBrowser") != -1) {
            //외부 액티비티 띄운다.
            uriData = Uri.parse(UrlString);
            Intent i = new Intent(Intent.ACTION_VIEW, uriData);
            context.startActivity(i);
            return true;
        } else if (UrlString.startsWith("http://") || UrlString.startsWith("https://")) {
            // Loads the link itself and still returns true below, so the WebView does not also
            // handle it.
            view.loadUrl(UrlString);
        } else {
            Intent intent = null;
            try {
                intent = Intent.parseUri(UrlString, Intent.URI_INTENT_SCHEME);
                // Adding CATEGORY_BROWSABLE and clearing the component and selector limits the
                // parsed intent to activities that accept browsable links, not a component named
                // in the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                context.startActivity(intent);

            } catch (Exception ex) {
                try {
                    String[] parts = UrlString.split(";");
                    HashMap<String, String> map = new HashMap<String, String>();

                    for (int i = 0; i < parts.length; i++) {
                        String[] data = parts[i].split("=");

                        if (data.length == 2)
                            map.put(data[0], data[1]);
                    }
                    intent = Intent.parseUri("market://details?id=" + map.get("package"), Intent.URI_INTENT_SCHEME);
                    context.startActivity(intent);
                } catch (Exception ex1) {
                    // Reached when even the store intent cannot start. The toast appears at the
                    // top of the screen.
                    Toast toast = Toast.makeText(context, "작업을 수행할 수 있는 어플리케이션이 없습니다.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    return true;
                }
            }
            return true;
        }
        return true;
    }
}
