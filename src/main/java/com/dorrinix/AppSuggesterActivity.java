/*
 * Shows a screen suggesting other guide apps, which the launching intent passes as a serialized
 * list under "apps". onCreate orders the apps nearest first from the device location, or from a
 * stored starting point. It fills a near section and an other section with rows, and each row's
 * icon loads through ImageLoaderTask, which sets the bitmap back on the UI thread. The content
 * starts invisible and pushed below view, then is scrolled in. Close paths run through
 * onBackPressed, and onResume finishes the screen once it is too old.
 */
package com.dorrinix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinix.data.App;
import com.dorrinix.util.views.SuggesterScrollView;
import com.tapjoy.TapjoyConnect;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

public class AppSuggesterActivity extends ContentActivity {
	
	private SuggesterScrollView scrollView;
	/**
	 * Time of the first onResume in milliseconds; zero means not yet recorded, and once set it is
	 * never changed, so the age check in onResume measures from the first resume.
	 */
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_app_suggester);
	    // Fades this screen in; the placeholder animation is the one applied to the screen
	    // underneath.
	    overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in_place_holder);
	    
	    checkNearbyCities = false;
	    
	    scrollView = (SuggesterScrollView)findViewById(R.id.suggesterScrollView);
	    final TextView textViewNearCityGuides = (TextView)findViewById(R.id.textViewNearCityGuides);
	    final LinearLayout linearLayoutNearCityGuides = (LinearLayout)findViewById(R.id.linearLayoutNearCityGuides);
	    final TextView textViewOtherCityGuides = (TextView)findViewById(R.id.textViewOtherCityGuides);
	    final LinearLayout linearLayoutOtherCityGuides = (LinearLayout)findViewById(R.id.linearLayoutOtherCityGuides);
	    final Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
	    final Button buttonNotAgain = (Button)findViewById(R.id.buttonNotAgain);
	    final Typeface fjallaTypeface = Typeface.createFromAsset(getAssets(), "fonts/FjallaOne-Regular.ttf");
	    
	    // Hands the scroll view a way to close the screen through the same path as Back; when it
	    // is run is decided inside SuggesterScrollView.
	    scrollView.setRunnable(new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		});
	    
	    // The content starts fully transparent. Before Honeycomb View.setAlpha does not exist, so
	    // a zero-length AlphaAnimation with fillAfter holds the view at alpha 0 instead.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    	AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			scrollView.startAnimation(alphaAnimation);
	    } else {
	    	scrollView.setAlpha(0);
	    }
	    
	    textViewNearCityGuides.setTypeface(fjallaTypeface);
	    textViewNearCityGuides.setText(getResources().getString(R.string.near_guides).toUpperCase());
	    textViewOtherCityGuides.setTypeface(fjallaTypeface);
	    textViewOtherCityGuides.setText(getResources().getString(R.string.highlighted_guides).toUpperCase());
	    
	    buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	    
	    buttonNotAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores the opt-out flag showAppSuggester as false in the app preferences, then
				// closes as Cancel does; commit writes synchronously before the screen goes.
				SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("showAppSuggester", false);
	    		editor.commit();
	    		
	    		onBackPressed();
			}
		});
	    
	    Bundle b = getIntent().getExtras();
	    if (b !=  null) {
	    	ArrayList<App> apps = (ArrayList<App>)b.getSerializable("apps");
	    	
	    	if (apps != null) {
		    	ArrayList<App> orderedApps = new ArrayList<App>();
		    	
		    	// With no current fix, fall back to the starting point saved in preferences;
		    	// missing keys give coordinates 0, 0.
		    	Location currentLocation = getCurrentLocation();
		    	if (currentLocation == null) {
		    		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
		    		currentLocation = new Location("");
		    		currentLocation.setLatitude(settings.getFloat("startingPointLatitude", 0));
		    		currentLocation.setLongitude(settings.getFloat("startingPointLongitude", 0));		    		
		    	}		    	
		    	
		    	// Sort the apps by distance to the current location
		    	while (orderedApps.size() < apps.size()) {
		    		// Selection sort: each pass scans every app, skips ones already placed and
		    		// appends the nearest remaining one, so n apps take n passes of n distance
		    		// computations. Both contains and indexOf rely on App's equals.
		    		double minDistance = Double.MAX_VALUE;
		    		int minIndex = -1;
		    		
		    		for (App a:apps) {
		    			Location appLocation = new Location("");
			    		appLocation.setLatitude(a.getLatitude());
			    		appLocation.setLongitude(a.getLongitude());
			    		
			    		double distance = currentLocation.distanceTo(appLocation);
		    			
		    			if (distance < minDistance && !orderedApps.contains(a)) {
		    				minDistance = distance;
		    				minIndex = apps.indexOf(a);
		    			}
		    		}
		    		
		    		orderedApps.add(apps.get(minIndex));
		    	}
		    	
		    	// The incoming list is emptied once ordered; only orderedApps is used from here
		    	// on.
		    	apps.clear();
		    	
		    	for (final App a:orderedApps) {
		    		LinearLayout containerLayout = null;
		    		
		    		// The first three rows fill the near section and later ones go to the other
		    		// section, and the break below stops once that section holds two. Example:
		    		// seven apps give three near rows and two other rows, and the last two apps
		    		// are dropped.
		    		if (linearLayoutNearCityGuides.getChildCount() < 3) {
		    			containerLayout = linearLayoutNearCityGuides;
		    		} else {
		    			containerLayout = linearLayoutOtherCityGuides;
		    		}
		    		
		    		View view = getLayoutInflater().inflate(R.layout.row_app_suggestion, containerLayout, false);
		    		
		    		if (view != null) {	    		
		    			ImageView imageViewIcon = (ImageView)view.findViewById(R.id.imageViewIcon);
						TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
						
						// The app is kept as the row's tag so the click handler reads it from the
						// clicked view and opens its Play Store page, using getLink as the id
						// parameter.
						view.setTag(a);
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								App app = (App)v.getTag();
								String linkURL = "https://play.google.com/store/apps/details?id=" + app.getLink();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL));
								
								startActivity(intent);
							}
						});
						
						// Builds a sized icon URL: the last five characters of the image link are
						// replaced by the pixel size of 36 dp followed by "-r". At a display
						// density of 2 this appends "72-r". An image string shorter than five
						// characters makes substring throw.
						String imageLink = a.getImage().substring(0, a.getImage().length() - 5);
						imageLink += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
						imageLink += "-r";
						
						new ImageLoaderTask(imageLink, imageViewIcon).execute();
						
						textViewName.setTypeface(fjallaTypeface);
						textViewName.setText(a.getName());
						
						containerLayout.addView(view);
		    		}
		    		
		    		if (linearLayoutOtherCityGuides.getChildCount() == 2) {
		    			break;
		    		}
		    	}
	    	}
	    }
	    
	    // Hides the other section, its heading and the separator when all rows fit in the near
	    // section or no apps were given.
	    if (linearLayoutOtherCityGuides.getChildCount() == 0) {
	    	textViewOtherCityGuides.setVisibility(View.GONE);
	    	linearLayoutOtherCityGuides.setVisibility(View.GONE);
	    	findViewById(R.id.imageViewSeparatorLine).setVisibility(View.GONE);
	    }
	    
	    // Posted so it runs after layout, when getHeight is known. Top padding equal to the
	    // visible height pushes the content just below the screen; half a second later it scrolls
	    // up by that height over one second, sliding the suggestions into view.
	    scrollView.post(new Runnable() {
			
			@Override
			public void run() {
				View v = scrollView.getChildAt(0);				
				if (v != null) {
					v.setPadding(0, scrollView.getHeight(), 0, 0);
				}
								
				scrollView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						scrollView.customSmoothScrollToWithDuration(0, scrollView.getHeight(), 1000);
					}
				}, 500);
			}
		});
	}
	
	/**
	 * Downloads one icon in the background and sets it on the UI thread. The ImageView is held
	 * weakly so a pending download does not keep the view or activity alive; if it has been
	 * collected the bitmap is dropped.
	 */
	private class ImageLoaderTask extends AsyncTask<Void, Void, Void> {
		
		private String imageLink;
		private WeakReference<ImageView> imageViewReference;
		private Bitmap image;

		public ImageLoaderTask(String link, ImageView imageView) {
			imageLink = link;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				URL url = new URL(imageLink);
			    URLConnection connection = url.openConnection();
			    InputStream input = connection.getInputStream();
			    // On any failure image stays null and the icon is left unchanged.
			    image = BitmapFactory.decodeStream(input);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
		    return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (image != null) {
					ImageView imageView = imageViewReference.get();
					
					if (imageView != null) {
						imageView.setImageBitmap(image);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//Tap Joy Offers SDK
	    try {
			// Pause and resume notices go to the offers SDK's shared instance; its exceptions are
			// only logged so they cannot break the lifecycle call.
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Tap Joy Offers SDK
	    try {
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    // The first resume records the time; on any later resume the screen closes if more than
	    // 18,000,000 ms, five hours, have passed since then.
	    if (startTime == 0) {
    		startTime = Calendar.getInstance().getTimeInMillis();
    	} else {
    		long currentTime = Calendar.getInstance().getTimeInMillis();
    		
    		if (currentTime - startTime > 18000000) {
    			finish();
    		}
    	}
	}
	
	@Override
	public void onBackPressed() {
		checkNearbyCities = false;
		super.onBackPressed();
		
		// Set after super.onBackPressed so the fade-out is the transition used when the screen
		// leaves.
		overridePendingTransition(R.anim.animation_fade_in_place_holder, R.anim.animation_fade_out);
	}
}
