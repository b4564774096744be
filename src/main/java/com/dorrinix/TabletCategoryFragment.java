/*
 * Shows one category on a tablet as a selector strip of "All", subcategories and routes, a
 * horizontal gallery of point cells, a map with markers, and a pager of point detail fragments
 * shown over a dimmed overlay. onCreate loads the subcategories, and onCreateView builds the
 * selector, adds the map and then posts an automatic click on the first entry. Each selection runs
 * selectSubcategory and then filterPointsOfInterest, which reloads and sorts the shared
 * pointsOfInterest list, refills the gallery on a background task, sets map markers and builds a
 * new pager. Both strips start with a spacer child, so a layout index is the list index plus 1,
 * and listFillerCode stops outdated gallery tasks.
 */
package com.dorrinix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dorrinix.data.Route;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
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
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabletCategoryFragment extends Fragment {

	/**
	 * Child map fragment, created in onCreateView. It receives the markers, centering and route
	 * drawing for the current selection.
	 */
	protected GoogleMapFragment googleMapFragment;
	/**
	 * Thumbnails decoded for the current gallery cells. They are recycled and cleared on each
	 * refill and in onDestroy.
	 */
	private ArrayList<Bitmap> thumbs;
	protected FrameLayout viewPagerLayout;
	private FrameLayout mapFragmentLayout;
	private LinearLayout pointsOfInterestLayout;
	private RelativeLayout mainLayout;
	/**
	 * Points of the current selection, shared by the gallery, the map markers and the pager
	 * adapter's page count.
	 */
	protected ArrayList<PointOfInterest> pointsOfInterest;
	private ViewPager viewPager;
	private SelectorHorizontalScrollView selectorScrollView;
	private SelectorHorizontalScrollView pointsOfInterestScrollView;
	// This variable is set to the actual child's index of the categories and subcategories list of the GUI (adding 1 because "All" will be always the first to appear in this list when there are subcategories)
	private int selectedSubcategoryIndex;
	/**
	 * Subcategories that have at least one point, followed by every route of the category.
	 * Selector child indexes are mapped onto this list.
	 */
	private ArrayList<Category> subcategories;
	/**
	 * True when at least one subcategory with points exists, which adds the "All" entry at
	 * selector child index 1. Routes alone never set it.
	 */
	private boolean allIncluded;
	/**
	 * Gallery layout child index of the highlighted cell, or -1 when no cell is highlighted.
	 */
	private int selectedPointOfInterestIndex;
	// Incremented on each refill so that older adder tasks stop adding cells
	private volatile int listFillerCode;
	/**
	 * Point id taken from the arguments; the first full gallery fill opens that point and then
	 * sets this to an empty string.
	 */
	private String pointOfInterestId;
	
	public static TabletCategoryFragment newInstance(int categoryId, String pointOfInterestId) {
		// The category id is stored as a string because onCreate passes it as a string to the
		// content queries.
		TabletCategoryFragment categoryFragment = new TabletCategoryFragment();
		Bundle b = categoryFragment.getArguments();
		// A newly constructed fragment usually has no arguments, so a two-entry bundle is created
		// here.
		if(b == null) {
			b = new Bundle(2);
		}
		b.putString("categoryId", "" + categoryId);
		b.putString("pointOfInterestId", pointOfInterestId);
		categoryFragment.setArguments(b);
    	return categoryFragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting at -1 for both indexes lets the first selectSubcategory call pass its change
        // check and leaves no gallery cell to deselect.
        listFillerCode = 0;
        selectedSubcategoryIndex = -1;
        selectedPointOfInterestIndex = -1;
        String categoryId = "";
        pointOfInterestId = "";
        Bundle b = getArguments();
        if(b != null) {
        	categoryId = b.getString("categoryId");
        	pointOfInterestId = b.getString("pointOfInterestId");
        }
        // The list holds subcategories here; routes are appended only after the emptiness filter
        // and the allIncluded test.
        subcategories = CityContentManager.getCategoriesByParentId(categoryId, getActivity());
        // Looking for the subcategories with no POIs in order to remove them
        for(int i = subcategories.size() - 1; i >= 0; i--) {
        	// The loop walks backwards so that removing an entry does not shift the entries still
        	// to be checked.
        	Category subcategory = subcategories.get(i);
        	ArrayList<PointOfInterest> actualPointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId("" + subcategory.getId(), getActivity());
        	if(actualPointsOfInterest.size() == 0) {
        		subcategories.remove(subcategory);
        	}
        }
        // Computed before routes are appended. Example: two subcategories with points plus one
        // route gives true, while zero subcategories and three routes gives false, so no "All"
        // entry is shown.
        allIncluded = (subcategories.size() > 0);
        subcategories.addAll(CityContentManager.getRoutesByCategoryId(categoryId, getActivity()));
        pointsOfInterest = new ArrayList<>();
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Every view lookup and the rest of setup run only when inflation returns a layout;
    	// otherwise null is returned as the fragment's view.
    	mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category, container, false);
        if(mainLayout != null) {
        	View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
        	mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMap);
        	viewPagerLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutViewPager);
        	selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategories);
        	pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
        	pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);
        	
        	// Posted so that it runs after this method returns, when googleMapFragment has been
        	// assigned below. Clicking child 1 selects the first real entry, which is "All" or the
        	// first subcategory, because child 0 is always a spacer. Sound effects are turned off
        	// around the click so the automatic selection makes no sound.
        	mapFragmentLayout.post(new Runnable() {
        		@Override
        		public void run() {
         			googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity)getActivity(), TabletCategoryFragment.this.googleMapFragment));
         			googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
      				LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
            		View childView = subcategoriesLayout.getChildAt(1);
            		if(childView != null) {
            			childView.setSoundEffectsEnabled(false);
            			childView.performClick();
            			childView.setSoundEffectsEnabled(true);
            		}
        		}
        	});
        	
        	// A one-millisecond fade from 0 to 0 with fill-after keeps the black overlay laid out
        	// but invisible until showViewPager fades it in.
        	AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0f);
    		alphaAnimation.setDuration(1);
        	alphaAnimation.setFillAfter(true);
        	blackLayout.startAnimation(alphaAnimation);
        	
        	// Setting the scroll view with a reference to the main activity
        	pointsOfInterestScrollView.setMainActivity((MainActivity) getActivity());
        	
        	// The pointer and the selector are built before the map fragment is added, since both
        	// only need mainLayout.
        	drawPointer();
        	
        	fillSubcategoriesList();
        	
        	// googleMapFragment must be assigned here, before the runnable posted above calls its
        	// listeners.
        	googleMapFragment = GoogleMapFragment.newInstance();
        	
        	FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        	fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
        	fragmentTransaction.commit();
        }
        return mainLayout;
    }
    
    @Override
    public void onDestroy() {
    	// Incrementing the code makes a running PointOfInterestAdderTask fail its check and stop
    	// adding cells.
    	listFillerCode++;
    	if(thumbs != null) {
    		for(Bitmap thumb : thumbs) {
    			if(thumb != null) {
    				thumb.recycle();
    			}
    		}
    		thumbs.clear();
    	}
    	super.onDestroy();
    }
    
    /**
     * Draws a downward-pointing triangle in the highlight color into a bitmap and shows it in the
     * pointer image view.
     */
    protected void drawPointer() {
		// Calculating the dimensions of the pointer
		int width = (int) getResources().getDimension(R.dimen.pointer_width);
		// An odd width is rounded up so width / 2 is an exact centre for the apex. Example: 15 px
		// becomes 16, so the apex sits at x = 8.
		if(width % 2 != 0) {
			width += 1;
		}
		int height = (int) getResources().getDimension(R.dimen.pointer_height);
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// Draw inside bitmap
		Canvas canvas = new Canvas(bitmap);
		
		// Set up the paint
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.now_color));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		
		// Setting the pointer's path
		Path path = new Path();
		path.setFillType(FillType.EVEN_ODD);
		// The path runs from the top-left corner to the bottom-centre apex, then to the top-right
		// corner, and back to the start.
		path.moveTo(0.0f, 0.0f);
		path.lineTo(width / 2, height);
		path.lineTo(width, 0.0f);
		path.lineTo(0.0f, 0.0f);
		path.close();
		
		canvas.drawPath(path, paint);
		
		ImageView pointerImageView = (ImageView) mainLayout.findViewById(R.id.imageViewPointer);
		pointerImageView.setImageBitmap(bitmap);
    }
    
    /**
     * Rebuilds the selector strip as a leading spacer, the optional "All" entry, one text view per
     * subcategory or route, and a trailing spacer. The spacers are half the screen width minus
     * half the end entry's width, which lets the first and last entries scroll to the centre.
     */
    private void fillSubcategoriesList() {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		subcategoriesLayout.removeAllViews();
		Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The UNSPECIFIED mode lets each text view measure to its natural width so that the spacer
		// widths can be computed before layout.
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		
		// Adding the "All" text view if necessary
        if(allIncluded) {
        	TextView allTextView = new TextView(getActivity());
    		allTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    		allTextView.setGravity(Gravity.CENTER_VERTICAL);
    		allTextView.setPadding(padding, 0, padding, 0);
    		allTextView.setTypeface(helveticaTypeface);
    		allTextView.setText(getResources().getString(R.string.all));
    		allTextView.setTextColor(Color.WHITE);
    		allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    		allTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Index 1 is fixed because the spacer added below always sits at index 0 ahead
					// of "All".
					selectSubcategory(1);
				}
			});
    		allTextView.measure(widthMeasureSpec, heightMeasureSpec);
    		// Example: a 1280 px wide screen and an 80 px "All" label give a 600 px spacer, so
    		// "All" can be centred.
    		int width = metrics.widthPixels / 2 - allTextView.getMeasuredWidth() / 2;
    		ImageView space = new ImageView(getActivity());
    		space.setLayoutParams(new LayoutParams(width, 1));
    		// The spacer is added before "All", which places "All" at child index 1.
    		subcategoriesLayout.addView(space);
    		subcategoriesLayout.addView(allTextView);
        }
		for(Category subcategory : subcategories) {
			TextView subcategoryTextView = new TextView(getActivity());
    		subcategoryTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    		subcategoryTextView.setGravity(Gravity.CENTER_VERTICAL);
    		subcategoryTextView.setPadding(padding, 0, padding, 0);
    		subcategoryTextView.setTypeface(helveticaTypeface);
    		subcategoryTextView.setText(subcategory.getName());
    		subcategoryTextView.setTextColor(Color.DKGRAY);
    		subcategoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    		subcategoryTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The clicked view's current position in its parent is the selector child
					// index, so clicks stay correct whatever spacers were added.
					LinearLayout parentLayout = (LinearLayout) view.getParent();
					if(parentLayout != null) {
						int viewIndex = parentLayout.indexOfChild(view);
						selectSubcategory(viewIndex);
					}
				}
			});
    		subcategoriesLayout.addView(subcategoryTextView);
		}
		if(!allIncluded) {
			// Without "All", the spacer inserted at position 0 is sized from the measured width of
			// the last child added so far. When the list is empty, getChildAt(-1) returns null and
			// no spacer is added.
			TextView firstTextView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount() - 1);
			if(firstTextView != null) {
				firstTextView.measure(widthMeasureSpec, heightMeasureSpec);
	    		int width = metrics.widthPixels / 2 - firstTextView.getMeasuredWidth() / 2;
				ImageView space = new ImageView(getActivity());
				space.setLayoutParams(new LayoutParams(width, 1));
				subcategoriesLayout.addView(space, 0);
			}
		}
		// The trailing spacer is sized from the last text view so that the final entry can be
		// centred too. Inserting at index 0 above does not change which child is last.
		TextView lastTextView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount() - 1);
		if(lastTextView != null) {
			lastTextView.measure(widthMeasureSpec, heightMeasureSpec);
    		int width = metrics.widthPixels / 2 - lastTextView.getMeasuredWidth() / 2;
    		ImageView space = new ImageView(getActivity());
    		space.setLayoutParams(new LayoutParams(width, 1));
    		subcategoriesLayout.addView(space);
		}
    }
    
    /**
     * Does nothing when the entry is already selected. Otherwise the pager is hidden and torn
     * down, the gallery scrolls back to the start, the index is stored, and the points are
     * reloaded before a new pager is attached.
     */
    private void selectSubcategory(int subcategoryIndex) {
    	if(selectedSubcategoryIndex != subcategoryIndex) {
    		selectedPointOfInterestIndex = -1;
    		if(viewPagerLayout.getVisibility() == View.VISIBLE) {
    			hideViewPager();
    		}
    		viewPagerLayout.removeAllViews();
    		scrollListLeft();
    		// Stored before filtering because the new PagerAdapter's getItem reads this field to
    		// pick the category id for each page.
    		selectedSubcategoryIndex = subcategoryIndex;
    		selectorScrollView.centerChild(subcategoryIndex);
    		highlightTextAtPosition(subcategoryIndex);
    		// Here we filter the POIs
    		filterPointsOfInterest(subcategoryIndex);
    		// Preparing the view pager
    		viewPager = new ViewPager(getActivity());
    		// FragmentStatePagerAdapter places its page fragments in the container with this id,
    		// so the pager needs a fixed id.
    		viewPager.setId(123454321);
	        viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		// The adapter's constructor attaches itself to the pager and registers as its page
    		// listener, so the new object does not need to be stored.
    		new PagerAdapter(viewPager, 0);
    		viewPagerLayout.addView(viewPager);
    	}
    }
    
    /**
     * Only TextView children are recoloured, so the ImageView spacers are skipped. The chosen
     * entry becomes white and every other entry gray.
     */
    private void highlightTextAtPosition(int textViewIndex) {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
    	for(int i = 0; i < subcategoriesLayout.getChildCount(); i++) {
    		if(subcategoriesLayout.getChildAt(i) instanceof TextView) {
    			int color = Color.GRAY;
    			if(i == textViewIndex) {
    				color = Color.WHITE;
    			}
    			TextView textView = (TextView) subcategoriesLayout.getChildAt(i);
    			if(textView != null) {
            		textView.setTextColor(color);
    			}
    		}
    	}
    }
    
    /**
     * Maps a selector child index to content. With "All", index 1 collects the points of every
     * subcategory but no route, and index n reads subcategories[n - 2]. Without "All", index n reads
     * subcategories[n - 1]. Routes take their points in the route's stored order.
     */
    private void filterPointsOfInterest(int childIndex) {
    	// The old list is cleared before each branch assigns a new list to the field.
    	if(pointsOfInterest != null) {
    		pointsOfInterest.clear();
    	}
        Category category;
        // If subcategories exists we need to differentiate the POIs list asigned to each category in the subcategories list's view, then using the childIndex in order to click the All option and the matching category
        if(allIncluded && childIndex == 1) {
        	// Getting the parent category
        	category = CityContentManager.getCategoryById(String.valueOf(subcategories.get(0).getParentId()), getActivity());
        	pointsOfInterest = new ArrayList<>();
        	for(Category cat : subcategories) {
        		if(!(cat instanceof Route)) {
        			pointsOfInterest.addAll(CityContentManager.getPointsOfInterestByCategoryId("" + cat.getId(), getActivity()));
        		}
        	}
        } else if(allIncluded && !(subcategories.get(childIndex - 2) instanceof Route)) {
        	category = subcategories.get(childIndex - 2);
        	pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(category.getId()), getActivity());
        } else {
        	category = subcategories.get(childIndex - (allIncluded ? 2 : 1));
        	// Checking if this is a Route - for route detail
        	if(category instanceof Route) {
        		pointsOfInterest = new ArrayList<>();
        		ArrayList<String> pointsOfInterestIds = CityContentManager.getRoutePointsOfInterestIds(String.valueOf(category.getId()), getActivity());
        		// A route's points are fetched one by one by id, which keeps the order of the
        		// route's own id list.
        		for(String pointOfInterestId : pointsOfInterestIds) {
            		pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()));
        		}
        	} else {
            	pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(category.getId()), getActivity());
        	}
        }
        
        // Logs the selection before sorting; any error while building or storing the action is
        // only printed.
        sendSearchAction(category.getId());
        
        // Order code 0 sorts by distance, 1 by name and 2 by stored position; any other value
        // keeps the order returned by the query.
        if(category.getPointsOrder() == 0) { // Distance
        	pointsOfInterest = ((ContentActivity)getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
        } else if(category.getPointsOrder() == 1) { // Alphabetically
        	pointsOfInterest = ((ContentActivity)getActivity()).orderPointsOfInterestAlphabetically(pointsOfInterest);
        } else if(category.getPointsOrder() == 2) { // Position
        	pointsOfInterest = ((ContentActivity)getActivity()).orderPointsOfInterestByPosition(pointsOfInterest);
        }
    	
        // Filling the POIs list of this activity
        fillPointsOfInterestList();
        
    	// Setting map's markers for the POIs list and centering on them
        googleMapFragment.setMapMarkers(pointsOfInterest);
        // Centring runs after the markers are set so that the map matches the new list.
        centerPointsOfInterestOnMap();
        
        if(category instanceof Route) {
        	// The path is drawn over the markers only for routes.
        	googleMapFragment.drawRoute(((Route)category).getPath(), getResources().getColor(R.color.route_color));
        }
    }
    
    /**
     * Recycles the previous thumbnails, then starts a background task that builds the gallery
     * cells for the current points.
     */
    public void fillPointsOfInterestList() {
    	if(thumbs == null) {
    		thumbs = new ArrayList<>(pointsOfInterest.size());
    	} else {
    		for(Bitmap thumb : thumbs) {
    			if(thumb != null) {
    				thumb.recycle();
    			}
    		}
    		thumbs.clear();
    	}
    	
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, metrics);
		// Number of cells needed to fill the screen width. Example: 215 dp at density 2 is 430 px,
		// so a 1280 px screen gives ceil(2.98) = 3 cells in the first batch.
		int firstCellsShown = (int) Math.ceil(metrics.widthPixels / cellWidth);
		// Each refill gets a new code, and any older task still running stops at its next check.
		listFillerCode++;
		new PointOfInterestAdderTask(listFillerCode, firstCellsShown).execute();
	}
    
    /**
     * Builds one gallery cell for the point at list position index. The number badge, name,
     * category name, distance and thumbnail are filled here, and the thumbnail loads
     * asynchronously.
     */
    private View createPointsOfInterestListCell(final int index, PointOfInterest pointOfInterest) {
		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
    	View view = getLayoutInflater(null).inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);
    	if(view != null) {
    		view.setTag(index);
    		view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The cell's layout index minus 1 is its pager page, because the gallery
					// starts with a spacer. Example: the third cell sits at child 3 and opens page
					// 2.
					final int currentIndex = pointsOfInterestLayout.indexOfChild(view) - 1;
					SelectorHorizontalScrollView scrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
					scrollView.centerChild(pointsOfInterestLayout.indexOfChild(view));
					// The 100 ms delay lets the gallery start scrolling to centre the cell before
					// the pager opens.
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							showPointOfInterest(currentIndex);
						}
					}, 100);
				}
			});
    		ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
    		TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
    		TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
    		TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName);
    		TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
    		
    		ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId("" + pointOfInterest.getId(), getActivity());
    		// Only the first image name of the point is loaded as its thumbnail; a point with no
    		// images keeps the layout's default picture.
    		if(imageNames.size() > 0) {
    			String imageName = imageNames.get(0);
    			new ThumbLoaderTask(photoImageView).execute(imageName);
    		}
    		
    		numberTextView.setTypeface(fjallaTypeface);
    		// Badges are numbered from 1, matching list position plus one.
    		numberTextView.setText(String.valueOf(index + 1));
    		
    		// A point at coordinates 0,0 gets no visible number, the same points that
    		// centerPointsOfInterestOnMap treats as unusable.
    		if(pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
    			numberTextView.setVisibility(View.INVISIBLE);
    		}
    		
    		nameTextView.setTypeface(fjallaTypeface);
    		nameTextView.setText(pointOfInterest.getName().toUpperCase());
    		
    		categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
    		categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), getActivity()));
    		
    		double calculatedDistance = ((ContentActivity)getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
    		
			String preferencesName = getResources().getString(R.string.app_preferences);
			SharedPreferences preferences = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			String distanceUnits = preferences.getString("distanceUnit", "km");
			String units;
			double distance = calculatedDistance;
			// Example: 10 km shown in miles becomes 10 / 1.609, about 6.21.
			if(distanceUnits.equals("miles")) {
				distance = distance / 1.609;
				units = getResources().getString(R.string.miles);
			} else {
				units = getResources().getString(R.string.kilometers);
			}
			
    		String distanceText;
			// Distances of 1000 or more show an empty string. From 100 up the value is truncated
			// to a whole number (250.7 shows "250"), and below 100 it keeps two decimals (1.2345
			// shows "1.23").
			if(distance >= 1000) {
				distanceText = "";
			} else {
	    		if(distance >= 100) {
		    		distanceText = "" + (int) distance;
	    		} else {
	    			distanceText = String.format("%.2f", distance);
	    		}
	    		distanceText += " " + units;
			}
    		distanceTextView.setTypeface(fjallaTypeface);
    		distanceTextView.setText(distanceText);
    	}
    	return view;
    }
    
    /**
     * Builds gallery cells on the worker thread and hands each one to the UI thread. The first
     * screenful is added in one batch after a leading spacer, the rest are added one by one, and a
     * trailing spacer follows. Runnables posted from this thread run in posting order, so cells
     * arrive in list order.
     */
    private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
    	
		private int taskListFillerCode;
		private int firstSetSize;
		private final ArrayList<PointOfInterest> taskPointsOfInterest;
		
		public PointOfInterestAdderTask(int taskListFillerCode, int firstSetSize) {
			this.taskListFillerCode = taskListFillerCode;
			// A copy of the list is iterated here, so reassigning or changing the field later does
			// not change which points this task builds.
			this.taskPointsOfInterest = new ArrayList<>(pointsOfInterest);
			this.firstSetSize = firstSetSize;
			// The first batch is capped at the list size so that a short list does not index past
			// its end.
			if(firstSetSize > pointsOfInterest.size()) {
				this.firstSetSize = pointsOfInterest.size(); 
			}
		}
		
		@Override
		protected Void doInBackground(Void...params) {
			ArrayList<View> firstCells = new ArrayList<>();
			int i;
			// Each iteration checks the code again, so a newer refill or onDestroy stops this loop
			// between cells.
			for(i = 0; i < firstSetSize && taskListFillerCode == listFillerCode; i++) {
				firstCells.add(createPointsOfInterestListCell(i, taskPointsOfInterest.get(i)));
			}
			if(taskListFillerCode == listFillerCode) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The layout is cleared here, in the same runnable that adds the new first
						// batch, so old cells stay visible until replacements are ready.
						pointsOfInterestLayout.removeAllViews();
						// With no points, a full-width logo fills the strip. Otherwise the leading
						// logo is half the screen minus half a 215 dp cell wide, which lets the
						// first cell be centred.
						if(pointsOfInterest.size() == 0) {
							ImageView imageView = new ImageView(getActivity());
							imageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							LayoutParams layoutParams = new LayoutParams(getResources().getDisplayMetrics().widthPixels, LayoutParams.WRAP_CONTENT);
							imageView.setLayoutParams(layoutParams);
							pointsOfInterestLayout.addView(imageView);
						} else {
							int width = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
							ImageView imageView = new ImageView(getActivity());
							imageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							LayoutParams layoutParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
							imageView.setLayoutParams(layoutParams);
							pointsOfInterestLayout.addView(imageView);
						}
						for(View view : firstCells) {
							pointsOfInterestLayout.addView(view);
						}
					}
				});
				// Remaining cells are created one per iteration and posted singly, so the strip
				// grows while the user is already scrolling it.
				for(i = firstSetSize; i < taskPointsOfInterest.size() && taskListFillerCode == listFillerCode; i++) {
					final View view = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pointsOfInterestLayout.addView(view);
						}
					});
				}
				// The trailing spacer is added only when the fill completed without a newer
				// refill, and it lets the last cell be centred.
				if(taskListFillerCode == listFillerCode) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int width = getResources().getDisplayMetrics().widthPixels / 2 - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, getResources().getDisplayMetrics()) / 2;
							ImageView imageView = new ImageView(getActivity());
							imageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));
							LayoutParams layoutParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
							imageView.setLayoutParams(layoutParams);
							pointsOfInterestLayout.addView(imageView);
						}
					});
				}
				// A point id passed in the arguments is opened once, by clicking its cell at list
				// index + 1, on the UI thread after the cells posted above are added. It is then
				// cleared so later refills do not open it again.
				if(pointOfInterestId.length() > 0) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for(PointOfInterest poi : pointsOfInterest) {
								if(String.valueOf(poi.getId()).equals(pointOfInterestId)) {
									View view = pointsOfInterestLayout.getChildAt(pointsOfInterest.indexOf(poi) + 1);
									if(view != null) {
										view.setSoundEffectsEnabled(false);
										view.performClick();
										view.setSoundEffectsEnabled(true);
									}
								}
							}
							pointOfInterestId = "";
						}
					});
				}
			}
			
			return null;
		}
    }
    
    /**
     * The index is a gallery layout child index, so the leading spacer is index 0. The previous
     * cell's frame is deselected before the new one is selected, and an index with no child only
     * updates the stored value.
     */
    public void highlightGalleryCell(int index) {
    	if(selectedPointOfInterestIndex != -1) {
        	View lastSelectedView = pointsOfInterestLayout.getChildAt(selectedPointOfInterestIndex);
        	if(lastSelectedView != null) {
            	lastSelectedView.findViewById(R.id.imageViewFrame).setSelected(false);
        	}
    	}
    	View possibleNewSelectedView = pointsOfInterestLayout.getChildAt(index);
    	if(possibleNewSelectedView != null) {
    		possibleNewSelectedView.findViewById(R.id.imageViewFrame).setSelected(true);
    	}
    	selectedPointOfInterestIndex = index;
    }
    
    /**
     * Every point's coordinates are passed to the map, including points at 0,0, but centring
     * happens only when at least one point has both coordinates non-zero.
     */
    private void centerPointsOfInterestOnMap() {
    	ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<>();
        boolean useable = false;
        for(PointOfInterest pointOfInterestFromList : pointsOfInterest) {
        	if(!useable && pointOfInterestFromList.getLatitude() != 0 && pointOfInterestFromList.getLongitude() != 0) {
        		useable = true;
        	}
        	pointsOfInterestCoordinates.add(new LatLng(pointOfInterestFromList.getLatitude(), pointOfInterestFromList.getLongitude()));
        }
        if(useable) {
        	// The selector's height as a share of the map's height becomes the top margin so that
        	// markers are not hidden behind the strip. Example: 60 px over 600 px gives 0.1.
        	float topProportion = (float) selectorScrollView.getHeight() / (float) mapFragmentLayout.getHeight();
        	googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0f, true);
        }
    }
    
    /**
     * The index is a gallery layout child index; the pager page is index - 1 because of the
     * leading spacer.
     */
    public void centerPointOfInterest(final int index) {
    	// Scrolling the gallery
		pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
		
		// Scrolling the view pager
		if(viewPagerLayout.getVisibility() == View.VISIBLE) {
			// The 100 ms delay lets the gallery scroll begin before the pager changes page.
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(index - 1);
				}
			}, 100);
		}
    }
    
    // the index we receive here is from the index in the list and not from the marker itself
    public void clickPointOfInterestIndexMapMarker(int index) {
		// With the pager open, the list index is shifted by 1 to a layout index and the gallery
		// and pager follow. Otherwise the matching map marker is clicked.
		if(viewPagerLayout.getVisibility() == View.VISIBLE) {
			centerPointOfInterest(index + 1);
		} else {
			clickPointOfInterestMapMarker(pointsOfInterest.get(index).getId());
		}
    }
    
    public void clickPointOfInterestMapMarker(int pointOfInterestId) {
    	// Only the first point with the given id is handled, because of the break below.
    	for(int i = 0; i < pointsOfInterest.size(); i++) {
    		if(pointOfInterestId == pointsOfInterest.get(i).getId()) {
    			try {
        			// Clicking the marker
        			googleMapFragment.clickMarker(i);
        			// Hiding the view pager
        			if(viewPagerLayout.getVisibility() == View.VISIBLE) {
        				hideViewPager();
        			}
    			} catch(Exception e) {
    				// If clicking the marker throws, the gallery is centred on that point instead,
    				// using layout index i + 1.
    				centerPointOfInterest(i + 1);
    			}
    			break;
    		}
    	}
    }
    
    /**
     * The position is a pager page and is set before the pager is shown, so the fade-in reveals
     * the right page.
     */
    public void showPointOfInterest(int position) {
		viewPager.setCurrentItem(position, true);
		if(viewPagerLayout.getVisibility() == View.GONE) {
			showViewPager();
		}
    }
    
    private void showViewPager() {
    	View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
    	AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.9f);
    	alphaAnimation.setDuration(300);
    	alphaAnimation.setFillAfter(true);
    	// The pager becomes visible only when the fade ends, after the overlay has reached 0.9
    	// alpha.
    	alphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				viewPagerLayout.setVisibility(View.VISIBLE);
			}
		});
    	blackLayout.startAnimation(alphaAnimation);
    }
    
    public void hideViewPager() {
    	// The pager is hidden at once while the overlay fades from 0.9 back to 0.
    	viewPagerLayout.setVisibility(View.GONE);
    	View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
    	AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0f);
    	alphaAnimation.setDuration(300);
    	alphaAnimation.setFillAfter(true);
    	blackLayout.startAnimation(alphaAnimation);
    }
    
    public void scrollListLeft() {
    	// Scrolls the gallery back to its start, which selectSubcategory does before the list is
    	// refilled.
    	pointsOfInterestScrollView.smoothScrollTo(0, 0);
    }
    
    /**
     * For every point with this id, instantiateItem returns that page's fragment, which the
     * adapter creates if it does not exist yet, and the fragment's inner pager is moved to
     * position.
     */
    public void setViewPagerCurrentPosition(int position, int pointOfInterestId) {
        for(int i = 0; i < pointsOfInterest.size(); i++) {
            if(pointsOfInterest.get(i).getId() == pointOfInterestId) {
                PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
                tabletPointOfInterestFragment.setViewPagerCurrentItem(position);
            }
        }
    }
    
    /**
     * Same lookup as setViewPagerCurrentPosition. A failure in switchFavoriteButton is only
     * printed, so the loop goes on.
     */
    public void removeFavorite(int pointOfInterestId) {
        for(int i = 0; i < pointsOfInterest.size(); i++) {
            if(pointsOfInterest.get(i).getId() == pointOfInterestId) {
                PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
                try {
                    tabletPointOfInterestFragment.switchFavoriteButton();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Starts visit timing on the page the adapter reports as current. An exception, such as one
     * raised while no pager has been built yet, is only printed.
     */
    public void startVisitTime() {
        try {
            PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
            TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
            tabletPointOfInterestFragment.startVisitTime();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Counterpart of startVisitTime, with the same lookup of the current page and the same
     * handling of errors.
     */
    public void finishVisitTime() {
        try {
            PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
            TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
            tabletPointOfInterestFragment.finishVisitTime();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a one-element JSON array describing this category selection, with the current
     * location, the current time, type 1 and details {"1": categoryId}, and passes it to
     * ActionSender for the stored user id. The user id defaults to 0 when none is saved.
     */
    public void sendSearchAction(int categoryId) {
        try {
            JSONArray actions = new JSONArray();
            JSONObject action = new JSONObject();
            int userId = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);
            Location location = ((ContentActivity)getActivity()).getCurrentLocation();
            String dateAdd = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());
            action.put("latitude", location.getLatitude());
            action.put("longitude", location.getLongitude());
            action.put("date_add", dateAdd);
            action.put("type", 1);
            JSONObject result = new JSONObject();
            result.put("1", categoryId);
            action.put("details", result);
            actions.put(action);
            new ActionSender(getActivity()).storeAction(userId, actions.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Serves one detail fragment per point in pointsOfInterest and acts as its own page listener.
     * It moves the gallery with the selected page and keeps visit timing on the selected page.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter implements OnPageChangeListener {
        private final ViewPager mViewPager;
        private int currentIndex;
        
        public PagerAdapter(ViewPager pager, int currentIndex) {
            // Page fragments are kept in the child fragment manager, so they belong to this
            // fragment.
            super(getChildFragmentManager());
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            // The stored index starts at the same page the pager is set to, so getItem starts
            // timing on that page.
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
        	int categoryId;
        	// selectedSubcategoryIndex is a selector child index. With "All", index 1 uses the
        	// parent id and other indexes use the entry at index - 2; without it, index - 1.
        	if(allIncluded && selectedSubcategoryIndex == 1) {
        		// With "All" selected the index is 1, so this reads entry 0, the first real
        		// subcategory, and uses its parent id for the page.
        		categoryId = subcategories.get(selectedSubcategoryIndex - 1).getParentId();
        	} else {
        		categoryId = subcategories.get(selectedSubcategoryIndex - (allIncluded ? 2 : 1)).getId();
        	}
        	TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment.newInstance("" + pointsOfInterest.get(position).getId(), -1, categoryId);
            // Only a page created for the current index starts its visit timer here; other pages
            // start theirs in onPageSelected.
            if(position == currentIndex) {
                tabletPointOfInterestFragment.startVisitTime();
            }
            return tabletPointOfInterestFragment;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and recreate every page whenever the
            // data set changes.
            return PagerAdapter.POSITION_NONE;
        }
        
        @Override
        public void onPageScrolled(int i, float v, int i2) {}
        
        @Override
        public void onPageSelected(int position) {
            // Page position + 1 is the matching gallery layout index.
            centerPointOfInterest(position + 1);
            // Updated first, so a page that instantiateItem creates for the old position does not
            // start its visit in getItem.
            int previousIndex = currentIndex;
            currentIndex = position;
            try {
                // Visit timing is finished on the page at previousIndex and started on the newly
                // selected page. A failure in either step is only printed.
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, previousIndex);
                tabletPointOfInterestFragment.finishVisitTime();
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, position);
                tabletPointOfInterestFragment.startVisitTime();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onPageScrollStateChanged(int i) {}
    }
    
    /**
     * Loads one thumbnail on a worker thread. It reads a file of the same name from app storage if
     * one exists, or otherwise downloads a density-sized image, saves it to that file and decodes
     * it. The result is shown in the cell's ImageView on the UI thread.
     */
    private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {
        private Bitmap bitmap;
        /**
         * A weak reference, so a pending load does not keep a removed cell's view in memory.
         */
        private final WeakReference<ImageView> imageViewReference;
        
        public ThumbLoaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }
        
        @Override
        protected Void doInBackground(String...params) {
            try {
                File file = getActivity().getFileStreamPath(params[0]);
                if(file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.toString());
                    return null;
                } else {
                    String url = "http://" + getResources().getString(R.string.app_host) + "/images/points/";
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    float density = metrics.density;
                    // Pixel density picks the folder: below 1.5 it is 420x234, from 1.5 up to 2 it
                    // is 561x313, and 2 or more it is 625x349.
                    if(density < 1.5f) {
                        url += "420x234/";
                    } else if(density >= 1.5f && density < 2f) {
                        url += "561x313/";
                    } else {
                        url += "625x349/";
                    }
                    url += params[0];
                    try {
                        URL u = new URL(url);
                        URLConnection ucon = u.openConnection();
                        // A 12 second connect timeout bounds each download attempt.
                        ucon.setConnectTimeout(12 * 1000);
                        ucon.connect();
                        try (InputStream is = new BufferedInputStream(ucon.getInputStream());
                             OutputStream os = getActivity().openFileOutput(params[0], Context.MODE_PRIVATE)) {
                            byte[] buffer = new byte[1024];
                            int bufferLength;
                            while((bufferLength = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bufferLength);
                            }
                            os.flush();
                        }
                        File resultFile = getActivity().getFileStreamPath(params[0]);
                        if(resultFile.exists()) {
                            bitmap = BitmapFactory.decodeFile(resultFile.toString());
                        }
                    } catch(Exception e) {
                        // After a failure the partly written file is deleted, so the next load
                        // does not decode it. The image is then decoded straight from the network
                        // without being saved; if that also fails, the outer catch prints the
                        // error and no bitmap is set.
                        File errorFile = getActivity().getFileStreamPath(params[0]);
                        if(errorFile.exists()) {
                            errorFile.delete();
                        }
                        bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void none) {
            try {
                if(bitmap != null) {
                    // The image is set only if its view still exists. The bitmap is then stored in
                    // thumbs at the index of the image's parent within the gallery layout, so that
                    // the next refill or onDestroy recycles it, and any exception from this step
                    // is only printed.
                    final ImageView imageView = imageViewReference.get();
                    if(imageView != null) {
                    	imageView.setImageBitmap(bitmap);
                    	View view = (View) imageView.getParent();
                    	int position = pointsOfInterestLayout.indexOfChild(view);
                        thumbs.add(position, bitmap);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
