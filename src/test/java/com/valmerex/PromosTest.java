package com.valmerex;

import static com.valmerex.FavoritesTest.atHome;
import static com.valmerex.FavoritesTest.settle;
import static com.valmerex.FavoritesTest.shown;
import static com.valmerex.FavoritesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrinix.PromoActivity;
import com.dorrinix.database.CityContentManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import standin.StandInServer;

/** The promos list from home and from the drawer, a promo place's page and its promo, and the list with no promos. */
public class PromosTest extends AppTest {

	/** See FavoritesTest: frames at the display's pace. */
	@Before
	public void pauseFrames() {
		// Runs before every test in this class.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Phone: home's promos button lists the three promo places nearest first with title, text and first photo. The
	 * hotel's row opens its page, which opens its promo; with the promo image not yet on the device it comes from the
	 * server's /images/points/ in the size for the screen. Tapping the promo closes it. The drawer's Promos lists
	 * the same.
	 */
	@Test
	public void phonePromosListNearestFirstAndAPromoPlaceOpensItsPromo() {
		MainActivity main = launch();
		main.findViewById(R.id.relativeLayoutButtonSearch).performClick();
		ViewGroup list = promoRows(main);
		assertPromoRow(main, list.getChildAt(0), "FREE DESSERT", "Free house dessert with every festival menu.", "photo_1.png");
		assertPromoRow(main, list.getChildAt(1), "10% OFF", "Discount for guests showing their festival wristband.", "photo_2.png");
		assertPromoRow(main, list.getChildAt(2), "2 FOR 1 TAPAS", "Two tapas for the price of one from 7 to 9 pm.", "photo_2.png");

		// Without the cached copy, the promo has to fetch its image; the assert fails if there was
		// no copy to delete.
		File cached = main.getFileStreamPath("promo.png");
		assertTrue(cached.delete());
		list.getChildAt(1).performClick();
		final View title = shown(main.navigationFragment.getView(), R.id.textViewTopTitle);
		assertTrue(AppDriver.runUntil(() -> text(title).equals("HOTEL VALMEREX PLAYA"), 5000));
		// Opening a promo place's page starts PromoActivity by itself; Robolectric only records
		// the intent.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PromoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("122", started.getStringExtra("pointOfInterestId"));

		// The recorded intent is not run, so the promo activity is built from it here.
		final Activity promo = Robolectric.buildActivity(PromoActivity.class, started).setup().get();
		assertEquals("10% off", text(promo.findViewById(R.id.textViewTitle)));
		assertEquals("Discount for guests showing their festival wristband.", text(promo.findViewById(R.id.textViewText)));
		final ImageView image = (ImageView) promo.findViewById(R.id.imageViewPhoto);
		assertTrue(AppDriver.runUntil(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
		Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The 320x200 image fitted in the 420x234 box that the URL names at this density, and kept on the device
		assertEquals(234, picture.getHeight());
		// The fetched image was written back under the cached name.
		assertTrue(picture.sameAs(BitmapFactory.decodeFile(cached.getPath())));
		((ViewGroup) promo.findViewById(R.id.scrollView)).getChildAt(0).performClick();
		assertTrue(promo.isFinishing());

		// One back leaves the page and one leaves the list, ending at home.
		main.onBackPressed();
		main.onBackPressed();
		atHome(main);
		main.findViewById(R.id.imageButtonMenu).performClick();
		main.findViewById(R.id.relativeLayoutPromos).performClick();
		list = promoRows(main);
		assertEquals("FREE DESSERT", text(list.getChildAt(0).findViewById(R.id.textViewTitle)));
		assertEquals("10% OFF", text(list.getChildAt(1).findViewById(R.id.textViewTitle)));
		assertEquals("2 FOR 1 TAPAS", text(list.getChildAt(2).findViewById(R.id.textViewTitle)));
	}

	/**
	 * Tablet: home's promos button and the drawer's Promos show a cell per promo place, nearest first, with the
	 * promo's title, the place and its first photo; the nearest cell opens its page and its promo.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletPromosListNearestFirstAndAPromoPlaceOpensItsPromo() {
		MainActivity main = launch();
		main.findViewById(R.id.relativeLayoutButtonSearch).performClick();
		ViewGroup cells = promoCells(main);
		// Index 1 skips the leading spacer.
		assertEquals("FREE DESSERT", text(cells.getChildAt(1).findViewById(R.id.textViewName)));
		main.onBackPressed();
		atHome(main);
		main.findViewById(R.id.imageButtonMenu).performClick();
		main.findViewById(R.id.relativeLayoutPromos).performClick();
		cells = promoCells(main);
		assertPromoCell(main, cells.getChildAt(1), "FREE DESSERT", "Casa Marina", "photo_1.png");
		assertPromoCell(main, cells.getChildAt(2), "10% OFF", "Hotel Valmerex Playa", "photo_2.png");
		assertPromoCell(main, cells.getChildAt(3), "2 FOR 1 TAPAS", "Tasca La Plaça", "photo_2.png");

		View pager = main.navigationFragment.getView().findViewById(R.id.frameLayoutViewPager);
		assertOpensPageAndOnePromo(main, cells.getChildAt(2), pager, "HOTEL VALMEREX PLAYA", "122");
		shown(pager, R.id.imageButtonClose).performClick();
		assertEquals(View.GONE, pager.getVisibility());
		assertOpensPageAndOnePromo(main, cells.getChildAt(3), pager, "TASCA LA PLAÇA", "110");
		// Swiping the open pager to the nearest place shows that place's promo
		((ViewPager) pager.findViewById(123454321)).setCurrentItem(0, true);
		settle(main.navigationFragment.getView());
		assertEquals("CASA MARINA", text(shown(pager, R.id.textViewName)));
		// The swipe starts that place's promo exactly once; no further intent is queued.
		assertEquals("101", shadowOf(main).getNextStartedActivity().getStringExtra("pointOfInterestId"));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** Tablet: on a promo place's page the star goes on, off and on again, the favourite following each tap. */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletPromoPageStarFollowsEachTap() {
		MainActivity main = launch();
		main.findViewById(R.id.relativeLayoutButtonSearch).performClick();
		promoCells(main).getChildAt(2).performClick();
		settle(main.navigationFragment.getView());
		View star = shown(main.navigationFragment.getView(), R.id.imageButtonFavorite);
		for (boolean starred : new boolean[] { true, false, true }) {
			star.performClick();
			settle(main.navigationFragment.getView());
			assertEquals(starred, star.isSelected());
			assertEquals(starred, CityContentManager.getFavoritesPointsOfInterestIds(main).contains("122"));
		}
	}

	/** Tapping a cell shows its place in the pager and starts that place's promo once. */
	private static void assertOpensPageAndOnePromo(MainActivity main, View cell, View pager, String name, String id) {
		cell.performClick();
		settle(main.navigationFragment.getView());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(name, text(shown(pager, R.id.textViewName)));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PromoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getStringExtra("pointOfInterestId"));
		Intent again = shadowOf(main).getNextStartedActivity();
		// A second intent may be absent or carry no place id, but never a place's id.
		assertEquals(null, again == null ? null : again.getStringExtra("pointOfInterestId"));
	}

	/**
	 * A data set without promos: home has no promos button, and the drawer's Promos shows the empty message, on a
	 * phone and on a tablet.
	 */
	@Test
	public void withNoPromosTheDrawersPromosSaysThereAreNone() throws Exception {
		AppDriver.stopServer();
		AppDriver.server = StandInServer.start(dataWithoutPromos());
		try {
			for (String qualifiers : new String[] { "", "xlarge" }) {
				// The phone pass keeps the default qualifiers; only the second pass switches to
				// xlarge.
				if (!qualifiers.isEmpty()) {
					RuntimeEnvironment.setQualifiers(qualifiers);
				}
				MainActivity main = launch();
				assertEquals(View.GONE, main.findViewById(R.id.relativeLayoutButtonSearch).getVisibility());
				main.findViewById(R.id.imageButtonMenu).performClick();
				main.findViewById(R.id.relativeLayoutPromos).performClick();
				View navigation = main.navigationFragment.getView();
				// The tablet shows the empty message in the favourites message view.
				int message = qualifiers.isEmpty() ? R.id.textViewNoPromos : R.id.textViewNoFavorites;
				assertEquals(main.getString(R.string.no_promos), text(shown(navigation, message)));
			}
		} finally {
			AppDriver.stopServer();
		}
	}

	/** The shown promos list once its three rows and the logo under them are in. */
	private static ViewGroup promoRows(MainActivity main) {
		final ViewGroup list = (ViewGroup) shown(main.navigationFragment.getView(), R.id.relativeLayoutPromos);
		// Three promo rows plus the logo row.
		assertTrue(AppDriver.runUntil(() -> list.getChildCount() == 3 + 1, 5000));
		return list;
	}

	/** The shown strip of promo cells once its three cells and the two spacers are in. */
	private static ViewGroup promoCells(MainActivity main) {
		final ViewGroup cells = (ViewGroup) shown(main.navigationFragment.getView(), R.id.linearLayoutPointsOfInterest);
		// Three cells plus the two spacers.
		assertTrue(AppDriver.runUntil(() -> cells.getChildCount() == 3 + 2, 5000));
		return cells;
	}

	private static void assertPromoRow(Activity main, View row, String title, String promoText, String photo) {
		assertEquals(title, text(row.findViewById(R.id.textViewTitle)));
		assertEquals(promoText, text(row.findViewById(R.id.textViewText)));
		assertPhoto(main, (ImageView) row.findViewById(R.id.imageViewPhoto), photo);
	}

	private static void assertPromoCell(Activity main, View cell, String title, String place, String photo) {
		assertEquals(title, text(cell.findViewById(R.id.textViewName)));
		assertEquals(place, text(cell.findViewById(R.id.textViewCategoryName)));
		assertPhoto(main, (ImageView) cell.findViewById(R.id.imageViewPhoto), photo);
	}

	private static void assertPhoto(Activity main, final ImageView image, String photo) {
		// Matches against the file of that name in the app's files folder, waiting for it to load.
		assertTrue(AppDriver.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(main.getFileStreamPath(photo).getPath())), 5000));
	}

