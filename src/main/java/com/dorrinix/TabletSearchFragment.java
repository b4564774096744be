/*
 * Runs a text search over city points of interest on a tablet screen and shows the results three
 * ways: a strip of category labels, a horizontally scrolling gallery of result cells, and markers
 * on a child map fragment. A full-screen pager of detail pages can open over a darkened overlay.
 * performSearch loads and orders the results, prunes the label strip to categories that have
 * results, and selects the All label. Selecting a label filters the results after a short delay,
 * rebuilds the pager, refreshes the markers and then rebuilds the gallery in a background task.
 * Gallery, pager and markers share the filtered list, and gallery child positions are offset by
 * one for a leading logo.
 */
package com.dorrinix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.listeners.TabletGoogleMapMarkerSelectorClickListener;
import com.dorrinix.util.views.SearchRelativeLayout;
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

public class TabletSearchFragment extends Fragment {
	/**
	 * Root view inflated in onCreateView; it and the views below are looked up once there, and
	 * most later methods assume onCreateView has already run.
	 */
	private SearchRelativeLayout mainLayout;
	private FrameLayout mapFragmentLayout;
	private FrameLayout viewPagerLayout;
	/**
	 * Scroll view around the label layout; centerChild receives child indexes of that layout,
	 * whose children are a leading spacer, the All label, one label per subcategory and a trailing
	 * spacer.
	 */
	private SelectorHorizontalScrollView selectorScrollView;
	private SelectorHorizontalScrollView pointsOfInterestScrollView;
	/**
	 * Gallery row: child 0 is a logo spacer, the result cells follow in filtered-list order, and a
	 * trailing logo ends it, so a cell's child index is its list index plus one.
	 */
	private LinearLayout pointsOfInterestLayout;
	private GoogleMapFragment googleMapFragment;
	
	private ViewPager viewPager;
	
    /**
     * Results of the last search of three or more characters, ordered by distance; emptied when a
     * shorter query runs.
     */
    private ArrayList<PointOfInterest> pointsOfInterest;
    /**
     * Subset of pointsOfInterest for the selected label; the pager, the map markers and the
     * gallery task read it, so it is refilled in place before any of them is rebuilt.
     */
    private ArrayList<PointOfInterest> subcategoryPointsOfInterest;
    /**
     * Top-level categories (parent id 0) that at least one current result belongs to, directly or
     * through its category's parent.
     */
    private ArrayList<Category> subcategories;
	
	/**
	 * Child index of the selected label in the label layout, 1 being All; -1 makes the next
	 * selectSubcategory call run even for index 1.
	 */
	private int selectedSubcategoryIndex;
	/**
	 * Child index in the gallery layout of the highlighted cell, or -1 when no cell is
	 * highlighted.
	 */
	private int selectedPointOfInterestIndex;
	
    /**
     * Thumbnails set on gallery cells, kept so the next gallery fill can recycle them.
     */
    private ArrayList<android.graphics.Bitmap> thumbs;
    
    /**
     * Generation counter for gallery fills: each fill increments it, and a
     * PointOfInterestAdderTask keeps working only while its own copy still equals this value.
     */
    private int listFillerCode; 
    
    /**
     * Last query that ran a real search; a click on a gallery cell reports it.
     */
    private String lastQuery;
    /**
     * Query last passed to sendSearchAction; a cell click reports lastQuery only when it differs
     * from this value or nothing has been reported yet.
     */
    private String lastActionSearchText;
    
	public static TabletSearchFragment newInstance() {		
		return new TabletSearchFragment();
	} 
	
