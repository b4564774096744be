/*
 * Shows the user's favourite points of interest on a tablet screen in four parts: a strip of
 * category labels, a horizontally scrolling row of cards, a map with markers, and a detail pager
 * that fades in over a dimmed overlay. Choosing a label filters the favourites, orders them by
 * distance, rebuilds the card row in a background task, resets the map markers and creates a fresh
 * pager whose pages are detail fragments. Markers, cards and pager pages all read one list,
 * pointsOfInterest. Each card sits one child later than its list index because a spacer image
 * leads the row. A counter that is bumped on each rebuild and on destroy lets a running
 * card-building task see that it is stale and stop.
 */
package com.dorrinix;

import android.app.Activity;
import android.content.Context;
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

public class TabletFavoritesFragment extends Fragment{
	protected GoogleMapFragment googleMapFragment;
	protected FrameLayout viewPagerLayout;
	private RelativeLayout mainLayout;
	
	/**
	 * Generation number of the card row. Each rebuild takes a new value, and
	 * PointOfInterestAdderTask compares its own copy against this field from a background thread,
	 * which is why the field is volatile.
	 */
	private volatile int listFillerCode;
	private ViewPager viewPager;
	private FrameLayout mapFragmentLayout;
	/**
	 * Favourites of the selected label, ordered by distance. Pager page i, map marker i and card
	 * child i + 1 all refer to element i.
	 */
	protected ArrayList<PointOfInterest> pointsOfInterest;
	private ArrayList<Category> subcategories;
	private SelectorHorizontalScrollView selectorScrollView;
	
	/**
	 * Child index in the label row, not an index into subcategories. Child 1 is "All" and child k
	 * >= 2 is subcategories.get(k - 2). The value -1 means nothing is selected yet, so the first
	 * click always counts as a change.
	 */
	private int selectedSubcategoryIndex;
	/**
	 * Child index in the card row of the highlighted card, which is list index + 1. The value -1
	 * means no card is highlighted.
	 */
	private int selectedPointOfInterestIndex;
	
	private LinearLayout pointsOfInterestLayout;
	private SelectorHorizontalScrollView pointsOfInterestScrollView;
	/**
	 * Bitmaps delivered by ThumbLoaderTask for the current cards. They are recycled when the row
	 * is rebuilt and when the fragment is destroyed.
	 */
	private ArrayList<Bitmap> thumbs;
	
	public static TabletFavoritesFragment newInstance() {
		return new TabletFavoritesFragment();
    }
	
