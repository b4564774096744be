package com.valmerex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.StandInServer;

/** Drives the app under Robolectric as a device would: the stand-in server, a location, the launcher and the main looper. */
public class AppDriver {

	/** A point in the centre of the stand-in city. */
	public static final double CITY_LATITUDE = 40.0630, CITY_LONGITUDE = 0.0680;

	public static StandInServer server;

	public static void startServer() {
		if (server == null) {
			server = StandInServer.start("stubs/standin/data");
		}
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the device location on both providers, as a phone with a fix has. */
	public static void setLocation(double latitude, double longitude) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locationManager = shadowOf((LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE));
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			locationManager.setProviderEnabled(provider, true);
			locationManager.simulateLocation(location);
		}
	}

	/** Runs the main looper (and lets background threads work) until the condition holds. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** From now on the app's background tasks wait in the returned list, as on a busy device, until {@link #runHeld} runs them. */
	public static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the tasks held so far, in order, then their ends on the main looper; with release, tasks run freely again. */
	public static void runHeld(List<Runnable> held, boolean release) {
		if (release) {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		List<Runnable> tasks = new ArrayList<Runnable>(held);
		held.clear();
		for (Runnable task : tasks) {
			task.run();
		}
		run(500);
	}

	/**
	 * Launches the manifest's launcher activity and runs until it starts the main activity, accepting the
	 * download dialog if one asks. Returns the started main activity.
	 */
	public static MainActivity launchToMain(File screens) {
		// A device has free storage for the content; Robolectric's reports none until told.
		ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 90000, 90000);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		screenshot(splash.get(), screens, "01-splash");
		final Intent[] next = new Intent[1];
		final java.util.Set<Dialog> seen = new java.util.HashSet<>();
		runUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
				screenshot(dialog, screens, "02-splash-dialog-" + seen.size());
			}
			if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
				android.widget.Button accept = ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
				if (accept != null && accept.getVisibility() == View.VISIBLE) {
					accept.performClick();
				}
			}
			next[0] = shadowOf(app()).getNextStartedActivity();
			return next[0] != null && MainActivity.class.getName().equals(next[0].getComponent().getClassName());
		}, 60000);
		if (next[0] == null) {
			throw new AssertionError("the splash did not start the main activity");
		}
		splash.pause().stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		run(1500);
		screenshot(main, screens, "03-home");
		return main;
	}

	/** The first view under root, depth first, that the test accepts (null if none). */
	public static View find(View root, Predicate<View> test) {
		if (test.test(root)) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) root).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Saves a PNG of the window under the given folder (nothing when the folder is null). */
	public static void screenshot(Object window, File folder, String name) {
		if (folder == null) {
			return;
		}
		View view = window instanceof Activity ? ((Activity) window).getWindow().getDecorView() : ((Dialog) window).getWindow().getDecorView();
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