    public SearchRelativeLayout getMainLayout() {
		return mainLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both lists exist before onCreateView calls performSearch, which clears or replaces the
		// result list.
		listFillerCode = 0;
		
		selectedSubcategoryIndex = -1;
		
        pointsOfInterest = new ArrayList<PointOfInterest>();
        subcategoryPointsOfInterest = new ArrayList<PointOfInterest>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (SearchRelativeLayout) inflater.inflate(R.layout.fragment_search, container, false);
		if (mainLayout != null) {
			final View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
			mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMap);
	        viewPagerLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutViewPager);
	        selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategories);
	        pointsOfInterestScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest);
	        pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutPointsOfInterest);       		        	       	        
	        
	        // The root and the gallery scroll view get back-references to the activity and this
	        // fragment, so the host activity must be a MainActivity.
	        mainLayout.setMainActivity((MainActivity) getActivity());
	        mainLayout.setSearchFragment(this);

            // A zero-to-zero alpha animation kept by fillAfter makes the black overlay transparent
            // at once; showViewPager and hideViewPager later animate it between 0 and 0.9.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 0.f);
            alphaAnimation.setDuration(1);
            alphaAnimation.setFillAfter(true);
            blackLayout.startAnimation(alphaAnimation);

	        drawPointer();
			
	        // Posted rather than run now because googleMapFragment is assigned further down; the
	        // runnable executes on a later main-loop pass, after this method has set the field.
	        mapFragmentLayout.post(new Runnable() {
				@Override
				public void run() {
					googleMapFragment.setOnMarkerClickListener(new TabletGoogleMapMarkerSelectorClickListener((MainActivity) getActivity(), googleMapFragment));
			        googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
				}	        						
			});
	        pointsOfInterestScrollView.setMainActivity((MainActivity) getActivity());
	        pointsOfInterestScrollView.setSearchFragment(this);

            googleMapFragment = GoogleMapFragment.newInstance();

            // The map lives in a child fragment placed in the map frame; commit schedules the add
            // rather than performing it immediately.
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
            fragmentTransaction.commit();        
		}
		// An empty query clears the results, so the screen starts with only the All label and a
		// gallery holding just the logo spacers.
		performSearch("");

        mainLayout.setVisibility(View.INVISIBLE);
		return mainLayout;
	}
	
	public void performSearch(String searchQuery) {
		try {
			// Queries shorter than three characters skip the database and clear the results,
			// leaving lastQuery unchanged; longer ones are fetched and passed through the
			// activity's distance ordering, so the activity must also be a ContentActivity.
			if (searchQuery.length() >= 3) {
				lastQuery = searchQuery;
	    		pointsOfInterest = CityContentManager.getPointsOfInterestBySearch(searchQuery, getActivity());
		        pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);				
			} else {
				pointsOfInterest.clear();
			}
			
			// Categories are recomputed before fillSubcategoriesList rebuilds the label strip from
			// them.
			getCategories();

            selectedPointOfInterestIndex = -1;

	        // Any open pager is dismissed and its view dropped, since its pages belonged to the
	        // previous results.
	        if (viewPagerLayout.getVisibility() == View.VISIBLE) {
	        	hideViewPager();
	        }
	        viewPagerLayout.removeAllViews();

            // A fresh pager with a fixed view id; the PagerAdapter constructor attaches itself to
            // it, and later code reaches the adapter through viewPager.getAdapter().
            viewPager = new ViewPager(getActivity());
            viewPager.setId(123454321);
            viewPager.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            new PagerAdapter(viewPager, 0);        
            viewPagerLayout.addView(viewPager);
			
			// Rebuilding the strip ends with selectSubcategory(1), which removes this pager again
			// and builds the filtered one after its delay.
			fillSubcategoriesList();
		} catch (Exception e) {
			// Failures anywhere in the search are printed and otherwise ignored.
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only top-level categories that some result falls under. Each result's category is
	 * lifted one level to its parent when it has one: a result in category 14 whose parent is 3
	 * marks 3 as used. Unmarked entries are then removed from the end of the list, so a removal
	 * never shifts an index still to be visited.
	 */
	private void getCategories() {
		subcategories = CityContentManager.getCategoriesByParentId("0", getActivity());
		
    	ArrayList<Integer> categoriesIdsForAdding = new ArrayList<Integer>();
    	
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
	
	@SuppressWarnings("static-access")
	protected void drawPointer() {
		int arrowWidth = (int) getResources().getDimension(R.dimen.pointer_width);
		// An odd width is bumped to even so the apex at width / 2 lands on a whole pixel; a 15 px
		// width becomes 16 and the apex sits at 8.
		if (arrowWidth % 2 != 0) {
			arrowWidth = arrowWidth + 1;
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
		
		final ImageView pointerImageView = (ImageView) mainLayout.findViewById(R.id.imageViewPointer);
		pointerImageView.setImageBitmap(bitmap);
	}

	private void fillSubcategoriesList() {
        // Resetting the selection first means the final selectSubcategory(1) is never skipped as a
        // repeat, so every rebuild refilters.
        selectedSubcategoryIndex = -1;

        LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
        subcategoriesLayout.removeAllViews();
        
		Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"); 
		
	    // 8 dp of horizontal label padding converted to pixels, for example 16 px at density 2.
	    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());      

        TextView allTextView = new TextView(getActivity());
        allTextView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        allTextView.setGravity(Gravity.CENTER_VERTICAL);
        allTextView.setPadding(padding, 0, padding, 0);
        
        allTextView.setTypeface(helveticaTypeface);
        allTextView.setText(getResources().getString(R.string.all));
        allTextView.setTextColor(Color.WHITE);
        allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);        
        
        allTextView.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
        		// All always sits at child index 1, right after the leading spacer.
        		selectSubcategory(1);
			}
		});

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	// Unspecified measure specs let the label be measured at its natural width before it has
    	// been laid out.
    	int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
    	int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
    	allTextView.measure(widthMeasureSpec, heightMeasureSpec);
    	
    	// Leading spacer is half the screen minus half the All label, so All can be centered when
    	// scrolled to the start; a 1280 px screen and a 100 px label give 590 px.
    	int spaceWidth = displayMetrics.widthPixels / 2 - allTextView.getMeasuredWidth() / 2; 
        
        ImageView spaceBefore = new ImageView(getActivity());
    	spaceBefore.setLayoutParams(new android.view.ViewGroup.LayoutParams(spaceWidth, 1));
    	subcategoriesLayout.addView(spaceBefore);        
        
        subcategoriesLayout.addView(allTextView);
        
		for (Category subcategory : subcategories) {
	        TextView subcategoryTextView = new TextView(getActivity());
	        subcategoryTextView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	        subcategoryTextView.setGravity(Gravity.CENTER_VERTICAL);
	        subcategoryTextView.setPadding(padding, 0, padding, 0);
	        
	        subcategoryTextView.setTypeface(helveticaTypeface);
	        subcategoryTextView.setText(subcategory.getName());
	        subcategoryTextView.setTextColor(Color.DKGRAY);
	        subcategoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	        
	        subcategoryTextView.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View view) {
	        		// The position is read from the parent at click time, giving the child index
	        		// that selectSubcategory and filterPointsOfInterest expect, where the first
	        		// subcategory is 2.
	        		LinearLayout parentLayout = (LinearLayout) view.getParent();	        		
					if (parentLayout != null) {
						int viewIndex = parentLayout.indexOfChild(view);												
						selectSubcategory(viewIndex);
					}					
				}
			});

	        subcategoriesLayout.addView(subcategoryTextView);
		}				
		
    	// The last child is the last subcategory label, or All when there are none, and the
    	// trailing spacer is sized from it the same way so that label can also be centered.
    	TextView lastTextView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount() - 1);
    	if (lastTextView != null) {
	    	lastTextView.measure(widthMeasureSpec, heightMeasureSpec);    	   	
	    	spaceWidth = displayMetrics.widthPixels / 2 - lastTextView.getMeasuredWidth() / 2;
    	}
    	
        ImageView spaceAfter = new ImageView(getActivity());
    	spaceAfter.setLayoutParams(new android.view.ViewGroup.LayoutParams(spaceWidth, 1));        
        subcategoriesLayout.addView(spaceAfter);
		
		selectSubcategory(1);
	}

    /**
     * Ignores a repeat of the selected index. Otherwise it hides and drops the pager, centers and
     * highlights the label, scrolls the gallery back to its start, and filters 150 ms later
     * through a Handler on the calling thread's looper.
     */
    private void selectSubcategory(final int subcategoryIndex) {
		if (!(selectedSubcategoryIndex == subcategoryIndex)) {
	        if (viewPagerLayout.getVisibility() == View.VISIBLE) {
	        	hideViewPager();
	        }
			viewPagerLayout.removeAllViews();
			
			selectedSubcategoryIndex = subcategoryIndex;
			
			selectorScrollView.centerChild(subcategoryIndex);
			highlightTextAtPosition(subcategoryIndex);
			
			pointsOfInterestScrollView.smoothScrollTo(0, 0);
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					filterPointsOfInterest(subcategoryIndex);
				}
			}, 150);
		}
    }
	
	/**
	 * Paints the label at the given child index white and every other label gray; the spacer
	 * ImageViews fail the instanceof test and are skipped. Labels start dark gray until the first
	 * call.
	 */
	private void highlightTextAtPosition(int textViewIndex) {
		LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategories);
		
		for (int i=0; i<subcategoriesLayout.getChildCount(); i++) {
			if (subcategoriesLayout.getChildAt(i) instanceof TextView) {
				int color = Color.GRAY;
				if (i == textViewIndex) {
					color = Color.WHITE;
				}

				TextView textView = (TextView) subcategoriesLayout.getChildAt(i);
				if (textView != null) {
					textView.setTextColor(color);
				}
			}
		}
	}
	
	private void filterPointsOfInterest(final int subcategoryIndex) {
		// Refills the list in place: index 1 copies every result, and any other index n uses
		// subcategories.get(n - 2) and keeps results whose category or its parent has that id, so
		// index 3 uses the second subcategory.
		subcategoryPointsOfInterest.clear();
		
		if (subcategoryIndex == 1) {
			for (PointOfInterest pointOfInterest : pointsOfInterest) {					
				subcategoryPointsOfInterest.add(pointOfInterest);
			}
		} else {
			int categoryId = subcategories.get(subcategoryIndex - 2).getId();	        							
			for (PointOfInterest pointOfInterest : pointsOfInterest) {
				if (pointOfInterest.getCategoryId() == categoryId) {					
					subcategoryPointsOfInterest.add(pointOfInterest);
				} else {
		    		// Only one parent level is checked, matching the one-level lift in
		    		// getCategories.
		    		Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());
				    if (category.getParentId() == categoryId) {
					    subcategoryPointsOfInterest.add(pointOfInterest);
					}
				}
			}
		}

        // The pager is built after the list is refilled, so its adapter counts the filtered
        // results.
        viewPager = new ViewPager(getActivity());
        viewPager.setId(123454321);
        viewPager.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        new PagerAdapter(viewPager, 0);        
        viewPagerLayout.addView(viewPager);
       
		// Marker placement and map fitting are posted to run after the current main-loop work,
		// reading the list just filled.
		mapFragmentLayout.post(new Runnable() {
			@Override
			public void run() {
				setMapMarkers();
				centerPointsOfInterestOnMap();
			}	        						
		});
		
		// The gallery is rebuilt 400 ms later from the filtered list as it stands then.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				fillPointsOfInterestList();
			}
		}, 400);
	}
	
	private void fillPointsOfInterestList() {
		// Recycles the previous fill's bitmaps, then starts a new adder task with a fresh
		// generation number so any task still running stops adding cells.
		if (thumbs == null) {
	    	thumbs = new ArrayList<Bitmap>(pointsOfInterest.size());
		} else {
			for (Bitmap thumb : thumbs) {
				if (thumb != null) {
					thumb.recycle();
				}
			}
			thumbs.clear();
		}
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Number of 215 dp cells needed to cover the screen width, rounded up: at density 2 a cell
		// is 430 px, so a 1280 px screen gives ceil(2.98) = 3.
		float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 215, displayMetrics);
		int firstCellsShown = (int) Math.ceil(displayMetrics.widthPixels / cellWidth);
		
		listFillerCode++;
		(new PointOfInterestAdderTask(listFillerCode, firstCellsShown)).execute();				
	}
	
	private View createPointsOfInterestListCell(final int index, final PointOfInterest pointOfInterest) {
        // Builds one gallery cell for the result at list index: it shows index + 1 as its number,
        // the name in upper case, the category name and a formatted distance, and starts a
        // ThumbLoaderTask for the result's first image when it has one.
        Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

        LayoutInflater inflater = getLayoutInflater(null);        
        View view = inflater.inflate(R.layout.cell_point_of_interest, pointsOfInterestLayout, false);            												 
        if (view != null) {
        	// The list index is kept as the view's tag.
        	view.setTag(index);
        	
			view.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View view) {		
	        		if (lastActionSearchText == null || ((lastQuery != null && !lastQuery.equals(lastActionSearchText)))) {
	        			sendSearchAction(lastQuery);
	        		}
	        		
	        		// The child index minus one for the leading logo gives the pager page, so the
	        		// third cell (child 3) opens page 2.
	        		int currentIndex = pointsOfInterestLayout.indexOfChild(view) - 1;

		       		SelectorHorizontalScrollView selectorHorizontalScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewPointsOfInterest); 
		        	// The scroll view centers by child index, so the raw index is used here.
		        	selectorHorizontalScrollView.centerChild(pointsOfInterestLayout.indexOfChild(view));	

		        	((MainActivity) getActivity()).hideKeyboard(null);
		        	showPointOfInterest(currentIndex);
				}
			});
        
			ImageView photoImageView = (ImageView) view.findViewById(R.id.imageViewPhoto);
            
	        TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumber);
	        TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
	        TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryName); 
	        TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
	        
	        // load thumb media
            ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId("" + pointOfInterest.getId(), getActivity());
            if (imageNames.size() > 0) {
                String imageName = imageNames.get(0);	        	
                ThumbLoaderTask thumbLoaderTask = new ThumbLoaderTask(photoImageView);
    			thumbLoaderTask.execute(imageName);
            }

            // set text number
	        numberTextView.setTypeface(fjallaTypeface);	        
	        numberTextView.setText(String.valueOf(index + 1));

    		// Results at 0,0 are treated as having no location and their number is hidden;
    		// INVISIBLE keeps its space so the cell layout does not shift.
    		if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
    			numberTextView.setVisibility(View.INVISIBLE);
    		}
	        
	        nameTextView.setTypeface(fjallaTypeface);
	        nameTextView.setText(pointOfInterest.getName().toUpperCase());
            
	        categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
	        categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), getActivity()));
            
	        double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
	        
            String preferencesName = getResources().getString(R.string.app_preferences);
	        // The unit comes from the app preferences and defaults to km; for miles the value is
	        // divided by 1.609 before formatting.
	        String distanceUnit = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString("distanceUnit", "km");        	        
        	if (distanceUnit.equals("miles")) {
        		distance /= 1.609;
        		distanceUnit = getResources().getString(R.string.miles);
        	} else {
        		distanceUnit = getResources().getString(R.string.kilometers);
        	}
        	
        	String distanceText = "";
        	// Distances of 1000 or more show no text; from 100 the integer part is shown, below
        	// 100 two decimals, then the unit, so 250.7 gives "250" and 3.14159 gives "3.14" with
        	// the default locale's decimal mark.
        	if (distance >= 1000) {
        		distanceText = "";  
        	} else {        	
	        	if (distance >= 100) {
	        		distanceText += (int) distance;
	        	} else {
	        		distanceText += String.format("%.2f", distance);
	        	}				

                distanceText += " " + distanceUnit;
        	}
        	
        	distanceTextView.setTypeface(fjallaTypeface);
        	distanceTextView.setText(distanceText);
        }
        
        return view;
	}
	
	/**
	 * Takes a gallery child index: centers and highlights that cell and, while the pager is
	 * showing, moves it to page index - 1, so index 4 selects page 3.
	 */
	public void centerPointOfInterest(final int index) {
		pointsOfInterestScrollView.centerChild(index);
		highlightGalleryCell(index);
        
        if (viewPagerLayout.getVisibility() == View.VISIBLE) {
        	viewPager.setCurrentItem(index - 1);
        }
	}
	
	/**
	 * Moves the selected state of the imageViewFrame from the previously highlighted cell to the
	 * cell at this child index, skipping children that no longer exist.
	 */
	public void highlightGalleryCell(final int index) {
		// undo last cell highlight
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
	 * The index is a position in the filtered list: with the pager open, cell index + 1 is
	 * centered and the pager follows; otherwise the marker is clicked by the result's id.
	 */
	public void clickPointOfInterestIndexMapMarker(int index) {
		try {
	        if (viewPagerLayout.getVisibility() == View.VISIBLE) {
	        	centerPointOfInterest(index + 1);
	        } else {
	        	clickPointOfInterestMapMarker(subcategoryPointsOfInterest.get(index).getId());
	        }			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the first filtered result with this id, clicks its marker and closes the pager; if the
	 * marker click throws, the cell at i + 1 is centered instead, which also moves an open pager.
	 */
	public void clickPointOfInterestMapMarker(int clickedPointOfInterestId) {
		try {
			for (int i=0; i<subcategoryPointsOfInterest.size(); i++) {
				if (clickedPointOfInterestId == subcategoryPointsOfInterest.get(i).getId()) {
					try {
						googleMapFragment.clickMarker(i);
						
						hideViewPager();
					} catch (Exception e) {
						centerPointOfInterest(i + 1);
					}
					
					break;
				}		
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	private void setMapMarkers() {
		googleMapFragment.setMapMarkers(subcategoryPointsOfInterest);
	}
	
	public void centerPointsOfInterestOnMap() {
		// Collects the coordinates of the filtered results and asks the map to fit them.
		boolean hasCoordinates = false;
		ArrayList<LatLng> pointsOfInterestCoordinates = new ArrayList<LatLng>();		
		for (PointOfInterest pointOfInterest : subcategoryPointsOfInterest) {
			if (!hasCoordinates && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
				hasCoordinates = true;
			}
			pointsOfInterestCoordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
		}		
		
		// Top margin is the share of the map height covered by the label strip: a 96 px strip over
		// a 960 px map gives 0.1.
		float topProportion = (float) selectorScrollView.getHeight() / mapFragmentLayout.getHeight();		
		googleMapFragment.centerCoordinatesListOnMapWithMargins(pointsOfInterestCoordinates, topProportion, 0, true);
	}
	
	public void showPointOfInterest(final int index) {
		// The index is a page index in the filtered list; the page is set first, and the pager is
		// only revealed when it is GONE.
		viewPager.setCurrentItem(index, true);
        
        if (viewPagerLayout.getVisibility() == View.GONE) {
        	showViewPager();
        }
	}
	
	private void showViewPager() {
		// Fades the black overlay to 0.9 opacity over 300 ms and makes the pager visible only when
		// the fade ends.
		final View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);		

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 0.9f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
        	@Override
			public void onAnimationEnd(Animation animation) {
				viewPagerLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
        blackLayout.startAnimation(alphaAnimation);
	}
	
    public void hideViewPager() {    	
    	// Hides the pager at once, unlike showViewPager, and then fades the overlay from 0.9 back
    	// to transparent over 300 ms.
    	viewPagerLayout.setVisibility(View.GONE);	    
    	
		final View blackLayout = mainLayout.findViewById(R.id.frameLayoutBlack);
		
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0.f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);        
        
        blackLayout.startAnimation(alphaAnimation);
	}    
    
    private class ThumbLoaderTask extends AsyncTask<String, Void, Void> {	    
    	/**
    	 * Holds the cell's image view weakly, so a discarded cell is not kept reachable by this
    	 * task.
    	 */
    	private final WeakReference<ImageView> imageViewReference;
        private android.graphics.Bitmap bitmap;

	    public ThumbLoaderTask(ImageView imageView) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    @Override
	    protected Void doInBackground(String... params) {	    	
	    	try {
		    	// Images are cached in the app's private files under their image name; a cached
		    	// file is decoded directly without any network access.
		    	File filePath = getActivity().getFileStreamPath(params[0]); 
		    	// if image is in phone memory loads it		    	
		    	if (filePath.exists()){
		    		bitmap = android.graphics.BitmapFactory.decodeFile(filePath.toString());	    		
		    	// if not, it first loads it from the server (if it's possible) and saves it to phone memory
		    	} else {
		    		String imageUrl = "http://" + getResources().getString(R.string.app_host) + "/images/points/";
		    		
		    		// Size folder is chosen by screen density: below 1.5 uses 420x234, from 1.5 up
		    		// to 2 uses 561x313, and 2 or above uses 625x349, so density 2.0 gets the
		    		// largest.
		    		float screenDensity = getResources().getDisplayMetrics().density;
		    		if (screenDensity < 1.5f) {
		    			imageUrl += "420x234/";
		    		} else if (screenDensity >= 1.5f && screenDensity < 2) {
		    			imageUrl += "561x313/";
		    		} else {
		    			imageUrl += "625x349/";	    			
		    		}
		    		
		    		imageUrl += params[0];
		    		
		    		try {
			            URL url = new URL(imageUrl);

			            URLConnection  urlConnection = url.openConnection();
			            // The connection attempt gives up after 12 seconds.
			            urlConnection.setConnectTimeout(12000);
			            urlConnection.connect();		            

			            // try-with-resources closes both streams; the body is copied in 1 KB
			            // chunks into the private file named after the image.
			            try (InputStream input = new BufferedInputStream(urlConnection.getInputStream());
			                 OutputStream output = getActivity().openFileOutput(params[0], Context.MODE_PRIVATE)) {

				            byte data[] = new byte[1024];
				            int count;
				            while ((count = input.read(data)) != -1) {
				                output.write(data, 0, count);
				            }
			            
				            output.flush();
			            }
			            
				    	File savedFilePath = getActivity().getFileStreamPath(params[0]);
				    	// check if image has been saved
				    	if (savedFilePath.exists()){
				    		bitmap = android.graphics.BitmapFactory.decodeFile(savedFilePath.toString());
				    	}
		            } catch (Exception e) {	
		            	// On a download or save failure any partial file is deleted, so the exists
		            	// check above cannot pick it up later, and the image is fetched again and
		            	// decoded straight from the stream without caching.
		            	File file = getActivity().getFileStreamPath(params[0]);
		            	if (file.exists()) {
		            		file.delete();											            			
		            	}
		            	bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());  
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
		        // Runs on the main thread: sets the bitmap only when both it and the view still
		        // exist, and records it in thumbs at the position of the image's parent in the
		        // gallery layout so the next fill can recycle it.
		        if (bitmap != null) {
		            ImageView imageView = imageViewReference.get();	            		    	
		        	if (imageView != null) {
		        		imageView.setImageBitmap(bitmap);
		        		
		        		View parentView = (View) imageView.getParent();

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
	 * Fills the gallery in three phases: the cells that fit on screen are built, then added in one
	 * batch after clearing the layout and adding the leading logo; each remaining cell is posted
	 * as soon as it is built; finally the trailing logo is added. Every phase, and every cell,
	 * first checks that listFillerCode still equals this task's code, so a newer fill stops it.
	 */
	private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
		private int firstSetSize;
		private int taskListFillerCode;					
		
		private final ArrayList<PointOfInterest> taskPointsOfInterest;

		public PointOfInterestAdderTask(int listFillerCode, int firstSetSize) {
			this.taskListFillerCode = listFillerCode;
			this.firstSetSize = firstSetSize;
			// A copy of the filtered results taken on the main thread, so a later search or filter
			// does not change the list this task reads.
			this.taskPointsOfInterest = new ArrayList<PointOfInterest>(subcategoryPointsOfInterest);
			// The first batch is clamped to the result count: with 3 visible slots but 2 results,
			// only 2 cells are built.
			if (this.firstSetSize > taskPointsOfInterest.size()) {
				this.firstSetSize = taskPointsOfInterest.size();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// add the cells visible on screen first
			final ArrayList<View> firstCells = new ArrayList<View>();
			for (int i=0; i<firstSetSize; i++) {
				// The generation is rechecked before every cell, so a superseded task stops
				// building immediately.
				if (taskListFillerCode == listFillerCode) {
					firstCells.add(createPointsOfInterestListCell(i, taskPointsOfInterest.get(i)));
				} else {
					break;
				}
			}

			if (taskListFillerCode == listFillerCode) {
				// Clearing happens here, with the first cells ready, so the old cells stay on
				// screen until the new batch is added.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pointsOfInterestLayout.removeAllViews();
						// With no results the logo spans the whole screen width; otherwise it is
						// half the screen minus half a 215 dp cell so the first cell can be
						// centered, for example 1280 / 2 - 430 / 2 = 425 px.
						if (taskPointsOfInterest.size() == 0) {												
							ImageView logoImageView = new ImageView(getActivity());
							logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_logo));						 
							ViewGroup.LayoutParams logoImageViewLayoutParams = new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
							logoImageView.setLayoutParams(logoImageViewLayoutParams);
							pointsOfInterestLayout.addView(logoImageView);						 
						} else {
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
				
				// add the rest of the cells
				for (int i=firstSetSize; i<taskPointsOfInterest.size(); i++) {
					// Remaining cells are built one at a time and each is posted separately, so
					// they appear progressively after the first screen.
					if (taskListFillerCode == listFillerCode) {
						final View cell = createPointsOfInterestListCell(i, taskPointsOfInterest.get(i));
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pointsOfInterestLayout.addView(cell);
							}
						});	
					} else {
						break;
					}
				}
			}		
			
			// Trailing logo with the same width, so the last cell can also be centered; it is
			// added even when there are no results.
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

			return null;
		}						
	}

	public void sendSearchAction(String actionValue) {
		// The value is recorded as reported before the event is built, so it counts even if
		// building or storing fails.
		lastActionSearchText = actionValue;		
		try {
			// The event is a one-element JSON array holding the current latitude and longitude, a
			// date formatted with ActionSender.DATE_FORMAT, the fixed type 2 and a details object
			// keyed "2" holding the value; it is stored through ActionSender with the saved
			// userId, 0 when unset.
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			int userId = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);
			Location location = ((ContentActivity) getActivity()).getCurrentLocation();
			String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());			
						
			jsonObject.put("latitude", location.getLatitude());
			jsonObject.put("longitude", location.getLongitude());
			jsonObject.put("date_add", date);
			jsonObject.put("type", 2);
			
			JSONObject details = new JSONObject();
			details.put("2", actionValue);					
			jsonObject.put("details", details);
			jsonArray.put(jsonObject);
			
			new ActionSender(getActivity()).storeAction(userId, jsonArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * Extends {@link android.support.v4.app.FragmentStatePagerAdapter} showing the points of interest
     * of the selected subcategory and tracking the visit time of the current page.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private final ViewPager mViewPager;
        private int currentIndex;

        /**
         * Instantiates a new Pager adapter.
         *
         * @param pager   the view pager
         * @param initialPosition the page shown first
         */
        public PagerAdapter(ViewPager pager, int initialPosition) {
            // Pages are managed by the fragment's child manager, the same one that holds the map
            // fragment.
            super(getChildFragmentManager());

            mViewPager = pager;
            // The adapter registers itself as both the adapter and the page listener, so
            // constructing it is enough to wire a pager.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mViewPager.setCurrentItem(initialPosition);
            
            currentIndex = initialPosition;
        }
        
        public int getCurrentIndex() {
        	return this.currentIndex;
        }

        @Override
        public int getCount() {
            // Counts the filtered list at call time, so refilling that list changes the page
            // count.
            return subcategoryPointsOfInterest.size();
        }
        
        @Override
        public Fragment getItem(int position) {
        	// Each page is a TabletPointOfInterestFragment for the result's id and position; the
        	// page at currentIndex starts its visit timer when it is created.
        	TabletPointOfInterestFragment tabletPointOfInterestFragment = TabletPointOfInterestFragment.newInstance("" + subcategoryPointsOfInterest.get(position).getId(), position, -1);
        	
        	if (position == currentIndex) {
        		tabletPointOfInterestFragment.startVisitTime();
        	} 
        	
            return tabletPointOfInterestFragment;
        }        
        
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every existing page count as removed whenever the adapter is
			// notified of a change, so pages are recreated.
			return POSITION_NONE;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int newPosition) {
			// The gallery child index is the page plus one because of the leading logo.
			centerPointOfInterest(newPosition + 1);
			// Updated first, so a page that instantiateItem creates for the old position does not
			// start its visit in getItem.
			int previousIndex = currentIndex;
			currentIndex = newPosition;
			
			/* detenemos el cronometro de tiempo en la galeria */
			try {
				// instantiateItem hands back the page fragment for a position, creating it when
				// needed; the previous page's timer is stopped before the new page's starts, and
				// each failure is only printed.
				TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, previousIndex);
				tabletPointOfInterestFragment.finishVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// tiempo en visita			
			try {
		    	TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) instantiateItem(viewPager, newPosition);
		    	tabletPointOfInterestFragment.startVisitTime();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
    }

	public void setViewPagerCurrentPosition(final int position, final int pointOfInterestId) {		
    	// For every result in the full list with this id, the pager page at that index is told to
    	// move its own inner pager to position.
    	for (int i=0; i<pointsOfInterest.size(); i++) {
    		if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
    			PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();  			
    			TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, i);
        		
    			tabletPointOfInterestFragment.setViewPagerCurrentItem(position);
    		} 
    	}
	}

	public void removeFavorite(int pointOfInterestId) {
    	// Same lookup as setViewPagerCurrentPosition, toggling the favorite button on each
    	// matching page; errors from the toggle are printed and ignored.
    	for (int i=0; i<pointsOfInterest.size(); i++) {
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

	// tiempo en visita			
	public void startVisitTime() {
		// Starts the visit timer on the page at the adapter's current index; when no pager or
		// adapter exists yet, the exception is only printed.
		try {
	    	PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
	    	TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
	        tabletPointOfInterestFragment.startVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	// tiempo en visita			
	public void finishVisitTime() {
		// Stops the visit timer on the same page that startVisitTime uses, with the same handling
		// when no pager exists.
		try {
	    	PagerAdapter pagerAdapter = (PagerAdapter) viewPager.getAdapter();
	    	TabletPointOfInterestFragment tabletPointOfInterestFragment = (TabletPointOfInterestFragment) pagerAdapter.instantiateItem(viewPager, pagerAdapter.getCurrentIndex());
	        tabletPointOfInterestFragment.finishVisitTime();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
