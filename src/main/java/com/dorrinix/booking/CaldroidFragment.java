package com.dorrinix.booking;

import java.util.HashMap;

/**
 * Caldroid calendar whose month grids are drawn by this package's CaldroidGridAdapter.
 */
public class CaldroidFragment extends com.roomorama.caldroid.CaldroidFragment {

	public static CaldroidFragment newInstance() {
		return new CaldroidFragment();
	}

	/**
	 * Caldroid asks this for every month it shows, so each of its grids is drawn by this package's
	 * adapter.
	 */
	@Override
	public com.roomorama.caldroid.CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		// Both maps are HashMaps created by the Caldroid fragment
		return new CaldroidGridAdapter(getActivity(), month, year, (HashMap<String, Object>) getCaldroidData(), (HashMap<String, Object>) extraData);
	}
}
