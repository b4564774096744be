/*
 * Robolectric tests that drive the app through AppDriver, which launches it, sets a simulated
 * location and lets time pass, and then check four things: push token registration, location-based
 * notifications, actions sent when the main screen pauses, and the guide suggester shown on exit.
 * The small helpers read the app's shared preferences, the notification manager, the latest dialog
 * and the resource id behind a drawable. Results are checked on AppDriver.server, whose tokens map
 * is keyed by user id and whose actions list grows with each send. Asynchronous work only
 * completes inside AppDriver.run or runUntil, so every assertion follows one of them.
 */
package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorrinix.AppSuggesterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationsTest extends AppTest {

	/**
	 * Expected registration token, compared with both the stored preference and the server's entry
	 * for this user.
	 */
	private static final String TOKEN = "com.valmerex:104729301756";

	private static SharedPreferences preferences() {
		return AppDriver.app().getSharedPreferences("DorriNixPreferences", 0);
	}

	/**
	 * Gives "-1" when no user id is stored; the server's tokens map and the actions' userId field
	 * use this same string form.
	 */
	private static String userId() {
		return String.valueOf(preferences().getInt("userId", -1));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * String.valueOf turns a missing title into "null", so a wrong notification fails the
	 * assertEquals instead of throwing.
	 */
	private static String title(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** The device leaves the app and comes back, as with the home button. */
	private static void pause(MainActivity main) {
		// The 1500 ms run lets the work started by onPause, such as sending stored actions or
		// posting a notification, finish before callers assert.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		AppDriver.run(1500);
	}

	/**
	 * No wait follows the resume; callers either run until a condition holds or pause again.
	 */
	private static void resume(MainActivity main) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads which drawable resource the ImageView currently shows, so the settings switch state
	 * can be compared with R.drawable ids.
	 */
	private static int shownDrawable(MainActivity main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The offer on the first main screen registers with GCM and sends the token; the settings switch sends an empty one and the token again. */
	@Test
	public void offerRegistersAndSettingsSwitchSendsEmptyTokenAndTokenAgain() {
		MainActivity main = launch();
		AlertDialog offer = latestDialog();
		assertTrue(offer.isShowing());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// runUntil returns false if the condition stays false for 5000 ms, which makes the
		// assertTrue fail.
		assertTrue(AppDriver.runUntil(() -> preferences().getBoolean("notificationsActivated", false), 5000));
		assertEquals(TOKEN, preferences().getString("gcmRegistrationId", ""));
		assertEquals(TOKEN, AppDriver.server.tokens().get(userId()));

		main.findViewById(R.id.imageButtonSettings).performClick();
		AppDriver.run(1000);
		assertEquals(R.drawable.button_settings_on, shownDrawable(main, R.id.imageViewNotifications));
		main.findViewById(R.id.imageButtonNotifications).performClick();
		// The first tap sends the empty token, which the server records by dropping this user's
		// key.
		assertTrue(AppDriver.runUntil(() -> !AppDriver.server.tokens().containsKey(userId()), 5000));
		// The switch image is only updated after the send, so it is polled rather than checked
		// once.
		assertTrue(AppDriver.runUntil(() -> shownDrawable(main, R.id.imageViewNotifications) == R.drawable.button_settings_off, 2000));
		main.findViewById(R.id.imageButtonNotifications).performClick();
		assertTrue(AppDriver.runUntil(() -> TOKEN.equals(AppDriver.server.tokens().get(userId())), 5000));
		assertTrue(AppDriver.runUntil(() -> shownDrawable(main, R.id.imageViewNotifications) == R.drawable.button_settings_on, 2000));
	}

	/** Coming within 0.5 km of a place with a promo notifies it; the tap goes through the splash to that place. */
	@Test
	public void nearPromoNotifiesAndTapOpensThePlaceThroughSplash() {
		launch();
		AppDriver.setLocation(40.2, 0.3);
		AppDriver.run(300);
		// Location 40.2, 0.3 is outside the promo's 0.5 km, so nothing may be posted yet.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		AppDriver.setLocation(40.0705, 0.0720);
		AppDriver.run(300);
		// The promo and the guide notifications share this one id, so each test reads it back
		// after posting.
		Notification promo = shadowOf(notifications()).getNotification(com.dorrinix.ContentActivity.NOTIFICATION_ID);
		assertEquals("Hotel Valmerex Playa", title(promo));

		assertTrue(shadowOf(promo.contentIntent).isImmutable());
		Intent tap = shadowOf(promo.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		// The splash is built from the saved tap intent and given up to 30 s to start MainActivity
		// with the place.
		Robolectric.buildActivity(SplashActivity.class, tap).setup();
		assertTrue(AppDriver.runUntil(() -> {
			Intent next = shadowOf(AppDriver.app()).peekNextStartedActivity();
			return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
		}, 30000));
		// getNextStartedActivity consumes the intent that was only peeked in the loop above.
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, shadowOf(AppDriver.app()).getNextStartedActivity()).setup().get();
		AppDriver.run(1500);
		assertEquals("HOTEL VALMEREX PLAYA", ((TextView) shown.findViewById(R.id.textViewTopTitle)).getText().toString());

		// Once the tap is handled, the next main screen watches the promos again
		Robolectric.buildActivity(MainActivity.class).setup();
		// Cancelling first ensures that a notification found afterwards was posted by the new main
		// screen.
		notifications().cancelAll();
		AppDriver.setLocation(40.0705, 0.0720);
		AppDriver.run(300);
		assertNotNull(shadowOf(notifications()).getNotification(com.dorrinix.ContentActivity.NOTIFICATION_ID));
	}

	/**
	 * A search and a visit stored while browsing reach the server when the main screen pauses; the first pause
	 * near a guide of the apps list notifies it, and a later pause that day near another one does not.
	 */
	@Test
	public void pausingMainSendsStoredActionsAndNotifiesNearGuideOnceADay() {
		MainActivity main = launch();
		// Only actions appended after this count are examined, so earlier sends from launch do not
		// matter.
		int sent = AppDriver.server.actions().size();
		View menu = (View) main.findViewById(R.id.imageViewLogo).getParent();
		menu.findViewById(R.id.buttonSearch).performClick();
		AppDriver.run(500);
		EditText search = (EditText) menu.findViewById(R.id.editTextSearch);
		search.setText("Casa");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ViewGroup results = (ViewGroup) menu.findViewById(R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> results.getChildCount() > 0, 5000));

		pause(main);
		List<Map<String, Object>> actions = AppDriver.server.actions();
		assertEquals(sent + 1, actions.size());
		// A search is stored as type 2 with its query under details key "2"; a visit below is type
		// 3 with the place id under key "6".
		assertEquals(2, actions.get(sent).get("type"));
		assertEquals("Casa", ((Map<?, ?>) actions.get(sent).get("details")).get("2"));
		assertEquals(userId(), actions.get(sent).get("userId"));
		Notification guide = shadowOf(notifications()).getNotification(com.dorrinix.ContentActivity.NOTIFICATION_ID);
		assertEquals("You are near Castral", title(guide));
		assertTrue(shadowOf(guide.contentIntent).isImmutable());

		notifications().cancelAll();
		resume(main);
		// This second location is near a different guide, but because a guide was already notified
		// today this pause must post nothing.
		AppDriver.setLocation(40.42, 0.40);
		pause(main);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		resume(main);
		assertTrue(AppDriver.runUntil(() -> results.getChildCount() > 0, 5000));
		// Opening the first search result stores the visit that the following pause sends.
		results.getChildAt(0).performClick();
		AppDriver.run(1000);
		pause(main);
		actions = AppDriver.server.actions();
		assertEquals(sent + 2, actions.size());
		assertEquals(3, actions.get(sent + 1).get("type"));
		assertEquals("101", ((Map<?, ?>) actions.get(sent + 1).get("details")).get("6"));
	}

	/** Leaving the app shows the other guides of the apps list, nearest first, until "not again". */
	@Test
	public void leavingShowsOtherGuidesNearestFirstUntilNotAgain() {
		MainActivity main = launch();
		// Back shows a confirmation dialog; its positive button finishes the activity and starts
		// the suggester.
		main.onBackPressed();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.run(300);
		assertTrue(main.isFinishing());
		Intent suggest = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(AppSuggesterActivity.class.getName(), suggest.getComponent().getClassName());

		AppDriver.setLocation(40.42, 0.40);
		AppSuggesterActivity suggester = Robolectric.buildActivity(AppSuggesterActivity.class, suggest).setup().get();
		ViewGroup near = (ViewGroup) suggester.findViewById(R.id.linearLayoutNearCityGuides);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < near.getChildCount(); i++) {
			names.add(((TextView) near.getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
		}
		// The names must appear nearest first for location 40.42, 0.40.
		assertEquals("[Orvena, Castral]", names.toString());

		suggester.findViewById(R.id.buttonNotAgain).performClick();
		assertTrue(suggester.isFinishing());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.onBackPressed();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.run(300);
		assertTrue(again.isFinishing());
		// After "not again", leaving finishes the app without starting the suggester.
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
	}
}
