/*
 * Sends one form POST per doPost call, each on a new thread. The reply body, or NET_TIMEOUT when
 * the exchange throws, goes to a listener or a callback. The address is fixed per instance, and no
 * state is shared between posts.
 */
package com.quavenix.iceberg.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form to one address on a worker thread and hands the reply text on. The values come
 * already URL-encoded. A server that cannot be reached answers {"code":"12580"}, the network
 * timeout code that the callers know.
 */
public class HttpBean {

	public static final String NET_TIMEOUT = "{\"code\":\"12580\"}";

	private static final int TIMEOUT = 10000;

	private String url;

	public HttpBean(String url) {
		this.url = url;
	}

	/**
	 * When a listener is given, only it is called, and it receives hCallback with the result; with
	 * both null the reply is dropped.
	 */
	public void doPost(final HashMap<String, String> params, final HttpCallback hCallback,
			final OnNetReturnListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = post(params);
				if (listener != null) {
					listener.excute(hCallback, result);
				} else if (hCallback != null) {
					hCallback.excute(result);
				}
			}
		}).start();
	}

	private String post(HashMap<String, String> params) {
		StringBuilder body = new StringBuilder();
		// Pairs are joined as given in map order, so {"a":"1","b":"2"} becomes a=1&b=2; an empty
		// map sends an empty body.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(entry.getKey()).append('=').append(entry.getValue());
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("utf-8"));
			out.close();
			// Replies of 400 and above are read from the error stream, so the server's error text
			// is still handed on; a null stream gives "".
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while (in != null && (n = in.read(buffer)) > 0) {
				text.write(buffer, 0, n);
			}
			conn.disconnect();
			return text.toString("utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return NET_TIMEOUT;
		}
	}
}
