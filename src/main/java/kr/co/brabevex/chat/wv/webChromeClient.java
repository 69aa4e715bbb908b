/*
 * Replaces the WebView's JavaScript alert and confirm boxes with AlertDialogs titled with the app
 * name, built on the context given at construction. Each handler returns true, which tells the
 * WebView that the dialog is handled here. The page's script then waits until a button settles the
 * JsResult.
 */
package kr.co.brabevex.chat.wv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.co.brabevex.chat.R;

public class webChromeClient extends WebChromeClient {
    /**
     * Must be able to host a dialog window, such as an Activity.
     */
    Context context;

    public webChromeClient(Context context){
        this.context = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK settles the alert so the script continues.
                        result.confirm();
                    }
                }).setCancelable(true).create().show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK makes the page's confirm() return true.
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel makes the page's confirm() return false.
                        result.cancel();
                    }
                }).create().show();
        return true;
    }
}
