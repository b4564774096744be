/*
 * Robolectric tests that drive the agenda by taps on a phone and on an xlarge tablet
 * configuration, then compare what is shown with fixed expected texts. Each test opens the agenda
 * from the home screen and waits with AppDriver.runUntil for cells that load in the background.
 * The helpers find visible fragments by searching child fragment managers recursively, flatten
 * cells, markers and links into comparable strings, and fake a swipe with touch events. The last
 * test holds back queued tasks so that a day's events arrive after the screen has been left.
 */
package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinix.AgendaFragment;
import com.dorrinix.EventFragment;
import com.dorrinix.EventsViewerFragment;
import com.dorrinix.FiltersFragment;
import com.dorrinix.GoogleMapFragment;
import com.dorrinix.PointOfInterestFragment;
import com.dorrinix.TabletAgendaFragment;
import com.dorrinix.TabletEventFragment;
import com.dorrinix.TabletPointOfInterestFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The festival agenda (the home's "Agenda" row, a category with nothing under it) on a phone and on a
 * tablet. The four days are 2015-07-16..19, so on this device every event is over and lists as finished.
 */
public class AgendaTest extends AppTest {

	/**
	 * Matched against the tag of each home row's button to find the agenda row.
	 */
	private static final int AGENDA_CATEGORY_ID = 5;

	/** The four days, the first selected with its events (time, name, category, photo) under the finished header; another day shows its own. */
	@Test
	public void phoneAgendaShowsTheFestivalDaysAndTheChosenDaysEvents() {
		MainActivity main = launch();
		View agenda = openAgenda(main, AgendaFragment.class).getView();

		// A highlighted day is one whose number is drawn in white.
		assertEquals(Arrays.asList("16", "17", "18", "19"), dayNumbers(agenda));
		assertEquals(Arrays.asList(true, false, false, false), daysHighlighted(agenda));
		assertEquals("JULY", title(main));

		LinearLayout finished = (LinearLayout) agenda.findViewById(R.id.linearLayoutFinishedEvents);
		List<String> firstDay = Arrays.asList("Beach yoga|Activities|10:00 h", "Los Mareas|Concerts|20:00 h", "Electric Night|Concerts|23:30 h");
		// Polls for up to 15 s while the events request is answered and read.
		assertTrue(AppDriver.runUntil(() -> phoneCells(finished).equals(firstDay), 15000));
		assertTrue(agenda.findViewById(R.id.textViewFinishedEvents).isShown());
		assertEquals(0, ((ViewGroup) agenda.findViewById(R.id.linearLayoutEvents)).getChildCount());
		ImageView photo = (ImageView) finished.getChildAt(0).findViewById(R.id.imageViewImage);
		// The photo must match the server's stub image pixel for pixel.
		assertTrue(AppDriver.runUntil(() -> showsImage(photo, "photo_1.png"), 10000));

		// Child 2 of the day strip is the third day.
		tap(((ViewGroup) agenda.findViewById(R.id.linearLayoutSubcategoriesCategory)).getChildAt(2));
		List<String> thirdDay = Arrays.asList("Beach volleyball tournament|Activities|17:00 h", "The Harbour Lights|Concerts|22:00 h");
		assertTrue(AppDriver.runUntil(() -> phoneCells(finished).equals(thirdDay), 15000));
		assertEquals(Arrays.asList(false, false, true, false), daysHighlighted(agenda));
	}

	/** The filter keeps only the chosen category's events; with nothing chosen its confirm button is off. */
	@Test
	public void phoneFilterKeepsOnlyTheChosenCategoryAndRefusesAnEmptyChoice() {
		MainActivity main = launch();
		View agenda = openAgenda(main, AgendaFragment.class).getView();
		LinearLayout finished = (LinearLayout) agenda.findViewById(R.id.linearLayoutFinishedEvents);
		assertTrue(AppDriver.runUntil(() -> phoneCells(finished).size() == 3, 15000));

		View icon = main.navigationFragment.getView().findViewById(R.id.imageButtonTopIcon);
		tap(icon);
		View filters = shown(main, FiltersFragment.class).getView();
		// The favourites entry comes last, after "All" and the categories.
		assertEquals("[All][Concerts][Activities][Only favorites]", texts(filters));
		// With everything chosen, tapping "All" clears the choice, so the confirm icon turns off.
		tap(label(filters, "All"));
		assertFalse(icon.isEnabled());
		tap(label(filters, "Concerts"));
		assertTrue(icon.isEnabled());
		tap(icon);

		assertTrue(agenda.isShown());
		assertTrue(AppDriver.runUntil(() -> phoneCells(finished).equals(Arrays.asList("Los Mareas|Concerts|20:00 h", "Electric Night|Concerts|23:30 h")), 15000));
	}

	/** With "Only favorites" on, only the events at places the user starred stay, whatever the categories' taps before. */
	@Test
	public void phoneFavoritesFilterKeepsOnlyTheEventsAtStarredPlaces() {
		MainActivity main = launch();
		View agenda = openAgenda(main, AgendaFragment.class).getView();
		LinearLayout finished = (LinearLayout) agenda.findViewById(R.id.linearLayoutFinishedEvents);
		assertTrue(AppDriver.runUntil(() -> phoneCells(finished).size() == 3, 15000));

		// The pin stars the place of the first event, which the favourites filter then keeps.
		tap(finished.getChildAt(0).findViewById(R.id.imageViewPin));
		View icon = main.navigationFragment.getView().findViewById(R.id.imageButtonTopIcon);
		tap(icon);
		View filters = shown(main, FiltersFragment.class).getView();
		tap(label(filters, "Only favorites"));
		// With favourites on, a category turned off greys "All", and "All" then turns every category on again
		tap(label(filters, "Concerts"));
		assertEquals(main.getResources().getColor(R.color.title_row), ((TextView) label(filters, "All")).getCurrentTextColor());
		tap(label(filters, "All"));
		assertEquals(0xFFFFFFFF, ((TextView) label(filters, "Concerts")).getCurrentTextColor());
		tap(icon);

		assertTrue(AppDriver.runUntil(() -> phoneCells(finished).equals(Arrays.asList("Beach yoga|Activities|10:00 h")), 15000));
	}

	/** A tapped event opens its page (time, description, links), a swipe shows the next one, and its venue link opens the place. */
	@Test
	public void phoneEventPageSwipesToTheNextAndItsVenueLinkOpensThePlace() {
		MainActivity main = launch();
		View agenda = openAgenda(main, AgendaFragment.class).getView();
		LinearLayout finished = (LinearLayout) agenda.findViewById(R.id.linearLayoutFinishedEvents);
		assertTrue(AppDriver.runUntil(() -> phoneCells(finished).size() == 3, 15000));

		// Child 1 of the finished list is the second event, so the pager opens on item 1.
		tap(finished.getChildAt(1));
		EventsViewerFragment viewer = shown(main, EventsViewerFragment.class);
		ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.viewPagerPointsOfInterest);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("LOS MAREAS", title(main));
		View page = eventPage(viewer, "Los Mareas");
		assertEquals("20:00 h", text(page, R.id.textViewDistancePoi));
		assertEquals("Concerts", text(page, R.id.textViewCategoryPoi));
		// The description is loaded into a WebView, so it is read from the shadow's last loaded
		// data.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webViewDescription)).getLastLoadDataWithBaseURL().data.contains("Los Mareas at Recinto del festival."));
		String links = texts(page.findViewById(R.id.linearLayoutListLinks));
		assertTrue(links, links.startsWith("[See the place][Carrer del Mar 32, Valmerex][info@valmerexfest.example][Visit website]"));

		swipeToNext(pager);
		// Gives the page scroll time to settle before the page is checked.
		AppDriver.run(300);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("ELECTRIC NIGHT", title(main));
		page = eventPage(viewer, "Electric Night");
		assertEquals("23:30 h", text(page, R.id.textViewDistancePoi));

		// The first link on the page opens the event's place.
		tap(((ViewGroup) page.findViewById(R.id.linearLayoutListLinks)).getChildAt(0));
		PointOfInterestFragment place = shown(main, PointOfInterestFragment.class);
		assertNotNull(place);
		assertEquals("RECINTO DEL FESTIVAL", text(place.getView(), R.id.textViewNamePoi));
	}

	/** The markers match the cells; a marker tapped twice (select, open) shows its event in the pager, which swipes on and links to the place. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletMarkersMatchTheCellsAndOpenTheirEventInThePager() {
		MainActivity main = launch();
		TabletAgendaFragment agendaFragment = openAgenda(main, TabletAgendaFragment.class);
		View agenda = agendaFragment.getView();
		assertEquals(Arrays.asList("16", "17", "18", "19"), dayNumbers(agenda));
		assertEquals(Arrays.asList(true, false, false, false), daysHighlighted(agenda));
		assertEquals("JULY", title(main));

		ViewGroup cells = (ViewGroup) agenda.findViewById(R.id.linearLayoutPointsOfInterest);
		List<String> firstDay = Arrays.asList("1|BEACH YOGA|Activities|10:00 h", "2|LOS MAREAS|Concerts|20:00 h", "3|ELECTRIC NIGHT|Concerts|23:30 h");
		assertTrue(AppDriver.runUntil(() -> tabletCells(cells).equals(firstDay), 15000));
		ImageView photo = (ImageView) cells.getChildAt(1).findViewById(R.id.imageViewPhoto);
		assertTrue(AppDriver.runUntil(() -> showsImage(photo, "photo_1.png"), 10000));
		GoogleMapFragment map = shown(main, GoogleMapFragment.class);
		// Each entry is the marker's snippet, title and position; the second and third events
		// share a place, so their positions match.
		assertEquals(Arrays.asList("1|127,Beach yoga|40.0713,0.0633", "2|130,Los Mareas|40.0655,0.0790", "3|130,Electric Night|40.0655,0.0790"), markers(map));

		// Marker 1 belongs to the second event. The first click only selects strip child 2, one
		// more than the list index because of the logo, and the second click opens the pager.
		Marker marker = map.getMap().getMarkers().get(1);
		map.getMap().clickMarker(marker);
		AppDriver.run(300);
		assertTrue(cells.getChildAt(2).findViewById(R.id.imageViewFrame).isSelected());
		View pagerLayout = agenda.findViewById(R.id.frameLayoutViewPager);
		assertFalse(pagerLayout.isShown());
		map.getMap().clickMarker(marker);
		AppDriver.run(500);
		assertTrue(pagerLayout.isShown());
		ViewPager pager = (ViewPager) agenda.findViewById(R.id.viewPager);
		assertEquals(1, pager.getCurrentItem());
		View page = tabletEventPage(agendaFragment, "LOS MAREAS");
		assertEquals("20:00 h", text(page, R.id.textViewDistance));
		assertEquals("Los Mareas at Recinto del festival.", text(page, R.id.textViewDescription));
		String links = texts(page.findViewById(R.id.linearLayoutButtons));
		assertTrue(links, links.startsWith("[See the place][Carrer del Mar 32, Valmerex][info@valmerexfest.example][Visit website]"));

		swipeToNext(pager);
		AppDriver.run(300);
		assertEquals(2, pager.getCurrentItem());
		// The page change moves the strip selection to child 3 through onPageSelected.
		assertTrue(cells.getChildAt(3).findViewById(R.id.imageViewFrame).isSelected());

		page = tabletEventPage(agendaFragment, "ELECTRIC NIGHT");
		tap(((ViewGroup) page.findViewById(R.id.linearLayoutButtons)).getChildAt(0));
		// On the tablet the place page is added over the pager inside the agenda.
		TabletPointOfInterestFragment place = shown(main, TabletPointOfInterestFragment.class);
		assertNotNull(place);
		assertEquals("RECINTO DEL FESTIVAL", text(place.getView(), R.id.textViewName));
	}

	/** On a tablet another day and the filter refresh both the cells and the markers; an empty choice can't be confirmed. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletDayAndFilterChoicesRefreshTheCellsAndTheMarkers() {
		MainActivity main = launch();
		View agenda = openAgenda(main, TabletAgendaFragment.class).getView();
		ViewGroup cells = (ViewGroup) agenda.findViewById(R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> tabletCells(cells).size() == 3, 15000));
		GoogleMapFragment map = shown(main, GoogleMapFragment.class);

		tap(((ViewGroup) agenda.findViewById(R.id.linearLayoutSubcategoriesCategory)).getChildAt(2));
		assertTrue(AppDriver.runUntil(() -> tabletCells(cells).equals(Arrays.asList("1|BEACH VOLLEYBALL TOURNAMENT|Activities|17:00 h", "2|THE HARBOUR LIGHTS|Concerts|22:00 h")), 15000));
		assertEquals(Arrays.asList("1|127,Beach volleyball tournament|40.0713,0.0633", "2|130,The Harbour Lights|40.0655,0.0790"), markers(map));

		View icon = main.navigationFragment.getView().findViewById(R.id.imageButtonTopIcon);
		tap(icon);
		// On the tablet the filters open in the agenda's own frame layout rather than as a
		// separate screen.
		View filters = agenda.findViewById(R.id.frameLayoutFilters);
		assertTrue(filters.isShown());
		tap(label(shown(main, FiltersFragment.class).getView(), "All"));
		assertFalse(icon.isEnabled());
		tap(label(shown(main, FiltersFragment.class).getView(), "Activities"));
		tap(icon);
		// Confirming a non-empty choice hides the filters and fetches the events again.
		assertFalse(filters.isShown());
		assertTrue(AppDriver.runUntil(() -> tabletCells(cells).equals(Arrays.asList("1|BEACH VOLLEYBALL TOURNAMENT|Activities|17:00 h")), 15000));
		assertEquals(Arrays.asList("1|127,Beach volleyball tournament|40.0713,0.0633"), markers(map));

		// Another day, left for home once its events have come but before they are read: reading them breaks nothing
		List<Runnable> held = AppDriver.holdTasks();
		tap(((ViewGroup) agenda.findViewById(R.id.linearLayoutSubcategoriesCategory)).getChildAt(3));
		AppDriver.runHeld(held, false);
		main.onBackPressed();
		FavoritesTest.atHome(main);
		AppDriver.runHeld(held, true);
	}

	/** From home, taps the agenda's row and waits for its screen. */
	private static <T extends AgendaFragment> T openAgenda(MainActivity main, Class<T> type) {
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.linearLayoutMain);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View button = rows.getChildAt(i).findViewById(R.id.imageButtonRow);
			// The tag is compared as an Integer, so rows without a tag or with another id are
			// passed over.
			if (Integer.valueOf(AGENDA_CATEGORY_ID).equals(button.getTag())) {
				tap(button);
			}
		}
		T agenda = shown(main, type);
		assertNotNull(agenda);
		// Four day cells mean the festival days have loaded.
		assertTrue(AppDriver.runUntil(() -> ((ViewGroup) agenda.getView().findViewById(R.id.linearLayoutSubcategoriesCategory)).getChildCount() == 4, 10000));
		return agenda;
	}

	/** A user's tap: the view must be on screen and enabled. */
	private static void tap(View view) {
		shadowOf(view).checkedPerformClick();
		// Gives the tap's effects 300 ms to run.
		AppDriver.run(300);
	}

	/** A finger dragged from right to left across the pager. */
	private static void swipeToNext(View pager) {
		// The screen draws a frame first, which ends a page scroll still settling.
		View screen = pager.getRootView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		long down = SystemClock.uptimeMillis();
		// On a 1000 px wide pager the finger goes down at 900 px, moves 80 px every 10 ms over ten
		// moves, and lifts at 100 px after 110 ms.
		float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f, to = pager.getWidth() * 0.1f;
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
		return shown(main.getSupportFragmentManager(), type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
		// getFragments can be null in the support library when nothing was added. Only visible
		// fragments are searched, depth first, and the first match in list order is returned.
		if (manager.getFragments() != null) {
			for (Fragment fragment : manager.getFragments()) {
				if (fragment != null && fragment.isVisible()) {
					if (type.isInstance(fragment)) {
						return (T) fragment;
					}
					T inner = shown(fragment.getChildFragmentManager(), type);
					if (inner != null) {
						return inner;
					}
				}
			}
		}
		return null;
	}

	private static View eventPage(EventsViewerFragment viewer, String name) {
		for (Fragment fragment : viewer.getChildFragmentManager().getFragments()) {
			// Only pages the pager currently holds with a view can match, so the wanted page must
			// be near the current one.
			if (fragment instanceof EventFragment && fragment.getView() != null && ((EventFragment) fragment).getTitle().equals(name)) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no page for " + name);
	}

	private static View tabletEventPage(TabletAgendaFragment agenda, String name) {
		for (Fragment fragment : agenda.getChildFragmentManager().getFragments()) {
			// Tablet pages are matched by the name text, which the tablet shows in upper case.
			if (fragment instanceof TabletEventFragment && fragment.getView() != null && text(fragment.getView(), R.id.textViewName).equals(name)) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no page for " + name);
	}

	private static String title(MainActivity main) {
		return ((TextView) main.navigationFragment.getView().findViewById(R.id.textViewTopTitle)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text view showing that text. */
	private static View label(View view, String text) {
		return AppDriver.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view instanceof TextView) {
			texts.append('[').append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	private static List<String> dayNumbers(View agenda) {
		ViewGroup days = (ViewGroup) agenda.findViewById(R.id.linearLayoutSubcategoriesCategory);
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < days.getChildCount(); i++) {
			numbers.add(text(days.getChildAt(i), R.id.textViewDayNumber));
		}
		return numbers;
	}

	private static List<Boolean> daysHighlighted(View agenda) {
		ViewGroup days = (ViewGroup) agenda.findViewById(R.id.linearLayoutSubcategoriesCategory);
		List<Boolean> highlighted = new ArrayList<Boolean>();
		for (int i = 0; i < days.getChildCount(); i++) {
			highlighted.add(((TextView) days.getChildAt(i).findViewById(R.id.textViewDayNumber)).getCurrentTextColor() == Color.WHITE);
		}
		return highlighted;
	}

	/** name|category|time of each phone cell. */
	private static List<String> phoneCells(ViewGroup layout) {
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View cell = layout.getChildAt(i);
			cells.add(text(cell, R.id.textViewName) + "|" + text(cell, R.id.textViewCategory) + "|" + text(cell, R.id.textViewDistance));
		}
		return cells;
	}

	/** number|name|category|time of each tablet cell between the two logos. */
	private static List<String> tabletCells(ViewGroup layout) {
		List<String> cells = new ArrayList<String>();
		// The first and last children are the logos, so only the cells between them are read.
		for (int i = 1; i < layout.getChildCount() - 1; i++) {
			View cell = layout.getChildAt(i);
			cells.add(text(cell, R.id.textViewNumber) + "|" + text(cell, R.id.textViewName) + "|" + text(cell, R.id.textViewCategoryName) + "|" + text(cell, R.id.textViewDistance));
		}
		return cells;
	}

	/** number|title|position of each marker on the map. */
	private static List<String> markers(GoogleMapFragment map) {
		List<String> markers = new ArrayList<String>();
		for (Marker marker : map.getMap().getMarkers()) {
			// Locale.ROOT keeps a decimal point in every locale, and four decimals are enough to
			// tell the places apart.
			markers.add(String.format(java.util.Locale.ROOT, "%s|%s|%.4f,%.4f", marker.getSnippet(), marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude));
		}
		return markers;
	}

	/** Whether the view shows the server's image of that name. */
	private static boolean showsImage(ImageView view, String file) {
		// sameAs compares size, pixel format and every pixel, so a scaled or recompressed image
		// fails.
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile("stubs/standin/data/images/" + file));
	}
}
