/*
 * Each makeHttpRequest call wraps its arguments in an HttpRequestTask and starts it. The task's
 * doInBackground builds the request with encode, reads the whole body as UTF-8 and passes it to
 * the callback together with the caller's requestCode and taskId, by which the caller tells
 * replies apart.
 */
package com.dorrinix.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends one HTTP request in the background and hands the response body to the callback, on the
 * background thread. Requests run one after another, in the order they are made, as the app's
 * other tasks do. Method 0 is a GET with the parameters in the query, 1 a form POST. On any
 * failure (no connection, timeout, a status that is not 2xx) the body handed back is "Result".
 */
public class HttpRequester {
	
	private static final int TIMEOUT = 10000;
	
	public void makeHttpRequest(int method, String url, List<NameValuePair> params, HttpCallback callback, int requestCode, int taskId) {
		
		new HttpRequestTask(method, url, params, callback, requestCode, taskId).execute();
	}
	
	private static String encode(List<NameValuePair> params) throws Exception {
		
		StringBuilder query = new StringBuilder();
		
		if (params != null) {
			
			for (NameValuePair param : params) {
				
				if (query.length() > 0) {
					
					query.append('&');
				}
				
				query.append(URLEncoder.encode(param.getName(), "UTF-8"));
				query.append('=');
				// A null value is sent as an empty one, so the pair still appears as "name=".
				query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		}
		
		return query.toString();
	}
	
	private static class HttpRequestTask extends AsyncTask<Void, Void, Void> {
		
		private int method;
		private String url;
		private List<NameValuePair> params;
		private HttpCallback callback;
		private int requestCode;
		private int taskId;
		
		HttpRequestTask(int method, String url, List<NameValuePair> params, HttpCallback callback, int requestCode, int taskId) {
			
			this.method = method;
			this.url = url;
			this.params = params;
			this.callback = callback;
			this.requestCode = requestCode;
			this.taskId = taskId;
		}
		
		@Override
		protected Void doInBackground(Void... nothing) {
			
			String body;
			
			try {
				
				body = request();
			}
			catch (Exception e) {
				
				e.printStackTrace();
				body = "Result";
			}
			
			// Reached after any exception too, so each request gets one callback.
			callback.httpRequestCallback(requestCode, taskId, body);
			
			return null;
		}
		
		private String request() throws Exception {
			
			String query = encode(params);
			String address = url;
			
			// Only method 0 puts the parameters on the address, after "&" when it already has a
			// query; any method other than 1 sends no body.
			if (method == 0 && query.length() > 0) {
				
				address += (address.contains("?") ? "&" : "?") + query;
			}
			
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			
			try {
				
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				
				if (method == 1) {
					
					byte[] form = query.getBytes("UTF-8");
					
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					// Must be set before getOutputStream; the form is then streamed with that
					// exact Content-Length rather than buffered.
					connection.setFixedLengthStreamingMode(form.length);
					
					OutputStream output = connection.getOutputStream();
					output.write(form);
					output.close();
				}
				
				int status = connection.getResponseCode();
				
				if (status < 200 || status >= 300) {
					
					// Thrown so that doInBackground replaces the body, as it does for a network
					// failure.
					throw new Exception("HTTP " + status + " for " + url);
				}
				
				InputStream input = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				
				while ((count = input.read(buffer)) != -1) {
					
					out.write(buffer, 0, count);
				}
				
				input.close();
				
				return out.toString("UTF-8");
			}
			finally {
				
				// Runs on return and on any exception, releasing the connection either way.
				connection.disconnect();
			}
		}
	}
}
