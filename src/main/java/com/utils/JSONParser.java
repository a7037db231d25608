/*
 * Does one blocking HTTP request with HttpURLConnection and returns the whole response body
 * decoded as UTF-8, with encode building the name=value pairs joined by &. Callers here run it
 * from an AsyncTask or a new Thread.
 */
package com.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class JSONParser {

	// Sends the params as the query (GET) or as a form body (POST) and returns the response body,
	// or "" when the request fails
	public String makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			String query = encode(params);
			// An exact, case-sensitive match: any other method string, "post" included, is sent as
			// a GET with the query on the URL.
			boolean post = method.equals("POST");
			if (!post && !query.isEmpty()) {
				url += "?" + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (post) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(query.getBytes("UTF-8"));
					out.close();
				}
				// HttpURLConnection throws an IOException here for error statuses such as 404, so
				// those also return "" rather than their body.
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
				return body.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e("JSONParser", "Request to " + url + " failed", e);
			return "";
		}
	}

	private static String encode(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (NameValuePair param : params) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		return query.toString();
	}
}
