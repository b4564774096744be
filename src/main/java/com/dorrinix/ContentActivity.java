/*
 * Tracks the device location and uses it to order points of interest and to raise proximity
 * notifications. onCreate loads the promo points and registers a location listener that keeps
 * currentLocation up to date. calculateDistanceToCurrentLocation reads that shared field, so every
 * distance-based choice treats points as infinitely far until a fix exists. Once a fix exists,
 * MainActivity sends a promo notification when a promo point is within half a kilometre. onPause
 * can notify about one nearby listed app that is not installed, at most once per calendar day,
 * tracked in the app_preferences SharedPreferences.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.dorrinix.data.App;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.NotificationData;
import com.tapjoy.TapjoyConnect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * Subclasses must set serverContentVersionDate before calling isLocalVersionOutOfDate while a
 * lastUpdateDate is stored.
 */
public abstract class ContentActivity extends FragmentActivity {

	/**
	 * Both notification kinds post under this id, so a newer notification replaces the one already
	 * shown.
	 */
	public static final int NOTIFICATION_ID = 2;
	private Location currentLocation;
	private LocationListener locationListener;
	private LocationManager locationManager;
	/**
	 * Promo points still eligible for a proximity notification; each is removed once notified, so
	 * a point fires at most once per activity instance.
	 */
	private ArrayList<PointOfInterest> pointsOfInterestWithPromo;
	/**
	 * When false, the next onPause skips the nearby-app check and sets it back to true, so
	 * setCheckNearbyCities(false) suppresses only one pause.
	 */
	protected boolean checkNearbyCities;
	protected int serverContentVersion;
	/**
	 * Expected in "yyyy-MM-dd HH:mm:ss" form, the same pattern used for the saved lastUpdateDate.
	 */
	protected String serverContentVersionDate;
	protected int localContentVersion;

