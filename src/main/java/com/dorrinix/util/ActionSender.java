/*
 * Stores user action records in the local database and uploads them as one JSON batch. storeAction
 * only saves; sendPendingActions collects every stored record, a background POST runs, and its
 * callback deletes the records on success. userId, data and actionsData are shared with the task,
 * so a second call before it finishes replaces them.
 */
package com.dorrinix.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.dorrinix.R;
import com.dorrinix.ContentActivity;
import com.dorrinix.database.CityContentManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionSender {
	
	private Context context;
	
	private int userId;
	private String data;
	private ArrayList<String> actionsData;
	
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	
	public ActionSender(Context context) {
		
		this.context = context;
	}
	
	public void storeAction(int userId, String data) {
		
		this.userId = userId;
		this.data = data;

		CityContentManager.insertAction(data, context);
	}

	public void sendPendingActions(int userId) {
		
		data = "";
		actionsData = CityContentManager.getActions(context);

		JSONArray jsonData = new JSONArray();
		
	    for (String action : actionsData) {
	        
	    	try {

		    	// Each record must hold a JSON array whose first element is the action; unparsable
		    	// ones are skipped yet still deleted after a successful send.
		    	JSONObject object = new JSONArray(action).getJSONObject(0);
		    	jsonData.put(object);	    		
	    	}
	    	catch (JSONException e) {

				e.printStackTrace();
			}
	    }
		
		this.userId = userId;
		this.data = jsonData.toString();
		
		// An empty batch serializes to "[]", so nothing is sent when no record parsed.
		if (!data.equals("[]")) {
			
			new ActionSendingTask().execute();			
		}
	}
	
	private class ActionSendingTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				if (userId == 0) {
					
					data = null;
				}
				
				String appHost = context.getResources().getString(R.string.app_host);
				
				// The cast needs the context to be a ContentActivity; otherwise the exception is
				// caught below and the task reports false.
				Location location = ((ContentActivity) context).getCurrentLocation();
				
				// Metadata travels as query parameters and the actions as the POST body; position
				// is added only when a location is known.
				String address = "http://" + appHost + "/api/action/sendAll";
				address += "?userId=" + userId;
				address += "&appVersion=" + context.getResources().getString(R.string.app_version_name);

				if (location != null) {
					
					address += "&positionLat=" + location.getLatitude();
					address += "&positionLng=" + location.getLongitude();
				}
				
				address += "&language=" + Locale.getDefault().getLanguage();
				address += "&region=" + Locale.getDefault().getCountry();
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(address);
				httpPost.setEntity(new StringEntity(data));

				HttpResponse response = httpclient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				
			    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

			        ByteArrayOutputStream out = new ByteArrayOutputStream();
			        response.getEntity().writeTo(out);

			        out.close();
			        String responseString = out.toString();
			        
			        JSONObject json = new JSONObject(responseString);
			        
			        String status = json.optString("status", "");
			        
			        // Success needs both HTTP 200 and a JSON body whose status is ok; anything
			        // else falls through to false.
			        if (status.equals("ok")) {

			        	return true;
			        }
			    } 
			    else {

			        response.getEntity().getContent().close();
			        throw new IOException(statusLine.getReasonPhrase());
			    }
			    
			} 
			catch (Exception e) {
				
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean status) {

			if (status) {
				
				// A null actionsData triggers a fresh batch send; otherwise every record read for
				// this batch is deleted.
				if (actionsData == null) {
										
					sendPendingActions(userId);	
				}
				else {
					
					for (String action : actionsData) {

						CityContentManager.deleteAction(action, context);
					}
				}
			}
			else {
				
				// On failure the records stay stored for a later attempt; with no batch list, the
				// body is inserted back as one record.
				if (actionsData == null) {
					
					CityContentManager.insertAction(data, context);	
				}
			}
		}
	}
}
