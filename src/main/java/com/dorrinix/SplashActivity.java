package com.dorrinix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.App;
import com.dorrinix.database.CityContentContract;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.database.ContentParser;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.ContentDownloader;
import com.dorrinix.util.DownloaderCallback;
import com.dorrinix.util.HttpCallback;
import com.dorrinix.util.HttpRequester;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ContentActivity implements HttpCallback, DownloaderCallback {
	
	/** UI bool variables **/
	protected boolean minTimePassed;
	protected boolean otherAppsUpdated;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		    
		// set layout
	    setContentView(R.layout.activity_splash);
	      
	    // lock layout in portrait on larger screens
	    if(!getResources().getString(R.string.screen_size).equals("normal"))
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	      
	    // disable the nearby cities check
	    checkNearbyCities = false;
	      
	    // other apps haven't been updated yet
	    otherAppsUpdated = false;
	      
	    // restore the language set by the user
		// also get the userId and the version of the content
	    SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
	    String languageId = settings.getString("selectedLanguageId", "");
	    if(languageId.length() > 0) {
	    	String languageCode = CityContentManager.getLanguageCodeById(languageId, SplashActivity.this);
	    	Locale locale = new Locale(languageCode);
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	    }
		int userId = settings.getInt("userId", -1);
		localContentVersion = settings.getInt("localContentVersion", 0);
		String lastUpdateDate = settings.getString("lastUpdateDate", "");
		
		// Pending actions are sent only once a user id exists and some content has been loaded
		// before.
		if(userId == -1)
			requestUserId();
		else if(localContentVersion > 0 || lastUpdateDate.length() > 0) {
			// A failure here is only logged so the splash flow still starts.
			try {
				ActionSender actionSender = new ActionSender(this);
				actionSender.sendPendingActions(userId);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		   
		// layout elements
	    ImageView mainImage = (ImageView)findViewById(R.id.imageViewCity);
	    TextView sentenceTextView = (TextView)findViewById(R.id.textViewSentence);
	      
	    // set splash image
	    Bitmap splashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash_city);
	    mainImage.setImageBitmap(splashBitmap);
	    ViewGroup.LayoutParams imageParams = mainImage.getLayoutParams();
	    if(imageParams != null) {
	    	// The image fills the screen width at its own aspect ratio, e.g. a 600x400 bitmap on a
	    	// 1080 px wide screen gets height 720. Casting to float first keeps the ratio from
	    	// being cut by integer division.
	    	imageParams.height = (int)((float)splashBitmap.getHeight()*getResources().getDisplayMetrics().widthPixels/splashBitmap.getWidth());
	    	mainImage.setLayoutParams(imageParams);
	    }
	      
	    // set splash sentence typeface
	    sentenceTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ApexBook.otf"));
	      
	    // set initial animation status
	    minTimePassed = false;
	    
	    // play splash animation
	    animateSplash();
	}
	
	/**
	  * callback method
	  */
	@Override
	public void httpRequestCallback(int requestId, int taskId, String result) {
		// result of content version request
		if(requestId == VERSION_CHECK) {
			try {
				JSONObject jsonResults = new JSONObject(result);
				String status = jsonResults.getString("status");
					
				if(status.equals("ok")) {
					JSONObject contentObj = jsonResults.getJSONObject("content");
	       				
					// get version number from the server
					serverContentVersion = contentObj.getInt("version");
	       				
					// get version date from the server
					JSONObject dateObj = contentObj.getJSONObject("date");
					serverContentVersionDate = dateObj.getString("date");
					
					// save the server version
					SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);;
					SharedPreferences.Editor editor = settings.edit();
					// The server version is stored before the comparison, so it is saved even when
					// no download follows.
					editor.putInt("serverContentVersion", serverContentVersion);
					editor.commit();
	       				
					if(localContentVersion < serverContentVersion) {
						// save the new database version
						editor = settings.edit();
						// The schema version is recorded before the download so the later
						// databaseVersion check treats this content as current.
						editor.putInt("databaseVersion", CityContentContract.VERSION_CODE);
						editor.commit();
						
						// the version on the server is higher than the one on the device
						// we have to download the content
						String filePath = contentObj.getString("file");
						downloadContent(filePath);
					} else {
						// device has the latest version
						runOnUiThread( new Runnable() {
								@Override
								public void run() {
									SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
									
									// check if local database version is the current one
									int savedDatabaseVersion = settings.getInt("databaseVersion", 1);
									if(savedDatabaseVersion < CityContentContract.VERSION_CODE)
										// the database schema has changed
										// the content must be downloaded anyway
										goOnline();
									else
										getOtherApps();
								}
							});
					}
				} else {
					// there's a server or connection error
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							// Marking the apps step done lets startMainActivity proceed with the
							// installed content and skip the apps request.
							if(localContentVersion > 0) {
								// the installed version is usable
								otherAppsUpdated = true;
								startMainActivity();
							} else {
								// there's no available content in the app
								showVersionCheckErrorDialog();
							}
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
	       			
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						if(localContentVersion > 0) {
							// the installed version is usable
							otherAppsUpdated = true;
							startMainActivity();
						} else {
							// there's no available content in the app
							showVersionCheckErrorDialog();
						}
					}
				});
			}	
		} else if(requestId == ONLINE_CHECK) {		// update content
			final String data = result;
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					// handle potential network error (result == "Result") locally
					if(data.equals("Result")) {
						if(settings.getString("lastUpdateDate", "").length() == 0)
							// show error
							showVersionCheckErrorDialog();
						else		// the installed content is usable
							getOtherApps();
					} else {
						// delete database if it's the first time the user load the content
						boolean restartDatabase = false;
						
						// An empty lastUpdateDate means nothing has been loaded yet, or goOnline
						// reset it after a schema change; either way the parser rebuilds the
						// database.
						if(settings.getString("lastUpdateDate", "").length() == 0)
							restartDatabase = true;
						
						// update "lastUpdateDate" value with the current date
						TimeZone timezone = TimeZone.getTimeZone("Africa/Abidjan");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						sdf.setTimeZone(timezone);
						Calendar cal = Calendar.getInstance(timezone);
						String todayDate = sdf.format(cal.getTime());
						todayDate += " ";
						
						// Each field is zero-padded to two digits, e.g. hour 7, minute 5, second 9
						// append "07:05:09" after the date and a space.
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						if(hour < 10)
							todayDate += "0";
						todayDate += hour + ":";
						
						int min = cal.get(Calendar.MINUTE);
						if(min < 10)
							todayDate += "0";
						todayDate += min + ":";
						
						int sec = cal.get(Calendar.SECOND);
						if(sec < 10)
							todayDate += "0";
						todayDate += sec;
						
						// save the new update date
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("lastUpdateDate", todayDate);
						editor.commit();
						
						if(data.equals("voy"))		// there's no content to parse
							getOtherApps();
						else
							new ContentParserTask(data).execute(restartDatabase);
					}
				}
			});
		} else if(requestId == USER_ADDITION) {		// get user id
			try {
				JSONObject jsonResults = new JSONObject(result);
				String status = jsonResults.getString("status");
					
				// On any failure userId stays -1, so a later launch, or accepting the download
				// dialog, requests it again.
				if(status.equals("ok")) {
					JSONObject contentObj = jsonResults.getJSONObject("content");
					String userIdString = contentObj.getString("userId");
					try {
						int userId = Integer.parseInt(userIdString);
       						
						// save user id in shared preferences
						SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);;
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("userId", userId);
						editor.commit();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else if(requestId == APPS_REQUEST) {
			// Parsing and database writes run off the main thread; navigation continues from
			// onPostExecute.
			AppsUpdaterTask appsUpdaterTask = new AppsUpdaterTask();
			appsUpdaterTask.execute(result);
		}
	}
	
	/**
	  * callback method
	  */
	@Override
	public void downloadCallback(ContentDownloader.Result result) {
		if(result.equals(ContentDownloader.Result.SUCCESS)) {
	        	SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = settings.edit();
	        	
	        	// update local version number
	        	editor.putInt("localContentVersion", serverContentVersion);
	        	
	        	boolean newContent = isLocalVersionOutOfDate();
	        	
	        	if(newContent) {
	        		// check if it's the first time the user load the content
	        		boolean lastUpdateDateIsEmpty = false;
	        		if(settings.getString("lastUpdateDate", "").length() == 0)
	        			lastUpdateDateIsEmpty = true;
	        		
	        		parseContent(lastUpdateDateIsEmpty);
	        		
	        		// save version date
	        		editor.putString("lastUpdateDate", serverContentVersionDate);
	        	}
	        	
	        	// parseContent only starts a background task, so this commit runs before parsing
	        	// finishes.
	        	editor.commit();
	        	
	        	// ContentParserTask calls getOtherApps from onPostExecute, so calling it here too
	        	// would send the apps request twice.
	        	if(!newContent)		// if new content is parsed, getOtherApps() is run after parsing
	        		getOtherApps();
		} else if(result.equals(ContentDownloader.Result.CONNECTION_ERROR)) {
    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    			alertDialogBuilder.setTitle(getResources().getString(R.string.error));
    			alertDialogBuilder.setMessage(getResources().getString(R.string.download_error));
    			alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.cancel();
    						finish();
    					}
    				});
    			alertDialogBuilder.show();
		} else if(result.equals(ContentDownloader.Result.SPACE_ERROR)) {
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    		alertDialogBuilder.setTitle(getResources().getString(R.string.error));
	    		alertDialogBuilder.setMessage(getResources().getString(R.string.space_error));
	    		alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.cancel();
	    					finish();
	    				}
	    			});
	    		alertDialogBuilder.show();
		}
	}
		
	/**
	  * request a unique identifier
	  */
	protected void requestUserId() {
		String serverURL = getResources().getString(R.string.app_host);
		String url = "http://" + serverURL + "/api/user/add";
		
		// get android id
		String android_id = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
		// A missing Android id is sent as the literal text "null" rather than omitted.
		if(android_id == null)
			android_id = "null";
		
		// get current location
		String userLatitude = "0";
		String userLongitude = "0";
		Location currentLocation = getCurrentLocation();
		
		if(currentLocation != null) {
			userLatitude = String.valueOf(currentLocation.getLatitude());
			userLongitude = String.valueOf(currentLocation.getLongitude());
		}
		
		// set post variables to include in http request
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("udid", android_id));
		params.add(new BasicNameValuePair("deviceType", "android"));
		params.add(new BasicNameValuePair("appVersion", getResources().getString(R.string.app_version_name)));
		params.add(new BasicNameValuePair("positionLat", userLatitude));
		params.add(new BasicNameValuePair("positionLng", userLongitude));
		params.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
		params.add(new BasicNameValuePair("region", Locale.getDefault().getCountry()));
		
		HttpRequester httpRequester = new HttpRequester();
		int requestId = USER_ADDITION;
		int requestTaskId = 0;
		httpRequester.makeHttpRequest(0, url, params, this, requestId, requestTaskId);
	}
	  
	/**
	  * animate splash screen 
	  * - City fade in & move up
	  * - Dark background fade in
	  * - Compass fade in & turn
	  * - Sentence fade in 
	  */
	protected void animateSplash() {
	    // layout elements
	    RelativeLayout bottonUpLayout = (RelativeLayout)findViewById(R.id.relativeLayoutCityIcon);
	    ImageView darkScreenImage = (ImageView)findViewById(R.id.imageViewCircle);
	    ImageView compassImage = (ImageView)findViewById(R.id.imageViewCompass);
	    ImageView textImage = (ImageView)findViewById(R.id.imageViewDorrinixIcon);
	    
	    // animation for city icon
	    TranslateAnimation moveUpAnimation = new TranslateAnimation( TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.20f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f );
	    AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
	    // Sharing the interpolator means the set's 1000 ms duration and deceleration apply to both
	    // the move and the fade.
	    AnimationSet up = new AnimationSet( true );
	    up.setDuration( 1000 );
	    up.setInterpolator( new DecelerateInterpolator() );
	    up.setFillAfter( true );
	    up.setAnimationListener( new Animation.AnimationListener() {
	    		@Override
	    		public void onAnimationStart( Animation animation ) {
	    		}
	    	    
	    		@Override
	    		public void onAnimationRepeat( Animation animation ) {
	    		}
	    	    
	    		@Override
	    		public void onAnimationEnd( Animation animation ) {
	    			// The 1000 ms city animation sets the minimum time the splash stays visible.
	    			minTimePassed = true;
	    		}
	    	});
	    up.addAnimation( moveUpAnimation );
	    up.addAnimation( fadeInAnimation );
	    
	    // animation for dark background
	    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
	    // The background, compass and text fades run from 500 ms to 1000 ms, ending with the city
	    // animation.
	    alphaAnimation.setStartOffset( 500 );
	    alphaAnimation.setDuration( 500 );
	    alphaAnimation.setInterpolator( new LinearInterpolator() );
	    alphaAnimation.setFillAfter( true );
	    
	    // animation for Compass transparency
	    AlphaAnimation compassAlphaAnimation = new AlphaAnimation( 0.0f, 1.0f );
        compassAlphaAnimation.setStartOffset( 500 );
        compassAlphaAnimation.setDuration( 500 );
        compassAlphaAnimation.setInterpolator( new LinearInterpolator() );
        compassAlphaAnimation.setFillAfter( true );
        
        // animation for Compass Rotation
        RotateAnimation compassRotateAnimaion = new RotateAnimation( 0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
        compassRotateAnimaion.setDuration( 1000 );
        compassRotateAnimaion.setInterpolator( new AccelerateDecelerateInterpolator() );
        // The compass spins until startMainActivity clears its animation.
        compassRotateAnimaion.setRepeatCount( Animation.INFINITE );
        compassRotateAnimaion.setRepeatMode( Animation.RESTART );
        compassRotateAnimaion.setFillAfter( true );

        // Not sharing the interpolator lets the fade stay linear while the rotation keeps its own
        // easing and infinite repeat.
        AnimationSet compassFullAnimation = new AnimationSet( false );
        compassFullAnimation.addAnimation( compassAlphaAnimation );
        compassFullAnimation.addAnimation( compassRotateAnimaion );
        
        // Animation for Text Fade In
	    AlphaAnimation textAlphaAnimation = new AlphaAnimation(0, 1);
	    textAlphaAnimation.setStartOffset( 500 );
	    textAlphaAnimation.setDuration( 500 );
	    textAlphaAnimation.setInterpolator( new LinearInterpolator() );
	    textAlphaAnimation.setFillAfter( true );
	    
	    // play animations
	    bottonUpLayout.startAnimation( up );
	    darkScreenImage.startAnimation( alphaAnimation );
	    compassImage.startAnimation( compassFullAnimation );
	    textImage.startAnimation( textAlphaAnimation );
	}
	
	/**
	  * perform initial content check before accessing the main app
	  * unless the user chose to stay offline, a local or nearby device requests the content difference directly
	  * otherwise the content version is requested from the server
	  * @param serverURL subdomain of the content server
	  */
	protected void checkAppVersion(String serverURL) {
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		
		// only if the user haven't decide to stay offline
		if(!settings.getBoolean("offlineUser", false)) {
	        // request the content directly if the device is in the metropolitan area's country
			if(deviceIsLocal()) {
				goOnline();
				return;
			}
			// or if it's near the metropolitan area and not on wifi
			if(!connectedToWifi() && deviceIsNear()) {
				goOnline();
				return;
			}
		}
		
		// get user media type and use it to make the request to the server
		String contentVerUrl = "http://" + serverURL + ".cityguide.example/api/content/getUpdate/android_test/";
      
		float density = getResources().getDisplayMetrics().density;
		
		// The URL path encodes screen class and density, e.g. a normal screen at density 2.0 with
		// local version 3 ends in "sp_xhdpi/3".
		if( getResources().getString( R.string.screen_size ).equals( "normal" ) )
			contentVerUrl += "sp_";
		else
			contentVerUrl += "t7_";
	      
		// Density buckets: below 1.5 mdpi, 1.5 up to 2.0 hdpi, 2.0 up to 3.0 xhdpi, 3.0 and above
		// xxhdpi.
		if( density < 1.5f )
              contentVerUrl += "mdpi/";
		else if( ( density >= 1.5f ) && ( density < 2.0f ) )
              contentVerUrl += "hdpi/";
		else if( ( density >= 2.0f ) && ( density < 3.0f ) )
              contentVerUrl += "xhdpi/";
		else
              contentVerUrl += "xxhdpi/";
      
              contentVerUrl += localContentVersion;
	      
              List<NameValuePair> params = new ArrayList<NameValuePair>();
              HttpRequester httpRequester = new HttpRequester();
              int requestId = VERSION_CHECK;
              int requestTaskId = 0;
              httpRequester.makeHttpRequest(0, contentVerUrl, params, this, requestId, requestTaskId);
    	}
		
    /**
     * check if the device is in the same country as the metropolitan area
     * @return true if the app's country is the same as the device one
     */
	private boolean deviceIsLocal() {
		boolean deviceIsLocal = false;
		
		// When onCreate applied a saved language, the configured Locale was built from a language
		// code only, so its country is empty and the code cached on an earlier run is used.
		Locale currentLocale = getResources().getConfiguration().locale;
		if(currentLocale != null) {
			String deviceCountry = currentLocale.getCountry();
			SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			
			if(deviceCountry.length() > 0) {
				// device has country information
				// store it in preferences
				SharedPreferences.Editor editor = preferences.edit();
				// Caching the country lets later runs decide locality even when the locale carries
				// no country.
				editor.putString("countryCode", deviceCountry);
				editor.commit();
			} else {
				// apparently it doesn't
				// retrieve it from preferences
				deviceCountry = preferences.getString("countryCode", "");
			}
			
			if(deviceCountry.equals(getResources().getString(R.string.country_code)))
				deviceIsLocal = true;
		}
		
		return deviceIsLocal;
	}
	
	/**
	  * check if the user is nearby the metropolitan area
	  */
	private boolean deviceIsNear() {
		boolean deviceIsNear = false;
		
		Location currentLocation = getCurrentLocation();
		if(currentLocation != null) {
			Location metropolitanAreaLocation = new Location("");
			
			SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			
			// retrieve metropolitan area location from shared preferences
			float metropolitanAreaLatitude = preferences.getFloat("startingPointLatitude", 0.0f);
			float metropolitanAreaLongitude = preferences.getFloat("startingPointLongitude", 0.0f);
			
			// a location of 0,0 means it hasn't been stored
			if(metropolitanAreaLatitude != 0 || metropolitanAreaLongitude != 0) {
				metropolitanAreaLocation.setLatitude(metropolitanAreaLatitude);
				metropolitanAreaLocation.setLongitude(metropolitanAreaLongitude);
				
				// distanceTo returns metres, so this means within 200 km of the stored starting
				// point.
				if(currentLocation.distanceTo(metropolitanAreaLocation) < 200000)
					deviceIsNear = true;
			}
		}
		
		return deviceIsNear;
	}
	  
	/**
	  * requests the content difference since the last update
	  */
	private void goOnline() {
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		
		String url = "http://www." + getResources().getString(R.string.app_host) + "/api/content/getContentDifferenceSince";
		
		// check if local database version is the current one
		int savedDatabaseVersion = settings.getInt("databaseVersion", 1);
		if(savedDatabaseVersion < CityContentContract.VERSION_CODE) {
			// continue without sending "lastUpdateDate" so the database is downloaded from scratch
			// if there's already content, it'll be deleted
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("databaseVersion", CityContentContract.VERSION_CODE);
			editor.putString("lastUpdateDate", "");
			editor.commit();
		} else {
			// append last update date to call URL
			String lastUpdateDate = settings.getString("lastUpdateDate", "");
			if(lastUpdateDate.length() > 0) {
				url += "/" + lastUpdateDate;
				// The stored date has the form "yyyy-MM-dd HH:mm:ss", so its one space is encoded
				// to keep the path segment valid.
				url = url.replace(" ", "%20");
			}
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpRequester httpRequester = new HttpRequester();
		int requestId = ONLINE_CHECK;
		int requestTaskId = 0;
		httpRequester.makeHttpRequest(0, url, params, this, requestId, requestTaskId);
	}
	  
	  /**
	    * downloads the app content
	    */
	protected void downloadContent(final String contentUrl) {
		runOnUiThread( new Runnable() {
				@Override
				public void run() {
					String dialogTitle;
					String dialogMessage;
					
					// A local version of 0 means no content is installed, so the dialog offers a
					// first download instead of an update.
					if(localContentVersion == 0) {
						// gives the user the option to download content
						dialogTitle = getResources().getString(R.string.ask_download_title);
						dialogMessage = getResources().getString(R.string.ask_download);
					} else {
						// gives the user the option to update content
						dialogTitle = getResources().getString(R.string.ask_update_title);
						dialogMessage = getResources().getString(R.string.ask_update);
					}
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
					// Not cancelable, so the user must pick a button and the flow can't stall with
					// no request pending.
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle(dialogTitle);
					alertDialogBuilder.setMessage(dialogMessage);	
					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int whichButton ) {
                                // remember the user's decision
                                SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // Declining resets offlineUser and falls back to fetching the
                                // content difference directly.
                                editor.putBoolean("offlineUser", false);
                                editor.commit();
                                
	                            dialog.cancel();
	                            goOnline();
	                         }
	                    });
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int whichButton ) {
                            	// remember the user's decision
                                SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("offlineUser", true);
                                editor.commit();
                                
                                dialog.cancel();
                                
                                // if there's no user id, request one
                                if(settings.getInt("userId", -1) == -1)
                                	requestUserId();
                                
	                            ContentDownloader downloader = new ContentDownloader(SplashActivity.this);
	                            downloader.downloadContent(contentUrl);
	                        }
	                    });
					
					alertDialogBuilder.show();
				}
			});
	}
		  
	/**
	  * Parses the downloaded content
	  * @param restartDatabase
	  */
	protected void parseContent(boolean restartDatabase) {
		new ContentParserTask("").execute(restartDatabase);
	}
	  
	/**
	  * Parsing task
	  */
	protected class ContentParserTask extends AsyncTask<Boolean, Void, Void> {
		private String data;
		private ProgressDialog progressDialog;
			
		public ContentParserTask(String data) {
			// holds content JSON to be parsed
			// if it's equals to "", parses content.json
			this.data = data;
		}
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SplashActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.loading_data) + "...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The spinner can't be dismissed, so the user can't act on the splash while the
			// database is being written.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
			
		@Override
		protected Void doInBackground(Boolean... params) {
			// Non-empty data is parsed as received JSON; an empty string makes the parser read
			// content.json instead.
			if(data.length() > 0)
				new ContentParser(SplashActivity.this, params[0]).parseContent(data);
			else
				new ContentParser(SplashActivity.this, params[0]).parseFile("content.json");
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			getOtherApps();
		}
	}
	
	/**
	  * Request other apps
	  */
	private void getOtherApps() {
		String postUrl = "http://api.appstudio.example:1314/cityguide/getApps";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpRequester httpRequester = new HttpRequester();
		int requestId = APPS_REQUEST;
		httpRequester.makeHttpRequest(0, postUrl, params, this, requestId, 0);
	}
	
	/**
	 * update other apps
	 */
	protected class AppsUpdaterTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... result) {
			try {
				JSONArray appsArray = new JSONArray(result[0]);
				
				// clear apps table
				CityContentManager.clearApps(SplashActivity.this);
				
				// insert apps into database
				for(int i = 0; i < appsArray.length(); i++) {
					JSONObject appObj = appsArray.getJSONObject(i);
					App newApp = new App(appObj.getString("name"),
										 appObj.getString("link_android"),
										 appObj.getString("icon"),
										 appObj.getDouble("lat"),
										 appObj.getDouble("lng"),
										 appObj.getInt("order_position"));
					
					// Entries whose link equals this app's package name are skipped so the app
					// never lists itself.
					if(!newApp.getLink().equals(getPackageName()))
						CityContentManager.insertApp(newApp, SplashActivity.this);
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// This runs even after a JSON error, so a bad apps response still lets the app start.
			otherAppsUpdated = true;
			startMainActivity();
		}
		
	}
	  
	/**
	  * Starts the main activity if the banner animation has ended
	  */
	protected void startMainActivity() {
		// Navigation needs both the splash animation to have ended and the apps step to be done;
		// until then this method re-posts itself every 100 ms, so any path that never sets
		// otherAppsUpdated keeps the splash polling.
		if(minTimePassed && otherAppsUpdated) {
			ImageView compassImage = (ImageView)findViewById(R.id.imageViewCompass);
			compassImage.clearAnimation();
				           
			Bundle extras = getIntent().getExtras();
			boolean showNotification = false;
			if(extras != null) {
				showNotification = extras.getBoolean("showNotification", false);
			}
				           
			Intent myIntent = new Intent(SplashActivity.this, MainActivity.class);
			myIntent.putExtra("showNotification", showNotification);
			SplashActivity.this.startActivity(myIntent);
			SplashActivity.this.finish();
		} else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startMainActivity();
				}
			}, 100);
		}
	}
}
