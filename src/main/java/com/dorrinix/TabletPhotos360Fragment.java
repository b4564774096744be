/*
 * Shows places that have 360 photos in three linked views: a strip of top-level categories, a map
 * with markers, and a horizontal list of place cells, with a pager of place pages drawn over them
 * under a dimmed layer. onCreate builds the category strip's data, and onCreateView builds the
 * strip and map and then clicks its child 1 after layout. Each category choice then refills the
 * shared pointsOfInterest list, the list cells, the map markers and a fresh pager. List child 0 is
 * a logo spacer, so place i sits at list child i + 1 and pager page i. listFillerCode is a
 * generation counter that stops stale background list fills.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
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

public class TabletPhotos360Fragment extends Fragment {
	
	private RelativeLayout mainLayout;
	private FrameLayout mapFragmentLayout;
	protected FrameLayout viewPagerLayout;

    private SelectorHorizontalScrollView pointsOfInterestScrollView;
	
	private SelectorHorizontalScrollView selectorScrollView;
	private LinearLayout pointsOfInterestLayout;
	
	protected GoogleMapFragment googleMapFragment;
	private ViewPager viewPager;
	
	private ArrayList<Category> subcategories;
	/**
	 * Current filtered places. The list cells, the map markers and the pager adapter's page count
	 * all read this field, so it is replaced before any of them is rebuilt.
	 */
	protected ArrayList<PointOfInterest> pointsOfInterest;
	/**
	 * Thumbnail bitmaps decoded for the current list. Each one is recycled when the list is
	 * refilled or the fragment is destroyed.
	 */
	private ArrayList<Bitmap> thumbs;
	
	/**
	 * Generation counter for list fills. Each new fill or onDestroy increments it, and a running
	 * PointOfInterestAdderTask keeps going only while its own code still equals this value. It is
	 * volatile so the background thread sees increments made on the main thread.
	 */
	private volatile int listFillerCode;
	
	/**
	 * Strip child index of the chosen category, or -1 for none. Strip children include spacer
	 * views, so this is not an index into subcategories.
	 */
	private int selectedSubcategoryIndex;
	/**
	 * Child index of the highlighted cell in pointsOfInterestLayout, counting the leading logo
	 * spacer, or -1 when no cell is highlighted.
	 */
	private int selectedPointOfInterestIndex;
	
	public static TabletPhotos360Fragment newInstance() {
		return new TabletPhotos360Fragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initializing variables
		listFillerCode = 0;
		// Starting at -1 lets the first selectSubcategory call pass its "index changed" check,
		// whichever child it gets.
		selectedSubcategoryIndex = -1;
		selectedPointOfInterestIndex = -1;
		
		getCategories();
		
		pointsOfInterest = new ArrayList<PointOfInterest>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_favorites, container, false);
		
		if (mainLayout != null) {
			View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
			
			mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMapFavorites);
			viewPagerLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutViewPager);
			
			selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategories);
			pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
			pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);
			
			mapFragmentLayout.post(new Runnable() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity) getActivity(), googleMapFragment));
					googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
					
					LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
					View childView = subcategoriesLayout.getChildAt(1);
					// With no category the strip is empty and there is nothing to click.
					if (childView != null) {
						childView.setSoundEffectsEnabled(false);
						childView.performClick();
						childView.setSoundEffectsEnabled(true);
					}
				}
			});
			
			// Configuring black layout
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
			// A 1 ms fade from 0 to 0 with fill-after leaves the dimming layer fully transparent
			// but still laid out, so later fades can start from alpha 0.
			alphaAnimation.setDuration(1);
			alphaAnimation.setFillAfter(true);
			blackLayout.startAnimation(alphaAnimation);

            // Setting activity to custom ScrollView
            pointsOfInterestScrollView.setMainActivity((MainActivity) getActivity());

			// Drawing pointer
			drawPointer();
			
			// Filling subcategories list
			fillSubcategoriesList();
			
			// Creating GoogleMapFragment
			googleMapFragment = GoogleMapFragment.newInstance();
			
			// The map goes into the child fragment manager inside mapFragmentLayout. The runnable
			// posted above runs after this method returns, and by then googleMapFragment has been
			// assigned.
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
			fragmentTransaction.commit();
			
			// Showing no favorites message
			if (subcategories.size() == 0) {
				TextView noFavoritesTextView = (TextView) mainLayout.findViewById(R.id.textViewNoFavorites);
				noFavoritesTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
				
				mainLayout.findViewById(R.id.relativeLayoutNoFavorites).setVisibility(View.VISIBLE);
			}
		}
		
		return mainLayout;
	}
	
	@Override
	public void onDestroy() {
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
	 * Keeps only the top-level categories (parent id "0") that own at least one place with 360
	 * photos. A place's category is lifted by one parent step only, so a place two levels down
	 * counts for its grandparent's child, not the top-level category. The scan runs backwards so
	 * each removal does not shift indices the loop has yet to visit.
	 */
	private void getCategories() {
		subcategories = CityContentManager.getCategoriesByParentId("0", getActivity());
		
		ArrayList<Integer> categoriesIdsForAdding = new ArrayList<>();
		ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(getActivity());
		
		for (PointOfInterest pointOfInterest : pointsOfInterest) {
			Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());
			if (category.getParentId() != 0) {
				category = CityContentManager.getCategoryById(String.valueOf(category.getParentId()), getActivity());
			}
			
			if (!categoriesIdsForAdding.contains(category.getId())) {
				categoriesIdsForAdding.add(category.getId());
			}
		}
		
		for (int i = subcategories.size() - 1; i >= 0; i--) {
			if (!categoriesIdsForAdding.contains(subcategories.get(i).getId())) {
				subcategories.remove(i);
			}
		}
	}
	
	/**
	 * Draws a filled triangle pointing down: the top edge spans the full width and the apex sits
	 * at the bottom centre. The width is rounded up to even so the apex x is an exact integer, for
	 * example 15 becomes 16 with the apex at 8.
	 */
	protected void drawPointer() {
		int arrowWidth = (int) getResources().getDimension(R.dimen.pointer_width);
		if (arrowWidth % 2 != 0) {
			arrowWidth++;
		}
		int arrowHeight = (int) getResources().getDimension(R.dimen.pointer_height);
		Bitmap bitmap = Bitmap.createBitmap(arrowWidth, arrowHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.now_color));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(0, 0);
		path.lineTo(arrowWidth / 2, arrowHeight);
		path.lineTo(arrowWidth, 0);
		path.lineTo(0, 0);
		path.close();

		canvas.drawPath(path, paint);
		
		ImageView pointerImageView = (ImageView) mainLayout.findViewById(R.id.imageViewPointer);
		
		pointerImageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Rebuilds the category strip. With more than one category the children are [spacer, All,
	 * cat0, cat1, …, spacer]. With exactly one they are [spacer, cat0, spacer]. With none the
	 * strip stays empty. Because of this layout, child 1 is always the default choice: "All" when
	 * there are several categories, or the only category otherwise.
	 */
	private void fillSubcategoriesList() {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		subcategoriesLayout.removeAllViews();
		
		// Getting typeface
		Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		
		// Getting 8dp
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, getResources().getDisplayMetrics());
		
		// Getting device dimensions
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		// Width and height
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		// Both specs are UNSPECIFIED so measure() returns each label's natural width, which the
		// spacers use.
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		
		// The "All" entry appears only when there is more than one category. Its click passes the
		// fixed child index 1.
		if (subcategories.size() > 1) {
			TextView allTextView = new TextView(getActivity());
			allTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			allTextView.setGravity(Gravity.CENTER_VERTICAL);
			allTextView.setPadding(padding, 0, padding, 0);
			allTextView.setTypeface(helveticaTypeface);
			allTextView.setText(getResources().getString(R.string.all));
			allTextView.setTextColor(Color.WHITE);
			allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
			allTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectSubcategory(1);
				}
			});
			
			allTextView.measure(widthMeasureSpec, heightMeasureSpec);
			
			// A spacer as wide as half the screen minus half the label lets the first label scroll
			// to the screen centre. For example, on a 1280 px screen with an 80 px label the
			// spacer is 640 − 40 = 600 px.
			int spaceWidth = displayMetrics.widthPixels / 2 - allTextView.getMeasuredWidth() / 2;
			ImageView space = new ImageView(getActivity());
			space.setLayoutParams(new LayoutParams(spaceWidth, 1));
			
			subcategoriesLayout.addView(space);
			subcategoriesLayout.addView(allTextView);
		}
		
		for (Category subcategory : subcategories) {
			TextView subcategoryTextView = new TextView(getActivity());
			subcategoryTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			subcategoryTextView.setGravity(Gravity.CENTER_VERTICAL);
			subcategoryTextView.setPadding(padding, 0, padding, 0);
			subcategoryTextView.setTypeface(helveticaTypeface);
			subcategoryTextView.setText(subcategory.getName());
			subcategoryTextView.setTextColor(Color.DKGRAY);
			subcategoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
			subcategoryTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LinearLayout parentLayout = (LinearLayout) v.getParent();
					if (parentLayout != null) {
						int viewIndex = parentLayout.indexOfChild(v);
	
						selectSubcategory(viewIndex);
					}
				}
			});
			
			subcategoriesLayout.addView(subcategoryTextView);
		}
		
		// Adding spaces on both sides of TextViews
		if (subcategories.size() == 1) {
			// With one category there is no leading spacer from the "All" branch, so one is
			// inserted at position 0 here, sized from the single label.
			TextView firstTextView = (TextView) subcategoriesLayout.getChildAt(0);
			if (firstTextView != null) {
				firstTextView.measure(widthMeasureSpec, heightMeasureSpec);

				int spaceWidth = displayMetrics.widthPixels / 2 - firstTextView.getMeasuredWidth() / 2;
				ImageView space = new ImageView(getActivity());
				space.setLayoutParams(new LayoutParams(spaceWidth, 1));
				
				subcategoriesLayout.addView(space, 0);
			}
		}
		
		// The last child is always a label when the strip is non-empty, so the cast holds. With no
		// categories, getChildAt(-1) returns null and no trailing spacer is added.
		TextView lastTextView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount() - 1);
		if (lastTextView != null) {
			lastTextView.measure(widthMeasureSpec, heightMeasureSpec);
			
			int spaceWidth = displayMetrics.widthPixels / 2 - lastTextView.getMeasuredWidth() / 2;
			ImageView space = new ImageView(getActivity());
			space.setLayoutParams(new LayoutParams(spaceWidth, 1));
			
			subcategoriesLayout.addView(space);
		}
	}
	
	/**
	 * Repeated clicks on the current category do nothing. Otherwise the steps run in order: close
	 * and discard the old pager, scroll the list to its start, centre and highlight the strip
	 * entry, refill places, list and map, and only then build a new pager. The order matters
	 * because the new adapter's count reads the refilled pointsOfInterest.
	 */
	private void selectSubcategory(int subcategoryIndex) {
		if (selectedSubcategoryIndex != subcategoryIndex) {
			selectedPointOfInterestIndex = -1;

			if (viewPagerLayout.getVisibility() == View.VISIBLE) {
				hideViewPager();
			}
			
			// Removing pages from viewPager
			viewPagerLayout.removeAllViews();
			
			scrollListLeft();
			
			selectedSubcategoryIndex = subcategoryIndex;
			
			selectorScrollView.centerChild(subcategoryIndex);
			
			highlightTextAtPosition(subcategoryIndex);
			
			filterPointsOfInterest(subcategoryIndex);
			
			// FragmentStatePagerAdapter attaches its page fragments to the container by view id,
			// so the pager needs an id before an adapter is set.
			viewPager = new ViewPager(getActivity());
			viewPager.setId(123454321);
			viewPager.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			
			@SuppressWarnings("unused")
			PagerAdapter pagerAdapter = new PagerAdapter(viewPager, 0);
			
			viewPagerLayout.addView(viewPager);
		}
	}
	
	/**
	 * Only TextView children are recoloured, which skips the spacer ImageViews. The chosen label
	 * becomes white and every other label grey, including the one that started dark grey.
	 */
	private void highlightTextAtPosition(int textViewIndex) {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		
		for (int i = 0; i < subcategoriesLayout.getChildCount(); i++) {
			if (subcategoriesLayout.getChildAt(i) instanceof TextView) {
				int color = Color.GRAY;
				
				if (i == textViewIndex) {
					color = Color.WHITE;
				}
				
				TextView textView = (TextView) subcategoriesLayout.getChildAt(i);
				assert textView != null;
				textView.setTextColor(color);
			}
		}
	}
	
	private void filterPointsOfInterest(int childIndex) {
		if (pointsOfInterest != null) {
			pointsOfInterest.clear();
		}
		
		// Turns a strip child index into a place list. With several categories, child 1 is "All"
		// and child k ≥ 2 maps to subcategories[k − 2]. With one category, child 1 maps to
		// subcategories[0].
		if (subcategories.size() > 1 && childIndex == 1) {
			// Get all points of interest with 360 photos
			pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(getActivity());
			
			// Order points of interest by distance
			pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
		}
		else {
			Category category;
			
			if (subcategories.size() > 1) {
				// For example, with several categories the first real category is child 2, which
				// gives get(0).
				category = subcategories.get(childIndex - 2);
			}
			else {
				category = subcategories.get(childIndex - 1);
			}
			
			// Get points of interest that belong to selected category
			pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(category.getId()), getActivity());

            // Adding points of interest from subcategories
            ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), getActivity());
            // Adds places from direct child categories only, one level down. This local list
            // shadows the subcategories field inside this branch.
            for (Category subcategory : subcategories) {
                pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(subcategory.getId()), getActivity()));
            }
			
			// Order list
			if (category.getPointsOrder() == 0) {
				// A pointsOfInterest value of 0 orders by distance, 1 alphabetically and 2 by
				// position. Any other value keeps the database order.
				pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
			}
			else if (category.getPointsOrder() == 1) {
				pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestAlphabetically(pointsOfInterest);
			}
			else if (category.getPointsOrder() == 2) {
				pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByPosition(pointsOfInterest);
			}
		}
		
		// Fill list with points of interest
		fillPointsOfInterestList();
		
		// Set map markers
		googleMapFragment.setMapMarkers(pointsOfInterest);
		
		// Centering points of interest on map
		centerPointsOfInterestOnMap();
	}
	
	/**
	 * Recycles the old thumbnails, then starts a new background fill that supersedes any fill
	 * still running. The first batch holds as many cells as fit across the screen. For example, a
	 * 1280 px screen with 215 dp = 215 px cells gives ceil(1280 / 215) = ceil(5.95) = 6.
	 */
	public void fillPointsOfInterestList() {
		if (thumbs == null) {
			thumbs = new ArrayList<>(pointsOfInterest.size());
		}
		else {
			for (Bitmap thumb : thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			
			thumbs.clear();
		}
		
		// Getting device screen resolution
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		int cellWidthDp = 215;
		float cellWidthPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellWidthDp, displayMetrics);
		int firstCellsShown = (int) Math.ceil((float) displayMetrics.widthPixels / cellWidthPixels);
		
		// Incrementing before the task starts makes any earlier task see a code mismatch and stop
		// adding cells.
		listFillerCode++;
		PointOfInterestAdderTask pointOfInterestAdderTask = new PointOfInterestAdderTask(listFillerCode, firstCellsShown);
		pointOfInterestAdderTask.execute();
	}
	
	/**
	 * Builds one list cell for place number index, which starts at 0. It is called from
	 * PointOfInterestAdderTask.doInBackground. The thumbnail loads asynchronously and is not set
	 * when this method returns.
	 */
	private View createPointsOfInterestListCell(int index, PointOfInterest pointOfInterest) {
		// Getting typeface
		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
		
		View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);
		
		if (view != null) {
			view.setTag(index);
			
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Subtracting 1 for the leading logo spacer gives the pager position, while
					// the scroll view centres on the raw child index.
					int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1;

                    // Centering scrollview
                    SelectorHorizontalScrollView selectorHorizontalScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
                    selectorHorizontalScrollView.centerChild(pointsOfInterestLayout.indexOfChild(v));
					
					// Showing PointOfInterest
					showPointOfInterest(currentIndex);
				}
			});
			
			ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
			
			TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
			TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
			TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
			TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
			
			// Getting images
			ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId("" + pointOfInterest.getId(), getActivity());
			
			// Loading thumbnail of the first image
			if (imageNames.size() > 0) {
				// Only the place's first image is used as the thumbnail.
				String imageName = imageNames.get(0);
				
				ThumbLoaderTask thumbLoaderTask = new ThumbLoaderTask(photoImageView);
				thumbLoaderTask.execute(imageName);
			}
			
			// Setting point of interest number
			numberTextView.setTypeface(fjallaTypeface);
			// The displayed number is 1-based, and it matches the map marker numbering used
			// elsewhere in this class.
			numberTextView.setText(String.valueOf(index + 1));
			// A place with both coordinates exactly 0 has no map position, so its number is
			// hidden. INVISIBLE keeps the space, so the cell layout does not shift.
			if (pointOfInterest.getLatitude() == 0F && pointOfInterest.getLongitude() == 0F) {
				numberTextView.setVisibility(View.INVISIBLE);
			}
			
			// Setting point of interest name
			nameTextView.setTypeface(fjallaTypeface);
			nameTextView.setText(pointOfInterest.getName().toUpperCase());
			
			// Setting point of interest category
			categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
			categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), getActivity()));
			
			// Getting distance
			double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
			
			// Getting preferences
			String preferencesName = getResources().getString(R.string.app_preferences);
			SharedPreferences preferences = getActivity().getSharedPreferences(preferencesName, Activity.MODE_PRIVATE);
			
			// Any stored unit other than "miles", including a missing one, is shown in kilometres.
			String distanceUnit = preferences.getString("distanceUnit", "km");
			if (distanceUnit.equals("miles")) {
				distance = distance / 1.609;
				distanceUnit = getResources().getString(R.string.miles);
			}
			else {
				distanceUnit = getResources().getString(R.string.kilometers);
			}
			
			String distanceString;
			// The threshold applies after unit conversion. At 1000 units or more the distance text
			// is left empty, with no unit either.
			if (distance >= 1000) {
				distanceString = "";
			}
			else {
				// From 100 upward the distance is truncated to an integer, for example 250.7 gives
				// "250 km". Below 100 it keeps two decimals, for example 3.14159 gives "3.14 km",
				// using the default locale's decimal separator.
				if (distance >= 100) {
					distanceString = "" + (int) distance;
				}
				else {
					distanceString = String.format("%.2f", distance);
				}

				distanceString += " " + distanceUnit;
			}
			
			distanceTextView.setTypeface(fjallaTypeface);
			distanceTextView.setText(distanceString);
		}
		
		return view;
	}
	
	/**
	 * Index is a child index in pointsOfInterestLayout, counting the logo spacer. The previous
	 * cell's frame is unselected before the new one is selected, so at most one frame shows as
	 * selected.
	 */
	public void highlightGalleryCell(int index) {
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
	 * Centres the map only if at least one place has both a non-zero latitude and a non-zero
	 * longitude. Every place's coordinates are still passed, including zero ones.
	 */
	private void centerPointsOfInterestOnMap() {
		boolean hasCoordinates = false;
		
		ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<>();
		
		for (PointOfInterest pointOfInterest : pointsOfInterest) {
			if (!hasCoordinates && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
				hasCoordinates = true;
			}
			
			pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
		}
		
		if (hasCoordinates) {
			// The strip's share of the map height becomes the top margin. For example, an 80 px
			// strip over an 800 px map gives 0.1.
			float topProportion = (float) selectorScrollView.getHeight() / (float) mapFragmentLayout.getHeight();
            googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0F, true);
		}
	}
	
	/**
	 * Index is a list child index. The pager page is index − 1 because of the leading logo spacer,
	 * and the pager only moves when it is on screen.
	 */
	public void centerPointOfInterest(int index) {
		pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
		
		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
			viewPager.setCurrentItem(index - 1);
		}
	}
	
	/**
	 * Index is a place position. While the pager is open the list and pager follow it, at child
	 * index + 1. Otherwise the matching marker is clicked by place id.
	 */
	public void clickPointOfInterestIndexMapMarker(int index) {
		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
			centerPointOfInterest(index + 1);
		}
		else {
			clickPointOfInterestMapMarker(pointsOfInterest.get(index).getId());
		}
	}
	
	/**
	 * Uses the first place whose id matches. If clicking the marker throws, the list is centred on
	 * that place instead, at child i + 1.
	 */
	public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointOfInterestId == pointsOfInterest.get(i).getId()) {
				try {
					googleMapFragment.clickMarker(i);
					
					if (viewPagerLayout.getVisibility() == View.VISIBLE) {
						hideViewPager();
					}
				}
				catch (Exception e) {
					centerPointOfInterest(i + 1);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Index is a pager position. The pager is shown only when it is GONE, and it becomes visible
	 * once the dimming fade ends.
	 */
	public void showPointOfInterest(int index) {
		viewPager.setCurrentItem(index, true);
		
		if (viewPagerLayout.getVisibility() == View.GONE) {
			showViewPager();
		}
	}
	
	private void showViewPager() {
		final View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		
		// The layer fades to 0.9 alpha over 300 ms, and fill-after keeps it dimmed after the
		// animation.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.9F);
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
				// The pager appears only after the dimming fade completes, not at its start.
				viewPagerLayout.setVisibility(View.VISIBLE);
			}
		});
		blackLayout.startAnimation(alphaAnimation);
	}
	
	/**
	 * The pager is hidden at once, before the 300 ms fade of the dimming layer back to transparent
	 * begins.
	 */
	public void hideViewPager() {
		viewPagerLayout.setVisibility(View.GONE);
		
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.9F, 0);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		blackLayout.startAnimation(alphaAnimation);
	}
	
	public void scrollListLeft() {
		pointsOfInterestScrollView.smoothScrollTo(0, 0);
	}
	
	/**
	 * Forwards position to the page of the place with this id. instantiateItem returns that page's
	 * existing fragment, or creates one through getItem. Every matching position is visited.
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
	 * Any exception from reaching the page is caught and logged, so a failed update leaves the
	 * list unchanged.
	 */
	public void removeFavorite(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				// The list holds the places with 360 photos, so the place stays and its page's star turns off
				try {
					((TabletPointOfInterestFragment) viewPager.getAdapter().instantiateItem(viewPager, i)).switchFavoriteButton();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Acts on the page at the adapter's currentIndex. Before any category is chosen viewPager is
	 * null, and that exception is caught and logged here.
	 */
	public void startVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.startVisitTime();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors startVisitTime for the page at the adapter's currentIndex, with the same
	 * catch-and-log behaviour.
	 */
	public void finishVisitTime() {
		try {
			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.finishVisitTime();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves one TabletPointOfInterestFragment per entry of pointsOfInterest and tracks which page
	 * is current. This lets visit-time tracking stop on the page being left and start on the new
	 * one.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener 
	{
		private final ViewPager mViewPager;
		
	    /**
	     * Position of the page whose visit time is running. It is updated only at the end of
	     * onPageSelected.
	     */
	    private int currentIndex;
		
		public PagerAdapter(ViewPager pager, int currentIndex) {
			super(getChildFragmentManager());
			
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			
			// The argument is applied to the pager before this.currentIndex is assigned.
			mViewPager.setCurrentItem(currentIndex);
			this.currentIndex = currentIndex;
		}
		
		public int getCurrentIndex() {
		  return this.currentIndex;
		}
		
		@Override
		public int getCount() {
			// Reads the shared field at call time, so the count follows whatever list
			// selectSubcategory last filled.
			return pointsOfInterest.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment.newInstance("" + pointsOfInterest.get(position).getId(), -1, -1);
			
			// Starting visit time in current page
			if (position == this.currentIndex) {
				// A page created at the current position starts its visit time when it is built,
				// because onPageSelected does not fire for the initial page.
				tabletPointOfInterestFragment.startVisitTime();
			}
			
			return tabletPointOfInterestFragment;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed on a data-set change, so
			// it recreates every page.
			return POSITION_NONE;
		}
		
		public void onPageScrollStateChanged(int state) {
			
		}
		
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		/**
		 * The list child for a page is position + 1. Visit time is finished on the old page while
		 * currentIndex still points at it, then started on the new page. Only after that does
		 * currentIndex move, so the two steps must keep this order.
		 */
		public void onPageSelected(int position) {
			centerPointOfInterest(position + 1);

            // Finishing visit time
            try {
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, this.currentIndex);
                tabletPointOfInterestFragment.finishVisitTime();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Starting visit time
            try {
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, position);
                tabletPointOfInterestFragment.startVisitTime();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.currentIndex = position;
		}
	}
	
	/**
	 * Loads one cell thumbnail off the main thread, then sets it on the main thread if the
	 * ImageView still exists. The weak reference keeps a pending task from holding a discarded
	 * cell in memory.
	 */
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
		private final WeakReference<ImageView> imageViewReference;
		private Bitmap bitmap;
		
		public ThumbLoaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<>(imageView);
		}
		
		/**
		 * Tries the app's private file with this image name first. If the file is absent, it
		 * downloads the image, stores it under that name and decodes the stored copy. If the
		 * download or save throws, the partial file is deleted and the image is decoded straight
		 * from a new connection without caching. Any failure leaves bitmap null.
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Trying to get photo from disk
				File filePath = getActivity().getFileStreamPath(params[0]);
				if (filePath.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath.toString());
				}
				else {
					String imageUrl = "http://" + getResources().getString(R.string.app_host) + "/images/points/"; // Downloading photo

					float screenDensity = getResources().getDisplayMetrics().density;
					// The server path picks an image size from screen density: below 1.5 gives
					// 420x234, 1.5 up to 2.0 gives 561x313, and 2.0 or more gives 625x349. For
					// example, a density of 1.33 takes the first.
					if (screenDensity < 1.5F) {
						imageUrl += "420x234/";
					}
					else if (screenDensity >= 1.5F && screenDensity < 2.0F) {
						imageUrl += "561x313/";
					}
					else {
						imageUrl += "625x349/";
					}
					
					imageUrl += params[0];
					
					try {
						URL url = new URL(imageUrl);
						URLConnection connection = url.openConnection();
						// The connect timeout is 12 000 ms. No read timeout is set here.
						connection.setConnectTimeout(3 * 4000);
						connection.connect();
						
						try (InputStream input = new BufferedInputStream(connection.getInputStream());
						     OutputStream output = getActivity().openFileOutput(params[0], Context.MODE_PRIVATE)) {
						
							// Copies the stream in 1 KB chunks until read() returns -1. The
							// try-with-resources block closes both streams before the saved file
							// is decoded.
							byte[] buffer = new byte[1024];
							int bufferSize;
							while ((bufferSize = input.read(buffer)) != -1) {
								output.write(buffer, 0, bufferSize);
							}
						
							output.flush();
						}
						
						File savedFilePath = getActivity().getFileStreamPath(params[0]);
						if (savedFilePath.exists()) {
							bitmap = BitmapFactory.decodeFile(savedFilePath.toString());
						}
					}
					catch (Exception e) {
						// Removes any partly written file so a later load does not decode a
						// truncated copy from disk.
						File file = getActivity().getFileStreamPath(params[0]);
						if (file.exists()) {
							file.delete();
						}
						
						bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			try {
				if (bitmap != null) {
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						
						View parentView = (View) imageView.getParent();
						int index = pointsOfInterestLayout.indexOfChild(parentView);
						
						// Records the bitmap at the cell's child index so it is recycled on the
						// next refill. Any exception here is caught and logged.
						thumbs.add(index, bitmap);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds list cells in the background and adds them on the main thread in three stages: a
	 * leading logo spacer plus the first screenful of cells, then the remaining cells one at a
	 * time, then a trailing logo spacer. Work stops once listFillerCode no longer matches this
	 * task's code.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
		private int taskListFillerCode;
		private int firstSetSize;
		/**
		 * A copy taken at construction, so a later refill of the shared list cannot change what
		 * this task iterates.
		 */
		private final ArrayList<PointOfInterest> taskPointsOfInterest;
		
		public PointOfInterestAdderTask(int taskListFillerCode, int firstSetSize) {
			this.taskListFillerCode = taskListFillerCode;
			this.taskPointsOfInterest = new ArrayList<>(pointsOfInterest);
			this.firstSetSize = firstSetSize;
			
			// The first batch is capped at the list size. For example, 6 visible slots with 4
			// places gives 4.
			if (firstSetSize > pointsOfInterest.size()) {
				this.firstSetSize = pointsOfInterest.size();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			final ArrayList<View> firstCells = new ArrayList<>();
			
			// Cells are built before anything is removed from the layout, so the old list stays on
			// screen until the first batch is ready.
			for (int i = 0; i < firstSetSize && taskListFillerCode == listFillerCode; i++) {
				firstCells.add(createPointsOfInterestListCell(i, taskPointsOfInterest.get(i)));
			}
			
			if (taskListFillerCode == listFillerCode) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The old cells are cleared only here, in the same main-thread step that
						// adds the new first batch.
						pointsOfInterestLayout.removeAllViews();
						
						// With no places, the logo spans the full screen width as a placeholder.
						if (pointsOfInterest.size() == 0) {
							ImageView logoImageView = new ImageView(getActivity());
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							
							LayoutParams logoImageViewLayoutParams = new LayoutParams(getResources().getDisplayMetrics().widthPixels, LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
							
							pointsOfInterestLayout.addView(logoImageView);
						}
						else {
							// Half the screen minus half a 215 dp cell lets the first cell scroll
							// to the screen centre. For example, 1280 px wide at density 1 gives
							// 640 − 107 = 533 px.
							int logoWidth = (getResources().getDisplayMetrics().widthPixels / 2) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215F, getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(getActivity());
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							
							LayoutParams logoImageViewLayoutParams = new LayoutParams(logoWidth, LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
							
							pointsOfInterestLayout.addView(logoImageView);
						}
						
						for (View cell : firstCells) {
							pointsOfInterestLayout.addView(cell);
						}
					}
				});
				
				// Each remaining cell is built here and posted separately, so cells appear one by
				// one after the first batch.
				for (int i = firstSetSize; i < taskPointsOfInterest.size() && taskListFillerCode == listFillerCode; i++) {
					final View cell = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
					
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pointsOfInterestLayout.addView(cell);
						}
					});
				}
				
				// The trailing spacer is added only if the task is still current. It mirrors the
				// leading spacer so the last cell can also be centred.
				if (taskListFillerCode == listFillerCode) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							int logoWidth = (getResources().getDisplayMetrics().widthPixels / 2) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215F, getResources().getDisplayMetrics()) / 2;
							ImageView logoImageView = new ImageView(getActivity());
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							
							LayoutParams logoImageViewLayoutParams = new LayoutParams(logoWidth, LayoutParams.WRAP_CONTENT);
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