	public void setCheckNearbyCities(boolean checkNearbyCities) {
		this.checkNearbyCities = checkNearbyCities;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.checkNearbyCities = true;
		if (NotificationData.getPointOfInterestId() == null) {
			try {
				// Any failure loading promos leaves an empty list, which disables proximity
				// notifications without failing onCreate.
				this.pointsOfInterestWithPromo = CityContentManager
						.getPointsOfInterestWithPromo(this);
			} catch (Exception e) {
				this.pointsOfInterestWithPromo = new ArrayList<PointOfInterest>();
			}
		} else {
			// If is called from notification - not show notification again
			this.pointsOfInterestWithPromo = new ArrayList<PointOfInterest>();
		}
		// Must run after pointsOfInterestWithPromo is assigned, because the listener reads that
		// list on every fix.
		this.setupLocationManager();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tapjoy errors are only logged so the nearby-app check below still runs.
		try {
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.checkNearbyCities) {
			SharedPreferences preferences = this.getSharedPreferences(this
					.getResources().getString(R.string.app_preferences),
					Context.MODE_PRIVATE);
			// With no stored date the empty string fails to parse; the ParseException is logged
			// and the check goes on as if nothing was sent today.
			String lastNotificationDate = preferences.getString(
					"lastNotificationDate", "");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar lastDate = Calendar.getInstance();
			try {
				lastDate.setTime(sdf.parse(lastNotificationDate));
				Calendar currentDate = Calendar.getInstance();
				// Compares day, month and year in the default time zone; a notification sent
				// earlier today ends onPause here, capping app notifications at one per calendar
				// day.
				if (lastDate.get(Calendar.DAY_OF_MONTH) == currentDate
						.get(Calendar.DAY_OF_MONTH)
						&& lastDate.get(Calendar.MONTH) == currentDate
								.get(Calendar.MONTH)
						&& lastDate.get(Calendar.YEAR) == currentDate
								.get(Calendar.YEAR)) {
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// An empty stored value splits into a single empty string, which matches no real app
			// name.
			String[] notifiedAppsArray = preferences.getString("notifiedApps",
					"").split(",");
			ArrayList<String> notifiedApps = new ArrayList<String>(
					notifiedAppsArray.length);
			Collections.addAll(notifiedApps, notifiedAppsArray);
			ArrayList<App> apps = CityContentManager.getApps(this);
			for (App app : apps) {
				try {
					PackageManager pm = this.getPackageManager();
					if (pm != null) {
						// getPackageInfo throws when the package named by the app's link is not
						// installed, and that exception drives the check below. If pm is null
						// nothing throws and the app counts as installed.
						pm.getPackageInfo(app.getLink(), PackageManager.GET_ACTIVITIES);
					}
				} catch (Exception e) {
					// App is not installed: notify if it is near and was not notified before
					if (this.calculateDistanceToCurrentLocation(
							(float) app.getLatitude(),
							(float) app.getLongitude()) <= 20
							&& !notifiedApps.contains(app.getName())) {
						this.sendNotification(app);
						// Stops after the first app notified; sendNotification saved today's date,
						// so later pauses today return early.
						break;
					}
				}
			}
		} else {
			// Re-arms the check for the following pause.
			this.checkNearbyCities = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Relies on setupLocationManager having run in onCreate to set both fields.
		this.locationManager.removeUpdates(this.locationListener);
		super.onDestroy();
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	private void setupLocationManager() {
		this.locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		this.locationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onLocationChanged(Location location) {
				// Notify the first promo point of interest closer than 0.5 km
				currentLocation = location;
				// Only MainActivity sends promo notifications; other subclasses just keep
				// currentLocation current.
				if (ContentActivity.this instanceof MainActivity) {
					if (currentLocation != null
							&& pointsOfInterestWithPromo.size() > 0) {
						for (PointOfInterest pointOfInterest : pointsOfInterestWithPromo) {
							if (calculateDistanceToCurrentLocation(
									pointOfInterest.getLatitude(),
									pointOfInterest.getLongitude()) < 0.5) {
								sendNotification(pointOfInterest);
								// The list is changed while it is being iterated, but the break
								// right after it means the loop never continues over the changed
								// list.
								pointsOfInterestWithPromo.remove(pointOfInterest);
								break;
							}
						}
					}
				}
			}
		};
		String locationProvider;
		// The provider is chosen once, at creation: network location when any network is
		// connected, GPS otherwise.
		if (this.hasInternetConnection()) {
			locationProvider = LocationManager.NETWORK_PROVIDER;
		} else {
			locationProvider = LocationManager.GPS_PROVIDER;
		}
		// Minimum time and distance of 0 ask for every update the provider delivers.
		this.locationManager.requestLocationUpdates(locationProvider,
				0, 0, this.locationListener);
		// Seeds the location with the last known fix, which may be null; distances then stay at
		// Double.MAX_VALUE until an update arrives.
		this.currentLocation = this.locationManager
				.getLastKnownLocation(locationProvider);
	}

	/**
	 * True if a network of any type reports CONNECTED; a missing service, a null list or an
	 * exception gives false.
	 */
	protected boolean hasInternetConnection() {
		boolean hasInternetConnection = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (NetworkInfo anInfo : info) {
						if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
							hasInternetConnection = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasInternetConnection;
	}

	/**
	 * Same scan as hasInternetConnection, but only a connected network of type TYPE_WIFI counts.
	 */
	protected boolean connectedToWifi() {
		try {
			ConnectivityManager connection = (ConnectivityManager) this
					.getSystemService(CONNECTIVITY_SERVICE);
			if (connection != null) {
				NetworkInfo[] infos = connection.getAllNetworkInfo();
				if (infos != null) {
					for (NetworkInfo info : infos) {
						if (info.getState() == NetworkInfo.State.CONNECTED) {
							if (info.getType() == ConnectivityManager.TYPE_WIFI) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when no lastUpdateDate is stored, or when it is strictly earlier than
	 * serverContentVersionDate. Equal instants give false, and a parse failure is logged and also
	 * gives false. Both strings go through the same formatter, so comparing millis compares the
	 * same clock.
	 */
	protected boolean isLocalVersionOutOfDate() {
		boolean result = false;
		SharedPreferences preferences = this.getSharedPreferences(this
				.getResources().getString(R.string.app_preferences),
				Context.MODE_PRIVATE);
		String dateAsString = preferences.getString("lastUpdateDate", "");
		if (dateAsString.length() == 0) {
			result = true;
		} else {
			try {
				TimeZone timeZoneAfrica = TimeZone.getTimeZone("Africa/Abidjan");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar lastUpdatedDate = Calendar.getInstance(timeZoneAfrica);
				lastUpdatedDate.setTime(sdf.parse(dateAsString));
				Calendar serverContentVersionDate = Calendar.getInstance(timeZoneAfrica);
				serverContentVersionDate.setTime(sdf.parse(this.serverContentVersionDate));
				if (lastUpdatedDate.getTimeInMillis() < serverContentVersionDate.getTimeInMillis()) {
					result = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	protected void showVersionCheckErrorDialog() {
		// Not cancelable: the OK button is the only way to close the dialog, and it finishes the
		// activity.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(this.getResources().getString(R.string.error));
		alert.setMessage(this.getResources().getString(R.string.connection_error));
		alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});

		alert.show();
	}

	/**
	 * Repeatedly removes the nearest remaining point from the input and appends it. For example,
	 * points at 3, 1 and 2 km come out as 1, 2, 3. The input list is emptied in this branch.
	 * Without a fix, the call falls back to name order, which also removes points at 0,0 from the
	 * input.
	 */
	public ArrayList<PointOfInterest> orderPointsOfInterestByDistance(
			ArrayList<PointOfInterest> _pointsOfInterest) {
		ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<PointOfInterest>(
				_pointsOfInterest.size());
		if (this.currentLocation == null) {
			pointsOfInterest = this
					.orderPointsOfInterestAlphabetically(_pointsOfInterest);
		} else {
			// Each pass removes one entry, so the loop ends when the input is empty; the cost
			// grows with the square of the count.
			while (_pointsOfInterest.size() > 0) {
				int indexNearesPoiIndex = this
						.getNearerPointOfInterestIndex(_pointsOfInterest);
				pointsOfInterest.add(_pointsOfInterest
						.remove(indexNearesPoiIndex));
			}
		}
		return pointsOfInterest;
	}

	/**
	 * Starts from index 0 with an infinite minimum. A strictly nearer point replaces the current
	 * pick only if it is not at 0,0. For example, with [A at 0,0, B at 2 km], A is skipped and B
	 * wins because 2 is below Double.MAX_VALUE. On equal distances, a point with both coordinates
	 * nonzero beats one at 0,0. Otherwise, within the same category, the lower order number wins.
	 * Any other tie keeps the earlier index.
	 */
	private int getNearerPointOfInterestIndex(
			ArrayList<PointOfInterest> pointsOfInterest) {
		int nearerPointOfInterestIndex = 0;
		double minimunDistance = Double.MAX_VALUE;
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			boolean newPointOfInterestIsNearer = false;
			double distance = this.calculateDistanceToCurrentLocation(
					pointsOfInterest.get(i).getLatitude(), pointsOfInterest
							.get(i).getLongitude());
			if (distance < minimunDistance) {
				PointOfInterest newPointOfInterest = pointsOfInterest.get(i);
				if (!(newPointOfInterest.getLatitude() == 0 && newPointOfInterest
						.getLongitude() == 0)) {
					// If new point of interest coordinates are not 0,0 -> it is
					// nearer
					newPointOfInterestIsNearer = true;
				}
			} else if (distance == minimunDistance) {
				PointOfInterest newPointOfInterest = pointsOfInterest.get(i);
				PointOfInterest nearerPointOfInterest = pointsOfInterest
						.get(nearerPointOfInterestIndex);
				if (newPointOfInterest.getLatitude() == 0
						&& newPointOfInterest.getLongitude() == 0
						&& nearerPointOfInterest.getLatitude() != 0
						&& nearerPointOfInterest.getLongitude() != 0) {
					// New point of interest has 0,0 coordinates and nearer
					// has coordinates -> it is not nearer
					continue;
				}
				if (newPointOfInterest.getLatitude() != 0
						&& newPointOfInterest.getLongitude() != 0
						&& nearerPointOfInterest.getLatitude() == 0
						&& nearerPointOfInterest.getLongitude() == 0) {
					// New point of interest has coordinates and nearer has
					// 0,0 coordinates -> it is nearer
					newPointOfInterestIsNearer = true;
				} else if (newPointOfInterest.getCategoryId() == nearerPointOfInterest
						.getCategoryId()) {
					// Same category: the lower order number goes first
					if (newPointOfInterest.getOrderNumber() < nearerPointOfInterest
							.getOrderNumber()) {
						newPointOfInterestIsNearer = true;
					}
				}
			}
			if (newPointOfInterestIsNearer) {
				minimunDistance = distance;
				nearerPointOfInterestIndex = i;
			}
		}
		return nearerPointOfInterestIndex;
	}

	/**
	 * Sorts case-insensitively by name and places points at exactly 0,0 after the rest, also by
	 * name. Those 0,0 points are removed from the caller's list.
	 */
	public ArrayList<PointOfInterest> orderPointsOfInterestAlphabetically(
			ArrayList<PointOfInterest> _pointsOfInterest) {
		ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<PointOfInterest>(
				_pointsOfInterest.size());
		ArrayList<PointOfInterest> unlocalizedPointsOfInterest = new ArrayList<PointOfInterest>();
		for (PointOfInterest pointOfInterest : _pointsOfInterest) {
			if (pointOfInterest.getLatitude() == 0
					&& pointOfInterest.getLongitude() == 0) {
				unlocalizedPointsOfInterest.add(pointOfInterest);
			}
		}
		for (PointOfInterest pOI : unlocalizedPointsOfInterest) {
			_pointsOfInterest.remove(pOI);
		}
		Comparator<PointOfInterest> comparator = new Comparator<PointOfInterest>() {
			@Override
			public int compare(PointOfInterest lhs, PointOfInterest rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		};
		Collections.sort(_pointsOfInterest, comparator);
		pointsOfInterest.addAll(_pointsOfInterest);
		// Order unlocalized points of interest
		Collections.sort(unlocalizedPointsOfInterest, comparator);
		pointsOfInterest.addAll(unlocalizedPointsOfInterest);
		return pointsOfInterest;
	}

	/**
	 * Sorts by order number. With one category, localized points come first and 0,0 points after.
	 * With several categories, categories go by position. Each category's localized points are
	 * appended in turn, and all 0,0 points follow at the end, grouped the same way. For example,
	 * with Y at position 1 and X at 2 the result is Y located, X located, Y unlocalized, X
	 * unlocalized. The input list is consumed.
	 */
	public ArrayList<PointOfInterest> orderPointsOfInterestByPosition(
			ArrayList<PointOfInterest> _pointsOfInterest) {
		ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<PointOfInterest>(
				_pointsOfInterest.size());
		ArrayList<String> categoriesIds = new ArrayList<String>();
		for (PointOfInterest pOI : _pointsOfInterest) {
			// Ids are kept as strings because getCategoryById takes the id in that form;
			// contains() keeps each category once.
			String catId = String.valueOf(pOI.getCategoryId());
			if (!categoriesIds.contains(catId)) {
				categoriesIds.add(catId);
			}
		}
		Comparator<PointOfInterest> comparator = new Comparator<PointOfInterest>() {
			@Override
			public int compare(PointOfInterest lhs, PointOfInterest rhs) {
				return lhs.getOrderNumber() - rhs.getOrderNumber();
			}
		};
		if (categoriesIds.size() == 1) {
			// Separate points of interest that doesn't have coordinates
			ArrayList<PointOfInterest> unlocalizedPointsOfInterest = new ArrayList<PointOfInterest>();
			for (PointOfInterest pointOfInterest : _pointsOfInterest) {
				if (pointOfInterest.getLatitude() == 0
						&& pointOfInterest.getLongitude() == 0) {
					unlocalizedPointsOfInterest.add(pointOfInterest);
				}
			}
			for (PointOfInterest pOI : unlocalizedPointsOfInterest) {
				_pointsOfInterest.remove(pOI);
			}
			// Order points of interest with coordinates
			Collections.sort(_pointsOfInterest, comparator);
			pointsOfInterest.addAll(_pointsOfInterest);
			// Order unlocalized points of interest
			Collections.sort(unlocalizedPointsOfInterest, comparator);
			pointsOfInterest.addAll(unlocalizedPointsOfInterest);
		} else {
			ArrayList<Category> categories = new ArrayList<Category>(
					categoriesIds.size());
			for (String id : categoriesIds) {
				categories.add(CityContentManager.getCategoryById(id, this));
			}
			Comparator<Category> catComparator = new Comparator<Category>() {
				@Override
				public int compare(Category lhs, Category rhs) {
					return lhs.getPosition() - rhs.getPosition();
				}
			};
			Collections.sort(categories, catComparator);
			ArrayList<PointOfInterest> unlocalizedPointsOfInterest = new ArrayList<PointOfInterest>(
					categories.size());
			for (Category category : categories) {
				ArrayList<PointOfInterest> localizedPointsOfInterest = new ArrayList<PointOfInterest>();
				ArrayList<PointOfInterest> unlocalizedPointsOfInterestPerCategory = new ArrayList<PointOfInterest>();
				// Iterates backwards so that remove(i) never shifts an index not yet visited.
				for (int i = _pointsOfInterest.size() - 1; i >= 0; i--) {
					PointOfInterest pOI = _pointsOfInterest.get(i);
					if (pOI.getCategoryId() == category.getId()) {
						if (pOI.getLatitude() == 0 && pOI.getLongitude() == 0) {
							unlocalizedPointsOfInterestPerCategory.add(_pointsOfInterest.remove(i));
						} else {
							localizedPointsOfInterest.add(_pointsOfInterest.remove(i));
						}
					}
				}
				Collections.sort(localizedPointsOfInterest, comparator);
				pointsOfInterest.addAll(localizedPointsOfInterest);
				Collections.sort(unlocalizedPointsOfInterestPerCategory, comparator);
				unlocalizedPointsOfInterest.addAll(unlocalizedPointsOfInterestPerCategory);
			}
			pointsOfInterest.addAll(unlocalizedPointsOfInterest);
		}
		return pointsOfInterest;
	}

	/**
	 * Returns kilometres, or Double.MAX_VALUE without a fix. distanceTo gives metres, so 1500 m
	 * becomes 1.5: above the 0.5 promo threshold but within the 20 used for apps.
	 */
	public double calculateDistanceToCurrentLocation(float latitude,
			float longitude) {
		double result;
		if (this.currentLocation == null) {
			result = Double.MAX_VALUE;
		} else {
			// The provider name is left empty; only the coordinates are used by distanceTo.
			Location poiLocation = new Location("");
			poiLocation.setLatitude(latitude);
			poiLocation.setLongitude(longitude);
			result = (double) (this.currentLocation.distanceTo(poiLocation) / 1000);
		}
		return result;
	}

	/**
	 * Offers to open the system location settings; cancelling just closes the dialog.
	 */
	public void showRequestLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources()
				.getString(R.string.ask_location));
		builder.setNegativeButton(
				this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButton(
				this.getResources().getString(R.string.go_to_settings),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
		builder.show();
	}

	/**
	 * Saves today's date and appends the app's name to notifiedApps before posting, so the same
	 * app is not offered again. Tapping opens the store page for the app's link, used as the
	 * package id.
	 */
	private void sendNotification(App app) {
		SharedPreferences preferences = this
				.getSharedPreferences(this.getString(R.string.app_preferences),
						MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		editor.putString("lastNotificationDate", sdf.format(now.getTime()));
		String notifiedApps = preferences.getString("notifiedApps", "");
		// Adds a comma only between names, so "A" followed by "B" is stored as "A,B", matching the
		// split in onPause.
		if (notifiedApps.length() > 0) {
			notifiedApps += ",";
		}
		notifiedApps += app.getName();
		editor.putString("notifiedApps", notifiedApps);
		editor.commit();
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = this.getResources().getString(R.string.you_are_near)
				+ " " + app.getName();
		String text = this.getResources().getString(R.string.want_guide);
		String appLink = "https://play.google.com/store/apps/details?id="
				+ app.getLink();
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(appLink));
		// The one-shot pending intent can be sent once and cannot be modified; request code 0 is
		// the same as in the promo notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setLights(this.getResources().getColor(R.color.now_color), 1000, 1000);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Tapping relaunches this app with a showNotification extra. NotificationData gets the point's
	 * id, so the new activity's onCreate skips loading promo points.
	 */
	protected void sendNotification(PointOfInterest pointOfInterest) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = pointOfInterest.getName();
		String text = this.getResources().getString(R.string.want_promo);
		// Launch intent for this app's own package.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.putExtra("showNotification", true);
		// CLEAR_TASK exists only above API 10. With it, the launcher activity starts in a fresh task.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Stores the point's id as a string in NotificationData, which the next onCreate checks.
		NotificationData.setData(String.valueOf(pointOfInterest.getId()), "");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setLights(this.getResources().getColor(R.color.now_color), 2000, 500);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

}
