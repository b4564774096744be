package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrinix.database.CityContentManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starring places from their pages, the favourites screen, and unstarring from its rows and from a page. */
public class FavoritesTest extends AppTest {

	/**
	 * Frames come at the display's pace, as on a device: the pages' promo buttons pulse forever, and frames run
	 * back to back otherwise.
	 */
	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Phone: La Barraca, then Restaurante Azahar starred from their pages; Favourites from the drawer lists the nearer
	 * Azahar first. Its row's star removes it after the row's animation; La Barraca's page removes it from the list
	 * beneath. Opened again with none left, the screen says so.
	 */
	@Test
	public void phoneStarringListsNearestFirstAndUnstarringRemovesTheRows() {
		MainActivity main = launch();
		main.findViewById(R.id.linearLayoutMain).findViewWithTag(1).performClick();
		View root = main.navigationFragment.getView();
		starFromItsPage(root, "LA BARRACA");
		main.onBackPressed();
		starFromItsPage(root, "RESTAURANTE AZAHAR");
		main.onBackPressed();
		final View title = shown(root, R.id.textViewTopTitle);
		assertTrue(AppDriver.runUntil(() -> text(title).equals("EAT AND DRINK"), 5000));
		shown(root, R.id.imageButtonTopIcon).performClick();
		main.findViewById(R.id.relativeLayoutFavorites).performClick();

		final ViewGroup list = (ViewGroup) shown(root, R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> list.getChildCount() == 2, 5000));
		assertEquals(main.getString(R.string.favorites), text(title));
		assertEquals(Arrays.asList("RESTAURANTE AZAHAR", "LA BARRACA"), names(list));
		assertEquals("0.08 km", text(list.getChildAt(0).findViewById(R.id.textViewDistanceRow)));

		// The row's star: the row shrinks away, then leaves the list
		View row = list.getChildAt(0);
		View star = row.findViewById(R.id.imageButtonFavorite);
		assertTrue(star.isSelected());
		star.performClick();
		assertFalse(star.isSelected());
		assertNotNull(row.getAnimation());
		assertEquals(2, list.getChildCount());
		assertTrue(AppDriver.runUntil(() -> list.getChildCount() == 1, 5000));
		assertEquals(Arrays.asList("LA BARRACA"), names(list));
		assertEquals(Arrays.asList("103"), CityContentManager.getFavoritesPointsOfInterestIds(main));

		// La Barraca's page, opened from its row, unstars it and the list beneath empties
		list.getChildAt(0).findViewById(R.id.relativeLayoutContentRow).performClick();
		assertTrue(AppDriver.runUntil(() -> text(title).equals("LA BARRACA"), 5000));
		star = shown(root, R.id.imageButtonFavorite);
		assertTrue(star.isSelected());
		star.performClick();
		assertEquals(0, list.getChildCount());
		assertTrue(CityContentManager.getFavoritesPointsOfInterestIds(main).isEmpty());

		// Back to home, and Favourites again from the drawer
		main.onBackPressed();
		main.onBackPressed();
		main.onBackPressed();
		saysNoFavoritesFromTheDrawer(main);

