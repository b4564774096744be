package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorrinix.GoogleMapFragment;
import com.dorrinix.HomeFragment;
import com.dorrinix.PointOfInterestFragment;
import com.dorrinix.SettingsFragment;
import com.dorrinix.TabletFavoritesFragment;
import com.dorrinix.TabletPhotos360Fragment;
import com.dorrinix.TabletPointOfInterestFragment;
import com.dorrinix.TabletPromosFragment;
import com.dorrinix.TabletSearchFragment;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.views.DorriNixNavigationDrawer;
import com.dorrinix.util.views.SelectorHorizontalScrollView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The home screen (a row per top category, the promos button, the search bar), the drawer (weather
 * strip, entries, search), on a phone and on an xlarge screen.
 */
public class HomeTest extends AppTest {

	private static final List<String> TOP_CATEGORIES = Arrays.asList("AGENDA", "FESTIVAL MAP", "EAT AND DRINK", "SLEEP", "SIGHTSEEING", "SERVICES");
	private static final TimeZone CITY_ZONE = TimeZone.getTimeZone("Europe/Madrid");

	/** Rows, promos count, the weather of the city in its time zone, and each drawer entry opening its screen. */
	@Test
	public void phoneHomeDrawerWeatherAndEntries() throws Exception {
		TimeZone deviceZone = TimeZone.getDefault();
		// A device zone whose date differs from the city's now, so a day taken from the device's zone shows.
		TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(CITY_ZONE).get(Calendar.HOUR_OF_DAY) >= 12 ? "Etc/GMT-14" : "Etc/GMT+12"));
		try {
			cancelBookingsOnServer();
			MainActivity main = launch();
			assertEquals(TOP_CATEGORIES, rowNames(main));
			assertEquals("3 " + main.getString(R.string.available_promos), text(main.findViewById(R.id.textViewAvailablePromos)));

			openDrawer(main);
			assertEquals("27º", text(main.findViewById(R.id.textViewTemperature)));
			SimpleDateFormat day = new SimpleDateFormat("dd MMMM");
			day.setTimeZone(CITY_ZONE);
			assertEquals(day.format(Calendar.getInstance().getTime()).toLowerCase(), text(main.findViewById(R.id.textViewDay)));
			String time = text(main.findViewById(R.id.textViewTime));
			assertTrue(time, cityTime(main, 0).equals(time) || cityTime(main, -60000).equals(time));

			// From home each entry opens its screen; the device's back returns home. Promos and favourites (a place
			// starred) are left before their rows' background work runs, and that work then breaks nothing.
			CityContentManager.insertFavorite("103", main);
			List<Runnable> held = AppDriver.holdTasks();
			clickEntry(main, R.id.relativeLayoutPromos);
			assertEquals(NavigationFragment.ContentType.PROMOS, main.navigationFragment.getCurrentContentType());
			backHome(main);
			openDrawer(main);
			clickEntry(main, R.id.relativeLayoutFavorites);
			assertEquals(NavigationFragment.ContentType.FAVORITES, main.navigationFragment.getCurrentContentType());
			backHome(main);
			AppDriver.runHeld(held, true);
			openDrawer(main);
			clickEntry(main, R.id.relativeLayout360);
			assertEquals(NavigationFragment.ContentType.PHOTOS_360, main.navigationFragment.getCurrentContentType());
			backHome(main);
			openDrawer(main);
			clickEntry(main, R.id.relativeLayoutSettings);
			assertEquals(NavigationFragment.ContentType.SETTINGS, main.navigationFragment.getCurrentContentType());
			backHome(main);

			// No bookings: the entry stays off. With one on the server, it is on when the screen comes back and opens them.
			assertFalse(main.findViewById(R.id.relativeLayoutBookings).isEnabled());
			bookOnServer(main);
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
			assertTrue(until(main, () -> main.findViewById(R.id.relativeLayoutBookings).isEnabled()));
			openDrawer(main);
			clickEntry(main, R.id.relativeLayoutBookings);
			assertEquals(NavigationFragment.ContentType.BOOKINGS, main.navigationFragment.getCurrentContentType());

			// Home, from a category screen, whose drawer opens with a swipe from the screen's right edge.
			backHome(main);
			((ViewGroup) main.findViewById(R.id.linearLayoutMain)).getChildAt(2).findViewById(R.id.imageButtonRow).performClick();
			frames(main, 1000);
			assertEquals(NavigationFragment.ContentType.CATEGORY, main.navigationFragment.getCurrentContentType());
			swipeFromRightEdge(main);
			assertTrue(drawer(main).isDrawerOpen());
			clickEntry(main, R.id.relativeLayoutHome);
			assertTrue(until(main, () -> main.navigationFragment == null));
			assertTrue(homeFragment(main).isVisible());
			assertFalse(drawer(main).isDrawerOpen());
		} finally {
			TimeZone.setDefault(deviceZone);
			cancelBookingsOnServer();
		}
	}

	/** The home search bar: a name, a keyword nearest first, two letters, a tapped result's page; back clears it. */
	@Test
	public void phoneHomeSearchListsPlacesAndOpensThem() {
		MainActivity main = launch();
		EditText search = (EditText) homeFragment(main).getSearchEditText();
		View results = homeFragment(main).getView().findViewById(R.id.searchScrollView);
		assertTrue(search.isShown());
		assertFalse(results.isShown());

		search.setText("casa");
		assertTrue(until(main, () -> phoneRows(results).size() == 1 && results.isShown()));
		assertEquals("CASA MARINA|Restaurants|0.20 km", phoneRows(results).get(0));

		search.setText("paella");
		assertTrue(until(main, () -> phoneRows(results).size() == 3));
		assertEquals(Arrays.asList("CASA MARINA|Restaurants|0.20 km", "LA BARRACA|Restaurants|0.34 km", "ARROCERÍA DEL PUERTO|Restaurants|0.47 km"), phoneRows(results));

		search.setText("pa");
		assertTrue(until(main, () -> phoneRows(results).size() == 0));

		search.setText("paella");
		assertTrue(until(main, () -> phoneRows(results).size() == 3));
		((ViewGroup) results.findViewById(R.id.linearLayoutPointsOfInterest)).getChildAt(1).performClick();
		frames(main, 1000);
		assertEquals(103, phonePlace(main));

		// Back from the page shows the results again; back once more clears the search instead of asking to leave.
		main.onBackPressed();
		assertTrue(until(main, () -> main.navigationFragment == null));
		assertTrue(results.isShown());
		main.onBackPressed();
		frames(main, 500);
		assertEquals("", search.getText().toString());
		assertFalse(results.isShown());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null || !main.getString(R.string.ask_exit).equals(String.valueOf(shadowOf(dialog).getMessage())));

		// The app closed before a search's rows are built: their background work then breaks nothing.
		List<Runnable> held = AppDriver.holdTasks();
		search.setText("paella");
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppDriver.runHeld(held, true);
	}

	/** The drawer search: a name and a keyword nearest first, two letters, a tapped result's page with the drawer closed. */
	@Test
	public void phoneDrawerSearchListsPlacesAndOpensThem() {
		MainActivity main = launch();
		openDrawer(main);
		main.findViewById(R.id.buttonSearch).performClick();
		frames(main, 1000);
		EditText search = (EditText) main.findViewById(R.id.editTextSearch);
		View results = main.findViewById(R.id.scrollViewPointsOfInterest);

		search.setText("playa");
		assertTrue(until(main, () -> phoneRows(results).size() == 4));
		assertEquals(Arrays.asList("BAR LA OLA|Tapas bars|0.45 km", "HOTEL VALMEREX PLAYA|Hotels|0.87 km", "PLAYA LARGA|Beaches|1.00 km", "CAFÉ ARENA|Cafés|1.29 km"), phoneRows(results));

		search.setText("pl");
		assertTrue(until(main, () -> phoneRows(results).size() == 0));

		search.setText("castle");
		assertTrue(until(main, () -> phoneRows(results).size() == 1));
		assertEquals("CASTILLO DE VALMEREX|Monuments|1.32 km", phoneRows(results).get(0));
		((ViewGroup) results.findViewById(R.id.linearLayoutPointsOfInterest)).getChildAt(0).performClick();
		frames(main, 1500);
		assertEquals(125, phonePlace(main));
		assertFalse(drawer(main).isDrawerOpen());
	}

	/** Tablet home: rows, promos count, weather, and each drawer entry opening its tablet screen. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletHomeDrawerAndEntries() {
		MainActivity main = launch();
		assertEquals(TOP_CATEGORIES, rowNames(main));
		assertEquals("3 " + main.getString(R.string.available_promos), text(main.findViewById(R.id.textViewAvailablePromos)));

		openDrawer(main);
		assertEquals("27º", text(main.findViewById(R.id.textViewTemperature)));
		clickEntry(main, R.id.relativeLayoutPromos);
		assertTrue(tabletScreen(main) instanceof TabletPromosFragment);
		backHome(main);
		openDrawer(main);
		clickEntry(main, R.id.relativeLayoutFavorites);
		assertTrue(tabletScreen(main) instanceof TabletFavoritesFragment);
		backHome(main);
		openDrawer(main);
		clickEntry(main, R.id.relativeLayout360);
		assertTrue(tabletScreen(main) instanceof TabletPhotos360Fragment);
		backHome(main);
		openDrawer(main);
		clickEntry(main, R.id.relativeLayoutSettings);
		assertTrue(tabletScreen(main) instanceof SettingsFragment);
		backHome(main);
		openDrawer(main);
		clickEntry(main, R.id.relativeLayoutHome);
		assertTrue(homeFragment(main).isVisible());
		assertFalse(drawer(main).isDrawerOpen());
	}

	/** Tablet: the home search shows the tablet search screen, nearest first, and a tapped cell's page; the drawer search opens a place. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletSearchesListPlacesAndOpenThem() {
		MainActivity main = launch();
		EditText search = (EditText) homeFragment(main).getSearchEditText();
		View screen = searchScreen(main).getMainLayout();
		assertFalse(screen.isShown());

		search.setText("paella");
		assertTrue(until(main, () -> tabletCells(screen).size() == 3));
		assertTrue(screen.isShown());
		assertEquals(Arrays.asList("CASA MARINA|Restaurants|0.20 km", "LA BARRACA|Restaurants|0.34 km", "ARROCERÍA DEL PUERTO|Restaurants|0.47 km"), tabletCells(screen));
		search.setText("pa");
		assertTrue(until(main, () -> tabletCells(screen).size() == 0));
		search.setText("casa");
		assertTrue(until(main, () -> tabletCells(screen).size() == 1));
		search.setText("paella");
		assertTrue(until(main, () -> tabletCells(screen).size() == 3));
		// Child 0 is the strip's leading space.
		((ViewGroup) screen.findViewById(R.id.linearLayoutPointsOfInterest)).getChildAt(2).performClick();
		assertTrue(until(main, () -> tabletPage(screen) == 103));

		search.setText("");
		frames(main, 500);
		assertFalse(screen.isShown());
		openDrawer(main);
		main.findViewById(R.id.buttonSearch).performClick();
		frames(main, 1000);
		View results = main.findViewById(R.id.scrollViewPointsOfInterest);
		((EditText) main.findViewById(R.id.editTextSearch)).setText("castle");
		assertTrue(until(main, () -> tabletCells(results).size() == 1));
		assertEquals("CASTILLO DE VALMEREX|Monuments|1.32 km", tabletCells(results).get(0));
		((ViewGroup) results.findViewById(R.id.linearLayoutPointsOfInterest)).getChildAt(1).performClick();
		assertTrue(until(main, () -> main.navigationFragment != null && tabletPage(main.navigationFragment.getView()) == 125));
		assertFalse(drawer(main).isDrawerOpen());
	}

	/** Tablet: a drawer search result tapped over a category opens that place's page in its own category, and back goes home. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletDrawerSearchOverACategoryOpensThePlaceInItsCategory() {
		MainActivity main = launch();
		AppDriver.find(main.findViewById(R.id.linearLayoutMain), v -> Integer.valueOf(2).equals(v.getTag())).performClick();
		assertTrue(until(main, () -> "SLEEP".equals(tabletTitle(main))));
		main.findViewById(R.id.buttonSearch).performClick();
		frames(main, 1000);
		View results = main.findViewById(R.id.scrollViewPointsOfInterest);
		((EditText) main.findViewById(R.id.editTextSearch)).setText("castle");
		assertTrue(until(main, () -> tabletCells(results).size() == 1));
		((ViewGroup) results.findViewById(R.id.linearLayoutPointsOfInterest)).getChildAt(1).performClick();
		assertTrue(until(main, () -> tabletPage(main.navigationFragment.getView()) == 125));
		assertEquals("SIGHTSEEING", tabletTitle(main));
		assertFalse(drawer(main).isDrawerOpen());

		main.onBackPressed();
		assertTrue(until(main, () -> main.navigationFragment == null));
		assertTrue(homeFragment(main).isVisible());
	}

	/** Tablet home search: a result's page stars and unstars its place and stays open, and closes onto its marker. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletHomeSearchPageUnstarsAndClosesOntoItsMarker() {
		MainActivity main = launch();
		TabletSearchFragment searchScreen = search(main, "terraza", 5);
		((ViewGroup) searchScreen.getView().findViewById(R.id.linearLayoutPointsOfInterest)).getChildAt(2).performClick();
		assertTrue(until(main, () -> tabletPage(searchScreen.getView()) != -1));
		int place = tabletPage(searchScreen.getView());
		View star = tabletPageFragment(searchScreen.getView()).getView().findViewById(R.id.imageButtonFavorite);
		star.performClick();
		assertTrue(star.isSelected());
		star.performClick();
		frames(main, 500);
		assertFalse(star.isSelected());
		assertEquals(place, tabletPage(searchScreen.getView()));

		tabletPageFragment(searchScreen.getView()).getView().findViewById(R.id.imageButtonClose).performClick();
		frames(main, 500);
		assertFalse(searchScreen.getView().findViewById(R.id.frameLayoutViewPager).isShown());
		assertEquals("2", searchMap(searchScreen).getInfoWindowMarker().getSnippet());
	}

	/** Tablet home search: a marker tapped once selects its cell, and tapped again opens its page. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletHomeSearchMarkerSelectsItsCellThenOpensItsPage() {
		MainActivity main = launch();
		TabletSearchFragment searchScreen = search(main, "terraza", 5);
		GoogleMap map = searchMap(searchScreen);
		Marker marker = map.getMarkers().get(2);
		map.clickMarker(marker);
		frames(main, 300);
		assertTrue(((ViewGroup) searchScreen.getView().findViewById(R.id.linearLayoutPointsOfInterest)).getChildAt(3).findViewById(R.id.imageViewFrame).isSelected());
		assertEquals(-1, tabletPage(searchScreen.getView()));
		map.clickMarker(marker);
		assertTrue(until(main, () -> tabletPage(searchScreen.getView()) != -1));
		String cell = tabletCells(searchScreen.getView()).get(2);
		assertTrue(cell, cell.startsWith(tabletPageFragment(searchScreen.getView()).getPointOfInterest().getName().toUpperCase() + "|"));
	}

	/** Tablet home search: once the keyboard hides, the strip selects the cell under its centre, and again where a swipe stops. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletHomeSearchStripSelectsTheCellUnderItsCentre() {
		MainActivity main = launch();
		TabletSearchFragment searchScreen = search(main, "terraza", 5);
		View layout = searchScreen.getMainLayout();
		layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom() - 500);
		layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom() + 500);
		frames(main, 1000);
		SelectorHorizontalScrollView strip = (SelectorHorizontalScrollView) layout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
		ViewGroup cells = (ViewGroup) strip.getChildAt(0);
		// The strip's centre (360 of 720) is over the first result's cell, after the spacer
		assertTrue(cells.getChildAt(1).findViewById(R.id.imageViewFrame).isSelected());
		assertEquals("1", searchMap(searchScreen).getInfoWindowMarker().getSnippet());

		View fourth = cells.getChildAt(4);
		strip.scrollTo((fourth.getLeft() + fourth.getRight() - strip.getWidth()) / 2, 0);
		strip.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		frames(main, 500);
		assertFalse(cells.getChildAt(1).findViewById(R.id.imageViewFrame).isSelected());
		assertTrue(fourth.findViewById(R.id.imageViewFrame).isSelected());
		assertEquals("4", searchMap(searchScreen).getInfoWindowMarker().getSnippet());
	}

	/** Tablet home search: a category chosen on the search screen narrows the strip to its results, as on the map. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletHomeSearchCategoryNarrowsTheStrip() {
		MainActivity main = launch();
		TabletSearchFragment searchScreen = search(main, "central", 2);
		AppDriver.find(searchScreen.getView().findViewById(R.id.linearLayoutSubcategories), v -> v instanceof TextView && text(v).equalsIgnoreCase("Services")).performClick();
		assertTrue(until(main, () -> tabletCells(searchScreen.getView()).size() == 1));
		assertTrue(tabletCells(searchScreen.getView()).get(0).startsWith("FARMACIA CENTRAL|"));
		assertEquals(1, searchMap(searchScreen).getMarkers().size());
	}

	/** Phone: a category opened again within half a second of going back home stays open. */
	@Test
	public void phoneCategoryOpenedRightAfterBackStaysOpen() {
		MainActivity main = launch();
		View sleep = AppDriver.find(main.findViewById(R.id.linearLayoutMain), v -> Integer.valueOf(2).equals(v.getTag()));
		sleep.performClick();
		AppDriver.run(2000);
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		sleep.performClick();
		AppDriver.run(2000);
		assertNotNull(main.navigationFragment);
		assertTrue(main.navigationFragment.isVisible());
	}

	/** Types the text into home's search bar and waits for the tablet search screen to show that many cells. */
	private static TabletSearchFragment search(MainActivity main, String text, int cells) {
		TabletSearchFragment searchScreen = searchScreen(main);
		((EditText) homeFragment(main).getSearchEditText()).setText(text);
		View screen = searchScreen.getView();
		assertTrue(until(main, () -> tabletCells(screen).size() == cells));
		frames(main, 500);
		return searchScreen;
	}

	private static TabletSearchFragment searchScreen(MainActivity main) {
		for (Fragment fragment : fragments(homeFragment(main).getChildFragmentManager())) {
			if (fragment instanceof TabletSearchFragment) {
				return (TabletSearchFragment) fragment;
			}
		}
		return null;
	}

	private static GoogleMap searchMap(TabletSearchFragment searchScreen) {
		for (Fragment fragment : fragments(searchScreen.getChildFragmentManager())) {
			if (fragment instanceof GoogleMapFragment) {
				return ((GoogleMapFragment) fragment).getMap();
			}
		}
		return null;
	}

	private static String tabletTitle(MainActivity main) {
		return main.navigationFragment == null ? null : text(main.navigationFragment.getView().findViewById(R.id.textViewTopTitle));
	}

	/** Runs the main looper and draws the window at each frame, as a device does (the drawer's scrolls advance when drawn). */
	private static void frames(MainActivity main, long millis) {
		until(main, () -> false, millis);
	}

	private static boolean until(MainActivity main, BooleanSupplier condition) {
		return until(main, condition, 20000);
	}

	private static boolean until(MainActivity main, BooleanSupplier condition, long fakeMillis) {
		View window = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + fakeMillis, drawn = -1;
		while (SystemClock.uptimeMillis() < end) {
			// One task at a time (a frame advances the clock by one vsync), so the window is drawn between frames, every 50 ms.
			if (looper.isIdle()) {
				looper.idleFor(Duration.ofMillis(10));
			} else {
				looper.runOneTask();
			}
			if (SystemClock.uptimeMillis() >= drawn + 50) {
				drawn = SystemClock.uptimeMillis();
				draw(window, canvas);
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Draws the window as its frame does: at the frame's time, which view animations read. */
	private static void draw(View window, Canvas canvas) {
		try {
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(window);
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		window.draw(canvas);
	}

	private static DorriNixNavigationDrawer drawer(MainActivity main) {
		return (DorriNixNavigationDrawer) main.findViewById(R.id.navigationDrawer);
	}

	private static void openDrawer(MainActivity main) {
		shown(homeFragment(main).getView(), R.id.imageButtonMenu).performClick();
		frames(main, 1000);
		assertTrue(drawer(main).isDrawerOpen());
	}

	private static void swipeFromRightEdge(MainActivity main) {
		View window = main.getWindow().getDecorView();
		float y = window.getHeight() / 2, x = window.getWidth() - 2;
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * window.getWidth() / 10, y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x - window.getWidth() / 2, y, 0));
		frames(main, 1000);
	}

	/** Taps a drawer entry and waits past its 500 ms guard. */
	private static void clickEntry(MainActivity main, int id) {
		main.findViewById(id).performClick();
		frames(main, 1000);
	}

	private static void backHome(MainActivity main) {
		main.onBackPressed();
		assertTrue(until(main, () -> main.navigationFragment == null));
	}

	private static HomeFragment homeFragment(MainActivity main) {
		for (Fragment fragment : fragments(main.getSupportFragmentManager())) {
			if (fragment instanceof HomeFragment) {
				return (HomeFragment) fragment;
			}
		}
		return null;
	}

	private static List<Fragment> fragments(FragmentManager manager) {
		List<Fragment> fragments = new ArrayList<Fragment>();
		if (manager.getFragments() != null) {
			for (Fragment fragment : manager.getFragments()) {
				if (fragment != null && fragment.isAdded()) {
					fragments.add(fragment);
				}
			}
		}
		return fragments;
	}

	/** The screen the tablet navigation shows. */
	private static Fragment tabletScreen(MainActivity main) {
		assertNotNull(main.navigationFragment);
		Fragment shown = null;
		for (Fragment fragment : fragments(main.navigationFragment.getChildFragmentManager())) {
			if (!fragment.isHidden()) {
				shown = fragment;
			}
		}
		return shown;
	}

	/** The id of the place whose page the phone navigation shows, -1 when none. */
	private static int phonePlace(MainActivity main) {
		if (main.navigationFragment == null || main.navigationFragment.getCurrentContentType() != NavigationFragment.ContentType.POINT_OF_INTEREST) {
			return -1;
		}
		for (Fragment fragment : fragments(main.navigationFragment.getChildFragmentManager())) {
			if (fragment instanceof PointOfInterestFragment && !fragment.isHidden()) {
				return ((PointOfInterestFragment) fragment).getPointOfInterest().getId();
			}
		}
		return -1;
	}

	/** The id of the place on the current page of a shown pager of tablet place pages under the view, -1 when none. */
	private static int tabletPage(View view) {
		TabletPointOfInterestFragment page = tabletPageFragment(view);
		return page == null ? -1 : page.getPointOfInterest().getId();
	}

	/** The current page of a shown pager of tablet place pages under the view, null when none. */
	private static TabletPointOfInterestFragment tabletPageFragment(View view) {
		if (view instanceof ViewPager && view.isShown() && ((ViewPager) view).getAdapter() != null && ((ViewPager) view).getAdapter().getCount() > 0) {
			ViewPager pager = (ViewPager) view;
			Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
			if (page instanceof TabletPointOfInterestFragment && ((TabletPointOfInterestFragment) page).getPointOfInterest() != null) {
				return (TabletPointOfInterestFragment) page;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TabletPointOfInterestFragment page = tabletPageFragment(((ViewGroup) view).getChildAt(i));
				if (page != null) {
					return page;
				}
			}
		}
		return null;
	}

	private static List<String> rowNames(MainActivity main) {
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.linearLayoutMain);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(text(rows.getChildAt(i).findViewById(R.id.textViewCategoryName)));
		}
		return names;
	}

	/** Name, category and distance of each row of a phone results list. */
	private static List<String> phoneRows(View results) {
		ViewGroup list = (ViewGroup) results.findViewById(R.id.linearLayoutPointsOfInterest);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row.findViewById(R.id.textViewNameRow)) + "|" + text(row.findViewById(R.id.textViewCategoryRow)) + "|" + text(row.findViewById(R.id.textViewDistanceRow)));
		}
		return rows;
	}

	/** Name, category and distance of each cell of a tablet results strip (the strip's spaces left out). */
	private static List<String> tabletCells(View results) {
		ViewGroup list = (ViewGroup) results.findViewById(R.id.linearLayoutPointsOfInterest);
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View cell = list.getChildAt(i);
			if (cell.findViewById(R.id.textViewName) != null) {
				cells.add(text(cell.findViewById(R.id.textViewName)) + "|" + text(cell.findViewById(R.id.textViewCategoryName)) + "|" + text(cell.findViewById(R.id.textViewDistance)));
			}
		}
		return cells;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static View shown(View root, int id) {
		return AppDriver.find(root, v -> v.getId() == id && v.isShown());
	}

	/** The strip's time in the city, as the app writes it, some milliseconds from now. */
	private static String cityTime(MainActivity main, long offset) {
		Calendar calendar = Calendar.getInstance(CITY_ZONE);
		calendar.setTimeInMillis(System.currentTimeMillis() + offset);
		boolean hours24 = DateFormat.is24HourFormat(main);
		String time = String.format("%02d:%02d", calendar.get(hours24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR), calendar.get(Calendar.MINUTE));
		return time + (hours24 ? " h" : calendar.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
	}

	/** A booking for this device's user, made on the server (as from another device): the code the server texts, then the booking. */
	private static void bookOnServer(MainActivity main) throws Exception {
		String host = "http://" + main.getString(R.string.app_host);
		int userId = main.getSharedPreferences("DorriNixPreferences", 0).getInt("userId", -1);
		read(host + "/api/reservation/validate?phone=600111222");
		read(host + "/api/reservation/add?phone=600111222&code=" + AppDriver.server.lastSms() + "&userId=" + userId
				+ "&pointId=104&date=2015-07-17&time=21:00&numPersons=2&name=Ana&email=ana@example.com&request=");
	}

	/** Cancels every booking the server holds (other tests' too: they share the server and this device's user). */
	private static void cancelBookingsOnServer() throws Exception {
		for (Map<String, Object> booking : AppDriver.server.bookings()) {
			read("http://valmerex.cityguide.example/api/reservation/cancel?reservationId=" + booking.get("id"));
		}
	}

	private static void read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		}
	}
}