	public TabletFavoritesFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listFillerCode = 0;
		selectedSubcategoryIndex = -1;
		selectedPointOfInterestIndex = -1;
		// Runs before any view exists, because fillSubcategoriesList in onCreateView builds one
		// label per entry left in subcategories.
		getFavoritesCategories();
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
    		// Deferred until after layout. By the time it runs, googleMapFragment has been
    		// assigned further down this method. The runnable clicks child 1, the "All" label, so
    		// the screen opens with every favourite shown, and it mutes the click sound for that
    		// synthetic tap only.
    		mapFragmentLayout.post(new Runnable() {
	        	@Override
	        	public void run() {
	        		googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity) getActivity(), googleMapFragment));
	        		googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
	    	    	LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
	    	    	View childView = subcategoriesLayout.getChildAt(1);
	    	    	assert childView != null;
	    	    	childView.setSoundEffectsEnabled(false);
	    	    	childView.performClick();
	    	    	childView.setSoundEffectsEnabled(true);
	        	}
	        });
    		// A 0-to-0 alpha with fillAfter hides the black overlay at once while leaving it in
    		// the layout, so showViewPager can later fade it in.
    		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
    		alphaAnimation.setDuration(1);
	  	    alphaAnimation.setFillAfter(true);
	  	    blackLayout.startAnimation(alphaAnimation);
	  	    pointsOfInterestScrollView.setMainActivity((MainActivity) getActivity());
	  	    drawPointer();
    		fillSubcategoriesList();
    		googleMapFragment = GoogleMapFragment.newInstance();
    		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
 		   	fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
 		   	fragmentTransaction.commit();
 		   	
 		   	// When no top-level category has a favourite, the no-favourites panel is shown. The
 		   	// rest of the screen is still built behind it.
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
    	// Bumping the generation makes a running PointOfInterestAdderTask stop at its next check,
    	// before it posts more cards to a dead layout.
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
    
    private void getFavoritesCategories() {
    	// Keeps only the top-level categories (parent id "0") that hold at least one favourite,
    	// either directly or through a child category.
    	subcategories = CityContentManager.getCategoriesByParentId("0", getActivity());
		ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();
		ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
		for (String favoriteId : favoritesIds) {
			// A favourite's category is lifted one level only. A category with a non-zero parent
			// is replaced by that parent, and a third level is not climbed further.
			Category category = CityContentManager.getCategoryById(String.valueOf(CityContentManager.getPointOfInterestById(favoriteId, getActivity()).getCategoryId()), getActivity());
			if (category.getParentId() != 0) {
				category = CityContentManager.getCategoryById(String.valueOf(category.getParentId()), getActivity());
			}
			if (!categoriesIdsForAdding.contains(category.getId())) {
				categoriesIdsForAdding.add(category.getId());
			}
		}
		// Walks backwards so that removing entry i does not shift the entries still to be checked.
		for (int i = subcategories.size() - 1; i >= 0; i--) {
			if (!categoriesIdsForAdding.contains(subcategories.get(i).getId())) {
				subcategories.remove(i);
			}
		}
	}
    
    protected void drawPointer() {
    	// The width is rounded up to an even number so the apex at width / 2 lands on a whole
    	// pixel. For example, 25 becomes 26 and the apex is at 13.
    	int arrowWidth = (int)(getResources().getDimension(R.dimen.pointer_width));
		if (arrowWidth % 2 != 0) {
			++arrowWidth;
		}
		int arrowHeight = (int)(getResources().getDimension(R.dimen.pointer_height));
		Bitmap bitmap = Bitmap.createBitmap(arrowWidth, arrowHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.now_color));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		// A filled triangle pointing down: the top edge runs from (0,0) to (width,0) and the tip
		// is at (width/2, height).
		path.moveTo(0, 0);
		path.lineTo(arrowWidth / 2, arrowHeight);
		path.lineTo(arrowWidth, 0);
		path.lineTo(0, 0);
		path.close();
		canvas.drawPath(path, paint);
		ImageView pointerImageView = (ImageView) mainLayout.findViewById(R.id.imageViewPointer);
		pointerImageView.setImageBitmap(bitmap);
	}
    
    private void fillSubcategoriesList() {
    	LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		subcategoriesLayout.removeAllViews();
		Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		TextView allTextView = new TextView(getActivity());
		allTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		allTextView.setGravity(Gravity.CENTER_VERTICAL);
		allTextView.setPadding(padding, 0, padding, 0);
		allTextView.setTypeface(helveticaTypeface);
		allTextView.setText(getResources().getString(R.string.all));
		allTextView.setTextColor(Color.WHITE);
		allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		allTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSubcategory(1);
			}
		});
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// The specs are UNSPECIFIED, so a label measures to its natural text width, which is used
		// below to size the spacers.
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
        allTextView.measure(widthMeasureSpec, heightMeasureSpec);
        // The leading spacer is half the screen minus half the "All" label. On a 1280 px screen
        // with a 60 px label it is 640 - 30 = 610 px, so the row can scroll the first label to the
        // centre.
        int spaceWidth = displayMetrics.widthPixels / 2 - allTextView.getMeasuredWidth() / 2;
        ImageView space = new ImageView(getActivity());
        space.setLayoutParams(new ViewGroup.LayoutParams(spaceWidth, 1));
        // The order fixes the child indices used everywhere else: spacer at 0, "All" at 1,
        // categories from 2, and the trailing spacer last.
        subcategoriesLayout.addView(space);
		subcategoriesLayout.addView(allTextView);
		for (Category subcategory : subcategories) {
			TextView subcategoryTextView = new TextView(getActivity());
			subcategoryTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			subcategoryTextView.setGravity(Gravity.CENTER_VERTICAL);
			subcategoryTextView.setPadding(padding, 0, padding, 0);
			subcategoryTextView.setTypeface(helveticaTypeface);
			subcategoryTextView.setText(subcategory.getName());
			subcategoryTextView.setTextColor(Color.DKGRAY);
			subcategoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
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
		// Sizes the trailing spacer the same way as the leading one, from the last label, which is
		// "All" when subcategories is empty, so the last label can also be centred.
		TextView lastTextView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount() - 1);
		assert lastTextView != null;
		lastTextView.measure(widthMeasureSpec, heightMeasureSpec);
		spaceWidth = displayMetrics.widthPixels / 2 - lastTextView.getMeasuredWidth() / 2;
        space = new ImageView(getActivity());
        space.setLayoutParams(new ViewGroup.LayoutParams(spaceWidth, 1));
        subcategoriesLayout.addView(space);
    }
    
    private void selectSubcategory(int subcategoryIndex) {
    	// Re-clicking the selected label does nothing, so the current pager, list and map stay as
    	// they are.
    	if (selectedSubcategoryIndex != subcategoryIndex) {
    		selectedPointOfInterestIndex = -1;
    		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
           		hideViewPager();
           	}
           	// The old pager is thrown away and a new one is built after filtering, because its
           	// adapter reads pointsOfInterest and its pages were made for the previous list.
           	viewPagerLayout.removeAllViews();
           	scrollListLeft();
           	selectedSubcategoryIndex = subcategoryIndex;
           	selectorScrollView.centerChild(subcategoryIndex);
            highlightTextAtPosition(subcategoryIndex);
            filterPointsOfInterest(subcategoryIndex);
            viewPager = new ViewPager(getActivity());
            viewPager.setId(123454321);
            viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The adapter's constructor attaches itself to the pager as adapter and page listener
            // and moves to page 0. The pager is later reached through viewPager.getAdapter(), so
            // this reference need not be kept.
            new PagerAdapter(viewPager, 0);
            viewPagerLayout.addView(viewPager);
    	}
    }
    
    private void highlightTextAtPosition(int textViewIndex) {
    	LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		for (int i = 0; i < subcategoriesLayout.getChildCount(); i++) {
			// The spacers are ImageViews and fail this test, so only labels are recoloured: white
			// for the given child, gray for the rest.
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
    	// Child 1 is "All": every favourite is taken in stored order before the distance sort.
    	if (childIndex == 1) {
    		pointsOfInterest = new ArrayList<PointOfInterest>();
			ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
			for (String favoriteId : favoritesIds) {
				pointsOfInterest.add(CityContentManager.getPointOfInterestById(favoriteId, getActivity()));
			}
		}
		else {
			ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
			for (String favoriteId : favoritesIds) {
				PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(favoriteId, getActivity());
				// Child k maps to subcategories.get(k - 2). A favourite matches when its own
				// category is the selected one or when its category's parent is.
				if (pointOfInterest.getCategoryId() == subcategories.get(childIndex - 2).getId()) {
					pointsOfInterest.add(pointOfInterest);
				}
				else {
					Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());
					if (category.getParentId() == subcategories.get(childIndex - 2).getId()) {
						pointsOfInterest.add(pointOfInterest);
					}
				}		
			}
		}
    	// The activity may return a different list object, so the field is reassigned. Everything
    	// below uses the sorted order.
    	pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
		fillPointsOfInterestList();
		googleMapFragment.setMapMarkers(pointsOfInterest);
		centerPointsOfInterestOnMap();
    }
    
    public void fillPointsOfInterestList() {
		// The previous generation's thumbnails are recycled before new cards load their own.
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
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, displayMetrics);
		// Counts how many 215 dp cards fill the screen, so those can be built before anything is
		// shown. At density 2 a card is 430 px, and on a 2560 px screen 2560 / 430 = 5.95, which
		// rounds up to 6.
		int firstCellsShown = (int) Math.ceil(displayMetrics.widthPixels / cellWidth);
		// A new generation, so any task still filling the row for an older list stops at its next
		// check.
		++listFillerCode;
		(new PointOfInterestAdderTask(listFillerCode, firstCellsShown)).execute();
    }
	
	private View createPointsOfInterestListCell(int index, PointOfInterest pointOfInterest) {
		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
		View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);
		if (view != null) {
			view.setTag(index);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Card child positions are shifted by the leading spacer, so child 3 opens
					// pager page 2. The scroll view itself is centred on the child position.
					int currentIndex = pointsOfInterestLayout.indexOfChild(v) - 1;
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
			
			ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterest.getId() + "", getActivity());			
			// Only the first image name is used, and the thumbnail loads asynchronously into
			// photoImageView. With no images, the photo view keeps whatever the layout gives it.
			if (imageNames.size() > 0) {
				String imageName = imageNames.get(0);
				(new ThumbLoaderTask(photoImageView)).execute(imageName);
			}
			numberTextView.setTypeface(fjallaTypeface);
			numberTextView.setText(String.valueOf(index + 1));
			// A point at exactly (0,0) counts as having no location, so its number is hidden.
			if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
				numberTextView.setVisibility(View.INVISIBLE);
			}
			nameTextView.setTypeface(fjallaTypeface);
			nameTextView.setText(pointOfInterest.getName().toUpperCase());
			categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
			categoryTextView.setText(CityContentManager.getCategoryNameById(pointOfInterest.getCategoryId() + "", getActivity()));
			// The returned distance is shown as is when the unit preference is "km" (also the
			// default), so it is treated as kilometres.
			double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
	        String preferencesName = getResources().getString(R.string.app_preferences);
	        String distanceUnit = getActivity().getSharedPreferences(preferencesName, Activity.MODE_PRIVATE).getString("distanceUnit", "km");
	        // Dividing by 1.609 converts kilometres to miles: for example, 5 km becomes 3.11.
	        if (distanceUnit.equals("miles")) {
	        	distance = distance / 1.609;
	        	distanceUnit = getResources().getString(R.string.miles);         	
	        }
	        else {
	        	distanceUnit = getResources().getString(R.string.kilometers);
	        }
	        String distanceText;
	        // Distances of 1000 or more show no text at all. From 100 up they are truncated to a
	        // whole number, so 250.7 shows as "250". Below 100 they show two decimals using the
	        // default locale's separator.
	        if (distance >= 1000) {
	        	distanceText = "";
	        }
	        else {
	        	if (distance >= 100) {
	        		distanceText = "" + (int) distance;
	        	}
	        	else {
	        		distanceText = String.format("%.2f", distance);
	        	}
	        	distanceText = distanceText + " " + distanceUnit;
	        }
			distanceTextView.setTypeface(fjallaTypeface);
			distanceTextView.setText(distanceText);
		}
		return view;
	}
	
	/**
	 * Loads one card thumbnail off the UI thread. It reads the app's private file named after the
	 * image when that file exists, and otherwise downloads the image, caches it and decodes it.
	 */
	private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
	    /**
	     * Weak, so a card view that has been discarded can be collected while the download is
	     * still running.
	     */
	    private final WeakReference<ImageView> imageViewReference;
	    private Bitmap bitmap;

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
					// The image size in the URL path is chosen by screen density: below 1.5 uses
					// 420x234, from 1.5 up to 2 uses 561x313, and 2 or more uses 625x349.
					String imageUrl = "http://" + getResources().getString(R.string.app_host) + "/images/points/";
					float screenDensity = getResources().getDisplayMetrics().density;
					if (screenDensity < 1.5f) {
						imageUrl += "420x234/";
					}
					else {
						if (screenDensity >= 1.5f && screenDensity < 2f) {
							imageUrl += "561x313/";
				    	}
				    	else {
				    		imageUrl += "625x349/";
				    	}
					}
					imageUrl+=params[0];
					try {
						URL url = new URL(imageUrl);
						URLConnection connection = url.openConnection();
			            // A connection that takes more than 12 seconds to open throws, which leads
			            // to the fallback in the catch below.
			            connection.setConnectTimeout(12000);
			            connection.connect();
			            // The image is copied in 1 KB chunks to a private file with the image's
			            // own name, so later loads take the cached file path above.
			            try (InputStream input = new BufferedInputStream(connection.getInputStream());
			                 OutputStream output = getActivity().openFileOutput(params[0], Context.MODE_PRIVATE)) {

				            byte data[] = new byte[1024];
				            int count = 0;
				            while ((count = input.read(data)) != -1) {
				                output.write(data, 0, count);
				            }
				            output.flush();
			            }
			            // Decoding from the written file, rather than from the network stream,
			            // reuses the cached copy.
			            filePath = getActivity().getFileStreamPath(params[0]);
			            if (filePath.exists()) {
			            	bitmap = BitmapFactory.decodeFile(filePath.toString());
						}
					} 
					catch (Exception e) {
						// A failed download may leave a partial file. It is deleted so a later
						// load does not decode it, and the image is then decoded straight from a
						// new connection without caching. An exception here reaches the outer
						// catch and leaves bitmap null.
						filePath = getActivity().getFileStreamPath(params[0]);
						if (filePath.exists()) {
			            	filePath.delete();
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
	    protected void onPostExecute(Void result) {
			try {
				if (bitmap != null) {
					// Nothing happens when the card view has already been collected or the bitmap
					// failed to load.
					ImageView imageView = imageViewReference.get();
			        if (imageView != null) {
		        		imageView.setImageBitmap(bitmap);
		        		View parentView = (View) imageView.getParent();
		        		// The bitmap is stored at the card's child position in the row so it is
		        		// recycled on the next rebuild. Any exception from this is caught and
		        		// printed.
		        		int index = pointsOfInterestLayout.indexOfChild(parentView);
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
	 * index is a card child position (list index + 1). The previous card's frame is unselected
	 * before the new one is selected.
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
    
    private void centerPointsOfInterestOnMap() {
    	boolean hasCoordinates = false;
    	ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();
    	for (PointOfInterest pointOfInterest : pointsOfInterest) {
            // Map centring is skipped only when every point has a zero latitude or longitude.
            // Otherwise all coordinates, including zero ones, are passed.
            if (!hasCoordinates && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
            	hasCoordinates = true;
            }
            pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
        }
	    if (hasCoordinates) {
	    	// The ratio of the label strip's height to the map container's height; for example, 80
	    	// px over 800 px gives 0.1.
	    	float topProportion = (float)selectorScrollView.getHeight() / mapFragmentLayout.getHeight();
	    	googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0, true);
	    }
	}
    
    public void centerPointOfInterest(int index) {//centra en la lista y llama a highlightGalleryCell(index)
    	pointsOfInterestScrollView.centerChild(index);
    	highlightGalleryCell(index);
    	if (viewPagerLayout.getVisibility() == View.VISIBLE) { //si el viewpager esta visible tb tengo que moverlo
    		// Pager pages are list indexes, one less than the card child position.
    		viewPager.setCurrentItem(index - 1);
    	}
    }
    
    /**
     * index is a list index. With the pager showing, it is turned into a card child position;
     * otherwise the marker click is replayed by id.
     */
    public void clickPointOfInterestIndexMapMarker(int index) {
		if (viewPagerLayout.getVisibility() == View.VISIBLE) {
			centerPointOfInterest(index + 1);
		}
		else {
			clickPointOfInterestMapMarker(pointsOfInterest.get(index).getId());
		}
	}
    
    public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointOfInterestId == pointsOfInterest.get(i).getId()) {
				try {
	    			googleMapFragment.clickMarker(i); //simulates pointOfInterest marker clicked on map
	    			if (viewPagerLayout.getVisibility() == View.VISIBLE) {
	    				hideViewPager();
	    			}
	    		}
	    		catch (Exception e) {
	    			// If simulating the marker click throws, the matching card is centred and
	    			// highlighted instead.
	    			centerPointOfInterest(i + 1);
	    		}
				break;
			}
		}
	}
    
    public void showPointOfInterest(int index) {
		// index is a list index. The page is set before the pager is shown, so it is already in
		// place when the fade finishes.
		viewPager.setCurrentItem(index, true);
		if (viewPagerLayout.getVisibility() == View.GONE) {
			showViewPager();
		}
	}
	
	private void showViewPager() {
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		// Dims the background to 90 % over 300 ms. The pager becomes visible only when the fade
		// ends, so the end listener below is what shows it.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.90f);
    	alphaAnimation.setDuration(300);
	  	alphaAnimation.setFillAfter(true);
	  	alphaAnimation.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				viewPagerLayout.setVisibility(View.VISIBLE);
			}
		});
	  	blackLayout.startAnimation(alphaAnimation);
	}
	
	public void hideViewPager() {
		// The pager vanishes at once, while the overlay fades from 90 % to clear over 300 ms.
		viewPagerLayout.setVisibility(View.GONE);
		View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.90f, 0);
    	alphaAnimation.setDuration(300);
	  	alphaAnimation.setFillAfter(true);
	  	blackLayout.startAnimation(alphaAnimation);
	}
	
	public void scrollListLeft() {
		pointsOfInterestScrollView.smoothScrollTo(0, 0);
	}
	
	private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	    private final ViewPager mViewPager;
	    private int currentIndex;

	    public PagerAdapter(ViewPager pager, int currentIndex) {
	    	super(getChildFragmentManager());
	    	mViewPager = pager;
	    	// A single object serves as the pager's adapter and as its page-change listener, so
	    	// page changes reach onPageSelected below.
	    	mViewPager.setAdapter(this);
	    	mViewPager.setOnPageChangeListener(this);
	    	mViewPager.setCurrentItem(currentIndex);
	    	this.currentIndex = currentIndex;
	    }
	    
	    public int getCurrentIndex() {
	    	return currentIndex;
	    }

	    @Override
	    public int getCount() {
	        // Read live from the fragment field, so the count follows any later change to the
	        // list.
	        return pointsOfInterest.size();
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment.newInstance(pointsOfInterest.get(position).getId() + "", -1, -1);
	    	// Only the page for the current index starts its visit timer when it is created.
	    	// Neighbouring pages that the pager builds ahead do not.
	    	if (position == currentIndex) {
	    		tabletPointOfInterestFragment.startVisitTime();
	    	}
	        return tabletPointOfInterestFragment;
	    }
	    
	    @Override
	    public int getItemPosition(Object object) {
	        return POSITION_NONE;
	    }
	    
	    @Override
	    public void onPageScrollStateChanged(int state) {}

	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	    @Override
	    public void onPageSelected(int position) {
	    	// Page position is a list index, so the matching card child is position + 1.
	    	centerPointOfInterest(position + 1);
	    	// Updated first, so a page that instantiateItem creates for the old position does not
	    	// start its visit in getItem.
	    	int previousIndex = currentIndex;
	    	currentIndex = position;
	    	try {
	    		// This ends the visit timer on the page at previousIndex and starts it on the newly
	    		// selected page.
	    		TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) this.instantiateItem(viewPager, previousIndex);
	    		tabletPointOfInterestFragment.finishVisitTime();
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	try {
	    		TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) this.instantiateItem(viewPager, position);
	        	tabletPointOfInterestFragment.startVisitTime();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Builds the card row for one generation. Cards that fill the first screen are built up front,
	 * the row is reset with them on the UI thread, the remaining cards are posted one by one, and
	 * a trailing spacer is added last. It stops whenever the generation it was given is no longer
	 * current.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
		private int taskListFillerCode;
		private int firstSetSize;
		private final ArrayList<PointOfInterest> taskPointsOfInterest;
		
		public PointOfInterestAdderTask(int taskListFillerCode, int firstSetSize) {
			this.taskListFillerCode = taskListFillerCode;
			// Works on a snapshot, so later changes to the fragment's list do not change which
			// points this task builds.
			this.taskPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest);
			this.firstSetSize = firstSetSize;
			// Clamped so that a short list, including an empty one, is not indexed past its end.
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
				++i;
			}
			// The generation is checked here on the background thread before each post. A runnable
			// that has already been posted still runs.
			if (taskListFillerCode == listFillerCode) {
				getActivity().runOnUiThread(new Runnable() {
	        		@Override
	        		public void run() {
	        			pointsOfInterestLayout.removeAllViews();
    					// This checks the fragment's current list. When it is empty, a
    					// full-screen-width logo fills the row; otherwise the leading logo is half
    					// the screen minus half a card, so the first card can be centred. That
    					// leading logo is why cards sit at list index + 1.
    					if (pointsOfInterest.size() == 0) {
		        			ImageView logoImageView = new ImageView(getActivity());
		        			logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
		    				ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		    				logoImageView.setLayoutParams(logoImageViewLayoutParams);
		    				pointsOfInterestLayout.addView(logoImageView);
		        		}
	        			else {
	        				int logoWidth = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
	    					ImageView logoImageView = new ImageView(getActivity());
	    					logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
	    					ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	    					logoImageView.setLayoutParams(logoImageViewLayoutParams);
	    					pointsOfInterestLayout.addView(logoImageView);
	    				}
	        			for (View cell : firstCells) {
	        				pointsOfInterestLayout.addView(cell);
	        			}
	        		}
	        	});
				
				// Each later card is built here and posted separately, so cards appear one at a
				// time after the first screen is shown.
				for (int j = firstSetSize; j < taskPointsOfInterest.size() && taskListFillerCode == listFillerCode; j++) {
					final View cell = createPointsOfInterestListCell(j, taskPointsOfInterest.get(j));
		        	getActivity().runOnUiThread(new Runnable() {
		        		@Override
		        		public void run() {
		        			pointsOfInterestLayout.addView(cell);
		        		}
		        	});
				}
				// Added only if the task was not superseded. It is a logo of the same
				// half-screen-minus-half-card width, so the last card can also be centred.
				if (taskListFillerCode == listFillerCode) {
		        	getActivity().runOnUiThread(new Runnable() {
		        		@Override
		        		public void run() {
		        			int logoWidth = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
		        			ImageView logoImageView = new ImageView(getActivity());
		        			logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
		    				ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(logoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		    				logoImageView.setLayoutParams(logoImageViewLayoutParams);
		    				pointsOfInterestLayout.addView(logoImageView);
		        		}
		        	});
				}
			}
			return null;
		}
	}
	
	/**
	 * Finds the detail page whose point has this id and moves that fragment's own inner pager to
	 * position. Every matching entry is handled, not only the first.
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
	
	public void removeFavorite(int pointOfInterestId) {
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
				pointsOfInterest.remove(i);
				// All pages are rebuilt because of POSITION_NONE. The card row and map markers are
				// then regenerated from the shortened list.
				viewPager.getAdapter().notifyDataSetChanged();
				fillPointsOfInterestList();
				googleMapFragment.setMapMarkers(pointsOfInterest);
			}
		}
	}
	
	public void startVisitTime() {
    	try {
    		PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
    		// instantiateItem returns the page fragment at the adapter's current index. Any
    		// exception, including one raised before the first label has created a pager, is
    		// printed and ignored.
    		TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.startVisitTime();
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void finishVisitTime() {
    	try {
    		PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
    		// Mirrors startVisitTime for the page at the adapter's current index, with the same
    		// error handling.
    		TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
			tabletPointOfInterestFragment.finishVisitTime();
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
}
