package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorrinix.GalleryActivity;
import com.dorrinix.GoogleMapFragment;
import com.dorrinix.TabletGalleryActivity;
import com.dorrinix.gestureimage.GestureImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Browsing a category (list or gallery, subcategories, more places at the bottom, map and routes)
 * and a place's page (data, photos and gallery, links, its map, the festival map), on a phone and
 * on an xlarge screen.
 */
public class CategoryTest extends AppTest {

	/** Restaurante Azahar, the place nearest the device. */
	private static final double AZAHAR_LATITUDE = 40.063375, AZAHAR_LONGITUDE = 0.067210;

	/** Home's category row, nearest-first list in miles, a subcategory, the next places at the bottom, markers and a route's line. */
	@Test
	public void phoneCategoryListsPlacesNarrowsLoadsMoreAndMapsThem() {
		MainActivity main = launch();
		// Miles are picked in the settings before the list opens. The tablet test, which does not
		// pick them, sees kilometres.
		main.findViewById(R.id.imageButtonSettings).performClick();
		assertTrue(AppDriver.runUntil(() -> shown(main, R.id.imageButtonMiles) != null, 5000));
		shown(main, R.id.imageButtonMiles).performClick();
		main.onBackPressed();
		waitHome(main);

		homeRow(main, 1).performClick();
		// The phone list loads 20 places at first; scrolling to the bottom loads more.
		assertTrue(AppDriver.runUntil(() -> rowCount(main) == 20, 10000));
		assertEquals("EAT AND DRINK", title(main));
		List<String[]> rows = phoneRows(main);
		// The highlighted place first, then the others nearest first.
		assertEquals("1|CASA MARINA|Restaurants", rows.get(0)[0] + "|" + rows.get(0)[1] + "|" + rows.get(0)[2]);
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(String.valueOf(i + 1), rows.get(i)[0]);
			assertTrue(rows.get(i)[3], rows.get(i)[3].endsWith(" " + main.getString(R.string.miles)));
			// Row 0 is the highlighted place, outside the distance order, so the order is checked
			// from row 2 on.
			if (i > 1) {
				assertTrue(distance(rows.get(i)[3]) >= distance(rows.get(i - 1)[3]));
			}
		}
		// One marker per listed row.
		assertEquals(20, shownMap(main).getMarkers().size());

		// Scrolled to the bottom, the 21st place comes with its marker.
		for (int i = 0; i < 8 && rowCount(main) < 21; i++) {
			// Dragging upward from y 440 to y 80 scrolls the list down.
			drag(main, 160, 440, 160, 80);
		}
		assertEquals(21, rowCount(main));
		assertEquals("21", phoneRows(main).get(20)[0]);
		assertEquals(21, shownMap(main).getMarkers().size());

		withText(shown(main, R.id.linearLayoutSubcategoriesCategory), "Cafés").performClick();
		// The subcategory narrows the list to its 6 places.
		assertTrue(AppDriver.runUntil(() -> rowCount(main) == 6, 5000));
		for (String[] row : phoneRows(main)) {
			assertEquals("Cafés", row[2]);
		}
		assertEquals(6, shownMap(main).getMarkers().size());

