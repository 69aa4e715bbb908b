/*
 * Routes a WebView's link clicks and load errors. http and https links stay in the WebView, while
 * links containing openWithExternalBrowser and all other schemes go to outside apps via
 * ACTION_VIEW. A failed load shows a plain page and a toast with the error description.
 */
package kr.co.brabevex.chat.wv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class webViewClient extends WebViewClient {
    Context context;

    public webViewClient(Context context){
        this.context = context;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String customHtml = "<html><style>html{background-color:#f7f7f0}</style></html>";
        view.loadData(customHtml, "text/html", "utf-8");
        Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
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
            // The default WebViewClient implementation returns false, so the WebView loads the
            // link itself.
            return super.shouldOverrideUrlLoading(view, UrlString);
        } else {
            // Other schemes such as tel: or mailto: are handed to whichever app registers for
            // them. Returning true keeps the WebView from trying to load the URL.
            uriData = Uri.parse(UrlString);
            Intent i = new Intent(Intent.ACTION_VIEW, uriData);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // no app on the phone takes this scheme: the link does nothing
            }
            return true;
        }
    }

}
