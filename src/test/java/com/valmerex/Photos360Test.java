package com.valmerex;

import static com.valmerex.FavoritesTest.settle;
import static com.valmerex.FavoritesTest.shown;
import static com.valmerex.FavoritesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrinix.database.CityContentContract;
import com.dorrinix.database.CityContentManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

/** The drawer's 360 entry: "find my tent" on phones, the places with 360 photos on tablets. */
public class Photos360Test extends AppTest {

	/** Where "find my tent" starts when no tent is saved (the festival grounds). */
	private static final double START_LATITUDE = 40.048070, START_LONGITUDE = 0.047872;

	/**
	 * Drawer 360 opens "find my tent" in edit mode at its start point; save stores the map's centre in "MyTent" and
	 * shows the pin there; "edit" lets it move again; after a restart the pin is where it was last saved.
	 */
	@Test
	public void findMyTentSavesTheMapCentreAndShowsItAfterARestart() {
		MainActivity main = launch();
		GoogleMap map = openFindMyTent(main);
		Button button = (Button) main.findViewById(R.id.findMyTentButtonSave);
		View pin = main.findViewById(R.id.findMyTentImageViewPin);
		assertEquals(main.getString(R.string.findmytent_save), button.getText().toString());
		assertEquals(View.VISIBLE, pin.getVisibility());
		assertNear(START_LATITUDE, START_LONGITUDE, map.getCameraPosition().target);

		// The user pans the map under the centre pin, then saves
		panTo(map, 40.0512, 0.0534);
		button.performClick();
		SharedPreferences tent = main.getSharedPreferences("MyTent", Activity.MODE_PRIVATE);
		assertEquals(40.0512f, tent.getFloat("userLat", 0), 0f);
		assertEquals(0.0534f, tent.getFloat("userLng", 0), 0f);
		assertEquals(View.GONE, pin.getVisibility());
		assertEquals(main.getString(R.string.findmytent_edit), button.getText().toString());
		assertOnePinAt(map, 40.0512, 0.0534);

		// "Move my tent": back to edit mode, the old pin cleared, and a new spot saved
		button.performClick();
		assertEquals(View.VISIBLE, pin.getVisibility());
		assertTrue(map.getMarkers().isEmpty());
		panTo(map, 40.0530, 0.0551);
		button.performClick();
		assertOnePinAt(map, 40.0530, 0.0551);

		// After a restart the saved tent opens in view mode
		main = launch();
		map = openFindMyTent(main);
		assertEquals(main.getString(R.string.findmytent_edit), ((Button) main.findViewById(R.id.findMyTentButtonSave)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.findMyTentImageViewPin).getVisibility());
		assertNear(40.0530, 0.0551, map.getCameraPosition().target);
		assertOnePinAt(map, 40.0530, 0.0551);
	}

	/** With "find my tent" open or in the history, a tap on the title and starring a place elsewhere work. */
	@Test
	public void titleTapAndStarringElsewhereWithFindMyTentInTheHistory() {
		MainActivity main = launch();
		openFindMyTent(main);
		AppDriver.run(1000);
		View navigation = main.navigationFragment.getView();
		navigation.findViewById(R.id.textViewTopTitle).performClick();

		// Search from the drawer and open the castle's page over "find my tent"
		main.findViewById(R.id.buttonSearch).performClick();
		AppDriver.run(1000);
		((EditText) main.findViewById(R.id.editTextSearch)).setText("castillo");
		final ViewGroup results = (ViewGroup) main.findViewById(R.id.scrollViewPointsOfInterest).findViewById(R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> results.findViewWithTag("125") != null, 10000));
		results.findViewWithTag("125").performClick();
		AppDriver.run(1500);
		assertEquals("CASTILLO DE VALMEREX", ((TextView) navigation.findViewById(R.id.textViewTopTitle)).getText().toString());

