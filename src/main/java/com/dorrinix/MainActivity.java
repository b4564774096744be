/*
 * Runs the main screen of a city guide: a drawer menu with weather, search and section entries
 * sits over a content area that swaps between a home fragment and a navigation fragment. Drawer
 * taps and search results call the showNavigationFragmentWith methods. These build a phone or
 * tablet navigation fragment, picked by the screen_size resource, add it over the hidden home
 * fragment and set currentContentType; going home or back reverses this and removes the navigation
 * fragment. Replies for weather, bookings, content version, agenda data and push tokens are
 * handled in httpRequestCallback by request code, and most UI work from them is posted with
 * runOnUiThread. A content download reports to downloadCallback, which may start a background
 * parse. Background tasks fill the drawer's search results, and a counter lets a newer search stop
 * an older tablet fill.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorrinix.data.App;
import com.dorrinix.data.Booking;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentContract;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.database.ContentParser;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.ContentDownloader;
import com.dorrinix.util.DownloaderCallback;
import com.dorrinix.util.HttpCallback;
import com.dorrinix.util.HttpRequester;
import com.dorrinix.util.NotificationData;
import com.dorrinix.util.views.DorriNixNavigationDrawer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpCallback for HttpRequester replies and DownloaderCallback for download results,
 * and passes itself as the callback object in the requests it makes.
 */
public class MainActivity extends ContentActivity implements HttpCallback, DownloaderCallback {
	
	/**
	 * Which fragment fills contentLayout: HOME while homeFragment is shown, NAVIGATION while a
	 * navigation fragment is added on top of the hidden home fragment. Most drawer handlers branch
	 * on it to either create a navigation fragment or forward to the current one.
	 */
	public enum ContentType {
		HOME,
		NAVIGATION
	}
	/**
	 * Request code given to the Play Services error dialog in checkPlayServices; onActivityResult
	 * has no branch for it, so a result carrying this code matches neither case there.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	protected DorriNixNavigationDrawer navigationDrawer;
	protected ContentType currentContentType;
	/**
	 * Tap lock shared by the drawer entries and the search button: the first tap sets it and posts
	 * a reset 500 ms later, so any second tap inside that window does nothing.
	 */
	protected boolean openingSection;
	
	/**
	 * Holds either a NavigationFragment or a TabletNavigationFragment, and several branches cast
	 * it after an instanceof check. It is set to null once showHome or the delayed removal in
	 * onBackPressed takes it out, and replaced whenever a new navigation screen is built.
	 */
	public NavigationFragment navigationFragment;
	/**
	 * Created in code rather than inflated, so it gets a generated id here; every fragment add
	 * targets it through contentLayout.getId().
	 */
	protected FrameLayout contentLayout;
	protected HomeFragment homeFragment;
	
	private ImageButton searchCloseButton;
	private RelativeLayout searchBarLayout;
	private Button searchButton;
	private EditText searchEditText;
	private LinearLayout searchPointsOfInterestLayout;
	/**
	 * Current results, ordered by distance. For queries of three or more characters performSearch
	 * replaces this reference with a new list; for shorter ones it clears the existing list in
	 * place.
	 */
	private ArrayList<PointOfInterest> searchedPointsOfInterest;
	/**
	 * Generation counter for tablet result filling: each fill increments it, and each
	 * PointOfInterestCellAdderTask stops adding once its own code no longer matches, so only the
	 * newest search keeps adding cells.
	 */
	private int listFillerCode;
	private RelativeLayout bookingsLayout;
	
	/**
	 * Last query of three or more characters that performSearch ran; result taps use it to look up
	 * the keyword id and to decide whether to store a search action.
	 */
	private String lastQuery;
	/**
	 * Text of the last search action stored by sendSearchAction. A result tap stores a new action
	 * only when none was stored yet or lastQuery differs from this, so opening several results of
	 * one query logs it once.
	 */
	private String lastActionSearchText;

	/**
	 * Bookings of the current user, rebuilt by setBookingsData on each bookings reply and passed
	 * to the phone navigation fragment; the drawer's bookings entry is enabled only while this
	 * list is non-empty.
	 */
	protected ArrayList<Booking> bookings;
	/**
	 * Set when the agenda screen asks for my bookings; the next bookings reply clears it and opens
	 * the bookings screen, so that screen opens with the freshly loaded list.
	 */
	private boolean showMyBookings;
	
