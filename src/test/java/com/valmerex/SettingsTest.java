package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/**
	 * Mode 0 is Context.MODE_PRIVATE; the file name matches the one StartTest reads, so tests see
	 * what the app stored.
	 */
	private static SharedPreferences preferences() {
		return AppDriver.app().getSharedPreferences("DorriNixPreferences", 0);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The texts shown in the view's tree. */
	private static String texts(View view) {
		// A hidden view skips its whole subtree, so a visible child of a GONE parent adds nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Each label ends with a newline, so a test can match a whole label such as "dormir\n" and
		// not a longer one that merely contains it.
		String texts = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return texts;
	}

	/** Launches to home and answers the notifications offer with "not now". */
	private MainActivity launchDecliningNotifications() {
		MainActivity main = launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.run(300);
		return main;
	}

	private static void openSettings(MainActivity main) {
		main.findViewById(R.id.imageButtonSettings).performClick();
		AppDriver.run(1000);
	}

	private static int shownDrawable(MainActivity main, int id) {
		// Shadow drawables record the resource they were built from, so tests compare against
		// R.drawable ids.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The download dialog the content check opens, once it shows. */
	private static AlertDialog downloadDialog() {
		// The download check shows its dialog asynchronously, so this waits up to ten seconds for
		// it.
		AppDriver.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 10000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens settings and chooses Español among the languages. */
	private static void chooseSpanish(MainActivity main) {
		openSettings(main);
		main.findViewById(R.id.imageButtonLanguages).performClick();
		AppDriver.run(800);
		ViewGroup languages = (ViewGroup) main.findViewById(R.id.linearLayoutLanguages);
		// There is no break, so every row labelled Español gets its button clicked.
		for (int i = 0; i < languages.getChildCount(); i++) {
			if (((TextView) languages.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals("Español")) {
				languages.getChildAt(i).findViewById(R.id.imageButton).performClick();
			}
		}
	}

	/** On a tablet, back home after choosing Spanish, the category names and the drawer's texts are Spanish too. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletLanguageChangeTurnsHomeAndDrawer() {
		MainActivity main = launchDecliningNotifications();
		chooseSpanish(main);
		assertEquals("Idioma", text(main, R.id.textViewLanguages));
		main.onBackPressed();
		AppDriver.run(1500);
		// Lowercased because category names may be shown in capitals.
		String home = texts(main.findViewById(R.id.linearLayoutMain)).toLowerCase();
		assertTrue(home, home.contains("comer y beber\n") && home.contains("dormir\n"));
		assertEquals("Favoritos", text(main, R.id.textViewFavorites));
		assertEquals("Mis reservas", text(main, R.id.textViewBookings));
		assertEquals("Ajustes", text(main, R.id.textViewSettings));
	}

	/** Choosing Spanish turns the settings and, back home, the category names; miles show on the category list. */
	@Test
	public void languageAndMilesApplyToSettingsHomeAndCategoryList() {
		MainActivity main = launchDecliningNotifications();
		chooseSpanish(main);
		assertEquals("Idioma", text(main, R.id.textViewLanguages));
		assertEquals("Unidades de distancia", text(main, R.id.textViewMetrics));

		main.findViewById(R.id.imageButtonMetricSystem).performClick();
		AppDriver.run(800);
		main.findViewById(R.id.imageButtonMiles).performClick();
		assertEquals(R.drawable.button_settings_on, shownDrawable(main, R.id.imageViewMiles));

		main.onBackPressed();
		AppDriver.run(1500);
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.linearLayoutMain);
		View eatAndDrink = null;
		for (int i = 0; i < rows.getChildCount(); i++) {
			// If no row matches, eatAndDrink stays null and the click below throws, failing the
			// test.
			if (((TextView) rows.getChildAt(i).findViewById(R.id.textViewCategoryName)).getText().toString().equalsIgnoreCase("Comer y beber")) {
				eatAndDrink = rows.getChildAt(i);
			}
		}
		eatAndDrink.findViewById(R.id.imageButtonRow).performClick();
		AppDriver.run(2000);
		String list = texts(main.getWindow().getDecorView());
		// A distance in miles present and no kilometre label shows the unit choice reached the
		// category list.
		assertTrue(list, list.contains("0.13 mi"));
		assertFalse(list, list.contains(" km\n"));
	}

	/**
	 * A device in the app's country takes the content without the download (so none is installed): settings
	 * offers the download, asks the server, can be cancelled and tried again, and downloads; when the stored
	 * server version is newer than what the server answers, it says the content is up to date.
	 */
	@Test
	@Config(qualifiers = "es-rES")
	public void downloadContentAsksServerDownloadsAndSaysUpToDate() {
		MainActivity main = launchDecliningNotifications();
		openSettings(main);
		View download = main.findViewById(R.id.imageButtonDownload);
		assertEquals("Descargar contenido", text(main, R.id.textViewDownload));

		download.performClick();
		// The button stays disabled while the check runs; cancelling the dialog enables it again.
		assertFalse(download.isEnabled());
		downloadDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(AppDriver.runUntil(download::isEnabled, 5000));

		download.performClick();
		downloadDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.runUntil(() -> main.findViewById(R.id.relativeLayoutDownload).getVisibility() == View.GONE, 20000));
		// The download stores the installed content version; -1 would mean nothing was stored.
		assertEquals(2, preferences().getInt("localContentVersion", -1));

		// A stored server version above what the server answers makes the next check report up to
		// date instead of offering a download.
		preferences().edit().putInt("serverContentVersion", 3).commit();
		main.onBackPressed();
		AppDriver.run(1000);
		openSettings(main);
		Dialog before = ShadowDialog.getLatestDialog();
		View update = main.findViewById(R.id.imageButtonDownload);
		assertEquals("Actualizar contenido", text(main, R.id.textViewDownload));
		update.performClick();
		assertTrue(AppDriver.runUntil(() -> main.getString(R.string.content_up_to_date).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(update.isEnabled());
		// The same latest dialog as before proves no new download dialog opened.
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/** On a tablet, settings open, and the notification switch and the download work. */
	@Test
	@Config(qualifiers = "es-rES-xlarge")
	public void tabletSettingsSwitchNotificationsAndDownload() {
		MainActivity main = launchDecliningNotifications();
		openSettings(main);
		// Read as a string because the server's token map is keyed by the user id's text.
		String userId = String.valueOf(preferences().getInt("userId", -1));

		main.findViewById(R.id.imageButtonNotifications).performClick();
		assertTrue(AppDriver.runUntil(() -> shownDrawable(main, R.id.imageViewNotifications) == R.drawable.button_settings_on, 5000));
		assertEquals("com.valmerex:104729301756", AppDriver.server.tokens().get(userId));
		main.findViewById(R.id.imageButtonNotifications).performClick();
		assertTrue(AppDriver.runUntil(() -> shownDrawable(main, R.id.imageViewNotifications) == R.drawable.button_settings_off, 5000));
		// Switching notifications off removes the user's token from the server, not just the
		// drawable.
		assertFalse(AppDriver.server.tokens().containsKey(userId));

		main.findViewById(R.id.imageButtonDownload).performClick();
		downloadDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Hiding the download overlay marks the end of the download.
		assertTrue(AppDriver.runUntil(() -> main.findViewById(R.id.relativeLayoutDownload).getVisibility() == View.GONE, 20000));
		assertEquals(2, preferences().getInt("localContentVersion", -1));
	}
}