		navigation.findViewById(R.id.imageButtonFavorite).performClick();
		AppDriver.run(500);
		assertTrue(CityContentManager.getFavoritesPointsOfInterestIds(main).contains("125"));
	}

	/** The phone's 360 entry opens "find my tent" even when no place has a 360 photo. */
	@Test
	public void phoneDrawer360NeedsNo360Photos() {
		MainActivity main = launch();
		new CityContentContract().createHelper(main).getWritableDatabase().execSQL("UPDATE image SET is360 = ?", new Object[] { "0" });
		assertTrue(CityContentManager.getPointsOfInterestWith360Photos(main).isEmpty());
		main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		AppDriver.run(1000);
		openFindMyTent(main);
		assertEquals(main.getString(R.string.findmytent_save), ((Button) main.findViewById(R.id.findMyTentButtonSave)).getText().toString());
	}

	/**
	 * On an xlarge screen the drawer's 360 entry lists the places with 360 photos; tapping one opens its page. With
	 * none left, it says so.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletDrawer360ListsThePlacesWith360PhotosAndOpensOne() {
		MainActivity main = launch();
		main.findViewById(R.id.relativeLayout360).performClick();
		final View navigation = main.navigationFragment.getView();
		final ViewGroup cells = (ViewGroup) navigation.findViewById(R.id.linearLayoutPointsOfInterest);
		// Between the two spacers, one cell: place 125 is the only one with a 360 photo
		assertTrue(AppDriver.runUntil(() -> cells.getChildCount() == 3, 10000));
		assertEquals(main.getString(R.string.photos_360), ((TextView) navigation.findViewById(R.id.textViewTopTitle)).getText().toString());
		View cell = cells.getChildAt(1);
		assertEquals("CASTILLO DE VALMEREX", ((TextView) cell.findViewById(R.id.textViewName)).getText().toString());

		cell.performClick();
		final View pager = navigation.findViewById(R.id.frameLayoutViewPager);
		assertTrue(AppDriver.runUntil(() -> pager.getVisibility() == View.VISIBLE, 5000));
		TextView pageName = (TextView) pager.findViewById(R.id.textViewName);
		assertNotNull(pageName);
		assertEquals("CASTILLO DE VALMEREX", pageName.getText().toString());

		// Left for home before its cells are built: building them then breaks nothing
		main.findViewById(R.id.relativeLayoutHome).performClick();
		FavoritesTest.atHome(main);
		AppDriver.run(500);
		List<Runnable> held = AppDriver.holdTasks();
		main.findViewById(R.id.relativeLayout360).performClick();
		AppDriver.run(1000);
		main.findViewById(R.id.relativeLayoutHome).performClick();
		FavoritesTest.atHome(main);
		AppDriver.runHeld(held, true);

		// Content without 360 photos comes while the app runs: the screen opens with an empty strip and its "none" message
		new CityContentContract().createHelper(main).getWritableDatabase().execSQL("UPDATE image SET is360 = ?", new Object[] { "0" });
		main.findViewById(R.id.relativeLayout360).performClick();
		AppDriver.run(1000);
		View empty = main.navigationFragment.getView();
		assertEquals(0, ((ViewGroup) empty.findViewById(R.id.linearLayoutSubcategories)).getChildCount());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.relativeLayoutNoFavorites).getVisibility());
	}

	/**
	 * Tablet: the castle's 360 page stays open as its star goes off; starred again and unstarred on the favourites
	 * screen, back shows the 360 screen with the castle's page, its star off.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tablet360PageKeepsItsPlaceWhenUnstarred() {
		MainActivity main = launch();
		main.findViewById(R.id.relativeLayout360).performClick();
		View root = main.navigationFragment.getView();
		ViewGroup cells = (ViewGroup) shown(root, R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> cells.getChildCount() == 3, 10000));
		cells.getChildAt(1).performClick();
		settle(root);
		View star = shown(root, R.id.imageButtonFavorite);
		star.performClick();
		star.performClick();
		settle(root);
		assertFalse(star.isSelected());
		assertEquals("CASTILLO DE VALMEREX", text(shown(shown(root, R.id.frameLayoutViewPager), R.id.textViewName)));

		star.performClick();
		main.findViewById(R.id.relativeLayoutFavorites).performClick();
		ViewGroup favorites = (ViewGroup) shown(root, R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> favorites.getChildCount() == 3, 5000));
		favorites.getChildAt(1).performClick();
		settle(root);
		shown(root, R.id.imageButtonFavorite).performClick();
		assertTrue(CityContentManager.getFavoritesPointsOfInterestIds(main).isEmpty());
		main.onBackPressed();
		settle(root);
		assertEquals("CASTILLO DE VALMEREX", text(shown(shown(root, R.id.frameLayoutViewPager), R.id.textViewName)));
		assertFalse(shown(root, R.id.imageButtonFavorite).isSelected());
	}

	/** Taps the drawer's 360 entry and returns the map of "find my tent" once it is ready. */
	private static GoogleMap openFindMyTent(final MainActivity main) {
		main.findViewById(R.id.relativeLayout360).performClick();
		final GoogleMap[] map = new GoogleMap[1];
		assertTrue(AppDriver.runUntil(() -> main.getFragmentManager().findFragmentById(R.id.map) != null, 5000));
		((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		assertTrue(AppDriver.runUntil(() -> map[0] != null, 5000));
		return map[0];
	}

	/** A drag that brings the point under the map's centre. */
	private static void panTo(GoogleMap map, double latitude, double longitude) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), map.getCameraPosition().zoom));
	}

	private static void assertOnePinAt(GoogleMap map, double latitude, double longitude) {
		List<Marker> markers = map.getMarkers();
		assertEquals(1, markers.size());
		assertNear(latitude, longitude, markers.get(0).getPosition());
	}

	private static void assertNear(double latitude, double longitude, LatLng latLng) {
		assertEquals(latitude, latLng.latitude, 1e-5);
		assertEquals(longitude, latLng.longitude, 1e-5);
	}
}
