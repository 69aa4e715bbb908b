package kr.co.brabevex.chat.wv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import kr.co.brabevex.chat.R;

public class CAndroid extends Activity{
    Context context;

    public CAndroid(Context context){
        this.context = context;
    }

    /**
     * alert
     * @param title 상단제목. 사용을 원치 않을경우 파라미터 값에 ""을 넣으면 됨
     *
     * @param content 내용
     */
    @JavascriptInterface
    public void alert(String title, String content){
        LinearLayout linearLayout = (LinearLayout)View.inflate(context, R.layout.popup_alert, null);
        LinearLayout popup_titleWrap = (LinearLayout)linearLayout.findViewById(R.id.popup_titleWrap);
        TextView popup_title = (TextView)linearLayout.findViewById(R.id.popup_title);
        TextView popup_content = (TextView)linearLayout.findViewById(R.id.popup_content);

        // title must be non-null; an empty string hides the whole title row so only the content
        // shows.
        if(title.length() > 0) {
            popup_titleWrap.setVisibility(View.VISIBLE);
            popup_title.setText(title);
        } else {
            popup_titleWrap.setVisibility(View.GONE);
        }
        popup_content.setText(content);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(linearLayout);

        // The empty listener still gives the dialog a single confirm button, and pressing it just
        // dismisses the dialog.
        dialog.setNeutralButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create();
        dialog.show();

        // The layout has a parent only after show() attaches it to the dialog window, so zeroing
        // that parent's padding has to come last.
        View v = (View)linearLayout.getParent();
        v.setPadding(0, 0, 0, 0);
    }

    /**
     * 안드로이드 App 체크
     * @param packageName
     */
    @JavascriptInterface
    public void app(String packageName){
        if(appCheck(packageName)){
            appRun(packageName);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
        }
    }

    /**
     * App 설치 체크 true : 설치 완료, App 실행가능 / false : 미 설치
     * @param packageName
     * @return
     */
    @JavascriptInterface
    public boolean appCheck(String packageName){
        PackageManager pm = context.getPackageManager();
        // Linear scan of every installed package with an exact name match, returning true on the
        // first hit.
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        
        for(int i = 0; i<list.size(); i++){
            PackageInfo packageInfo = list.get(i);
            if(packageInfo.packageName.equals(packageName)){
                return true;
            }
        }

        return false;
    }

    /**
     * App 실행
     * @param packageName
     */
    @JavascriptInterface
    public void appRun(String packageName){
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null for a package with no launcher entry, and then
        // nothing happens.
        if (intent != null) context.startActivity(intent);
    }

    /**
     * 액티비티 종료
     */
    @JavascriptInterface
    public void close(){
        ((Activity)context).finish();
    }

    /**
     * 토스트 메세지 노출
     * @param msg
     */
    @JavascriptInterface
    public void toast(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
