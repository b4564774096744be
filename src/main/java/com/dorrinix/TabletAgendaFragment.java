/*
 * Shows one festival day's events on a tablet as numbered map markers, a scrolling strip of cells
 * under the map and a pager of event pages over it. filterEvents builds the day's time range and
 * sends the events request. loadEvents keeps only the answer to the latest request and reads it
 * off the main thread in EventsLoaderTask. That task's onPostExecute appends the finished events
 * after the others and calls fillEventsList, which rebuilds the cells, the markers and a fresh
 * ViewPager. centerEvent takes a strip child index while showEvent and the marker methods take
 * list indexes, and visitEvent and hideViewPager end one page's visit timing before another
 * starts.
 */
package com.dorrinix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorrinix.data.Event;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.HttpCallback;
import com.dorrinix.util.HttpRequester;
import com.dorrinix.util.listeners.TabletGoogleMapMarkerSelectorClickListener;
import com.dorrinix.util.views.SelectorHorizontalScrollView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The tablet agenda. AgendaFragment's requests, day strip and categories are reused; the chosen
 * day's events are shown as numbered markers on a map, a strip of cells under it and a pager of
 * TabletEventFragments over it. Finished events follow the others in the same list. A cell's
 * child index in the strip and its marker number are the event's list index plus one, because of
 * the leading logo.
 */
public class TabletAgendaFragment extends AgendaFragment {
	/**
	 * Added as a child fragment in onCreateView; its marker and info window listeners are set only
	 * in the Runnable posted there.
	 */
	private GoogleMapFragment googleMapFragment;
	private FrameLayout viewPagerLayout;
	private View blackLayout;
	private ViewPager viewPager;
	private SelectorHorizontalScrollView eventsScrollView;
	private LinearLayout eventCellsLayout;
	private TextView noResultsTextView;
	private View filtersLayout;
	private FiltersFragment filtersFragment;
	private TabletPointOfInterestFragment pointOfInterestFragment;
	private TabletEventFragment visitedEventFragment;
	/**
	 * Strip child index of the cell whose frame is selected, or -1 when none is; every
	 * fillEventsList resets it because the cells are rebuilt.
	 */
	private int selectedEventIndex;
	/**
	 * Set by filterEvents when the favourites entry was chosen; passed to readEvents and checked
	 * by removeFavorite.
	 */
	private boolean onlyFavs;

	public static TabletAgendaFragment newInstance() {
		return new TabletAgendaFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_tablet_agenda, container, false);
		selectedEventIndex = -1;