		// Two rows unstarred one right after the other, while the first still shrinks: both leave, each its own place
		CityContentManager.insertFavorite("101", main);
		CityContentManager.insertFavorite("103", main);
		main.onBackPressed();
		atHome(main);
		main.findViewById(R.id.imageButtonMenu).performClick();
		main.findViewById(R.id.relativeLayoutFavorites).performClick();
		final ViewGroup rows = (ViewGroup) shown(main.navigationFragment.getView(), R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> rows.getChildCount() == 2, 5000));
		rows.getChildAt(0).findViewById(R.id.imageButtonFavorite).performClick();
		rows.getChildAt(1).findViewById(R.id.imageButtonFavorite).performClick();
		assertTrue(AppDriver.runUntil(() -> rows.getChildCount() == 0, 5000));
		assertTrue(CityContentManager.getFavoritesPointsOfInterestIds(main).isEmpty());
	}

	/**
	 * Tablet: the 10% off hotel, then Casa Marina starred from their promo pages; Favourites lists Casa Marina first,
	 * and stays when chosen again.
	 * Unstarring the hotel on its page takes its cell off the strip; opened again with none left, the screen says so.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletStarringListsNearestFirstAndUnstarringUpdatesTheStrip() {
		MainActivity main = launch();
		main.findViewById(R.id.relativeLayoutButtonSearch).performClick();
		View root = main.navigationFragment.getView();
		final ViewGroup promos = (ViewGroup) shown(root, R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> promos.getChildCount() == 5, 5000));
		for (int cell : new int[] { 2, 1 }) {
			promos.getChildAt(cell).performClick();
			settle(root);
			shown(root, R.id.imageButtonFavorite).performClick();
		}

		main.findViewById(R.id.relativeLayoutFavorites).performClick();
		final ViewGroup cells = (ViewGroup) shown(root, R.id.linearLayoutPointsOfInterest);
		final View title = shown(root, R.id.textViewTopTitle);
		assertTrue(AppDriver.runUntil(() -> cells.getChildCount() == 4 && text(title).equals(main.getString(R.string.favorites)), 5000));
		assertEquals("CASA MARINA", text(cells.getChildAt(1).findViewById(R.id.textViewName)));
		assertEquals("HOTEL VALMEREX PLAYA", text(cells.getChildAt(2).findViewById(R.id.textViewName)));
		// Favourites again while it is shown keeps the list on screen
		main.findViewById(R.id.relativeLayoutFavorites).performClick();
		assertEquals(cells, shown(root, R.id.linearLayoutPointsOfInterest));

		cells.getChildAt(2).performClick();
		settle(root);
		View star = shown(root, R.id.imageButtonFavorite);
		assertTrue(star.isSelected());
		star.performClick();
		assertTrue(AppDriver.runUntil(() -> cells.getChildCount() == 3, 5000));
		assertEquals("CASA MARINA", text(cells.getChildAt(1).findViewById(R.id.textViewName)));
		assertEquals(Arrays.asList("101"), CityContentManager.getFavoritesPointsOfInterestIds(main));

		cells.getChildAt(1).performClick();
		settle(root);
		shown(root, R.id.imageButtonFavorite).performClick();
		main.onBackPressed();
		main.onBackPressed();
		saysNoFavoritesFromTheDrawer(main);
	}

	/** Taps the named row of the shown category list, then the star on the place's page. */
	private static void starFromItsPage(View root, final String name) {
		final View[] row = new View[1];
		assertTrue(AppDriver.runUntil(() -> (row[0] = rowNamed((ViewGroup) shown(root, R.id.linearLayoutListPoi), name)) != null, 5000));
		row[0].performClick();
		assertTrue(AppDriver.runUntil(() -> text(shown(root, R.id.textViewTopTitle)).equals(name), 5000));
		View star = shown(root, R.id.imageButtonFavorite);
		assertFalse(star.isSelected());
		star.performClick();
		assertTrue(star.isSelected());
	}

	/** Back at home, Favourites from the drawer says there are none. */
	private static void saysNoFavoritesFromTheDrawer(MainActivity main) {
		atHome(main);
		main.findViewById(R.id.imageButtonMenu).performClick();
		main.findViewById(R.id.relativeLayoutFavorites).performClick();
		assertEquals(main.getString(R.string.lm_no_favorites), text(shown(main.navigationFragment.getView(), R.id.textViewNoFavorites)));
	}

	/** Runs until home has dropped the navigation screens it left. */
	static void atHome(final MainActivity main) {
		assertTrue(AppDriver.runUntil(() -> main.navigationFragment == null, 5000));
	}

	private static View rowNamed(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i).findViewById(R.id.textViewNameRow)))) {
				return list.getChildAt(i).findViewById(R.id.relativeLayoutContentRow);
			}
		}
		return null;
	}

	private static List<String> names(ViewGroup list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i).findViewById(R.id.textViewNameRow)));
		}
		return names;
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The one view with the id that a person sees: shown, and on the page each pager above it shows. */
	static View shown(View root, int id) {
		List<View> found = new ArrayList<View>();
		collect(root, id, found);
		assertEquals("views seen with id " + root.getResources().getResourceEntryName(id), 1, found.size());
		return found.get(0);
	}

	private static void collect(View view, int id, List<View> found) {
		if (!view.isShown()) {
			return;
		}
		if (view.getParent() instanceof ViewPager && view.getLeft() != ((ViewPager) view.getParent()).getScrollX()) {
			return;
		}
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	/** Runs two seconds of frames; the shown pagers scroll on each, as a drawn screen makes them. */
	static void settle(View root) {
		for (int frame = 0; frame < 120; frame++) {
			scrollPagers(root);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static void scrollPagers(View view) {
		if (view instanceof ViewPager && view.isShown()) {
			view.computeScroll();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				scrollPagers(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
