package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the builder's query to the URL on a background thread and answers its handler with
 * what 2 and the body, or what 1 and the error.
 */
public class HttpRequestTask {
	public enum HttpMethod { GET, POST }

	private final Handler handler;

	public HttpRequestTask(Handler handler) {
		this.handler = handler;
	}

	public void request(final String url, final Uri.Builder builder, final HttpMethod method) {
		final String query = builder.build().getEncodedQuery();
		new Thread() {
			@Override
			public void run() {
				try {
					boolean post = method == HttpMethod.POST;
					HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (post) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(query.getBytes("UTF-8"));
						out.close();
					}
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						body.write(buf, 0, n);
					}
					in.close();
					conn.disconnect();
					Message.obtain(handler, 2, body.toString("UTF-8")).sendToTarget();
				} catch (Exception e) {
					Message.obtain(handler, 1, e.toString()).sendToTarget();
				}
			}
		}.start();
	}
}