		// AgendaFragment's day loading fills the day strip, which lies over the top of eventsLayout,
		// and pads eventsLayout (the map and the cells) by the strip's height.
		selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategoriesCategory);
		selectorScrollView.setSelectorFeatureEnabled(false);
		eventsLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutEvents);

		final FrameLayout mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMap);
		viewPagerLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutViewPager);
		blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		eventsScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
		eventCellsLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);
		noResultsTextView = (TextView) mainLayout.findViewById(R.id.textViewNoResults);
		filtersLayout = mainLayout.findViewById(R.id.frameLayoutFilters);

		eventsScrollView.setMainActivity((MainActivity) getActivity());

		googleMapFragment = GoogleMapFragment.newInstance();
		// The commit is only scheduled, so the listener setup below is posted to run on a later
		// pass of the main thread, queued behind the map fragment's attachment.
		getChildFragmentManager().beginTransaction().add(mapFragmentLayout.getId(), googleMapFragment).commit();

		mapFragmentLayout.post(new Runnable() {
			@Override
			public void run() {
				googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity) getActivity(), googleMapFragment));
				googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
			}
		});

		((MainActivity) getActivity()).navigationFragment.changeTitleText(getTitle());

		return mainLayout;
	}

	@Override
	public void filterEvents(ArrayList<String> selectedCategoriesIds) {
		// Stored as a copy, so later changes to the caller's list leave the stored selection as it
		// is; the retry below reads this copy.
		this.selectedCategoriesIds = (ArrayList<String>) selectedCategoriesIds.clone();

		// An empty selection sends no request and tries again every 100 ms with the stored copy,
		// until a later call stores a non-empty one.
		if (selectedCategoriesIds.size() == 0) {
			// Retry until the categories are loaded
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					filterEvents(TabletAgendaFragment.this.selectedCategoriesIds);
				}
			}, 100);
			return;
		}

		// "-1" is the favourites entry of the filters
		final ArrayList<String> categoriesIds = (ArrayList<String>) selectedCategoriesIds.clone();
		// remove returns true only when the entry was present, and it takes that one entry out of
		// the ids sent to the server.
		onlyFavs = categoriesIds.remove("-1");

		// The range runs from a fixed first day plus selectedDayIndex days, and add rolls over
		// into the next month. For example, selectedDayIndex 2 gives the third day from 00:00:00
		// to 23:59:59.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 16);
		calendar.set(Calendar.MONTH, 6);
		calendar.set(Calendar.YEAR, 2015);
		calendar.add(Calendar.DATE, selectedDayIndex);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		final Date dateStart = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		final Date dateEnd = calendar.getTime();

		storeSearchAction("", categoriesIds.toString(), dateStart, dateEnd);

		final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String url = "http://" + getResources().getString(R.string.app_host) + "/app_dev.php/api/event/getByParameters";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("dateStart", formatDate.format(dateStart)));
		params.add(new BasicNameValuePair("dateEnd", formatDate.format(dateEnd)));
		// The categories go as the list's toString, so ids 3 and 7 are sent as "[3, 7]".
		params.add(new BasicNameValuePair("category", categoriesIds.toString()));

		// Each request gets a new id, and loadEvents drops any answer whose id is no longer the
		// latest.
		requestId++;
		new HttpRequester().makeHttpRequest(1, url, params, (MainActivity) getActivity(), HttpCallback.EVENTS_REQUEST, requestId);

		// Until the answer is read the pager is closed, no cells are shown and the no-results text
		// is hidden.
		hideViewPager();
		eventCellsLayout.removeAllViews();
		noResultsTextView.setVisibility(View.GONE);
	}

	@Override
	public void loadEvents(int requestId, String result) {
		// For example, two quick day taps send requests 4 and 5; if the answer to 4 arrives after
		// 5 was sent, it is ignored.
		if (this.requestId == requestId) {
			new EventsLoaderTask().execute(result);
		}
	}

	@Override
	public void scrollListUp() {
		eventsScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Shows the category filters, or applies them and hides them; with nothing chosen they stay.
	 */
	public void showHideCategories() {
		if (filtersLayout.getVisibility() == View.VISIBLE) {
			if (filtersFragment.getSelectedCategoriesIds().size() > 0) {
				filtersLayout.setVisibility(View.GONE);
				filterEvents(filtersFragment.getSelectedCategoriesIds());
			}
		}
		else if (categories != null && categories.size() > 0) {
			// Created once, the first time categories are known, and later given the current
			// selection each time it opens again.
			if (filtersFragment == null) {
				filtersFragment = FiltersFragment.newInstance(categories, selectedCategoriesIds);
				getChildFragmentManager().beginTransaction().add(R.id.frameLayoutFilters, filtersFragment).commit();
			}
			else {
				filtersFragment.setSelectedCategoriesIds(selectedCategoriesIds);
			}
			filtersLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * index is a strip child index (logo at 0), so the pager page is index - 1.
	 */
	public void centerEvent(int index) {
		eventsScrollView.centerChild(index);

		// getChildAt returns null for -1 or an index past the last child, so the first selection
		// has no frame to clear.
		View lastSelectedView = eventCellsLayout.getChildAt(selectedEventIndex);
		if (lastSelectedView != null) {
			lastSelectedView.findViewById(R.id.imageViewFrame).setSelected(false);
		}
		View cellView = eventCellsLayout.getChildAt(index);
		if (cellView != null) {
			cellView.findViewById(R.id.imageViewFrame).setSelected(true);
		}
		selectedEventIndex = index;

		// Only an open pager follows the strip; strip child 3 is page 2. Setting the page the
		// pager is already on raises no new selection, so the call back from onPageSelected ends
		// here.
		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
			viewPager.setCurrentItem(index - 1);
		}
	}

	/**
	 * index is a list index.
	 */
	public void showEvent(int index) {
		// The page is chosen before the layouts turn visible, and visitEvent starts visit timing
		// on that page's fragment.
		viewPager.setCurrentItem(index, true);
		blackLayout.setVisibility(View.VISIBLE);
		viewPagerLayout.setVisibility(View.VISIBLE);
		visitEvent(index);
	}

	/**
	 * index is a list index. With the pager open its page is shown, else its marker is clicked.
	 */
	public void clickPointOfInterestIndexMapMarker(int index) {
		// While the pager is open, the strip and the page move directly and the marker is not
		// clicked.
		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
			centerEvent(index + 1);
		}
		else {
			try {
				googleMapFragment.clickMarker(index);
			}
			catch (Exception e) {
				centerEvent(index + 1);
			}
		}
	}

	/**
	 * Closes the pager and clicks the marker of the shown event if it is at this place, else of
	 * the first event there.
	 */
	public void clickPointOfInterestMapMarker(String pointOfInterestId) {
		// The event on the current page is kept when it is at this place; otherwise the list is
		// scanned for the first event there. With events at places A, B, A and the pager on page
		// 2, place A keeps index 2, while place B makes the scan give 1.
		int index = viewPager != null ? viewPager.getCurrentItem() : -1;
		if (index < 0 || index >= events.size() || !events.get(index).getPointOfInterestId().equals(pointOfInterestId)) {
			index = -1;
			for (int i = 0; i < events.size() && index == -1; i++) {
				if (events.get(i).getPointOfInterestId().equals(pointOfInterestId)) {
					index = i;
				}
			}
		}

		// The pager is hidden first so that clickPointOfInterestIndexMapMarker sees it closed and
		// clicks the marker.
		hideViewPager();

		if (index != -1) {
			clickPointOfInterestIndexMapMarker(index);
		}
	}

	/**
	 * Opens the place's page over the event pages; its close button comes back through
	 * clickPointOfInterestMapMarker.
	 */
	public void showPointOfInterest(String pointOfInterestId) {
		// Event visit timing ends and the pager is hidden, while the place page is added into the
		// same container.
		visitEvent(-1);
		viewPager.setVisibility(View.INVISIBLE);

		pointOfInterestFragment = TabletPointOfInterestFragment.newInstance(pointOfInterestId, -1, -1);
		getChildFragmentManager().beginTransaction().add(R.id.frameLayoutViewPager, pointOfInterestFragment).commit();
		// Runs the add at once, so the fragment is attached before its visit timing starts.
		getChildFragmentManager().executePendingTransactions();
		pointOfInterestFragment.startVisitTime();
	}

	public void hideViewPager() {
		visitEvent(-1);

		// A place page left open is timed out and removed, and the pager it covered is made
		// visible again for the next time the container opens.
		if (pointOfInterestFragment != null) {
			pointOfInterestFragment.finishVisitTime();
			getChildFragmentManager().beginTransaction().remove(pointOfInterestFragment).commit();
			pointOfInterestFragment = null;
			viewPager.setVisibility(View.VISIBLE);
		}

		// The pager stays laid out while hidden, so its pages exist when it is shown.
		viewPagerLayout.setVisibility(View.INVISIBLE);
		blackLayout.setVisibility(View.GONE);
	}

	/**
	 * The agenda lists favourites only when filtered so; then the place's events go.
	 */
	public void removeFavorite(int pointOfInterestId) {
		// The list is fetched again only in favourites mode, with the stored categories, so the
		// place's events drop out of it.
		if (onlyFavs) {
			filterEvents(selectedCategoriesIds);
		}
	}

	public void startVisitTime() {
		// An event page being read takes precedence; the place page is timed only when no event
		// page is.
		if (visitedEventFragment != null) {
			visitedEventFragment.startVisitTime();
		}
		else if (pointOfInterestFragment != null) {
			pointOfInterestFragment.startVisitTime();
		}
	}

	public void finishVisitTime() {
		if (visitedEventFragment != null) {
			visitedEventFragment.finishVisitTime();
		}
		else if (pointOfInterestFragment != null) {
			pointOfInterestFragment.finishVisitTime();
		}
	}

	/**
	 * Ends the visit of the event page being read and starts the one at index, if not -1.
	 */
	private void visitEvent(int index) {
		if (visitedEventFragment != null) {
			visitedEventFragment.finishVisitTime();
			visitedEventFragment = null;
		}
		if (index != -1) {
			// instantiateItem returns the fragment the adapter already holds for that position, or
			// creates it.
			visitedEventFragment = (TabletEventFragment) viewPager.getAdapter().instantiateItem(viewPager, index);
			visitedEventFragment.startVisitTime();
		}
	}

	private void fillEventsList() {
		eventCellsLayout.removeAllViews();
		selectedEventIndex = -1;
		// With no events there are still two logos and no markers, and the pager has no pages.
		noResultsTextView.setVisibility(events.size() == 0 ? View.VISIBLE : View.GONE);

		// A logo on each side lets the first and the last 215dp cells reach the centre
		final int logoWidth = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
		eventCellsLayout.addView(createLogo(logoWidth));

		final ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
		for (int i = 0; i < events.size(); i++) {
			// coordinates follows the order of events, so the map centring covers the same places
			// as the cells and markers.
			final PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(events.get(i).getPointOfInterestId(), getActivity());
			coordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));

			final View cell = createEventCell(i, events.get(i), pointOfInterest);
			// Finished events fill the end of the list; with 5 events of which 2 are finished,
			// indexes 3 and 4 are drawn at half alpha.
			if (i >= events.size() - finishedEvents.size()) {
				cell.setAlpha(0.5f);
			}
			eventCellsLayout.addView(cell);
		}

		eventCellsLayout.addView(createLogo(logoWidth));

		googleMapFragment.setEventsMapMarkers(events);
		googleMapFragment.centerCoordinatesListOnMapWithMargins(coordinates, 0, 0, true);

		// Each fill builds a new pager and adapter in place of the old ones.
		viewPagerLayout.removeAllViews();
		viewPager = new ViewPager(getActivity());
		// FragmentStatePagerAdapter adds its pages to the container with the pager's id, so the
		// pager needs one.
		viewPager.setId(R.id.viewPager);
		viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The constructor attaches the adapter and its page listener to the pager, so the instance
		// needs no field.
		new PagerAdapter(viewPager);
		viewPagerLayout.addView(viewPager);
	}

	private View createLogo(int width) {
		final ImageView logoImageView = new ImageView(getActivity());
		logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
		logoImageView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		return logoImageView;
	}

	private View createEventCell(int index, Event event, PointOfInterest pointOfInterest) {
		final Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

		final View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, eventCellsLayout, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is read from the strip when the cell is clicked. Subtracting one for
				// the logo gives the list index that showEvent takes.
				eventsScrollView.centerChild(eventCellsLayout.indexOfChild(v));
				showEvent(eventCellsLayout.indexOfChild(v) - 1);
			}
		});

		final ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
		final TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
		final TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
		final TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
		final TextView timeTextView = (TextView) view.findViewById(R.id.textViewDistance);

		// The photo is fetched in the background; an empty photo string leaves the layout's own
		// image.
		if (event.getPhoto().length() > 0) {
			new PhotoLoaderTask(photoImageView).execute(event.getPhoto());
		}

		numberTextView.setTypeface(fjallaTypeface);
		// Numbers start at 1, the same as the cell's child index in the strip.
		numberTextView.setText(String.valueOf(index + 1));
		// An event at a place without coordinates has no marker
		if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
			numberTextView.setVisibility(View.INVISIBLE);
		}

		nameTextView.setTypeface(fjallaTypeface);
		nameTextView.setText(event.getName().toUpperCase());

		categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
		categoryTextView.setText(event.getCategoryName());

		try {
			// If the start time cannot be parsed, the trace is printed and the time text stays as
			// the layout has it.
			final Date dateStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(event.getDateStart());
			timeTextView.setTypeface(fjallaTypeface);
			timeTextView.setText(new SimpleDateFormat("HH:mm").format(dateStart) + " h");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	/** Reads the events through AgendaFragment.readEvents. */
	private class EventsLoaderTask extends AsyncTask<String, Void, Void> {
		/**
		 * Filled in the background and handed to the fragment's fields only in onPostExecute, on
		 * the main thread.
		 */
		private final ArrayList<Event> loadedEvents = new ArrayList<Event>();
		private final ArrayList<Event> loadedFinishedEvents = new ArrayList<Event>();

		@Override
		protected Void doInBackground(String... params) {
			try {
				// If reading throws, whatever was already added to the two lists is still shown.
				AgendaFragment.readEvents(getActivity(), params[0], onlyFavs, loadedEvents, loadedFinishedEvents);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A screen left before the events were read shows nothing.
			if (!isAdded()) {
				return;
			}
			events = loadedEvents;
			finishedEvents = loadedFinishedEvents;
			// finishedEvents is both kept apart and appended, so its size tells fillEventsList how
			// many events at the end are finished.
			events.addAll(finishedEvents);

			fillEventsList();
		}
	}

	/**
	 * Pages are made on demand from the events list, one TabletEventFragment per event, and it is
	 * the pager's own page listener.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		public PagerAdapter(ViewPager pager) {
			super(getChildFragmentManager());
			pager.setAdapter(this);
			pager.setOnPageChangeListener(this);
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Fragment getItem(int position) {
			return TabletEventFragment.newInstance(events.get(position), position);
		}

		@Override
		public void onPageSelected(int position) {
			// The strip index is the page plus one for the logo. Visit timing moves to the new
			// page only if a page was already being timed, that is, while the pager is open
			// without a place page.
			centerEvent(position + 1);
			if (visitedEventFragment != null) {
				visitEvent(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	private class PhotoLoaderTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * A weak reference, so a pending download does not keep a cell's image view reachable
		 * after the cells are removed.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public PhotoLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				// Any failure returns null, and decodeStream itself returns null for data it
				// cannot decode, so onPostExecute sets no image.
				return BitmapFactory.decodeStream(new URL(params[0]).openConnection().getInputStream());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			final ImageView imageView = imageViewReference.get();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
