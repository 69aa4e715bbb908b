/*
 * Holds one TCP connection to serverHost on port 8204 and exchanges strings framed by writeUTF and
 * readUTF, each a two-byte length followed by modified UTF-8. The constructor connects and starts
 * ReceiveThread, which posts each incoming string to the shared handler as message 0. Failures
 * post message 1 for a lost connection or 9 when connecting fails. socket, outputStream and
 * handler are static, so send writes on the most recently opened connection.
 */
package kr.co.brabevex.chat.chatstore;

import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.regex.Pattern;

public class ChatSocket 
{
	static public String serverHost = "";
	static Socket socket;
	static DataOutputStream outputStream;
	DataInputStream inputStream;
	String lastReceived;
	static Handler handler;
	static public String lastMessage = "";
	static public String status = "nok";
	static public String restrictedUntil = "";
	
	static public String fileServerHost = "";
	
	boolean debugEnabled = false;
	String logTag = "SIMTALK_SERVICE";
	static public int point = 0;	
	
	static public String deviceId = "";
	static public Pattern pattern;
	
	
	
	public static void setHandler(Handler handler)
	{
		ChatSocket.handler = handler;
	}

	/**
	 * Each call writes on its own new thread so the caller never blocks on the network; the order
	 * of separate calls is therefore not guaranteed.
	 */
	public static void send(final String message)
	{
		new Thread()
		{
			@Override
			public void run() 
			{		
				super.run();
				try 
				{					
					outputStream.writeUTF(message);
				} catch (Exception e) 
				{
					if (handler!=null) 
					{
						handler.obtainMessage(1, "연결  끊어짐").sendToTarget();
					}
				}
			}
		}.start();		
	}
	
	public ChatSocket()
	{		
		try 
		{
			 socket = new Socket(serverHost,8204);			
			 outputStream = new DataOutputStream(socket.getOutputStream());
			 inputStream = new DataInputStream(socket.getInputStream());
			 
			 //메시지 수신을 담당하는 thread 시작 			 
			 new ReceiveThread().start();
		} catch (Exception e) 
		{
			if (handler!=null) 
			{
				handler.obtainMessage(9, "연결 실패").sendToTarget();	
			}
		}
	}
	
	class ReceiveThread extends Thread //수신을 담당하는 스레드 
	{
		@Override
		public void run() 
		{
			try 
			{
				 while (true) 
				 {					
					// The loop ends only through an exception, such as end of stream, which is
					// reported as message 1; handler must be set before data arrives, since it is
					// used here without a null check.
					lastReceived = inputStream.readUTF();					
					handler.obtainMessage(0,lastReceived).sendToTarget();
					if (debugEnabled) 
					{
						Log.i(logTag,lastReceived);	
					}					
				 }				
			} 
			catch (Exception e) 			
			{
				if (handler!=null) 
				{
					handler.obtainMessage(1, "연결  끊어짐").sendToTarget();
				}
			}	
		}
	}
	
}
