/*
 * Shows promotions as a category strip, a scrolling gallery of cells, map markers and a paged
 * detail view, all in step with each other. onCreate keeps only top-level categories that have
 * promoted points. onCreateView builds the strip and adds the map, then clicks 'All' once the map
 * fragment exists. Picking a category refills pointsOfInterest, which the gallery, the markers and
 * a new ViewPager all read. Gallery children are a leading logo, one cell per point and a trailing
 * logo, so child index = list index + 1 = pager page + 1. Gallery cells are built off the UI
 * thread by a task that stops once listFillerCode has moved on.
 */
package com.dorrinix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.listeners.TabletGoogleMapMarkerSelectorClickListener;
import com.dorrinix.util.views.SelectorHorizontalScrollView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class TabletPromosFragment extends Fragment {
	private RelativeLayout mainLayout;
	private FrameLayout mapFragmentLayout;
	protected FrameLayout viewPagerLayout;
	private ViewPager viewPager;
	private SelectorHorizontalScrollView selectorScrollView;
	private SelectorHorizontalScrollView pointsOfInterestScrollView;
	private LinearLayout pointsOfInterestLayout;
	protected GoogleMapFragment googleMapFragment;
	/**
	 * Child index in the category strip, not in categories: 1 is 'All', 2 and up map to
	 * categories.get(index - 2), and -1 means nothing is picked yet, so the first click always
	 * gets through.
	 */
	private int selectedCategoryIndex;
	/**
	 * Child index in the gallery, not in pointsOfInterest, because highlightGalleryCell stores the
	 * child it lit; -1 means no cell is lit. showViewPager subtracts 1 to reach the pager page.
	 */
	private int selectedPointOfInterestIndex;
	/**
	 * Thumbnails decoded by ThumbLoaderTask, kept so they can be recycled when the gallery is
	 * refilled or the fragment is destroyed.
	 */
	private ArrayList<Bitmap> thumbs;
	/**
	 * Generation counter for gallery fills: each fill and onDestroy bump it, and a
	 * PointOfInterestAdderTask keeps working only while its own copy still matches. It is volatile
	 * because worker threads read it.
	 */
	private volatile int listFillerCode;
	private ArrayList<Category> categories;
	/**
	 * The points shown for the current category; the adapter's getCount and getItem read it live,
	 * so it must change only together with a new pager.
	 */
	protected ArrayList<PointOfInterest> pointsOfInterest;
	
	public static TabletPromosFragment newInstance() {
		return new TabletPromosFragment();
	}
	
	public TabletPromosFragment() {
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start at -1 so the first selectCategory call always passes its "index changed" check.
		listFillerCode = 0;
		selectedCategoryIndex = -1;
		selectedPointOfInterestIndex = -1;
		
		// Needs getActivity(), which is set by the time onCreate runs, and must run before
		// onCreateView, which reads categories.
		getCategories();
		pointsOfInterest = new ArrayList<PointOfInterest>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_favorites, container, false);
		
		if (mainLayout != null) {
			final View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
			mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMapFavorites);
			viewPagerLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutViewPager);
			selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategories);
			pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
			pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);
			
			mapFragmentLayout.post(new Runnable() {
				@Override
				public void run() {
					googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity) getActivity(), googleMapFragment));
					googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
					
					// Select 'All' by clicking on it
					LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
					// Child 0 is the left spacer from fillCategoriesList, so child 1 is 'All'.
					// Sound is switched off around the click so the automatic selection makes no
					// click sound.
					View childView = subcategoriesLayout.getChildAt(1);
					if (childView != null) {
						childView.setSoundEffectsEnabled(false);
						childView.performClick();
						childView.setSoundEffectsEnabled(true);
					}
				}
			});
			
			// A zero-length 0-to-0 fade with fill-after makes the black overlay transparent at
			// once; showViewPager and hideViewPager later fade it between 0 and 0.9.
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.0f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			blackLayout.startAnimation(alphaAnimation);
			
			pointsOfInterestScrollView.setMainActivity((MainActivity) getActivity());
			
			drawPointer();
			fillCategoriesList();
			googleMapFragment = GoogleMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
			fragmentTransaction.commit();
			
			// Categories were already filtered to those with promos, so an empty list means there
			// is nothing to show, and the "no promos" panel is revealed.
			if (categories.size() == 0) {
				TextView noFavoritesTextView = (TextView) mainLayout.findViewById(R.id.textViewNoFavorites);
				noFavoritesTextView.setText(getResources().getString(R.string.no_promos));
				noFavoritesTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
				mainLayout.findViewById(R.id.relativeLayoutNoFavorites).setVisibility(View.VISIBLE);
			}
		}
		
		return mainLayout;
	}
	
	@Override
	public void onDestroy() {
		// Bumping the generation makes any running PointOfInterestAdderTask stop building cells
		// before the bitmaps are recycled.
		listFillerCode++;
		if (thumbs != null) {
			for (Bitmap thumb : thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			thumbs.clear();
		}

		super.onDestroy();
	}
	
	/**
	 * Loads the top-level categories (parent "0") and drops those with no promoted point. A
	 * point's category counts if it is top-level itself, else its parent is used; only one level
	 * is climbed. Example: a point in category 12 with parent 3 keeps top-level category 3.
	 */
	private void getCategories() {
		categories = CityContentManager.getCategoriesByParentId("0", getActivity());
		
		ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();
		ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestWithPromo(getActivity());
		
		for (PointOfInterest pointOfInterest: pointsOfInterest) {
			Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());
			
			if (category.getParentId() != 0) {
				category = CityContentManager.getCategoryById(String.valueOf(category.getParentId()), getActivity());
			}
			
			// Ids are gathered once each, so a category with many promoted points is kept just
			// once.
			if (!categoriesIdsForAdding.contains(category.getId())) {
				categoriesIdsForAdding.add(category.getId());
			}
		}
		
		// Walks backwards so removing an item does not shift the ones still to be checked.
		for (int i = categories.size() - 1; i >= 0; i--) {
			if (!categoriesIdsForAdding.contains(categories.get(i).getId())) {
				categories.remove(i);
			}
		}
	}
	
	/**
	 * Draws a downward-pointing triangle in the accent colour: top edge from (0,0) to (width,0),
	 * apex at (width/2, height) on the bottom edge.
	 */
	protected void drawPointer() {
		int pointerWidth = (int) getResources().getDimension(R.dimen.pointer_width);
		
		// Makes the width even so width/2 is a whole pixel and the apex is centred. Example: a 15
		// px dimen becomes 16, with the apex at x = 8.
		if (pointerWidth % 2 != 0) {
			pointerWidth++;
		}
		
		int pointerHeight = (int) getResources().getDimension(R.dimen.pointer_height);
		Bitmap bitmap = Bitmap.createBitmap(pointerWidth, pointerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.now_color));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(0, 0);
		path.lineTo(pointerWidth/2, pointerHeight);
		path.lineTo(pointerWidth, 0);
		path.lineTo(0, 0);
		path.close();
		
		canvas.drawPath(path, paint);
		ImageView pointerImageView = (ImageView) mainLayout.findViewById(R.id.imageViewPointer);
		pointerImageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Builds the strip as [left spacer, 'All', one TextView per category, right spacer].
	 * selectCategory, highlightTextAtPosition and filterPointsOfInterest all depend on this order.
	 */
	private void fillCategoriesList() {
		LinearLayout categoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		categoriesLayout.removeAllViews();
		
		// Used throughout the method
		Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		int paddingDimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		
		// 'All' TextView
		TextView allTextView = new TextView(getActivity());
		allTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		allTextView.setGravity(Gravity.CENTER_VERTICAL);
		allTextView.setPadding(paddingDimen, 0, paddingDimen, 0);
		allTextView.setTypeface(helveticaTypeface);
		allTextView.setText(getResources().getString(R.string.all));
		allTextView.setTextColor(Color.WHITE);
		allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		allTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 'All' always sits at child index 1, right after the left spacer.
				selectCategory(1);
			}
		});
		
		// 'All TextView's width
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		// Measures 'All' with no size limit to get its natural text width before it is laid out.
		allTextView.measure(widthMeasureSpec, heightMeasureSpec);
		int allWidth = allTextView.getMeasuredWidth();
		
		// Width of the spaces to both sides of the TextViews
		int spacesWidth = metrics.widthPixels/2 - allWidth/2;
		
		// Add left space
		ImageView leftSpace = new ImageView(getActivity());
		leftSpace.setLayoutParams(new ViewGroup.LayoutParams(spacesWidth, 1));
		categoriesLayout.addView(leftSpace);
		
		// Add 'All' TextView
		categoriesLayout.addView(allTextView);
		
		// Add TextViews of subcategories
		for (final Category subcategory: categories) {
			TextView categoryTextView = new TextView(getActivity());
			categoryTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			categoryTextView.setGravity(Gravity.CENTER_VERTICAL);
			categoryTextView.setPadding(paddingDimen, 0, paddingDimen, 0);
			categoryTextView.setTypeface(helveticaTypeface);
			categoryTextView.setText(subcategory.getName());
			categoryTextView.setTextColor(Color.DKGRAY);
			categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			categoryTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout parentLayout = (LinearLayout) v.getParent();
					if (parentLayout != null) {
						// Uses the view's position in the strip rather than the loop's category,
						// because selectCategory and filterPointsOfInterest expect a strip child
						// index.
						int viewIndex = parentLayout.indexOfChild(v);
						selectCategory(viewIndex);
					}
				}
			});
			categoriesLayout.addView(categoryTextView);
		}
		
		// Add right space
		TextView lastTextView = (TextView) categoriesLayout.getChildAt(categoriesLayout.getChildCount()-1);
		if (lastTextView != null) {
			lastTextView.measure(widthMeasureSpec, heightMeasureSpec);
			int lastWidth = lastTextView.getMeasuredWidth();
			spacesWidth = metrics.widthPixels/2 - lastWidth/2;
		}
		ImageView rightSpace = new ImageView(getActivity());
		rightSpace.setLayoutParams(new ViewGroup.LayoutParams(spacesWidth, 1));
		categoriesLayout.addView(rightSpace);
	}
	
	/**
	 * Ignores a repeat click on the current category. Otherwise it closes the pager, resets the
	 * gallery selection, refills points, markers and gallery, then builds a fresh ViewPager. The
	 * pager is built after filterPointsOfInterest so its adapter reads the new list.
	 */
	private void selectCategory(int categoryIndex) {
		if (selectedCategoryIndex != categoryIndex) {
			selectedPointOfInterestIndex = -1;
			
			if (viewPagerLayout.getVisibility() == View.VISIBLE) {
				hideViewPager();
			}
			viewPagerLayout.removeAllViews();
			
			scrollListLeft();
			
			selectedCategoryIndex = categoryIndex;
			selectorScrollView.centerChild(categoryIndex);
			highlightTextAtPosition(categoryIndex);
			filterPointsOfInterest(categoryIndex);
			
			viewPager = new ViewPager(getActivity());
			// FragmentStatePagerAdapter needs its container to have an id to add page fragments; a
			// fixed id is set because the pager is built in code.
			viewPager.setId(123454321);
			viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The adapter's constructor attaches itself to the pager and registers as its page
			// listener, so the instance needs no field.
			new PagerAdapter(viewPager, 0);
			viewPagerLayout.addView(viewPager);
		}
	}
	
	private void highlightTextAtPosition(int textViewIndex) {
		LinearLayout categoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		
		for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
			// Spacers are ImageViews and are skipped. Every TextView is greyed except the one at
			// textViewIndex, which turns white.
			if (categoriesLayout.getChildAt(i) instanceof TextView) {
				int color = Color.GRAY;
				
				if (i == textViewIndex) {
					color = Color.WHITE;
				}
				
				TextView textView = (TextView) categoriesLayout.getChildAt(i);
				if (textView != null) {
					textView.setTextColor(color);
				}
			}
		}
	}
	
	/**
	 * childIndex is a strip child index: 1 loads every promoted point; otherwise index - 2 picks
	 * the category. Its own promoted points and those of its direct subcategories are gathered.
	 * The result is then ordered by distance before the gallery, markers and map framing are
	 * refreshed.
	 */
	private void filterPointsOfInterest(int childIndex) {
		if (pointsOfInterest != null) {
			pointsOfInterest.clear();
		}
		
		if (childIndex == 1) { // If 'All' is clicked
			// For 'All' the field gets a new list from the content manager instead of being filled
			// in place.
			pointsOfInterest = CityContentManager.getPointsOfInterestWithPromo(getActivity());
		}
		else {
			String categoryId = String.valueOf(categories.get(childIndex-2).getId());
			pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWithPromoByCategoryId(categoryId, getActivity()));
			
			ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(categoryId, getActivity());
			for (Category subcategory: subcategories) {
				String subcategoryId = String.valueOf(subcategory.getId());
				pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWithPromoByCategoryId(subcategoryId, getActivity()));
			}
		}
		
		pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
		
		fillPointsOfInterestList();
		
		googleMapFragment.setMapMarkers(pointsOfInterest);
		
		centerPointsOfInterestOnMap();
	}

	/**
	 * Recycles the previous thumbnails, works out how many cells fill the screen, and hands the
	 * building to a new task with a fresh generation number.
	 */
	public void fillPointsOfInterestList() {
		if (thumbs == null) {
			thumbs = new ArrayList<Bitmap>(pointsOfInterest.size());
		}
		else {
			for (Bitmap thumb : thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			thumbs.clear();
		}
		
		// Calculate how many cells should be shown in order to get 100% of the screen filled
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, metrics);
		// Example: density 1.5 makes a cell 215 * 1.5 = 322.5 px; on a 1280 px screen 1280 / 322.5
		// = 3.97, rounded up to 4 cells built before anything is shown.
		int firstCellsShown = (int) Math.ceil(metrics.widthPixels/cellWidth);
		
		// Any older task sees the changed code and stops, so two fills never add cells to the same
		// gallery.
		listFillerCode++;
		new PointOfInterestAdderTask(listFillerCode, firstCellsShown).execute();
	}
	
	/**
	 * Called from PointOfInterestAdderTask's worker thread. It inflates one gallery cell for the
	 * point at list position index, starts its thumbnail load and fills number, title, name and
	 * distance.
	 */
	private View createPointsOfInterestListCell(int index, PointOfInterest pointOfInterest) {
		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

		View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);
		if (view != null) {
			view.setTag(index);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The gallery's child 0 is the leading logo, so child index - 1 is the pager
					// page for this cell.
					int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1; // -1 because the logo
					// Center the gallery
					SelectorHorizontalScrollView selectorHorizontalScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
					selectorHorizontalScrollView.centerChild(pointsOfInterestLayout.indexOfChild(v));
					showPointOfInterest(currentIndex);
				}
			});
			
			ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
			TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
			TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
			TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
			TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
			
			ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterest.getId()+"", getActivity());
			if (imageNames.size() > 0) {
				String imageName = imageNames.get(0);
				new ThumbLoaderTask(photoImageView).execute(imageName);
			}
			
			numberTextView.setTypeface(fjallaTypeface);
			// Numbers start at 1. A point at (0,0) has its number made INVISIBLE, which keeps the
			// cell layout intact.
			numberTextView.setText(String.valueOf(index+1));
			if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
				numberTextView.setVisibility(View.INVISIBLE);
			}
			
			nameTextView.setTypeface(fjallaTypeface);
			nameTextView.setText(pointOfInterest.getPromoTitle().toUpperCase());
			
			categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
			categoryTextView.setText(pointOfInterest.getName());
			
			// Distance
			double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
			String preferencesName = getResources().getString(R.string.app_preferences); 
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			String distanceUnit = sharedPreferences.getString("distanceUnit", "km");
			if (distanceUnit.equals("miles")) {
				// Miles
				distance = distance/1.609;
				distanceUnit = getResources().getString(R.string.miles);
			}
			else {
				// Kilometers
				distanceUnit = getResources().getString(R.string.kilometers);
			}
			String distanceStr;
			// The 1000 limit is in the chosen unit, and at or above it no text is shown. Example:
			// 150.7 shows as "150" plus the unit (truncated), 2.5 km in miles shows as "1.55" plus
			// the unit. String.format uses the default locale, so the decimal separator can
			// differ.
			if (distance >= 1000) {
				distanceStr = "";
			}
			else {
				if (distance >= 100) {
					distanceStr = (int) distance + "";
				}
				else {
					distanceStr = String.format("%.2f", distance);
				}
				distanceStr += " " + distanceUnit;
			}
			
			distanceTextView.setTypeface(fjallaTypeface);
			distanceTextView.setText(distanceStr);
		}
		
		return view;
	}
	
	/**
	 * index is a gallery child index; the frame of the previously lit cell is unselected before
	 * the new one is selected and stored.
	 */
	public void highlightGalleryCell(int index) {
		// The image of the previous selected cell returns to normal
		if (selectedPointOfInterestIndex != -1) {
			View lastSelectedView = pointsOfInterestLayout.getChildAt(selectedPointOfInterestIndex);
			if (lastSelectedView != null) {
				lastSelectedView.findViewById(R.id.imageViewFrame).setSelected(false);
			}
		}
		
		View cellView = pointsOfInterestLayout.getChildAt(index);
		if (cellView != null) {
			cellView.findViewById(R.id.imageViewFrame).setSelected(true);
		}
		
		selectedPointOfInterestIndex = index;
	}
	
	/**
	 * Frames all points on the map only if at least one has both a non-zero latitude and a
	 * non-zero longitude. Every point's coordinates, zeros included, are passed to the map.
	 */
	private void centerPointsOfInterestOnMap() {
		boolean hasCoordinates = false;
		ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();
		
		for (PointOfInterest pointOfInterest: pointsOfInterest) {
			if (!hasCoordinates) {
				if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
					hasCoordinates = true;
				}
			}
			
			pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
		}
		
		if (hasCoordinates) {
			// Top margin: proportion of the map covered by the category selector
			float topProportion = (float) selectorScrollView.getHeight()/mapFragmentLayout.getHeight();
	
			googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0, true);
		}
	}
	
	/**
	 * index is a gallery child index; the pager page is index - 1 because of the leading logo.
	 */
	public void centerPointOfInterest(int index) {
		pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
			viewPager.setCurrentItem(index-1);
		}
	}
	
	/**
	 * index is a position in pointsOfInterest. With the pager open it moves gallery and pager (+1
	 * for the logo); otherwise it goes through the marker click by id.
	 */
	public void clickPointOfInterestIndexMapMarker(int index) {
		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
			centerPointOfInterest(index+1);
		}
		else {
			clickPointOfInterestMapMarker(pointsOfInterest.get(index).getId());
		}
	}
	
	/**
	 * Finds the first point with this id and clicks its map marker, closing the pager if it was
	 * open. If the map call throws, the gallery is centred on that point instead.
	 */
	public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		for (int i=0; i<pointsOfInterest.size(); i++) {
			if (pointOfInterestId == pointsOfInterest.get(i).getId()) {
				try {
					googleMapFragment.clickMarker(i);
					if (viewPagerLayout.getVisibility() == View.VISIBLE) {
						hideViewPager();
					}
				}
				catch (Exception e) {
					centerPointOfInterest(i+1); // +1 because of the leading logo
				}
				break;
			}
		}
	}
	
	/**
	 * index is a pager page. The page is set before the pager is shown, so the fade-in reveals the
	 * right page.
	 */
	public void showPointOfInterest(int index) {
		viewPager.setCurrentItem(index, true);
		
		if (viewPagerLayout.getVisibility() == View.GONE) {
			showViewPager();
		}
	}
	
	/**
	 * Fades the black overlay in over 300 ms and only then makes the pager visible. After that it
	 * shows the promo on the page behind the lit gallery cell, if one is lit.
	 */
	private void showViewPager() {
		final View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.9f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				viewPagerLayout.setVisibility(View.VISIBLE);
				
				if (selectedPointOfInterestIndex != -1) {
					try {
						PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
						// selectedPointOfInterestIndex is a gallery child index; minus 1 for the
						// logo gives the pager page.
						TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, selectedPointOfInterestIndex - 1);
						tabletPointOfInterestFragment.showPromo();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		blackLayout.startAnimation(alphaAnimation);
	}
	
	/**
	 * The pager disappears at once while the overlay fades out from 0.9 over 300 ms.
	 */
	public void hideViewPager() {
		viewPagerLayout.setVisibility(View.GONE);
		
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		blackLayout.startAnimation(alphaAnimation);
	}
	
	public void scrollListLeft() {
		pointsOfInterestScrollView.smoothScrollTo(0, 0);
	}
	
	/**
	 * Finds the page fragment of every point with this id, via instantiateItem, and moves that
	 * page's own inner pager to position.
	 */
	public void setViewPagerCurrentPosition(int position, int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
				tabletPointOfInterestFragment.setViewPagerCurrentItem(position);
			}
		}
	}
	
	/**
	 * Toggles the favourite button on the page of every point with this id; a failure is printed
	 * and the others are still processed.
	 */
	public void removeFavorite(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
				try {
					tabletPointOfInterestFragment.switchFavoriteButton();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Forwards to the page at the adapter's current index. If no category has been picked yet,
	 * viewPager is null and the resulting exception is caught and printed.
	 */
	public void startVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment pointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			pointOfInterestFragment.startVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void finishVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment pointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			pointOfInterestFragment.finishVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one TabletPointOfInterestFragment per point in pointsOfInterest. It also tracks the
	 * current page, so visit time and promos follow page changes.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements OnPageChangeListener {
		private final ViewPager mViewPager;
		/**
		 * Pager page that counts as current; getItem starts visit time and the promo only for a
		 * fragment built for this page.
		 */
		private int currentIndex;
		
		public PagerAdapter(ViewPager pager, int currentIndex) {
			super(getChildFragmentManager());
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// setCurrentItem runs before currentIndex is assigned; both use the same constructor
			// argument, so getItem sees the same value.
			mViewPager.setCurrentItem(currentIndex);
			this.currentIndex = currentIndex;
		}
		
		public int getCurrentIndex() {
			return currentIndex;
		}
		
		@Override
		public int getCount() {
			return pointsOfInterest.size();
		}

		@Override
		public Fragment getItem(int position) {
			final TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment.newInstance(pointsOfInterest.get(position).getId()+"", -1, -1);
			// A page built for the current position starts its visit time at once; its promo is
			// shown 500 ms later on the thread that called getItem.
			if (position == currentIndex) {
				tabletPointOfInterestFragment.startVisitTime();
				// Show the promo after a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						tabletPointOfInterestFragment.showPromo();
					}
				}, 500);
			}
			return tabletPointOfInterestFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page whenever the data set is
			// reported as changed.
			return POSITION_NONE;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the gallery and its lit cell in step with the pager: page p is gallery child p
			// + 1.
			centerPointOfInterest(position+1); // + 1 because of the leading logo
			
			// Updated first, so a page that instantiateItem creates for the old position does not
			// take the new page's promo in getItem.
			int previousIndex = currentIndex;
			currentIndex = position;
			
			// Finish visit time on the old pager position
			try {
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, previousIndex);
				tabletPointOfInterestFragment.finishVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Start visit time on the new pager position
			try {
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, position);
				tabletPointOfInterestFragment.startVisitTime();
				// While the pager is hidden, showViewPager shows the promo once the pager has faded in.
				if (viewPagerLayout.getVisibility() == View.VISIBLE) {
					tabletPointOfInterestFragment.showPromo();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads one gallery thumbnail: from the app's private file by that name if present, else
	 * downloaded at a size chosen by screen density. The result is set on the ImageView if that
	 * view still exists.
	 */
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
		private Bitmap bitmap;
		/**
		 * Weak, so a pending load does not keep a discarded cell in memory.
		 */
		private WeakReference<ImageView> imageViewReference;
		
		public ThumbLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				File filePath = getActivity().getFileStreamPath(params[0]);
				if (filePath.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath.toString());
				}
				else {
					String imageUrlStr = "http://" + getResources().getString(R.string.app_host) + "/images/points/";
					
					float screenDensity = getResources().getDisplayMetrics().density;
					
					// Density picks the image folder: below 1.5 uses 420x234, from 1.5 to below 2
					// uses 561x313, and 2 or more uses 625x349.
					if (screenDensity < 1.5f) {
						imageUrlStr += "420x234/";
					}
					else if (screenDensity >= 1.5f && screenDensity < 2f) {
						imageUrlStr += "561x313/";
					}
					else {
						imageUrlStr += "625x349/";
					}
					
					imageUrlStr += params[0];
					
					try {
						URL imageUrl = new URL(imageUrlStr);
						URLConnection connection = imageUrl.openConnection();
						connection.setConnectTimeout(12000);
						connection.connect();
						
						// Copies the download into a private file of the same name, so the next
						// load of this image reads it from disk.
						try (InputStream input = new BufferedInputStream(connection.getInputStream());
						     OutputStream output = getActivity().openFileOutput(params[0], Context.MODE_PRIVATE)) {
					        byte data[] = new byte[1024];
					        int count;
					        while ((count = input.read(data)) != -1) {
					            output.write(data, 0, count);
					        }
					        output.flush();
						}
				        
				        filePath = getActivity().getFileStreamPath(params[0]);
						if (filePath.exists()) {
							bitmap = BitmapFactory.decodeFile(filePath.toString());
						}
					}
					catch (Exception e) {
						// A failed download may leave a partial file that would later be decoded
						// as if cached, so it is deleted. The image is then decoded straight from
						// a new connection without caching.
						filePath = getActivity().getFileStreamPath(params[0]);
						if (filePath.exists()) {
							filePath.delete();
						}
						bitmap = BitmapFactory.decodeStream(new URL(imageUrlStr).openConnection().getInputStream());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (bitmap != null) {
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						View parentView = (View) imageView.getParent();
						// Stores the bitmap at its cell's gallery position so thumbs can recycle
						// it later; any exception here is printed and the image stays set.
						int index = pointsOfInterestLayout.indexOfChild(parentView);
						thumbs.add(index, bitmap);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds gallery cells on a worker thread and adds them on the UI thread: the first screenful
	 * at once behind a leading logo, then the rest one by one, then a trailing logo. Every step
	 * checks that its generation still matches listFillerCode.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
		private int taskListFillerCode;
		private int firstSetSize;
		private final ArrayList<PointOfInterest> taskPointsOfInterest;
		
		public PointOfInterestAdderTask(int taskListFillerCode, int firstSetSize) {
			this.taskListFillerCode = taskListFillerCode;
			// Works on its own copy, so later edits to pointsOfInterest do not change which points
			// this task builds.
			this.taskPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest);
			this.firstSetSize = firstSetSize;
			// The first batch cannot exceed the list. Example: 4 cells wanted for 2 points gives a
			// batch of 2.
			if (firstSetSize > pointsOfInterest.size()) {
				this.firstSetSize = pointsOfInterest.size();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			final ArrayList<View> firstCells = new ArrayList<View>();
			
			int i = 0;
			while (i < firstSetSize && taskListFillerCode == listFillerCode) {
				firstCells.add(createPointsOfInterestListCell(i, taskPointsOfInterest.get(i)));
				i++;
			}
			
			final Activity activity = getActivity();
			// Nothing is shown if a newer fill started or the fragment left its activity while the
			// first batch was built.
			if (taskListFillerCode == listFillerCode && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clearing here, in the same UI step that adds the new logo and cells,
						// replaces the old gallery in one go.
						pointsOfInterestLayout.removeAllViews();

						// The first logo
						if (pointsOfInterest.size() == 0) {
							ImageView logoImageView = new ImageView(getActivity());
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							ViewGroup.LayoutParams logoImageViewLayoutParams = new LayoutParams(getResources().getDisplayMetrics().widthPixels, LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						}
						
						else {
							// Half the screen minus half a 215 dp cell lets the first cell be
							// centred. Example: 1280 px wide at density 1.5 gives 640 - 322/2 =
							// 479 px.
							int logoWidth = getResources().getDisplayMetrics().widthPixels/2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics())/2;
							ImageView logoImageView = new ImageView(getActivity());
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							ViewGroup.LayoutParams logoImageViewLayoutParams = new LayoutParams(logoWidth, LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						}
						
						for (View cell : firstCells) {
							pointsOfInterestLayout.addView(cell);
						}
					}
				});
				
				for (int i1 = firstSetSize; i1 < taskPointsOfInterest.size() && taskListFillerCode == listFillerCode; i1++) {
					final View cell = createPointsOfInterestListCell(i1, taskPointsOfInterest.get(i1));
					
					// runOnUiThread from a worker thread posts in call order, so cells are added
					// in list order after the first batch.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pointsOfInterestLayout.addView(cell);
						}
					});
				}
				
				// The trailing logo has the same width as the leading one, so the last cell can
				// also be centred.
				if (taskListFillerCode == listFillerCode) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int logoWidth = getResources().getDisplayMetrics().widthPixels/2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics())/2;
							ImageView logoImageView = new ImageView(getActivity());
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							ViewGroup.LayoutParams logoImageViewLayoutParams = new LayoutParams(logoWidth, LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);
						}
					});
				}
			}
			
			return null;
		}
	}
}
