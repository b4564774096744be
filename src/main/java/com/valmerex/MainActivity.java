/*
 * Makes the shared main screen build this app's own phone and tablet navigation fragments, and
 * shows the 360 slot on phones whatever the superclass decides.
 */
package com.valmerex;

import com.dorrinix.data.Booking;

import java.util.ArrayList;

/**
 * The festival app's main screen: the shared one, with this app's navigation screens.
 */
public class MainActivity extends com.dorrinix.MainActivity {

	@Override
	protected com.dorrinix.NavigationFragment newNavigationFragment(int categoryId, boolean showPromos, boolean showFavorites, ArrayList<Booking> bookings, boolean show360, boolean showSettings, String pointOfInterestId, int positionInSearchList, int keywordId, String message) {
		// Forwards every argument unchanged, plus false as the last one, to this package's
		// NavigationFragment.
		return NavigationFragment.newInstance(categoryId, showPromos, showFavorites, bookings, show360, showSettings, pointOfInterestId, positionInSearchList, keywordId, message, false);
	}

	@Override
	protected com.dorrinix.TabletNavigationFragment newTabletNavigationFragment(int categoryId, boolean showPromos, boolean showFavorites, boolean show360, boolean showSettings, String pointOfInterestId, int positionInSearchList, int keywordId, String message) {
		return TabletNavigationFragment.newInstance(categoryId, showPromos, showFavorites, show360, showSettings, pointOfInterestId, positionInSearchList, keywordId, message);
	}

	/** On phones the 360 slot is "find my tent", which needs no 360 photos. */
	@Override
	protected boolean hasPhotos360Screen() {
		// The string resource varies with screen size; "normal" short-circuits, so the superclass
		// check runs only for other sizes.
		return getResources().getString(R.string.screen_size).equals("normal") || super.hasPhotos360Screen();
	}
}
