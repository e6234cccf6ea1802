/*
 * Sends one request on a new thread and reports back through a Handler on the main looper, so
 * callback methods always run on the main thread. The status code is reset to 0 before sending and
 * set only after the whole body is read, so a code of 0 in the callback means no complete response
 * arrived. success is called only for status 200 with no exception. Everything else goes to fail,
 * including a 404 that carries a body.
 */
package com.qy13.expresshandy.http.itf.impl;

import android.os.Handler;
import android.os.Looper;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.IHttpExecute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;

/**
 * <b>描述</b> 异步执行http请求：在后台线程通讯，在主线程回调
 */
public class AsyncExecute implements IHttpExecute {

	@Override
	public void exec(final IHttpEntity httpEntity, final IHttpCallBack httpCallBack) {
		// Created on the calling thread but bound to the main looper, so exec can be called from
		// any thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Http http = httpEntity.getHttp();
				String body = null;
				Exception error = null;
				http.setStatusCode(0);
				try {
					body = send(http);
				} catch (Exception e) {
					error = e;
				}
				final String result = body;
				final Exception exception = error;
				main.post(new Runnable() {
					public void run() {
						if (exception == null && http.getStatusCode() == 200) {
							httpCallBack.success(result);
						} else {
							// fail always gets an exception: either the one thrown while sending,
							// or one built from the status, such as HTTP 404.
							httpCallBack.fail(exception != null ? exception
									: new IOException("HTTP " + http.getStatusCode()));
						}
					}
				});
			}
		}).start();
	}

	private static String send(Http http) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(http.getUrl()).openConnection();
		try {
			// Seconds from Http are converted to milliseconds; 0 means no timeout for
			// HttpURLConnection.
			conn.setConnectTimeout(http.getConnectTimeout() * 1000);
			conn.setReadTimeout(http.getSoTimeout() * 1000);
			// Only post sends a form; for any other type the connection makes a GET and the
			// parameters are ignored.
			if ("post".equalsIgnoreCase(http.getType())) {
				StringBuilder form = new StringBuilder();
				if (http.getHttpParams() != null) {
					for (NameValuePair pair : http.getHttpParams()) {
						if (form.length() > 0) {
							form.append('&');
						}
						// Names and values are URL-encoded as UTF-8, and a null value becomes
						// empty. For example, username "a b" and password "x" give
						// username=a+b&password=x.
						form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
								.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
					}
				}
				byte[] data = form.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = conn.getResponseCode();
			// For codes of 400 and above the body comes from the error stream, which may be null;
			// in that case the result is an empty string.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, len);
				}
				in.close();
			}
			// Set only after the body has been read, so a failure while reading leaves the code at
			// 0.
			http.setStatusCode(code);
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