		main.onBackPressed();
		waitHome(main);
		homeRow(main, 3).performClick();
		assertTrue(AppDriver.runUntil(() -> rowCount(main) == 3, 5000));
		withText(shown(main, R.id.linearLayoutSubcategoriesCategory), "Old town walk").performClick();
		// Only the route's subcategory draws a line, so the wait is on the polyline.
		assertTrue(AppDriver.runUntil(() -> shownMap(main).getPolylines().size() == 1, 5000));
		assertEquals(3, rowCount(main));
		GoogleMap map = shownMap(main);
		assertEquals(3, map.getMarkers().size());
		assertEquals(1, map.getPolylines().size());
		assertEquals(4, map.getPolylines().get(0).getPoints().size());
	}

	/** Tablet: the category's gallery nearest first, a subcategory, markers, a route's line, and back one screen at a time. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletCategoryListsPlacesNarrowsMapsThemAndGoesBackOneScreen() {
		MainActivity main = launch();
		homeRow(main, 1).performClick();
		// The tablet gallery shows all 21 places at once, with no second load.
		assertTrue(AppDriver.runUntil(() -> tabletCells(main).size() == 21, 10000));
		assertEquals("EAT AND DRINK", title(main));
		List<String[]> cells = tabletCells(main);
		for (int i = 0; i < cells.size(); i++) {
			assertEquals(String.valueOf(i + 1), cells.get(i)[0]);
			assertTrue(cells.get(i)[3].endsWith(" " + main.getString(R.string.kilometers)));
			// On the tablet every cell is in distance order, the highlighted place included (it is
			// second).
			if (i > 0) {
				assertTrue(distance(cells.get(i)[3]) >= distance(cells.get(i - 1)[3]));
			}
		}
		assertEquals("2|CASA MARINA|Restaurants", cells.get(1)[0] + "|" + cells.get(1)[1] + "|" + cells.get(1)[2]);
		assertEquals(21, shownMap(main).getMarkers().size());

		withText(shown(main, R.id.linearLayoutSubcategories), "Cafés").performClick();
		assertTrue(AppDriver.runUntil(() -> tabletCells(main).size() == 6, 5000));
		for (String[] cell : tabletCells(main)) {
			assertEquals("Cafés", cell[2]);
		}
		assertEquals(6, shownMap(main).getMarkers().size());

		// Another screen over the category: back returns to the category, and then home.
		main.findViewById(R.id.relativeLayoutFavorites).performClick();
		waitTitle(main, main.getString(R.string.favorites));
		main.onBackPressed();
		waitTitle(main, "EAT AND DRINK");
		assertEquals(6, tabletCells(main).size());
		main.onBackPressed();
		waitHome(main);

		homeRow(main, 3).performClick();
		assertTrue(AppDriver.runUntil(() -> tabletCells(main).size() == 3, 5000));
		withText(shown(main, R.id.linearLayoutSubcategories), "Old town walk").performClick();
		assertTrue(AppDriver.runUntil(() -> shownMap(main).getPolylines().size() == 1, 5000));
		assertEquals(3, tabletCells(main).size());
		GoogleMap map = shownMap(main);
		assertEquals(3, map.getMarkers().size());
		assertEquals(4, map.getPolylines().get(0).getPoints().size());
	}

	/**
	 * A place's page from the list: its data and photos, the gallery (back on the same photo; also on
	 * turning the phone), the links, swiping to the next place, its map, and back screen by screen.
	 */
	@Test
	public void phonePlacePageShowsItsDataGalleryLinksAndMap() throws Exception {
		MainActivity main = launch();
		homeRow(main, 1).performClick();
		assertTrue(AppDriver.runUntil(() -> rowCount(main) == 20, 10000));
		((ViewGroup) shown(main, R.id.linearLayoutListPoi)).getChildAt(0).findViewById(R.id.relativeLayoutContentRow).performClick();
		waitTitle(main, "CASA MARINA");
		View page = phonePage(main);
		ViewPager photos = assertCasaMarinaPage(main, page, R.id.textViewNamePoi, R.id.textViewCategoryPoi, R.id.textViewDistancePoi);
		// Waits until the first photo's image has loaded, wider than 100 px.
		assertTrue(AppDriver.runUntil(() -> ((ImageView) currentPage(photos).findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth() > 100, 5000));

		// The second photo opens the gallery there; back from the gallery's first photo shows the first one.
		drag(main, 250, 150, 30, 150);
		assertEquals(1, photos.getCurrentItem());
		assertEquals("CASA MARINA", title(main));
		currentPage(photos).findViewById(R.id.imageView).performClick();
		Intent galleryIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
		// The gallery opens on the pager's current photo.
		assertEquals(1, galleryIntent.getIntExtra("position", -1));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
		AppDriver.run(300);
		// A left-to-right drag takes the gallery back to its first photo. The returned result then
		// puts the page's pager on it.
		drag(gallery, 30, 200, 250, 200);
		gallery.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		shadowOf(main).receiveResult(galleryIntent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		AppDriver.run(500);
		assertEquals(0, photos.getCurrentItem());

		// Turning the phone opens the gallery too (the activity takes the turn itself).
		ActivityInfo info = main.getPackageManager().getActivityInfo(main.getComponentName(), 0);
		// The manifest says the activity handles orientation and screen size changes itself. That
		// is why the test calls onConfigurationChanged instead of recreating it.
		assertTrue((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0 && (info.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
		// The qualifiers change the configuration; the activity is not recreated, because the call
		// is made directly.
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		Intent turned = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), turned.getComponent().getClassName());
		assertTrue(turned.getBooleanExtra("backOnScreenChange", false));
		// Back to portrait, so the rest of the test runs on the portrait layout.
		RuntimeEnvironment.setQualifiers("+port");
		main.onConfigurationChanged(main.getResources().getConfiguration());

		// Links.
		assertCallMailAndWebLinks(main, page);
		main.findViewById(R.id.imageButtonTopIcon).performClick();
		AppDriver.run(300);
		page.findViewById(R.id.buttonMoreShare).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("\"Casa Marina\""));
		page.findViewById(R.id.buttonMoreLRoute).performClick();
		acceptDialog();
		// saddr is the device's location and daddr the place's, each to three decimals; the
		// device's 40.0630, 0.0680 appears as 40.063,0.068.
		assertIntent(main, Intent.ACTION_VIEW, "http://maps.google.com/maps?saddr=40.063,0.068&daddr=40.062,0.07");
		main.findViewById(R.id.imageButtonTopIcon).performClick();
		AppDriver.run(300);

		// Swiping shows the next place; its "see on map" centres it.
		drag(main, 250, 400, 30, 400);
		// The swipe moved to the next place, the one whose coordinates are AZAHAR_LATITUDE and
		// AZAHAR_LONGITUDE.
		assertEquals("RESTAURANTE AZAHAR", title(main));
		assertEquals("RESTAURANTE AZAHAR", text(phonePage(main), R.id.textViewNamePoi));
		main.findViewById(R.id.imageButtonTopIcon).performClick();
		AppDriver.run(300);
		phonePage(main).findViewById(R.id.buttonMoreLocation).performClick();
		assertTrue(AppDriver.runUntil(() -> shownMap(main).getMarkers().size() == 1, 5000));
		assertEquals("RESTAURANTE AZAHAR", title(main));
		GoogleMap map = shownMap(main);
		assertEquals(1, map.getMarkers().size());
		// Tolerance of 1e-5 degrees.
		assertEquals(AZAHAR_LONGITUDE, map.getCameraPosition().target.longitude, 1e-5);
		// The camera aims 0.002 degrees north of the place, not at it: 40.063375 + 0.002 =
		// 40.065375.
		assertEquals(AZAHAR_LATITUDE + 0.002, map.getCameraPosition().target.latitude, 1e-5);

		main.onBackPressed();
		// Back from the map returns to the place pager, still on the same place.
		assertTrue(AppDriver.runUntil(() -> shown(main, R.id.viewPagerPointsOfInterest) != null, 5000));
		assertEquals("RESTAURANTE AZAHAR", title(main));
		main.onBackPressed();
		waitTitle(main, "EAT AND DRINK");
		main.onBackPressed();
		waitHome(main);
	}

	/**
	 * Tablet: a place's page over the category, its gallery, the links, the next place (which ends the first one's
	 * visit), and closing it onto its marker.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletPlacePageShowsItsDataGalleryLinksAndMap() {
		MainActivity main = launch();
		// Counts the server's actions before browsing, so only the ones sent later are searched.
		int sent = AppDriver.server.actions().size();
		homeRow(main, 1).performClick();
		assertTrue(AppDriver.runUntil(() -> tabletCells(main).size() == 21, 10000));
		((ViewGroup) shown(main, R.id.linearLayoutPointsOfInterest)).getChildAt(2).performClick();
		assertTrue(AppDriver.runUntil(() -> shown(main, R.id.frameLayoutViewPager) != null, 5000));
		AppDriver.run(500);

		View page = tabletPage(main);
		ViewPager photos = assertCasaMarinaPage(main, page, R.id.textViewName, R.id.textViewCategoryName, R.id.textViewDistance);

		currentPage(photos).findViewById(R.id.imageView).performClick();
		Intent galleryIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(TabletGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
		TabletGalleryActivity gallery = Robolectric.buildActivity(TabletGalleryActivity.class, galleryIntent).setup().get();
		AppDriver.run(300);
		// A right-to-left drag in the tablet gallery turns to the second photo, which the page
		// shows after back.
		drag(gallery, 600, 480, 150, 480);
		gallery.onBackPressed();
		shadowOf(main).receiveResult(galleryIntent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		AppDriver.run(500);
		assertEquals(1, photos.getCurrentItem());

		assertCallMailAndWebLinks(main, page);
		page.findViewById(R.id.imageButtonShare).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The shared text ends with the place's page path, in quotes.
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/restaurantes/casa-marina\""));
		// The address is the route link; it asks first, as the phone's route button does.
		withText(page, "Carrer Major 3, Valmerex").performClick();
		acceptDialog();
		assertIntent(main, Intent.ACTION_VIEW, "http://maps.google.com/maps?saddr=40.063,0.068&daddr=40.062,0.07");

		// The next place and back, which ends each one's visit, then the next again and closing it onto its marker.
		drag(main, 700, 700, 300, 700);
		// Swiping back ends the second place's visit, as the first swipe ended the first place's.
		drag(main, 300, 700, 700, 700);
		assertEquals("CASA MARINA", text(tabletPage(main), R.id.textViewName));
		drag(main, 700, 700, 300, 700);
		page = tabletPage(main);
		assertEquals("LA BARRACA", text(page, R.id.textViewName));
		page.findViewById(R.id.imageButtonClose).performClick();
		assertTrue(AppDriver.runUntil(() -> shownMap(main).getInfoWindowMarker() != null, 5000));
		GoogleMap map = shownMap(main);
		Marker selected = map.getInfoWindowMarker();
		assertNotNull(selected);
		// The marker's snippet is the closed place's number in the gallery: it is the third cell.
		assertEquals("3", selected.getSnippet());
		// The camera is centred on the marker's longitude.
		assertEquals(selected.getPosition().longitude, map.getCameraPosition().target.longitude, 1e-5);

		main.onBackPressed();
		waitHome(main);
		// Casa Marina's visit, ended by a swipe, reaches the server when the screen pauses
		assertVisitSentOnPause(main, sent, "101");
	}

	/** Tablet: the first page a category's pager opens counts its visit too, sent when the screen pauses back home. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletFirstPlacePageOpenedSendsItsVisit() {
		MainActivity main = launch();
		int sent = AppDriver.server.actions().size();
		homeRow(main, 2).performClick();
		assertTrue(AppDriver.runUntil(() -> tabletCells(main).size() == 3, 10000));
		withText(shown(main, R.id.linearLayoutPointsOfInterest), "HOTEL VALMEREX PLAYA").performClick();
		assertTrue(AppDriver.runUntil(() -> shown(main, R.id.frameLayoutViewPager) != null, 5000));
		AppDriver.run(1500);
		assertEquals("HOTEL VALMEREX PLAYA", text(tabletPage(main), R.id.textViewName));
		main.onBackPressed();
		waitHome(main);
		// "122" is the id of the hotel opened first in the pager.
		assertVisitSentOnPause(main, sent, "122");
	}

	/** Pauses the main screen; the server then has, among the actions after the first ones, a visit (type 3) of the place. */
	private static void assertVisitSentOnPause(MainActivity main, int sent, String placeId) {
		// Pausing the main screen is what sends the stored visits to the server.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		AppDriver.run(1500);
		List<Map<String, Object>> actions = AppDriver.server.actions();
		// Only actions after the first sent ones are searched. The place id is read as a string
		// under key "6" of the details.
		assertTrue(actions.subList(sent, actions.size()).stream().anyMatch(action -> Integer.valueOf(3).equals(action.get("type"))
				&& placeId.equals(((Map<?, ?>) action.get("details")).get("6"))));
	}

	/** The festival map: category 7's place shows the map image, and a pinch zooms it. */
	@Test
	public void festivalMapZoomsWithAPinch() {
		MainActivity main = launch();
		homeRow(main, 7).performClick();
		assertTrue(AppDriver.runUntil(() -> rowCount(main) == 1, 10000));
		((ViewGroup) shown(main, R.id.linearLayoutListPoi)).getChildAt(0).findViewById(R.id.relativeLayoutContentRow).performClick();
		waitTitle(main, "RECINTO DEL FESTIVAL");
		GestureImageView map = (GestureImageView) shown(main, R.id.gestureImageView);
		// A width of 480 means the map image itself has loaded, not just any drawable.
		assertTrue(AppDriver.runUntil(() -> map.getDrawable() != null && map.getDrawable().getIntrinsicWidth() == 480, 10000));
		float before = scale(map);

		int[] at = new int[2];
		map.getLocationInWindow(at);
		// The centre in window coordinates, because the events go to the decor view.
		float x = at[0] + map.getWidth() / 2f, y = at[1] + map.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View root = main.getWindow().getDecorView();
		root.dispatchTouchEvent(pinch(down, down, MotionEvent.ACTION_DOWN, 1, x, y, 70));
		// The second finger's index 1 is shifted into the action.
		root.dispatchTouchEvent(pinch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, 70));
		for (int i = 1; i <= 10; i++) {
			// Each move spreads both fingers 8 px further on each axis, from an offset of 70 to
			// 150. The fingers' distance grows from 2·70·√2 ≈ 198 px to 2·150·√2 ≈ 424 px, about
			// 2.1 times.
			root.dispatchTouchEvent(pinch(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, x, y, 70 + i * 8));
		}
		root.dispatchTouchEvent(pinch(down, down + 230, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, 150));
		root.dispatchTouchEvent(pinch(down, down + 240, MotionEvent.ACTION_UP, 1, x, y, 150));
		AppDriver.run(300);
		// The image must grow more than 1.5 times, below the pinch's 2.1, to leave room for any
		// smoothing.
		assertTrue(scale(map) + " after " + before, scale(map) > before * 1.5f);

		main.onBackPressed();
		waitTitle(main, "FESTIVAL MAP");
		main.onBackPressed();
		waitHome(main);
	}

	/**
	 * Back on a place's page from its map: the favourite set on the place opened from the map shows
	 * there (the share button keeps its text), the page still scrolls, and after swiping to the next
	 * place a swipe on its photo stays on it.
	 */
	@Test
	public void placePageReturnedToFromItsMapKeepsWorking() {
		MainActivity main = launch();
		homeRow(main, 1).performClick();
		assertTrue(AppDriver.runUntil(() -> rowCount(main) == 20, 10000));
		((ViewGroup) shown(main, R.id.linearLayoutListPoi)).getChildAt(1).findViewById(R.id.relativeLayoutContentRow).performClick();
		waitTitle(main, "RESTAURANTE AZAHAR");
		View page = phonePage(main);

		main.findViewById(R.id.imageButtonTopIcon).performClick();
		AppDriver.run(300);
		page.findViewById(R.id.buttonMoreLocation).performClick();
		assertTrue(AppDriver.runUntil(() -> shownMap(main).getMarkers().size() == 1, 5000));
		GoogleMap map = shownMap(main);
		// Clicking the marker opens that place's page over the map.
		map.clickMarker(map.getMarkers().get(0));
		assertTrue(AppDriver.runUntil(() -> shown(main, R.id.imageButtonFavorite) != null, 5000));
		View opened = shown(main, R.id.imageButtonFavorite);
		// A different view, so this is a new page, not the one the map was opened from.
		assertTrue(opened != page.findViewById(R.id.imageButtonFavorite));
		opened.performClick();
		// Two backs: the first leaves the page opened from the map, the second leaves the map.
		main.onBackPressed();
		main.onBackPressed();
		assertTrue(AppDriver.runUntil(() -> page.isShown(), 5000));
		assertEquals("RESTAURANTE AZAHAR", title(main));
		assertTrue(page.findViewById(R.id.imageButtonFavorite).isSelected());
		assertEquals(main.getString(R.string.more_share_text), ((TextView) page.findViewById(R.id.buttonMoreShare)).getText().toString());

		ScrollView scroll = (ScrollView) page.findViewById(R.id.customScrollView);
		drag(main, 160, 420, 160, 220);
		// The 200 px drag must scroll the page at least 100 px.
		assertTrue(scroll.getScrollY() >= 100);

		drag(main, 250, 400, 30, 400);
		assertEquals("LA BARRACA", title(main));
		// At y 200 the drag lands on the photos, so it turns the photo and not the place; the
		// title stays the same.
		drag(main, 250, 200, 30, 200);
		assertEquals("LA BARRACA", title(main));
	}

	// Helpers

	private static View homeRow(MainActivity main, int categoryId) {
		// Home rows are tagged with an Integer category id, and withTag compares tags with equals.
		return withTag(main.findViewById(R.id.linearLayoutMain), categoryId);
	}

	private static void waitTitle(MainActivity main, String expected) {
		// The wait's result is ignored; the assert that follows reports the title actually shown.
		AppDriver.runUntil(() -> shown(main, R.id.textViewTopTitle) != null && expected.equals(title(main)), 5000);
		assertEquals(expected, title(main));
	}

	/** Casa Marina's data on its page, whose name, category and distance have the given ids; returns its photos. */
	private static ViewPager assertCasaMarinaPage(MainActivity main, View page, int name, int category, int distance) {
		assertEquals("CASA MARINA", text(page, name));
		assertEquals("Restaurants", text(page, category));
		// At the default unit, the place is 0.20 km from the device.
		assertEquals("0.20 " + main.getString(R.string.kilometers), text(page, distance));
		assertTrue(text(page, R.id.textViewSchedule).startsWith("Tue-Sat: 13:00-16:00"));
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webViewDescription)).getLastLoadDataWithBaseURL().data.contains("Mediterranean cooking with the catch of the day."));
		ViewPager photos = (ViewPager) page.findViewById(R.id.viewPager);
		assertEquals(2, photos.getAdapter().getCount());
		return photos;
	}

	/** Casa Marina's call, mail and web links start the matching intents. */
	private static void assertCallMailAndWebLinks(MainActivity main, View page) {
		withText(page, "+34 964 000 101").performClick();
		assertIntent(main, Intent.ACTION_DIAL, "tel:+34 964 000 101");
		withText(page, "info@casamarina.example").performClick();
		assertIntent(main, Intent.ACTION_VIEW, "mailto:?to=info@casamarina.example");
		withText(page, main.getString(R.string.visit_website)).performClick();
		assertIntent(main, Intent.ACTION_VIEW, "http://www.casamarina.example/en");
	}

	/** Home shows, and the navigation screen it replaced is gone (half a second later). */
	private static void waitHome(MainActivity main) {
		AppDriver.run(700);
		assertTrue(main.findViewById(R.id.linearLayoutMain).isShown());
	}

	private static String title(MainActivity main) {
		return ((TextView) shown(main, R.id.textViewTopTitle)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static double distance(String text) {
		// The number before the first space: "0.20 km" gives 0.20.
		return Double.parseDouble(text.substring(0, text.indexOf(' ')));
	}

	private static View shown(Activity activity, int id) {
		return shown(activity.getWindow().getDecorView(), id);
	}

	/** The first view with the id on screen (depth first, skipping hidden branches). */
	private static View shown(View view, int id) {
		// Each level checks its own visibility, so a view inside a hidden branch is never
		// returned, even if its own visibility is VISIBLE.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shown(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View withTag(View view, Object tag) {
		return AppDriver.find(view, v -> tag.equals(v.getTag()));
	}

	/** The clickable view (the text itself or the row holding it) showing the text. */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					// Each level returns the found view if it is clickable or this group is not,
					// and this group otherwise. The result is the nearest clickable ancestor, or
					// the text view when none is clickable.
					return found.isClickable() || !view.isClickable() ? found : view;
				}
			}
		}
		return null;
	}

	private static int rowCount(MainActivity main) {
		View list = shown(main, R.id.linearLayoutListPoi);
		// -1 when no list is shown, so a wait for a count never matches early.
		return list == null ? -1 : ((ViewGroup) list).getChildCount();
	}

	/** number, name, category, distance of each row of the phone list. */
	private static List<String[]> phoneRows(MainActivity main) {
		ViewGroup list = (ViewGroup) shown(main, R.id.linearLayoutListPoi);
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(new String[] {text(row, R.id.textViewNumberRow), text(row, R.id.textViewNameRow), text(row, R.id.textViewCategoryRow), text(row, R.id.textViewDistanceRow)});
		}
		return rows;
	}

	/** number, name, category, distance of each cell of the tablet gallery (between its two logos). */
	private static List<String[]> tabletCells(MainActivity main) {
		List<String[]> cells = new ArrayList<String[]>();
		View gallery = shown(main, R.id.linearLayoutPointsOfInterest);
		if (gallery != null) {
			for (int i = 0; i < ((ViewGroup) gallery).getChildCount(); i++) {
				View cell = ((ViewGroup) gallery).getChildAt(i);
				// The logos have no name view and are skipped.
				if (cell.findViewById(R.id.textViewName) != null) {
					cells.add(new String[] {text(cell, R.id.textViewNumber), text(cell, R.id.textViewName), text(cell, R.id.textViewCategoryName), text(cell, R.id.textViewDistance)});
				}
			}
		}
		return cells;
	}

	/** The page a pager shows. */
	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the pager's scroll.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	private static View phonePage(MainActivity main) {
		return currentPage((ViewPager) shown(main, R.id.viewPagerPointsOfInterest));
	}

	private static View tabletPage(MainActivity main) {
		return currentPage((ViewPager) shown(main, R.id.frameLayoutViewPager).findViewById(123454321));
	}

	/** The map of the map fragment on screen. */
	private static GoogleMap shownMap(FragmentActivity activity) {
		GoogleMapFragment found = shownMap(activity.getSupportFragmentManager());
		assertNotNull("no map on screen", found);
		return found.getMap();
	}

	private static GoogleMapFragment shownMap(FragmentManager manager) {
		if (manager.getFragments() == null) {
			return null;
		}
		for (Fragment fragment : manager.getFragments()) {
			// Only added fragments with a shown view are searched, so maps kept behind other
			// screens are ignored.
			if (fragment != null && fragment.isAdded() && fragment.getView() != null && fragment.getView().isShown()) {
				if (fragment instanceof GoogleMapFragment) {
					return (GoogleMapFragment) fragment;
				}
				GoogleMapFragment found = shownMap(fragment.getChildFragmentManager());
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger drawn across the window from one point to another. */
	private static void drag(Activity activity, float x1, float y1, float x2, float y2) {
		View root = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart along the line, ending at the target at 200 ms; the up comes
			// at 220 ms.
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x2, y2, 0));
		// The screen's frames, which run the pagers' and lists' settling scrolls.
		Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms is about 960 ms of drawing.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(frame);
		}
		AppDriver.run(200);
	}

	/** One event of (up to) two fingers on a diagonal through (x, y), each the given distance from it on both axes. */
	private static MotionEvent pinch(long down, long time, int action, int fingers, float x, float y, float offset) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 is up and left of the centre, finger 1 down and right.
			coords[i].x = i == 0 ? x - offset : x + offset;
			coords[i].y = i == 0 ? y - offset : y + offset;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The remaining arguments: meta and button state 0, x and y precision 1, device 0, edge
		// flags 0, source 0, flags 0.
		return MotionEvent.obtain(down, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// The horizontal scale stands for the zoom.
		return values[Matrix.MSCALE_X];
	}

	private static void acceptDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so the dialog's click handler starts the intent before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertIntent(MainActivity main, String action, String data) {
		// Takes the next started intent off the queue, so each call checks the next link's intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}
}