	/**
	 * Push state chosen in settings through setNotificationsEnabled; the request code 2 reply
	 * reads it to update the settings icon and the stored notificationsActivated flag.
	 */
	private boolean notificationsEnabled;
	
	
	/**
	 * Builds the drawer, wires each menu entry and the search controls, adds the home fragment and
	 * schedules notification handling 200 ms later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		overridePendingTransition(R.anim.animation_fade_in,R.anim.animation_fade_out);
		
		// The keyboard starts hidden, and when it opens the window pans instead of resizing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Sensor portrait orientation (screen sizes other than normal)
		if (!getResources().getString(R.string.screen_size).equals("normal")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Per-instance state is reset before any listener can fire; performSearch clears
		// searchedPointsOfInterest in place, so the list must exist before the first text change.
		listFillerCode = 0;
		searchedPointsOfInterest = new ArrayList<PointOfInterest>();
		bookings = new ArrayList<Booking>();
		showMyBookings = false;

		openingSection = false;

		navigationDrawer = (DorriNixNavigationDrawer) findViewById(R.id.navigationDrawer);
		
		// Content layout (replaced by different fragments)
		contentLayout = new FrameLayout(this);
		// View.generateViewId exists only from API 17; older versions use the static helper below.
		if (Build.VERSION.SDK_INT < 17) {
			contentLayout.setId(generateViewId());
		} else {
			contentLayout.setId(View.generateViewId());
		}
		navigationDrawer.setMainView(contentLayout, Gravity.START);
		
		// Menu
		LayoutInflater inflater = getLayoutInflater();
		// Inflated without a parent, so the root's XML layout parameters are not applied;
		// setMenuView then hands the view to the drawer.
		View menuView = inflater.inflate(R.layout.view_menu, null);
		navigationDrawer.setMenuView(menuView);

		RelativeLayout homeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutHome);
		RelativeLayout promosLayout = (RelativeLayout) findViewById(R.id.relativeLayoutPromos);
		RelativeLayout favoritesLayout = (RelativeLayout) findViewById(R.id.relativeLayoutFavorites);
		bookingsLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBookings);
		RelativeLayout photos360Layout = (RelativeLayout) findViewById(R.id.relativeLayout360);
		RelativeLayout settingsLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSettings);
		
		searchBarLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSearchBar);
		searchButton = (Button) findViewById(R.id.buttonSearch);
		searchEditText = (EditText) findViewById(R.id.editTextSearch);
		searchPointsOfInterestLayout = (LinearLayout) findViewById(R.id.linearLayoutPointsOfInterest);
		searchCloseButton = (ImageButton) findViewById(R.id.imageButtonSearchClose);
		
		// Fonts
		Typeface fjallaTypeface = Typeface.createFromAsset(getAssets(), "fonts/FjallaOne-Regular.ttf");
		
		// Listeners
		homeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Same lock pattern in every entry: a tap is ignored until the posted reset runs
				// 500 ms later.
				if (!openingSection) {
					openingSection = true;
					view.postDelayed(new Runnable()  {
						
						@Override
						public void run() {
							openingSection = false;
							
						}
					}, 500);
					
					// showHome does nothing when home is already current, but the drawer still
					// closes.
					showHome();
					navigationDrawer.closeDrawer();
				}
			}
		});
		TextView homeTextView = (TextView) findViewById(R.id.textViewHome);
		homeTextView.setTypeface(fjallaTypeface);
		
		promosLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!openingSection) {
					openingSection = true;
					view.postDelayed(new Runnable()  {
						
						@Override
						public void run() {
							openingSection = false;
							
						}
					}, 500);
					
					// From home a new navigation fragment opens straight on promos, with false
					// meaning no slide animation; inside navigation the current fragment only
					// switches to its promos section.
					if (currentContentType == ContentType.HOME) {
						showNavigationFragmentWithPromos(false);
					} else if (currentContentType == ContentType.NAVIGATION) {
						navigationFragment.showPromos();
					}
					navigationDrawer.closeDrawer();
				}
			}
		});
		TextView promosTextView = (TextView) findViewById(R.id.textViewPromos);
		promosTextView.setTypeface(fjallaTypeface);
		
		favoritesLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!openingSection) {
					openingSection = true;
					view.postDelayed(new Runnable()  {
						
						@Override
						public void run() {
							openingSection = false;
							
						}
					}, 500);
					
					if (currentContentType == ContentType.HOME) {
						showNavigationFragmentWithFavorites();
					} else if (currentContentType == ContentType.NAVIGATION) {
						navigationFragment.showFavorites();
					}
					navigationDrawer.closeDrawer();
				}
			}
		});
		TextView favoritesTextView = (TextView) findViewById(R.id.textViewFavorites);
		favoritesTextView.setTypeface(fjallaTypeface);
		
		bookingsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!openingSection) {
					openingSection = true;
					view.postDelayed(new Runnable()  {
						
						@Override
						public void run() {
							openingSection = false;
							
						}
					}, 500);
					
					// Both branches call the same method; showNavigationFragmentWithBookings
					// itself separates the phone navigation case, which reuses the fragment, from
					// home or tablet, which build a new phone fragment.
					if (currentContentType == ContentType.HOME) {
						showNavigationFragmentWithBookings();
					} else if (currentContentType == ContentType.NAVIGATION) {
						showNavigationFragmentWithBookings();
					}
					navigationDrawer.closeDrawer();
				}
			}
		});
		// Disabled and dimmed to 0.3 until setBookingsData finds at least one booking.
		bookingsLayout.setEnabled(false);
		TextView myBookingsTextView = (TextView) findViewById(R.id.textViewBookings);
		myBookingsTextView.setTypeface(fjallaTypeface);
		// Bookings transparency
		if(Build.VERSION.SDK_INT < 11) {
			AlphaAnimation anim = new AlphaAnimation(0.3f, 0.3f);
			anim.setDuration(0);
			anim.setFillAfter(true);
			bookingsLayout.startAnimation(anim);
		} else {
			bookingsLayout.setAlpha(0.3f);
		}
		
		// The 360 entry gets a click listener only when some point of interest has 360 photos;
		// otherwise it is only dimmed and has no listener, so taps on it do nothing.
		if (hasPhotos360Screen()) {
			photos360Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (!openingSection) {
						openingSection = true;
						view.postDelayed(new Runnable()  {
							
							@Override
							public void run() {
								openingSection = false;
								
							}
						}, 500);
						
						if (currentContentType == ContentType.HOME) {
							showNavigationFragmentWithPhotos360();
						} else if (currentContentType == ContentType.NAVIGATION) {
							navigationFragment.showPhotos360();
						}
						navigationDrawer.closeDrawer();
					}
				}
			});
		} else {
			// 360 photos transparency
			if(Build.VERSION.SDK_INT < 11) {
				AlphaAnimation anim = new AlphaAnimation(0.3f, 0.3f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				photos360Layout.startAnimation(anim);
			} else {
				photos360Layout.setAlpha(0.3f);
			}
		}
		TextView photos360TextView = (TextView) findViewById(R.id.textView360);
		photos360TextView.setTypeface(fjallaTypeface);
		
		settingsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!openingSection) {
					openingSection = true;
					view.postDelayed(new Runnable()  {
						
						@Override
						public void run() {
							openingSection = false;
							
						}
					}, 500);
					
					if (currentContentType == ContentType.HOME) {
						showNavigationFragmentWithSettings(false);
					} else if (currentContentType == ContentType.NAVIGATION) {
						navigationFragment.showSettings();
					}
					navigationDrawer.closeDrawer();
				}
			}
		});
		TextView settingsTextView = (TextView) findViewById(R.id.textViewSettings);
		settingsTextView.setTypeface(fjallaTypeface);
		
		// The search button shares the drawer's tap lock, so opening search within 500 ms of a
		// section tap is ignored.
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!openingSection) {
					openingSection = true;
					view.postDelayed(new Runnable()  {
						
						@Override
						public void run() {
							openingSection = false;
							
						}
					}, 500);
					
					showSearch();
				}
			}
		});
		
		searchEditText.setTypeface(fjallaTypeface);
		// Every text change reruns the search. performSearch clears the results for texts under
		// three characters, so the list filters live from the third character on and empties when
		// the text is cleared.
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable edit) {
				String currentText = "";
				if (edit != null) {
					currentText = edit.toString();
				}
				
				performSearch(currentText);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// The keyboard's search key runs the same search as typing and also stores a search
		// action; typing alone never stores one.
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// handled is true only for the search action, so other editor actions keep their
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard(searchEditText);
					
					// Fill points of interest (search)
					Editable editable = searchEditText.getText();
					String currentText = "";
					if (editable != null) {
						currentText = editable.toString();
					}
					
					performSearch(currentText);
					
					// Send action
					sendSearchAction(currentText);
					
					handled = true;
				}
				
				return handled;
			}
		});
		// Closing takes two steps: the first tap clears the text, which the watcher turns into an
		// empty result list, and a tap on the already empty field hides the search.
		searchCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (searchEditText.getText().length() > 0) {
					searchEditText.setText("");
				} else {
					hideSearch();
				}
			}
		});
		
		// Any drag over the results hides the keyboard; returning false leaves the touch to the
		// scroll view, so scrolling still works.
		findViewById(R.id.scrollViewPointsOfInterest).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				 int action = event.getAction();

				 if (action == MotionEvent.ACTION_MOVE) {
					hideKeyboard(searchEditText);
				}
				return false;
			}
		});
		
		// Logo margin calculation
		findViewById(R.id.imageViewLogo).post(new Runnable() {
			@Override
			public void run() {
				ImageView logoImageView = (ImageView) findViewById(R.id.imageViewLogo);
				int displayWidth = getResources().getDisplayMetrics().widthPixels;
				int drawerMargin = (int) getResources().getDimension(R.dimen.drawer_margin);
				int logoWidth = logoImageView.getWidth();
				// Runs in a posted runnable, after layout, when getWidth returns the logo's
				// laid-out width instead of 0. The bottom margin equals the free space on each
				// side of the logo inside the drawer: a 1080 px screen, 160 px drawer margin and
				// 400 px logo give (1080 - 160 - 400) / 2 = 260 px.
				int imageMargin = (displayWidth - drawerMargin - logoWidth) / 2;
				
				RelativeLayout.LayoutParams logoImageViewLayoutParams = (RelativeLayout.LayoutParams) logoImageView.getLayoutParams();
				logoImageViewLayoutParams.bottomMargin = imageMargin;
				logoImageView.setLayoutParams(logoImageViewLayoutParams);
			}
		});
		
		// Must run after contentLayout has its id and is set as the drawer's main view, since the
		// transaction adds homeFragment into that id.
		initHomeFragment();
		
		// Notification handling, with its possible dialogs, runs 200 ms after onCreate posts it.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				manageNotification();
			}
		}, 200);
	}
	
	/**
	 * On first run offers push notifications. Then it either handles the notification the activity
	 * was opened from or, on a normal launch, updates the rating session counter.
	 */
	private void manageNotification() {
		// Notification dialog
		SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		boolean notificationsOffered = appPreferences.getBoolean("notificationsOffered",false);
		if (!notificationsOffered) {			
			offerNotifications();
		}
		
		// Notification manage
		boolean showNotification = false;
		String pointOfInterestId = NotificationData.getPointOfInterestId();
		String message = NotificationData.getMessage();
		Bundle extras = getIntent().getExtras();
		if (extras != null)	{
			showNotification =  extras.getBoolean("showNotification",false);
		}
		
		// A notification is handled only when the launch intent carries showNotification and
		// NotificationData holds a non-empty point id; resetData runs first, so it is handled
		// once. Id "0" shows the message alone, any other id opens that point with the message. A
		// notification launch with an empty id takes neither this branch nor the rating branch.
		if (showNotification && pointOfInterestId != null && pointOfInterestId.length() > 0) {
			NotificationData.resetData();
			if (pointOfInterestId.equals("0")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(message);

				builder.setNeutralButton(getResources().getString(R.string.close),
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				
				builder.show();
			} else {
				startNavigationActivityWithNotification(pointOfInterestId, message);
			}
		} else if (!showNotification) {
			// Rating app
			SharedPreferences sharedPrefs = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			
			long remindRatingDate = sharedPrefs.getLong("remindRatingDate", 0);
			long currentDate = Calendar.getInstance().getTimeInMillis();
			long difference = currentDate - remindRatingDate;
			
			// 259200000 ms is 3 days (3 x 24 x 3600 x 1000). When at least that long has passed
			// since remindRatingDate, which defaults to 0 when never set, the counter resets.
			// Otherwise it counts sessions 0, 1, 2, 3 and the session after 3 sets it back to 0.
			if (difference >= 259200000) { // + 3 days
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putInt("sessionsCount", 0);
				prefsEditor.commit();
			} else {
				int sessionsCount = sharedPrefs.getInt("sessionsCount", 0);
				
				if (sessionsCount < 3) {
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
					prefsEditor.putInt("sessionsCount", sessionsCount + 1);
					prefsEditor.commit();
				} else {
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
					prefsEditor.putInt("sessionsCount", 0);
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Each time the screen resumes with a connection it reloads the weather for the stored
	 * starting point and the user's bookings; without a connection both keep what they showed
	 * before.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (hasInternetConnection()) {
			// Weather
			String url = "http://api.openweathermap.org/data/2.5/weather";
			SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			float latitude = appPreferences.getFloat("startingPointLatitude", 0f);
			float longitude = appPreferences.getFloat("startingPointLongitude", 0f);
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			// Coordinates default to 0,0 when no starting point was stored. units=metric makes the
			// service report temperatures in Celsius, which setWeatherData shows as a whole number
			// with a degree sign.
			postParameters.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
			postParameters.add(new BasicNameValuePair("lon", String.valueOf(longitude)));
			postParameters.add(new BasicNameValuePair("units", "metric"));
			
			HttpRequester httpRequestTask = new HttpRequester();
			// The reply is handled by httpRequestCallback under WEATHER_REQUEST.
			httpRequestTask.makeHttpRequest(0, url, postParameters, this, WEATHER_REQUEST, 0);
			
			// Bookings
			getBookingsData();
		}
	}
	
	/**
	 * Whenever the activity pauses and a user id is stored, queued actions, such as searches
	 * stored by sendSearchAction, are handed to ActionSender.sendPendingActions. A value of -1
	 * means no registered user; any exception is only logged, so pausing continues.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		int userId = appPreferences.getInt("userId", -1);
		
		if (userId != -1) { // User registered
			try {
				// Actions
				ActionSender actionSender = new ActionSender(this);
				actionSender.sendPendingActions(userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 returns from the image screen: orientation goes back to full sensor and the
		// gallery position is passed on, together with the point id when the tablet fragment is
		// showing.
		if (requestCode == 0 && resultCode == RESULT_OK) { // Image
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			if (navigationFragment instanceof TabletNavigationFragment) {
				int pointOfInterestId = data.getIntExtra("pointOfInterestId", 0);
				((TabletNavigationFragment) navigationFragment).updateGallery(data.getIntExtra("position", 0), pointOfInterestId);
			} else {
				navigationFragment.updateGallery(data.getIntExtra("position", 0));
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK) { // Agenda
			// Request 1 from the agenda either asks for my bookings, which reloads them and opens
			// the screen when the reply arrives, or asks to go back to the main menu.
			boolean showMyBookings = data.getBooleanExtra("showMyBookings", false);
			
			if (showMyBookings) {
				this.showMyBookings = true;
				getBookingsData();
			} else if (data.getBooleanExtra("showMainMenu", false)) {
				showHome();
			}
		}
	}
	
	/**
	 * Back is resolved in order: hide search or close the drawer, clear the home search text,
	 * confirm exit on home, go home when navigation has no history, otherwise let the navigation
	 * fragment step back.
	 */
	@Override
	public void onBackPressed() {
		if (navigationDrawer.isDrawerOpen()) {
			// With the full search menu showing, back only hides the search and leaves the drawer
			// open.
			if (navigationDrawer.isFullMenuShown()) {
				hideSearch();
			} else {
				navigationDrawer.closeDrawer();
			}
		} else if (currentContentType == ContentType.HOME && ((EditText) homeFragment.getSearchEditText()).length() > 0) {
			// Home search shown: clearing its text hides it
			((EditText) homeFragment.getSearchEditText()).setText("");
		} else if(currentContentType == ContentType.HOME) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(getResources().getString(R.string.ask_exit));

			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// Before finishing, AppSuggesterActivity is started with the other apps when there are
			// any and the showAppSuggester preference has not been turned off.
			builder.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Other guides, on leaving, until "not again" is chosen
					SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					ArrayList<App> apps = CityContentManager.getApps(MainActivity.this);
					if (appPreferences.getBoolean("showAppSuggester", true) && apps.size() > 0) {
						Intent intent = new Intent(MainActivity.this, AppSuggesterActivity.class);
						intent.putExtra("apps", apps);
						startActivity(intent);
					}
					// Calls the base back handling to finish; calling this class's onBackPressed
					// would show the exit dialog again.
					MainActivity.super.onBackPressed();
				}
			});
			
			builder.show();
		} else if (navigationFragment.getPreviousContentTypes().size() == 0) {
			// With no previous content types, back slides home with the mirror of the category
			// animation.
			navigationFragment.finishVisits();
			homeFragment.scrollUp();
			
			// Switch between fragments
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);
		    fragmentTransaction.show(homeFragment);
		    fragmentTransaction.hide(navigationFragment);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
			
			currentContentType = ContentType.HOME;
			
			// Remove fragment after half second (delay needed due to animation)
			Handler h = new Handler();
			int delay = 500; //milliseconds
			// Captured so the delayed removal targets this fragment even if navigationFragment is
			// replaced within the 500 ms; the field is cleared only when it still points at the
			// removed one.
			final NavigationFragment removedFragment = navigationFragment;

			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					// If tablet, clean fragments
					if (removedFragment instanceof TabletNavigationFragment) {
						((TabletNavigationFragment) removedFragment).cleanFragments();
					}
					
					// Remove fragment
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(removedFragment);
					fragmentTransaction.commit();
					fragmentManager.executePendingTransactions();
					if (navigationFragment == removedFragment) {
						navigationFragment = null;
					}
				}
			}, delay);
		} else {
			// Otherwise the navigation fragment steps back through its own history.
			navigationFragment.onBackPressed();
		}
	}

	/**
	 * Handles every HttpRequester reply by request code. Codes 1 and 2 are the callback codes
	 * passed to sendRegistrationIdToServer; the rest are named request constants. runOnUiThread
	 * runs at once when already on the UI thread and posts otherwise.
	 */
	@Override
	public void httpRequestCallback(int requestCode, int requestId, String response) {
		// Version check. The settings download button is re-enabled first, whatever the reply. A
		// newer server version stores the database version and asks to download the file; an equal
		// or older one shows the up-to-date toast. Example: local 3 and server 5 ask to download,
		// 5 and 5 show the toast; a non-ok status or bad JSON shows the error dialog.
		if (requestCode == VERSION_CHECK) { // Version check
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					navigationFragment.setSettingsDownloadButtonEnabled();
				}
			});
			try {
				JSONObject responseObject = new JSONObject(response);
				
				if (responseObject.getString("status").equals("ok")) {
					JSONObject contentObject = responseObject.getJSONObject("content");
					
					// Kept in fields so downloadCallback can store them once the download
					// succeeds.
					serverContentVersion = contentObject.getInt("version");
					serverContentVersionDate = contentObject.getJSONObject("date").getString("date");
					
					SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					localContentVersion = appPreferences.getInt("localContentVersion", 0);
					
					if (localContentVersion < serverContentVersion) {
						SharedPreferences.Editor edit = appPreferences.edit();
						edit.putInt("databaseVersion", CityContentContract.VERSION_CODE);
						edit.commit();
						
						String contentUrl = contentObject.getString("file");
						downloadContent(contentUrl);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, getResources().getString(R.string.content_up_to_date), Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					// Error
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showVersionCheckErrorDialog();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showVersionCheckErrorDialog();
					}
				});
			}
		} else if (requestCode == 1) { // Notifications activation
			// Code 1 comes from the first-run offer: an ok status stores notificationsActivated as
			// true, and a toast reports success or failure.
			final String message;
			try {
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.getString("status").equals("ok")) { // Success
					message = getResources().getString(R.string.notifications_enabled);
					
					SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = appPreferences.edit();
					preferencesEditor.putBoolean("notificationsActivated", true);
					preferencesEditor.commit();
				} else { // Fail
					message = getResources().getString(R.string.notifications_fail);
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (JSONException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = getResources().getString(R.string.notifications_fail);
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (requestCode == 2) { // Notifications activation from settings
			// Code 2 comes from the settings switch: notificationsEnabled holds the chosen state,
			// so an ok reply stores and shows that state, on or off, while a failure leaves the
			// stored flag unchanged.
			final String message;
			try {
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.getString("status").equals("ok")) { // Success
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							navigationFragment.setSettingsNotificationsImageViewEnabled(notificationsEnabled);
						}
					});
					

					SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = appPreferences.edit();
					preferencesEditor.putBoolean("notificationsActivated", notificationsEnabled);
					preferencesEditor.commit();
					
					if (notificationsEnabled){
						message = getResources().getString(R.string.notifications_enabled);
					} else {
						message = getResources().getString(R.string.notifications_disabled);
					}
				} else { // Fail
					message = getResources().getString(R.string.notifications_fail);
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (JSONException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = getResources().getString(R.string.notifications_fail);
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (requestCode == EVENTS_CATEGORIES_REQUEST) { // Get agenda categories
			// Agenda replies go straight to the navigation fragment; any exception, for example
			// when no navigation fragment is shown any more, is only logged.
			try {
				navigationFragment.loadAgendaCategories(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == EVENTS_REQUEST) { // Get agenda events
			try {
				navigationFragment.loadAgendaEvents(requestId, response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == WEATHER_REQUEST) { // Weather
			try {
				setWeatherData(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == USER_BOOKINGS) { // Get bookings
			try {
				setBookingsData(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REMOVE_BOOKING) { // Cancel booking
			// A confirmed removal has status ok and the booking id in content, and removes that
			// row. Anything else, including bad JSON, falls through to the connection error toast;
			// the early return keeps the success path from reaching it.
			try {
				JSONObject responseObject = new JSONObject(response);
				
				if (responseObject.getString("status").equals("ok")) {
					final String bookingId = responseObject.getString("content");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							navigationFragment.removeBookingsFragmentRow(bookingId);
						}
					});
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				}
			});
		} else if (requestCode == AGENDA_DAYS_REQUEST) { // Get agenda days
			try {
				navigationFragment.loadAgendaDays(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles the download started from downloadContent. On success both stored versions become
	 * the server version, the content is parsed in the background when isLocalVersionOutOfDate
	 * says so, and the settings download row is hidden. Connection and space errors show a dialog
	 * whose OK button closes the activity.
	 */
	@Override
	public void downloadCallback(ContentDownloader.Result result) {
		if (result.equals(ContentDownloader.Result.SUCCESS)) {
			SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = appPreferences.edit();
			edit.putInt("localContentVersion", serverContentVersion);
			edit.putInt("serverContentVersion", serverContentVersion);
			
			// lastUpdateDate is written only when a parse is started, in the same commit as the
			// versions.
			boolean localVersionOutOfDate = isLocalVersionOutOfDate();
			if (localVersionOutOfDate) {
				new ContentParserTask().execute();
				
				edit.putString("lastUpdateDate", serverContentVersionDate);
			}
			edit.commit();
			navigationFragment.setSettingsDownloadLayoutVisibility(View.GONE);
		} else if (result.equals(ContentDownloader.Result.CONNECTION_ERROR)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getResources().getString(R.string.error));
			builder.setMessage(getResources().getString(R.string.download_error));

			builder.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			builder.show();
		} else if (result.equals(ContentDownloader.Result.SPACE_ERROR)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getResources().getString(R.string.error));
			builder.setMessage(getResources().getString(R.string.space_error));

			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			builder.show();
		}
	}

	/**
	 * Adds a fresh home fragment and runs the transaction at once, so homeFragment is attached
	 * before any show, hide or search call uses it.
	 */
	protected void initHomeFragment() {
		// Build initial home fragment
		homeFragment = HomeFragment.newInstance();

		// Add fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(contentLayout.getId(), homeFragment);
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		currentContentType = ContentType.HOME;
	}
	
	/** Creates the phone navigation screen; an app's MainActivity returns its own subclass. */
	protected NavigationFragment newNavigationFragment(int categoryId, boolean showPromos, boolean showFavorites, ArrayList<Booking> bookings, boolean show360, boolean showSettings, String pointOfInterestId, int positionInSearchList, int keywordId, String message) {
		return NavigationFragment.newInstance(categoryId, showPromos, showFavorites, bookings, show360, showSettings, pointOfInterestId, positionInSearchList, keywordId, message);
	}

	/** Creates the tablet navigation screen; an app's MainActivity returns its own subclass. */
	protected TabletNavigationFragment newTabletNavigationFragment(int categoryId, boolean showPromos, boolean showFavorites, boolean show360, boolean showSettings, String pointOfInterestId, int positionInSearchList, int keywordId, String message) {
		return TabletNavigationFragment.newInstance(categoryId, showPromos, showFavorites, show360, showSettings, pointOfInterestId, positionInSearchList, keywordId, message);
	}

	/** Whether the drawer's 360 entry has a screen to open: the shared 360 screens list the places with 360 photos. */
	protected boolean hasPhotos360Screen() {
		return CityContentManager.getPointsOfInterestWith360Photos(this).size() > 0;
	}

	/**
	 * Compare-and-set loop: reads the counter, computes the next value and returns the read value
	 * only if no other thread changed the counter in between, retrying otherwise. Values stay in 1
	 * to 0x00FFFFFF.
	 */
	public static int generateViewId() {
	    final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	    
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            return result;
	        }
	    }
	}
	
	/**
	 * Asks for the user's bookings; the reply is handled under USER_BOOKINGS by setBookingsData.
	 * When no user is stored the id is sent as -1 and the request is still made.
	 */
	private void getBookingsData() {
		String url = "http://"+getResources().getString(R.string.app_host)+"/api/reservation/get";
		
		SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
		int userId = appPreferences.getInt("userId", -1);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
		
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.makeHttpRequest(0, url, params, this, USER_BOOKINGS, 0);
	}

	/**
	 * Rebuilds bookings from the reply, then updates the drawer entry on the UI thread. The list
	 * is cleared first, so a non-ok or unreadable reply leaves it empty and the entry disabled; an
	 * error part-way keeps the bookings read before it.
	 */
	private void setBookingsData(String response) {
		bookings.clear();
		try {
			JSONObject jsonObject = new JSONObject(response);
			
			// optString with a default avoids an exception when status is missing; such a reply
			// counts as having no bookings.
			if (jsonObject.optString("status", "").equals("ok")) {
				JSONArray jsonArray = jsonObject.getJSONArray("content");
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					Booking booking = new Booking(object.getString("id"), object.getString("point_id"), object.getString("reservationDate"), 
							object.getInt("numPersons"), object.getInt("state"));
					bookings.add(booking);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bookings.size() > 0) {
					bookingsLayout.setEnabled(true);
					// Bookings transparency
					if(Build.VERSION.SDK_INT < 11) {
						AlphaAnimation anim = new AlphaAnimation(1f, 1f);
						anim.setDuration(0);
						anim.setFillAfter(true);
						bookingsLayout.startAnimation(anim);
					} else {
						bookingsLayout.setAlpha(1f);
					}
				} else {
					bookingsLayout.setEnabled(false);
					// Bookings transparency
					if(Build.VERSION.SDK_INT < 11) {
						AlphaAnimation anim = new AlphaAnimation(0.3f, 0.3f);
						anim.setDuration(0);
						anim.setFillAfter(true);
						bookingsLayout.startAnimation(anim);
					} else {
						bookingsLayout.setAlpha(0.3f);
					}
				}
				
				// Opens bookings only after the list is filled, and only once per request from the
				// agenda screen.
				if (showMyBookings) {
					showMyBookings = false;
					showNavigationFragmentWithBookings();
				}
			}
		});
	}
	
	/**
	 * Non-cancelable dialog; either button sets notificationsOffered, so once one is pressed
	 * manageNotification no longer offers it. Only Activate goes on to register.
	 */
	private void offerNotifications() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.ask_notifications_title));
		builder.setMessage(getResources().getString(R.string.ask_notifications));
		
		builder.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = appPreferences.edit();
				preferencesEditor.putBoolean("notificationsOffered", true);
				preferencesEditor.commit();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.activate), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				activateNotifications();
				
				SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = appPreferences.edit();
				preferencesEditor.putBoolean("notificationsOffered", true);
				preferencesEditor.commit();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Needs Play Services; without them checkPlayServices may show its dialog and nothing is
	 * registered. A stored registration id is reused, otherwise RegisterTask obtains one.
	 */
	private void activateNotifications() {
		// Check device for Play Services APK
		if (checkPlayServices()) {
			SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			String registrationId = appPreferences.getString("gcmRegistrationId", "");
			
			// Register or send token if exists
			if (registrationId.length() == 0) {
				// Code 1 marks this as the first-run path when the server reply arrives.
				new RegisterTask().execute(1);
			} else {
				sendRegistrationIdToServer(registrationId, 1);
			}
		}
	}
	
	/**
	 * Registers with GCM off the UI thread, since gcm.register blocks on the network. params[0] is
	 * the callback code passed on to sendRegistrationIdToServer: 1 from the first-run offer, 2
	 * from the settings switch. Any failure shows the notifications_fail toast.
	 */
	private class RegisterTask extends AsyncTask<Integer, Void, Void> {
		
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
				String registrationId = gcm.register(getResources().getString(R.string.gcm_sender_id));
				Log.d("PUSH",getResources().getString(R.string.gcm_sender_id));
				
				// Save registration ID in shared preferences
				SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = appPreferences.edit();
				// Stored before sending, so a later activation reuses this id even if the send
				// fails.
				preferencesEditor.putString("gcmRegistrationId", registrationId);
				preferencesEditor.commit();

				// Send token to server
				sendRegistrationIdToServer(registrationId, params[0]);
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = getResources().getString(R.string.notifications_fail);
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});			
			}
			
			return null;
		}
	}
	
	/**
	 * Returns true only when Play Services reports SUCCESS. For errors the user can resolve, the
	 * library's dialog is shown with PLAY_SERVICES_RESOLUTION_REQUEST; in every other case the
	 * caller just gets false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Posts the token for the stored user to the addToken endpoint; callbackCode becomes the
	 * request code, so the reply branch knows which flow sent it. With no registered user nothing
	 * is sent and no reply arrives, so no toast shows. An empty token is what turning
	 * notifications off sends.
	 */
	private void sendRegistrationIdToServer(String registrationId, int callbackCode) {
		SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		int userId = appPreferences.getInt("userId", -1);
		if (userId != -1) { // User registered
			String appHost = getResources().getString(R.string.app_host);
			String url = "http://"+appHost+"/api/user/addToken";
			
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("userId", String.valueOf(userId)));
			postParameters.add(new BasicNameValuePair("token", registrationId));
			
			HttpRequester httpRequestTask = new HttpRequester();
			httpRequestTask.makeHttpRequest(0, url, postParameters, this, callbackCode, 0);
		}
	}		
	
	public void openNavigationDrawer() {
		navigationDrawer.openDrawer();
	}
	
	/**
	 * Switches back to home without animation: shows homeFragment, hides the navigation fragment
	 * and marks HOME at once, then removes the navigation fragment in a posted runnable. Does
	 * nothing when home is already current.
	 */
	private void showHome() {
		if (currentContentType != ContentType.HOME) {
			homeFragment.scrollUp();
			
			// Switch between fragments
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.show(homeFragment);
		    fragmentTransaction.hide(navigationFragment);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
			
			currentContentType = ContentType.HOME;
			// The runnable reads navigationFragment when it runs, not when it is posted, and sets
			// it to null after removing it.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					
					// If tablet, clean fragments, as going back home does
					if (navigationFragment instanceof TabletNavigationFragment) {
						((TabletNavigationFragment) navigationFragment).cleanFragments();
					}
					
					// Remove fragment
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(navigationFragment);
					fragmentTransaction.commit();
					fragmentManager.executePendingTransactions();
					navigationFragment = null;
				}
			});
		}
	}
	
	/**
	 * Opens a category from home with the slide-in animation. When navigation is already shown the
	 * call does nothing, whereas the other entries forward to the current fragment. Only the
	 * "normal" screen_size gets the phone fragment; any other value gets the tablet one.
	 */
	public void showNavigationFragmentWithCategory(int categoryId) {
		if (currentContentType != ContentType.NAVIGATION) {
			currentContentType = ContentType.NAVIGATION;
			// checkNearbyCities is set to false each time a navigation fragment is created, in
			// every method that builds one.
			checkNearbyCities = false;
			
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				navigationFragment = newNavigationFragment(categoryId, false, false, null, false, false, null, -1, -1, null);
			} else {
				navigationFragment = newTabletNavigationFragment(categoryId, false, false, false, false, null, -1, -1, null);
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}
	
	/**
	 * animate adds the same right-to-left slide used for categories; inside navigation the call
	 * only switches the current fragment to promos.
	 */
	public void showNavigationFragmentWithPromos(boolean animate) {
		if (currentContentType == ContentType.NAVIGATION) {
			navigationFragment.showPromos();
		} else {
			currentContentType = ContentType.NAVIGATION;
			checkNearbyCities = false;
			
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				navigationFragment = newNavigationFragment(-1, true, false, null, false, false, null, -1, -1, null);
			} else {
				navigationFragment = newTabletNavigationFragment(-1, true, false, false, false, null, -1, -1, null);
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (animate) {
				fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
			}
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}
	
	/**
	 * Always opens without animation; inside navigation it only switches the current fragment to
	 * favorites.
	 */
	public void showNavigationFragmentWithFavorites() {
		if (currentContentType == ContentType.NAVIGATION) {
			navigationFragment.showFavorites();
		} else {
			currentContentType = ContentType.NAVIGATION;
			checkNearbyCities = false;
			
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				navigationFragment = newNavigationFragment(-1, false, true, null, false, false, null, -1, -1, null);
			} else {
				navigationFragment = newTabletNavigationFragment(-1, false, true, false, false, null, -1, -1, null);
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}
	
	/**
	 * Bookings are built only in the phone fragment. Inside a phone navigation fragment the list
	 * goes to showBookings; from home, or from the tablet fragment after cleaning its children and
	 * removing it, a new phone NavigationFragment is created with the current bookings.
	 */
	public void showNavigationFragmentWithBookings() {
		if (currentContentType == ContentType.NAVIGATION && !(navigationFragment instanceof TabletNavigationFragment)) {
			navigationFragment.showBookings(bookings);
		} else {
			if (currentContentType == ContentType.NAVIGATION) {
				// The tablet navigation screen has no bookings: the phone one takes its place, as from home
				((TabletNavigationFragment) navigationFragment).cleanFragments();
				// Committed without executePendingTransactions; committed transactions run in
				// order, so this removal runs before the add below.
				getSupportFragmentManager().beginTransaction().remove(navigationFragment).commit();
			}
			currentContentType = ContentType.NAVIGATION;
			checkNearbyCities = false;
			
			navigationFragment = newNavigationFragment(-1, false, false, bookings, false, false, null, -1, -1, null);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}
	
	/**
	 * Same pattern as favorites, starting on the 360 photos section.
	 */
	public void showNavigationFragmentWithPhotos360() {
		if (currentContentType == ContentType.NAVIGATION) {
			navigationFragment.showPhotos360();
		} else {
			currentContentType = ContentType.NAVIGATION;
			checkNearbyCities = false;
			
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				navigationFragment = newNavigationFragment(-1, false, false, null, true, false, null, -1, -1, null);
			} else {
				navigationFragment = newTabletNavigationFragment(-1, false, false, true, false, null, -1, -1, null);
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Same pattern as promos, starting on settings, with animate choosing the slide.
	 */
	public void showNavigationFragmentWithSettings(boolean animate) {
		if (currentContentType == ContentType.NAVIGATION) {
			navigationFragment.showSettings();
		} else {
			currentContentType = ContentType.NAVIGATION;
			checkNearbyCities = false;
			
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				navigationFragment = newNavigationFragment(-1, false, false, null, false, true, null, -1, -1, null);
			} else {
				navigationFragment = newTabletNavigationFragment(-1, false, false, false, true, null, -1, -1, null);
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (animate) {
				fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
			}
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * positionInSearchList is the tapped result's index in the results layout and keywordId the
	 * keyword matched for lastQuery; inside navigation both go to showPointOfInterest with two
	 * false flags.
	 */
	public void showNavigationFragmentWithPointOfInterest(String pointOfInterestId, int positionInSearchList, int keywordId) {
		if (currentContentType == ContentType.NAVIGATION) {
			navigationFragment.showPointOfInterest(pointOfInterestId, positionInSearchList, keywordId, false, false);
		} else {
			currentContentType = ContentType.NAVIGATION;
			checkNearbyCities = false;
			
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				navigationFragment = newNavigationFragment(-1, false, false, null, false, false, pointOfInterestId, positionInSearchList, keywordId, null);
			} else {
				navigationFragment = newTabletNavigationFragment(-1, false, false, false, false, pointOfInterestId, positionInSearchList, keywordId, null);
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}
	
	/**
	 * Adds a navigation fragment opened on the notified point and carrying message; when
	 * navigation is already current the call does nothing and the notification is not shown.
	 */
	public void startNavigationActivityWithNotification(String pointOfInterestId, String message) {
		if (currentContentType != ContentType.NAVIGATION) {
			currentContentType = ContentType.NAVIGATION;
			checkNearbyCities = false;
			
			if (getResources().getString(R.string.screen_size).equals("normal")) {
				navigationFragment = newNavigationFragment(-1, false, false, null, false, false, pointOfInterestId, -1, -1, message);
			} else {
				navigationFragment = newTabletNavigationFragment(-1, false, false, false, false, pointOfInterestId, -1, -1, message);
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.add(contentLayout.getId(), navigationFragment);
		    fragmentTransaction.hide(homeFragment);
		    fragmentTransaction.commit();
		    fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Expands the drawer to the full menu and animates the header out over 200 ms: weather slides
	 * and fades, buttons and logo fade, the close cross fades in. After 300 ms the keyboard opens,
	 * an empty results layout is refilled with performSearch(""), which on tablets adds the
	 * empty-state logo, and the results fade in.
	 */
	public void showSearch() {
		navigationDrawer.showFullMenu();
		searchButton.setVisibility(View.GONE);
		View weatherLayout = findViewById(R.id.linearLayoutWeather);
		View buttonsLayout = findViewById(R.id.linearLayoutButtons);
		
		// Weather
		if (weatherLayout.getVisibility() == View.VISIBLE) {
			// Hide animation
			AlphaAnimation weatherAlphaAnimation = new AlphaAnimation(1f, 0f);
			weatherAlphaAnimation.setDuration(200);
			weatherLayout.startAnimation(weatherAlphaAnimation);
			
			TranslateAnimation weatherTranslateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, weatherLayout.getHeight(), TranslateAnimation.ABSOLUTE, 0);
			weatherTranslateAnimation.setDuration(200);
			weatherTranslateAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// With the weather gone, the bar's margin returns to 0; its place stays the
					// same because the weather no longer takes space.
					findViewById(R.id.linearLayoutWeather).setVisibility(View.GONE);
					
					LinearLayout.LayoutParams searchBarLayoutParams = (LinearLayout.LayoutParams) searchBarLayout.getLayoutParams();
					searchBarLayoutParams.topMargin = 0;
					searchBarLayout.setLayoutParams(searchBarLayoutParams);
				}
			});
			searchBarLayout.startAnimation(weatherTranslateAnimation);
			
			LinearLayout.LayoutParams searchBarLayoutParams = (LinearLayout.LayoutParams) searchBarLayout.getLayoutParams();
			// Weather still takes space during the animation, so the bar's top margin pulls it up
			// by the weather height while the translate moves it from that height back to 0,
			// making it slide up from where it was. Example: 120 px of weather gives margin -120
			// and a translate from 120 to 0. The buttons get the same height as top margin so they
			// hold their place.
			searchBarLayoutParams.topMargin = -weatherLayout.getHeight();
			searchBarLayout.setLayoutParams(searchBarLayoutParams);
			
			LinearLayout.LayoutParams buttonsLayoutParams = (LinearLayout.LayoutParams) buttonsLayout.getLayoutParams();
			buttonsLayoutParams.topMargin = weatherLayout.getHeight();
			buttonsLayout.setLayoutParams(buttonsLayoutParams);
		}
		
		// Buttons
		AlphaAnimation buttonsAlphaAnimation = new AlphaAnimation(1f, 0f);
		buttonsAlphaAnimation.setDuration(200);
		buttonsAlphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.linearLayoutButtons).setVisibility(View.GONE);
			}
		});
		buttonsLayout.startAnimation(buttonsAlphaAnimation);
		
		// Logo image
		AlphaAnimation imageLogoAlphaAnimation = new AlphaAnimation(1f, 0f);
		imageLogoAlphaAnimation.setDuration(200);
		imageLogoAlphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.imageViewLogo).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.imageViewLogo).startAnimation(imageLogoAlphaAnimation);
		
		// Search cross
		searchCloseButton.setVisibility(View.VISIBLE);
		AlphaAnimation crossAlphaAnimation = new AlphaAnimation(0f, 1f);
		crossAlphaAnimation.setDuration(200);
		searchCloseButton.startAnimation(crossAlphaAnimation);
		
		// The field shows now; the keyboard and results follow 300 ms later.
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(searchEditText);
				
				// Fill points of interest (search)
				if (searchPointsOfInterestLayout.getChildCount() == 0) {
					performSearch("");
				}

				// Points
				View scrollViewPointsOfInterest = findViewById(R.id.scrollViewPointsOfInterest);
				scrollViewPointsOfInterest.setVisibility(View.VISIBLE);
				AlphaAnimation pointsAlphaAnimation = new AlphaAnimation(0f, 1f);
				pointsAlphaAnimation.setDuration(200);
				scrollViewPointsOfInterest.startAnimation(pointsAlphaAnimation);
			}
		}, 300);
	}
	
	/**
	 * Reverses showSearch: reduces the drawer and brings back the search button, buttons and logo,
	 * while the cross and the results fade out.
	 */
	private void hideSearch() {
		navigationDrawer.reduceMenu();
		searchButton.setVisibility(View.VISIBLE);
		
		// Weather
		TextView textViewTemperature = (TextView) findViewById(R.id.textViewTemperature);
		
		// Weather comes back only when the temperature text is not empty, which setWeatherData
		// fills.
		if (textViewTemperature.getText().length() > 0) {
			View weatherLayout = findViewById(R.id.linearLayoutWeather);
			
			weatherLayout.setVisibility(View.VISIBLE);
			AlphaAnimation weatherAlphaAnimation = new AlphaAnimation(0f, 1f);
			weatherAlphaAnimation.setDuration(200);
			weatherLayout.startAnimation(weatherAlphaAnimation);
			
			// The bar slides from one weather height above back to 0 while the weather reappears
			// above it.
			TranslateAnimation weatherTranslateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -weatherLayout.getHeight(), TranslateAnimation.ABSOLUTE, 0);
			weatherTranslateAnimation.setDuration(200);
			searchBarLayout.startAnimation(weatherTranslateAnimation);
		}
		
		// Buttons
		View buttonsLayout = findViewById(R.id.linearLayoutButtons);
		buttonsLayout.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams buttonsLayoutParams = (LinearLayout.LayoutParams) buttonsLayout.getLayoutParams();
		buttonsLayoutParams.topMargin = 0;
		buttonsLayout.setLayoutParams(buttonsLayoutParams);
		AlphaAnimation buttonsAlphaAnimation = new AlphaAnimation(0f, 1f);
		buttonsAlphaAnimation.setDuration(200);
		buttonsLayout.startAnimation(buttonsAlphaAnimation);
		
		// Logo image
		findViewById(R.id.imageViewLogo).setVisibility(View.VISIBLE);
		AlphaAnimation imageLogoAlphaAnimation = new AlphaAnimation(0f, 1f);
		imageLogoAlphaAnimation.setDuration(200);
		findViewById(R.id.imageViewLogo).startAnimation(imageLogoAlphaAnimation);
		
		// Search cross
		AlphaAnimation crossAlphaAnimation = new AlphaAnimation(1f, 0f);
		crossAlphaAnimation.setDuration(200);
		crossAlphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				searchCloseButton.setVisibility(View.INVISIBLE);
			}
		});
		searchCloseButton.startAnimation(crossAlphaAnimation);
		
		// The field turns invisible at once while the keyboard is hidden 300 ms later;
		// hideKeyboard uses the field's window token, which an invisible but attached view still
		// has.
		searchEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideKeyboard(searchEditText);
			}
		}, 300);
		searchEditText.setVisibility(View.INVISIBLE);
		
		// Points
		AlphaAnimation pointsAlphaAnimation = new AlphaAnimation(1f, 0f);
		pointsAlphaAnimation.setDuration(200);
		pointsAlphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.scrollViewPointsOfInterest).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.scrollViewPointsOfInterest).startAnimation(pointsAlphaAnimation);
	}
	
	/**
	 * null picks the search field of the current content: the home fragment's when home is shown,
	 * the drawer's otherwise.
	 */
	public void showKeyboard(View editText) {
		if (editText == null) {
			if (currentContentType == ContentType.HOME) {
				editText = homeFragment.getSearchEditText();
			} else {
				editText = searchEditText;
			}
		}
		
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Same null fallback as showKeyboard; hiding uses the chosen view's window token.
	 */
	public void hideKeyboard(View editText) {
		if (editText == null) {
			if (currentContentType == ContentType.HOME) {
				editText = homeFragment.getSearchEditText();
			} else {
				editText = searchEditText;
			}
		}
		
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Re-reads each drawer label from resources and asks home to do the same, so the labels follow
	 * resource changes made while the activity lives.
	 */
	public void refreshTexts() {
		TextView homeTextView = (TextView) findViewById(R.id.textViewHome);
		TextView promosTextView = (TextView) findViewById(R.id.textViewPromos);
		TextView favoritesTextView = (TextView) findViewById(R.id.textViewFavorites);
		TextView myBookingsTextView = (TextView) findViewById(R.id.textViewBookings);
		TextView photos360TextView = (TextView) findViewById(R.id.textView360);
		TextView settingsTextView = (TextView) findViewById(R.id.textViewSettings);

		homeTextView.setText(getResources().getString(R.string.menu_home));
		promosTextView.setText(getResources().getString(R.string.menu_promos));
		favoritesTextView.setText(getResources().getString(R.string.favorites));
		myBookingsTextView.setText(getResources().getString(R.string.my_bookings));
		photos360TextView.setText(getResources().getString(R.string.menu_360));
		settingsTextView.setText(getResources().getString(R.string.settings));
		
		homeFragment.refreshTexts();
	}
	
	/**
	 * Only for a registered user; otherwise nothing is sent and notificationsEnabled keeps its old
	 * value. Enabling reuses the stored token or registers a new one, disabling sends an empty
	 * token, and every path uses callback code 2.
	 */
	public void setNotificationsEnabled(boolean checked) {
		SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		int userId = appPreferences.getInt("userId", -1);
		String registrationId = appPreferences.getString("gcmRegistrationId", "");
		
		if (userId != -1) {
			notificationsEnabled = checked;
			
			if (notificationsEnabled) { // Enabled
				if (registrationId.length() > 0) {
					sendRegistrationIdToServer(registrationId, 2);
				} else {
					new RegisterTask().execute(2);
				}
			} else { // Disabled
				sendRegistrationIdToServer("", 2);
			}
		}
	}
	
	/**
	 * Parses the weather reply on the UI thread and fills the weather block: icon by code, whole
	 * temperature, date and clock in the stored time zone. The block becomes visible only when
	 * parsing reaches the end; bad JSON leaves it as it was.
	 */
	private void setWeatherData(final String response) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject responseObject = new JSONObject(response);
					JSONObject mainObject = responseObject.getJSONObject("main");
					// Only the first entry of the weather array sets the icon.
					JSONObject weatherObject = responseObject.getJSONArray("weather").getJSONObject(0);
					
					// getInt truncates a decimal temperature: 21.8 shows as 21.
					int temperature = mainObject.getInt("temp");
					String weatherIconId = weatherObject.getString("icon");
					Drawable drawable = null;
					
					// Day and night codes map to icons; a code not listed leaves drawable null,
					// which clears the image.
					if (weatherIconId.equals("01d")) { //Clear day
						drawable = getResources().getDrawable(R.drawable.icon_weather_clear_day);
					} else if (weatherIconId.equals("01n")) { //Clear night
						drawable = getResources().getDrawable(R.drawable.icon_weather_clear_night);
					} else if (weatherIconId.equals("02d")) { //Clouds few day
						drawable = getResources().getDrawable(R.drawable.icon_weather_clouds_few_day);
					} else if (weatherIconId.equals("02n")) { //Clouds few night
						drawable = getResources().getDrawable(R.drawable.icon_weather_clouds_few_night);
					} else if (weatherIconId.equals("03d") || weatherIconId.equals("03n")) { //Clouds scattered
						drawable = getResources().getDrawable(R.drawable.icon_weather_clouds_scattered);
					} else if (weatherIconId.equals("04d") || weatherIconId.equals("04n")) { //Clouds broken
						drawable = getResources().getDrawable(R.drawable.icon_weather_clouds_broken);
					} else if (weatherIconId.equals("09d") || weatherIconId.equals("09n") || weatherIconId.equals("10d") || weatherIconId.equals("10n")) { //Rain
						drawable = getResources().getDrawable(R.drawable.icon_weather_rain);
					} else if (weatherIconId.equals("11d") || weatherIconId.equals("11n")) { //Thunderstorm
						drawable = getResources().getDrawable(R.drawable.icon_weather_thunderstorm);
					} else if (weatherIconId.equals("13d") || weatherIconId.equals("13n")) { //Snow
						drawable = getResources().getDrawable(R.drawable.icon_weather_snow);
					} else if (weatherIconId.equals("50d") || weatherIconId.equals("50n")) { //Mist
						drawable = getResources().getDrawable(R.drawable.icon_weather_mist);
					}
					
					ImageView weatherImageView = (ImageView) findViewById(R.id.imageViewWeather);
					weatherImageView.setImageDrawable(drawable);
					
					Typeface fjallaTypeface = Typeface.createFromAsset(getAssets(), "fonts/FjallaOne-Regular.ttf");
					TextView temperatureTextView = (TextView) findViewById(R.id.textViewTemperature);
					TextView dayTextView = (TextView) findViewById(R.id.textViewDay);
					TextView timeTextView = (TextView) findViewById(R.id.textViewTime);
					
					temperatureTextView.setTypeface(fjallaTypeface);
					temperatureTextView.setText(temperature + "º");
					
					SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
					String timezoneId = appPreferences.getString("timeZone", "");
					
					// An empty or unknown zone id gives GMT, as TimeZone.getTimeZone does.
					TimeZone timezone = TimeZone.getTimeZone(timezoneId);
					Calendar calendar = Calendar.getInstance(timezone);
					
					// dd MMMM gives the two-digit day and the full month name in the default
					// locale, lowercased before display.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
					simpleDateFormat.setTimeZone(timezone);
					String day = simpleDateFormat.format(calendar.getTime()).toLowerCase();
					dayTextView.setTypeface(fjallaTypeface);
					dayTextView.setText(day);
					
					int hour;
					// 24-hour mode uses HOUR_OF_DAY and appends " h"; 12-hour mode uses HOUR,
					// which runs 0 to 11, and appends am or pm. Example: 15:07 shows as "15:07 h"
					// or "03:07 pm".
					if (DateFormat.is24HourFormat(MainActivity.this)) {
						hour = calendar.get(Calendar.HOUR_OF_DAY);
					} else {
						hour = calendar.get(Calendar.HOUR);
					}
					int minutes = calendar.get(Calendar.MINUTE);
					String time = String.format("%02d:%02d", hour, minutes);
					if (DateFormat.is24HourFormat(MainActivity.this)) {
						time += " h";
					} else {
						if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
							time += " am";
						} else {
							time += " pm";
						}
					}
					
					timeTextView.setTypeface(fjallaTypeface);
					timeTextView.setText(time);
					
					findViewById(R.id.linearLayoutWeather).setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Asks on the UI thread before downloading: first-time wording when localContentVersion is 0,
	 * update wording otherwise. Cancel stores offlineUser false; Accept stores true and starts a
	 * ContentDownloader built with this activity, which implements DownloaderCallback.
	 */
	protected void downloadContent(final String contentUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				String title;
				String message;
				if (localContentVersion == 0){
					title = getResources().getString(R.string.ask_download_title);
					message = getResources().getString(R.string.settings_ask_download);
				} else {
					title = getResources().getString(R.string.ask_update_title);
					message = getResources().getString(R.string.settings_ask_update);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(message);
				
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
						SharedPreferences.Editor preferencesEditor = appPreferences.edit();
						preferencesEditor.putBoolean("offlineUser", false);
						preferencesEditor.commit();
						
						dialog.cancel();
					}
				});
				builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
						SharedPreferences.Editor preferencesEditor = appPreferences.edit();
						preferencesEditor.putBoolean("offlineUser", true);
						preferencesEditor.commit();
						
						dialog.cancel();
						
						ContentDownloader downloader = new ContentDownloader(MainActivity.this);
						downloader.downloadContent(contentUrl);
					}
				});
				
				builder.show();
			}
		});
	}
	
	/**
	 * Texts of three or more characters are searched in the local content and ordered by distance;
	 * shorter ones clear the results. Example: "mu" empties the list, "mus" runs a search. The
	 * list is redrawn in both cases.
	 */
	public void performSearch(String searchText) {
		if (searchText.length() >= 3) {
			lastQuery = searchText;
			
			// Calculate matched points of interest array
			searchedPointsOfInterest = CityContentManager.getPointsOfInterestBySearch(searchText, this);
			searchedPointsOfInterest = orderPointsOfInterestByDistance(searchedPointsOfInterest);
		} else {
			searchedPointsOfInterest.clear();
		}
		
		// Call points of interest filler
		fillPointsOfInterestList();
	}

	
	// Points of interest list fill
	private void fillPointsOfInterestList() {
		// Screens other than xlarge get a vertical list of 68 dp rows; xlarge gets a horizontal
		// strip of 215 dp cells. In the list, the rows that fit the visible height go in a first
		// task and each remaining row gets its own task with its index.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		if (!getResources().getString(R.string.screen_size).equals("xlarge")) {
			int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
			
			View scrollViewPointsOfInterest = findViewById(R.id.scrollViewPointsOfInterest);
			// Example: a 700 px scroll view at density 2 has 136 px rows, so ceil(700 / 136) = 6
			// rows go in the first task. Before layout the height is 0, the count is 0, the size
			// check never matches and every point goes in the first task.
			int viewsShownCount = (int) Math.ceil((float) scrollViewPointsOfInterest.getHeight() / viewHeight);
			
			ArrayList<PointOfInterest> firstPoints = new ArrayList<PointOfInterest>(viewsShownCount);
			
			for (PointOfInterest point : searchedPointsOfInterest) {
				firstPoints.add(point);
				
				if (firstPoints.size() == viewsShownCount) {
					break;
				}
			}
			
			// Runs even with no results, and index 0 clears the layout first, so an empty search
			// removes the old rows.
			new PointOfInterestAdderTask(0, firstPoints).execute();
			
			for (int i = firstPoints.size(); i < searchedPointsOfInterest.size(); i++) {
				ArrayList<PointOfInterest> pointOfInterestList = new ArrayList<PointOfInterest>();
				pointOfInterestList.add(searchedPointsOfInterest.get(i));
				new PointOfInterestAdderTask(i, pointOfInterestList).execute();
			}
		} else {
			float viewWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, displayMetrics);
			
			// Example: a 1280 px wide screen at density 1.5 has 322.5 px cells, so ceil(1280 /
			// 322.5) = 4 cells form the first batch.
			int viewsShownCount = (int) Math.ceil(displayMetrics.widthPixels / viewWidth);
			
			// Add cells
			listFillerCode++;
			// The code is incremented before the new task starts, so every older task sees a
			// different value and stops.
			new PointOfInterestCellAdderTask(listFillerCode, viewsShownCount).execute();
		}
	}
	
	// Search points of interest list layout adder
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
	
		/**
		 * Row views built for pointsOfInterest, in order; index is the layout position the first
		 * of them should take.
		 */
		private ArrayList<View> views;
		private ArrayList<PointOfInterest> pointsOfInterest;
		private int index;
		
		public PointOfInterestAdderTask(int index, ArrayList<PointOfInterest> pointsOfInterest) {
			super();
			
			this.index = index;
			this.pointsOfInterest = pointsOfInterest;
			views = new ArrayList<View>();
		}
		
		/**
		 * Rows are built off the UI thread; each row also reads category names and the distance
		 * preference.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			for (PointOfInterest pointOfInterest : pointsOfInterest) {
				views.add(createPointsOfInterestListRow(pointOfInterest));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Index 0 marks the first batch of a new fill, so the old results are removed before
			// it adds rows.
			if (index == 0) {
				searchPointsOfInterestLayout.removeAllViews();
			}
			
			for (int i = 0; i < views.size(); i++) {
				// A row goes to index + i when the layout already has that many children and is
				// appended otherwise, since addView with an index past the child count throws.
				// Example: with 6 children, the row for index 6 goes to position 6, while a row
				// for index 9 arriving then is appended as the seventh.
				if (searchPointsOfInterestLayout.getChildCount() < index + i) {
					searchPointsOfInterestLayout.addView(views.get(i));
				} else {
					searchPointsOfInterestLayout.addView(views.get(i), index + i);
				}
			}
		}
		
		/**
		 * Inflates one result row tagged with the point id as a string; a tap passes that tag on
		 * as the point id.
		 */
		private View createPointsOfInterestListRow(PointOfInterest pointOfInterest) {
			Typeface fjallaTypeface = Typeface.createFromAsset(getAssets(), "fonts/FjallaOne-Regular.ttf");
			Typeface helveticaNeueCnTypeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
			
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.row_search_point_of_interest, searchPointsOfInterestLayout, false);
			
			if (view != null) {
				view.setTag(String.valueOf(pointOfInterest.getId()));
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Stores a search action for lastQuery only if none was stored yet or the
						// last stored text differs, then opens the point from home or in the
						// current navigation fragment with the row's index and the keyword id
						// matched for the query.
						if (lastActionSearchText == null || (lastQuery != null && !lastQuery.equals(lastActionSearchText))) {
							sendSearchAction(lastQuery);
						}
						
						hideKeyboard(searchEditText);
						
						// The keyword id comes back as a string and is parsed to an int here.
						int keywordId = Integer.parseInt(CityContentManager.getKeywordIdBySearch(lastQuery, (String) view.getTag(), MainActivity.this));
						
						if (currentContentType == ContentType.HOME) {
							showNavigationFragmentWithPointOfInterest((String) view.getTag(), searchPointsOfInterestLayout.indexOfChild(view), keywordId);
						} else if (currentContentType == ContentType.NAVIGATION) {
							navigationFragment.showPointOfInterest((String) view.getTag(), searchPointsOfInterestLayout.indexOfChild(view), keywordId, false, false);
						}
						// Posted after the fragment change above; the drawer then closes and the
						// search hides 500 ms later.
						findViewById(R.id.frameLayoutContent).post(new Runnable()  {
							
							@Override
							public void run() {
								navigationDrawer.closeDrawer();
								navigationDrawer.postDelayed(new Runnable()  {
									
									@Override
									public void run() {
										hideSearch();
									}
								}, 500);
							}
						});
					}
				});
			
				TextView nameTextView = (TextView) view.findViewById(R.id.textViewNameRow);
				TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryRow);
				TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistanceRow);
				
				nameTextView.setTypeface(fjallaTypeface);
				nameTextView.setText(pointOfInterest.getName().toUpperCase());
				
				categoryTextView.setTypeface(helveticaNeueCnTypeface);
				categoryTextView.setText(CityContentManager.getCategoryNameById(""+pointOfInterest.getCategoryId(),MainActivity.this));
				
				// Distance
				double distanceToLastCheckpoint = calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), 
						pointOfInterest.getLongitude());
				String distanceUnit;
				
				String preferencesName = getResources().getString(R.string.app_preferences);
				SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
				String metricSystem = preferences.getString("distanceUnit", "km");
				// The distanceUnit preference "miles" divides by 1.609; any other value, including
				// the default "km", keeps the value and uses the kilometers label.
				if (metricSystem.equals("miles")) {
					distanceToLastCheckpoint = distanceToLastCheckpoint / 1.609;
					distanceUnit = getResources().getString(R.string.miles);
				} else {
					distanceUnit = getResources().getString(R.string.kilometers);
				}
				
				String distanceText;
				// 1000 or more shows nothing, 100 to 999 shows the whole number, below 100 shows
				// two decimals. Example: 161 in miles becomes 100.06, shown as "100"; 2.5 shows
				// "2.50", each followed by the unit string. String.format uses the default locale,
				// so the decimal separator can be a comma.
				if (distanceToLastCheckpoint >= 1000) {
					distanceText = "";
				} else {
					if (distanceToLastCheckpoint >= 100) {
						distanceText = "" + (int) distanceToLastCheckpoint;
					} else {
						distanceText = String.format("%.2f", distanceToLastCheckpoint);
					}
					distanceText += " " + distanceUnit;
				}
				
				distanceTextView.setTypeface(fjallaTypeface);
				distanceTextView.setText(distanceText);
			}
			
			return view;
		};
	};
	
	// Search points of interest list layout adder (tablets)
	private class PointOfInterestCellAdderTask extends AsyncTask<Void, Void, Void> {
	
		/**
		 * Generation code this task was started with; the task stops adding once listFillerCode
		 * moves past it.
		 */
		private int taskListFillerCode;
		/**
		 * Number of cells built before the first UI update.
		 */
		private int firstSetSize;
		// Own copy of the search results, so later searches do not change it meanwhile
		private ArrayList<PointOfInterest> searchedPointsOfInterest;
		
		public PointOfInterestCellAdderTask(int taskListFillerCode, int firstSetSize) {
			super();
			
			this.searchedPointsOfInterest = new ArrayList<PointOfInterest>(MainActivity.this.searchedPointsOfInterest);
			this.taskListFillerCode = taskListFillerCode;
			this.firstSetSize = firstSetSize;
			// Capped at the result count: 4 visible cells with 2 results give a first set of 2.
			if (firstSetSize > searchedPointsOfInterest.size()) {
				this.firstSetSize = searchedPointsOfInterest.size();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			int i = 0;
			
			ArrayList<View> firstCells = new ArrayList<View>();
			
			// The first set is built in the background and added in one UI runnable, after the old
			// results are cleared.
			while (i < firstSetSize) {
				if (taskListFillerCode != listFillerCode) {
					break;
				}
				
				firstCells.add(createPointsOfInterestListCell(i, searchedPointsOfInterest.get(i)));
				i++;
			}
			
			if (taskListFillerCode == listFillerCode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						searchPointsOfInterestLayout.removeAllViews();
						
						// Fillers
						if (searchedPointsOfInterest.size() == 0) {
							// With no results a full-width logo fills the strip as the empty
							// state.
							ImageView logoImageView = new ImageView(MainActivity.this);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
							
							searchPointsOfInterestLayout.addView(logoImageView);
						} else {
							// With results, a leading logo of half the screen minus half a cell
							// puts the first cell's centre at the screen centre. Example: 1280 px
							// and 322 px cells give 640 - 161 = 479 px.
							int logoWidth = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(MainActivity.this);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
		
							searchPointsOfInterestLayout.addView(logoImageView);
						}
						
						// Cells
						for (View cell : firstCells) {
							searchPointsOfInterestLayout.addView(cell);
						}
					}
				});
				
				// The remaining cells are built one at a time and posted one by one, so they
				// appear progressively and a newer search can stop the loop between cells.
				while (i < searchedPointsOfInterest.size()) {
					if (taskListFillerCode != listFillerCode) {
						break;
					}
					
					final View cell = createPointsOfInterestListCell(i, searchedPointsOfInterest.get(i));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							searchPointsOfInterestLayout.addView(cell);
						}
					});
					
					i++;
				}
				
				// A trailing logo of the same width lets the last cell also reach the centre; it
				// is skipped when there are no results, where the full-width logo is already
				// shown.
				if (taskListFillerCode == listFillerCode && searchedPointsOfInterest.size() > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int logoWidth = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(MainActivity.this);
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
		
							searchPointsOfInterestLayout.addView(logoImageView);
						}
					});
				}
			}
			
			return null;
		}
		
		/**
		 * Builds a tablet cell like the phone row, adding a photo and a 1-based number; the photo
		 * loads from the point's first image through ThumbLoaderTask.
		 */
		private View createPointsOfInterestListCell(int index, PointOfInterest pointOfInterest) {
			Typeface fjallaTypeface = Typeface.createFromAsset(getAssets(), "fonts/FjallaOne-Regular.ttf");
			Typeface helveticaNeueCnTypeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
			
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.cell_point_of_interest, searchPointsOfInterestLayout, false);
			
			if (view != null) {
				view.setTag(String.valueOf(pointOfInterest.getId()));
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (lastActionSearchText == null || (lastQuery != null && !lastQuery.equals(lastActionSearchText))) {
							sendSearchAction(lastQuery);
						}
						
						hideKeyboard(searchEditText);
						
						int keywordId = Integer.parseInt(CityContentManager.getKeywordIdBySearch(lastQuery, (String) view.getTag(), MainActivity.this));
						
						if (currentContentType == ContentType.HOME) {
							showNavigationFragmentWithPointOfInterest((String) view.getTag(), searchPointsOfInterestLayout.indexOfChild(view), keywordId);
						} else if (currentContentType == ContentType.NAVIGATION) {
							navigationFragment.showPointOfInterest((String) view.getTag(), searchPointsOfInterestLayout.indexOfChild(view), keywordId, false, false);
						}
						findViewById(R.id.frameLayoutContent).post(new Runnable()  {
							
							@Override
							public void run() {
								navigationDrawer.closeDrawer();
								navigationDrawer.postDelayed(new Runnable()  {
									
									@Override
									public void run() {
										hideSearch();
									}
								}, 500);
							}
						});
					}
				});
				
				ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
				TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
				TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
				TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
				TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
				
				ArrayList<String> images = CityContentManager.getImagesByPointOfInterestId(pointOfInterest.getId()+"", MainActivity.this);
				
				if (images.size() > 0) {
					String imageName = images.get(0);
					new ThumbLoaderTask(photoImageView).execute(imageName);
				} 
				
				numberTextView.setTypeface(fjallaTypeface);
				numberTextView.setText(String.valueOf(index+1));
				// A point with both coordinates 0 has its number hidden; INVISIBLE keeps the
				// number's space in the layout.
				if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
					numberTextView.setVisibility(View.INVISIBLE);
				}
				
				nameTextView.setTypeface(fjallaTypeface);
				nameTextView.setText(pointOfInterest.getName().toUpperCase());
				
				categoryTextView.setTypeface(helveticaNeueCnTypeface);
				categoryTextView.setText(CityContentManager.getCategoryNameById(""+pointOfInterest.getCategoryId(),MainActivity.this));
				
				// Distance
				double distanceToLastCheckpoint = calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), 
						pointOfInterest.getLongitude());
				String distanceUnit;
				
				String preferencesName = getResources().getString(R.string.app_preferences);
				SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
				String metricSystem = preferences.getString("distanceUnit", "km");
				if (metricSystem.equals("miles")) {
					distanceToLastCheckpoint = distanceToLastCheckpoint / 1.609;
					distanceUnit = getResources().getString(R.string.miles);
				} else {
					distanceUnit = getResources().getString(R.string.kilometers);
				}
				
				String distanceText;
				if (distanceToLastCheckpoint >= 1000) {
					distanceText = "";
				} else {
					if (distanceToLastCheckpoint >= 100) {
						distanceText = "" + (int) distanceToLastCheckpoint;
					} else {
						distanceText = String.format("%.2f", distanceToLastCheckpoint);
					}
					distanceText += " " + distanceUnit;
				}
				
				distanceTextView.setTypeface(fjallaTypeface);
				distanceTextView.setText(distanceText);
			}
			
			return view;
		};
	};
	
	/**
	 * Records a search as action type 2 with the current location, a timestamp and the text under
	 * details key "2", stored through ActionSender.storeAction. lastActionSearchText is set first,
	 * so a failed store still counts for the result-tap check. userId falls back to 0 here, and
	 * any exception is only logged.
	 */
	public void sendSearchAction(String searchText) {
		lastActionSearchText = searchText;
		
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject actionObject = new JSONObject();
			
			SharedPreferences appPreferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			int userId = appPreferences.getInt("userId", 0);
			
			Location currentLocation = getCurrentLocation();
			String dateString = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
			
			actionObject.put("latitude", currentLocation.getLatitude());
			actionObject.put("longitude", currentLocation.getLongitude());
			actionObject.put("date_add", dateString);
			actionObject.put("type", 2);
			
			JSONObject searchObject = new JSONObject();
			searchObject.put("2", searchText);
			
			actionObject.put("details", searchObject);
			
			jsonArray.put(actionObject);
			
			ActionSender sender = new ActionSender(this);
			sender.storeAction(userId, jsonArray.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Loads a point thumbnail: from the app's private files when a copy exists, otherwise
	 * downloaded at a size picked by screen density, saved under the same name and decoded. The
	 * ImageView is held weakly so a dropped cell can be collected while the task runs.
	 */
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
		private final WeakReference<ImageView> imageViewReference;
		private Bitmap bitmap;

		public ThumbLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				File file = getFileStreamPath(params[0]);

				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.toString());
				} else {
					// Download thumb
					String imagePath = "http://" + getResources().getString(R.string.app_host) + "/images/points/";
					float density = getResources().getDisplayMetrics().density;
					// Density below 1.5 gets 420x234, from 1.5 up to 2.0 gets 561x313, and 2.0 or
					// more gets 625x349. Example: density 2.0 falls in the last bucket.
					if (density < 1.5f) {
						imagePath += "420x234/";
					} else if (density >= 1.5f && density < 2.0f) {
						imagePath += "561x313/";
					} else {
						imagePath += "625x349/";
					}
					
					imagePath += params[0];
					
					try {
						URL url = new URL(imagePath);
						URLConnection connection = url.openConnection();
						// 12 s connect timeout; no read timeout is set here.
						connection.setConnectTimeout(12000);
						connection.connect();

						// download the file
						try (InputStream input = new BufferedInputStream(connection.getInputStream());
						     OutputStream output = openFileOutput(params[0], Context.MODE_PRIVATE)) {

							byte data[] = new byte[1024];
							int count;
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
							}

							output.flush();
						}

						// The file is decoded only after try-with-resources has closed both
						// streams, so all written bytes are in it.
						file = getFileStreamPath(params[0]);

						if (file.exists()) {
							bitmap = BitmapFactory.decodeFile(file.toString());
						}
					} catch (Exception e) {
						// If the download or save fails, any partial file is deleted so a later
						// load does not decode it, and the image is decoded straight from the
						// network without saving. An error there is caught by the outer block,
						// leaving bitmap null.
						file = getFileStreamPath(params[0]);
						if (file.exists()) {
							file.delete();
						}
						URL url = new URL(imagePath);
						// read and return the image
						bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A bitmap is set only when decoding produced one and the view still exists.
				if (bitmap != null) {
					ImageView imageView = imageViewReference.get();

					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Content parser
	protected class ContentParserTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs ContentParser on content.json behind a non-cancelable spinner; downloadCallback
		 * starts it when the local version is out of date.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.loading_data) + "...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ContentParser contentParser = new ContentParser(MainActivity.this, false);
			contentParser.parseFile("content.json");
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
		}
	};
}