	/** A copy of the stand-in's data set with every place's promo title, text and image blanked. */
	@SuppressWarnings("unchecked")
	private static String dataWithoutPromos() throws Exception {
		Path source = Paths.get("stubs/standin/data");
		Path target = Files.createTempDirectory("nopromos");
		try (Stream<Path> files = Files.walk(source)) {
			// A plain loop lets the checked IOException from copy escape, which a lambda in
			// forEach could not.
			for (Path file : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(file)) {
					// Files.copy does not create parent folders, so nested files need theirs
					// first.
					Files.createDirectories(target.resolve(source.relativize(file)).getParent());
					Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		ObjectMapper json = new ObjectMapper();
		File contentFile = target.resolve("content.json").toFile();
		// LinkedHashMap keeps the key order when the file is written back.
		Map<String, Object> content = json.readValue(contentFile, LinkedHashMap.class);
		// Expects "points" to be an array of objects; any other shape throws ClassCastException.
		for (Map<String, Object> point : (List<Map<String, Object>>) content.get("points")) {
			// Points lacking these keys gain them empty, so every point ends up blanked.
			point.put("promo_title", "");
			point.put("promo_description", "");
			point.put("imagePromo", "");
		}
		json.writeValue(contentFile, content);
		return target.toString();
	}
}
