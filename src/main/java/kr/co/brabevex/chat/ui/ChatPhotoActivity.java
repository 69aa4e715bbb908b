package kr.co.brabevex.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.view.ScaleImageView;

/**
 * 채팅사진 이미지뷰 액티비티
 * 서버로부터 사진을 내려받아 가로, 세로를 1/2로 줄여 뷰에 출력한다
 */
public class ChatPhotoActivity extends Activity {
    ScaleImageView photoView;
    Bitmap photoBitmap;
    String fileName;
    Button saveButton;
    ProgressDialog progressDialog;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            //전송 완료 후에 백그라운드 스레드에서 전송된 이미지를
            //이미지뷰의 Drawable로 셋팅한다
            if(msg.what==0){
                Bitmap photo= (Bitmap) msg.obj;
                // onPause drops the view when the screen is left before the picture arrives
                if(photoView!=null)photoView.setImageBitmap(photo);
                //전송 실패 메세지 처리
            }else if(msg.what==1){
                String message = (String)msg.obj;
                Toast.makeText(ChatPhotoActivity.this, message, Toast.LENGTH_SHORT).show();
                //진행상황 처리
            }else if(msg.what==2){
                // Progress of 100 or more closes the spinner; it is sent only once, after the
                // download finishes.
                int progress = (Integer)msg.obj;
                progressDialog.setProgress(progress);
                if(progress>=100){
                    if(progressDialog.isShowing()){progressDialog.dismiss();}
                }
            }
        }
    };
/* ------------------------------------------------------------------------------- */
    /**
     * 다운로드 상태 표시창 프로그레스다이아로그 생성후 백그라운드 다운로드 스레드를 실행한다.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceUtils.setSecureFlag(this);
        setContentView(R.layout.activity_chat_photo);

        photoView = (ScaleImageView)findViewById(R.id.photoImage);
        // 넘어온 인텐트에서 서버 사진파일명을 가져온다
        fileName = getIntent().getStringExtra("filename");

        // 저장버튼 출력
        saveButton = (Button)findViewById(R.id.savebutton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //저장 버튼 클릭시 sdcard/ZulTalk폴더에 사진저장
                saveImage(fileName);
            }
        });

        // 진행상황을 나타낼 프로그레스
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("로드중..");
        progressDialog.show();
        new PhotoDownloader(fileName).start();
    }
/* ------------------------------------------------------------------------------- */
    /**
     * 이미지뷰 종료시 사진 비트맵 영역 해제
     */
    @Override
    protected void onPause() {
        super.onPause();
        //프로그레스다이알로그 종료
        if(progressDialog.isShowing())progressDialog.dismiss();
        //팝업이 닫히면서 비트맵 이미지를 해제한다
        if(photoBitmap!=null){
            photoBitmap.recycle();
            photoBitmap=null;
            photoView=null;
        }
        // Finishing on pause means leaving the screen always discards the photo and a new download
        // is needed to view it again.
        this.finish();
    }
/* ------------------------------------------------------------------------------- */
    /**
     * 서버에서 사진을 내려받아 비트맵으로 만들고 핸들러를 통해 View 에 출력시킨다
     */
    class PhotoDownloader extends Thread{
        @SuppressWarnings("unused")
		float totalSize;
        String fileName;

        PhotoDownloader(String fileName){
            this.fileName = fileName;
        }

        @Override
        public void run() {
            try {
                Socket photoSocket = new Socket(ChatSocket.fileServerHost, 8205);
                OutputStream outputStream = photoSocket.getOutputStream();
                InputStream inputStream = photoSocket.getInputStream();
                DataOutputStream dataOutputStream = null;
                DataInputStream dataInputStream = null;
                dataOutputStream = new DataOutputStream(outputStream);
                // 다운로드 요청 서버에 전송

                dataOutputStream.writeUTF("down:::" + this.fileName);
                // 서버에서 파일사이즈를 전송함 (Integer)
                dataInputStream = new DataInputStream(inputStream);
                // The server answers with the size as a UTF string before the raw bytes; readUTF
                // must consume it first or its length prefix and digits would be decoded as image
                // data.
                totalSize = (Integer.parseInt(dataInputStream.readUTF()));
                // 사진 데이터를 모을 버퍼
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int readLength = 0;
                // 읽어들여 램에 로딩
                while((readLength = inputStream.read(buffer)) != -1){
                    byteArrayOutputStream.write(buffer, 0, readLength);
                }

                // 진행도 표시
                handler.sendMessage(handler.obtainMessage(2, 100));

                /** 비트맵 팩토리로 비트맵 생성 **/

                // 램에 로딩된 ByteArrayOutputStream 을 바이트 배열로 변환
                byte[] photoByteArray = byteArrayOutputStream.toByteArray();
                // 비트맵 팩토리 옵션을 설정한다
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 가로, 세로를 각각 1/2로 축소한다
                options.inSampleSize = 2;
                // 옵션을 적용한 비트맵을 바이트 배열로 부터 생성한다
                photoBitmap = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length, options);

                // 핸들러를 통해 비트맵 정보를 전송한다.
                // 이것으로 이미지 아웃풋이 완료
                handler.sendMessage(handler.obtainMessage(0, photoBitmap));

                // 다썼으니 모든 스트림을 닫는다
                byteArrayOutputStream.close();
                dataOutputStream.close();
                outputStream.close();
                inputStream.close();
                photoSocket.close();
            } catch (Exception e) {
                // Any failure, including a non-numeric size string or a refused connection, ends
                // here with one toast; the progress dialog is left to onPause to dismiss.
                handler.obtainMessage(1, "사진전송실패").sendToTarget();
            }
        }
    }
/* ------------------------------------------------------------------------------- */
    /**
     * 로컬동작 / 이미지저장
     * sdcard/BrabeVex 폴더에 사진을 저장한다
     */
    void saveImage(String filename){
        String imgDirName =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/BrabeVex";
        final File path=new File(imgDirName);
        // mkdirs result is not checked; a failure surfaces later when FileOutputStream throws and
        // the catch reports it.
        if(!path.exists())path.mkdirs();

        File file=new File(imgDirName,filename);
        try {
            // The canonical-path check rejects a file name that resolves outside the BrabeVex
            // folder, such as one containing "../"; the trailing separator stops a sibling folder
            // whose name merely starts with "BrabeVex" from passing.
            if(!file.getCanonicalPath().startsWith(path.getCanonicalPath()+File.separator)){
                Toast.makeText(this,"사진저장 실패",Toast.LENGTH_SHORT).show();
                return;
            }
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100 re-encodes the half-size decoded bitmap, not the original bytes
            // from the server.
            boolean suc=photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            if(suc)Toast.makeText(this,"사진이 sdcard/ZulTalk폴더에 저장 되었습니다.",Toast.LENGTH_SHORT).show();
            else Toast.makeText(this,"사진저장 실패",Toast.LENGTH_SHORT).show();
            out.close();
        } catch (Exception e) {
            Toast.makeText(this,"사진저장 실패",Toast.LENGTH_SHORT).show();
        }
    }
/* ------------------------------------------------------------------------------- */
}
