/*
 * Shows the top-level categories that have points of interest with 360 photos as a swipeable
 * horizontal selector above a map, with either a gallery or a list of point rows below it.
 * onCreate filters the categories. onCreateView builds the selector, adds the map child fragment
 * and posts a runnable that, once layout has run, adds the gallery and clicks the first entry.
 * Selections go through selectSubcategory, which fills the gallery when it is shown and otherwise
 * calls filterPointsOfInterest; that method rebuilds the rows through PointOfInterestAdderTask and
 * refreshes the map markers. expandMap, contractMap, showGallery and hideGallery switch views by
 * animating margins and reselecting the current entry, and the boolean fields record which state
 * is current.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.listeners.GoogleMapMarkerSelectorClickListener;
import com.dorrinix.util.listeners.SubCategoryRowOnTouchListener;
import com.dorrinix.util.views.CategoryScrollView;
import com.dorrinix.util.views.SelectorHorizontalScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Photos360Fragment extends Fragment {
    
    /**
     * Root view inflated in onCreateView; every later view lookup goes through it, so the public
     * methods that touch views need onCreateView to have run first.
     */
    protected RelativeLayout mainLayout;
    
    private SubCategoryRowOnTouchListener subCategoryRowOnTouchListener;
    private SelectorHorizontalScrollView selectorScrollView;
    private CategoryScrollView categoryScrollView;
    private Button mapExpanderButton;
    private FrameLayout mapFragmentLayout;
    private LinearLayout pointsOfInterestLayout;
    private FrameLayout galleryFragmentLayout;

    /**
     * True while the map fills the screen and the list is parked below it; set by expandMap and
     * cleared by contractMap. It decides which margins and animation offsets the list code uses.
     */
    private boolean isMapExpanded;
    /**
     * True while the gallery replaces the row list. selectSubcategory fills the gallery instead of
     * filtering rows only when this is set and the gallery fragment exists.
     */
    private boolean isGalleryShown;
    /**
     * Whether the row list is in its raised position. animateList moves the list only when the
     * requested direction differs from this flag, so repeated calls in the same direction do
     * nothing.
     */
    private boolean isListUp;
    /**
     * Set by the first contractMap call, so that the row task that completes the rebuilt list
     * calls contractMap again to run the actual contraction.
     */
    private boolean mapContractionProgrammed;
    /**
     * Height of the map expander button, read in the posted runnable after layout and 0 before
     * that; all margin arithmetic uses it as the list's resting offset below the top of the map.
     */
    private int listTopMargin;
    /**
     * Raised at the start of each fill and lowered by whichever task of that fill posts first, so
     * the old rows are removed exactly once per fill.
     */
    private boolean clearList;
    /** Counts the fills of the list. */
    private int fillNumber;

    /**
     * Index of the selected child in the selector layout, not in subcategories. With several
     * categories, child 0 is a spacer, child 1 is "all" and category k is child k+2; with exactly
     * one category, it is child 1. It starts at -1 and is set to 0 (a spacer) to force
     * reselection.
     */
    private int selectedSubcategoryIndex;
    /**
     * Top-level categories that remain after getCategories drops those without any 360-photo
     * point; read by every index-to-category mapping.
     */
    private ArrayList<Category> subcategories;
    /**
     * Points currently listed and marked on the map, in display order; row tags, row clicks and
     * toggleRowFavorite all rely on child i of the row layout matching element i.
     */
    private ArrayList<PointOfInterest> pointsOfInterest;
    
    private GoogleMapFragment googleMapFragment;
    private CategoryGalleryFragment categoryGalleryFragment;
    
	public static Photos360Fragment newInstance() {
		return new Photos360Fragment();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 matches no child, so the first selection (the programmatic click on child 1) passes
		// selectSubcategory's change check.
		selectedSubcategoryIndex = -1;
        this.isMapExpanded = false;
        this.isGalleryShown = false;
        // Loaded here because fillSubcategoriesList in onCreateView reads subcategories.
        getCategories();
	}
    
    public boolean isGalleryShown() {
    	return this.isGalleryShown;
    }
    
    public boolean isListUp() {
    	return this.isListUp;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category, container, false);
    	
        if(mainLayout != null) {
        	selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategoriesCategory);
        	categoryScrollView = (CategoryScrollView) mainLayout.findViewById(R.id.customScrollView);
            mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMapCategory);
            mapExpanderButton = (Button) mainLayout.findViewById(R.id.buttonMapExpander);
            pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutListPoi);
            galleryFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutGallery);
        }
        // Links the list scroll view to the map frame before any rows or animations run.
        categoryScrollView.setFollowingView(mapFragmentLayout);
        
        // Builds the selector children from subcategories, which onCreate has already loaded.
        fillSubcategoriesList();
        
        // Google Map
        this.googleMapFragment = GoogleMapFragment.newInstance();
        // The map goes into its frame through the child fragment manager, so it is tied to this
        // fragment's lifecycle; the commit is asynchronous, and the map is configured only later
        // in the posted runnable.
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.add(mapFragmentLayout.getId(), this.googleMapFragment);
        fragmentTransaction.commit();
    	
        // Map Expander Button
        mapExpanderButton.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state lives in the listener, so it is reset after each gesture on ACTION_UP
            // and ACTION_CANCEL.
            private float startX;
            private boolean swipedLeft = false;
            private boolean swipedRight = false;
            // 60dp converted to pixels is the horizontal travel that counts as a swipe; at density
            // 3 that is 180px.
            private float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // A touch that ended without a swipe step is treated as a tap and expands the
                    // map; a gesture that stepped the selector does not.
                    if(!this.swipedLeft && !this.swipedRight) {
                    	expandMap();
                    }
                    this.swipedLeft = false;
                    this.swipedRight = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.swipedLeft = false;
                    this.swipedRight = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A rightward drag past the threshold selects the previous entry, but never
                    // below child 1, the first selectable one. The flags allow one step per
                    // direction until the finger lifts, and startX moves to the current point so a
                    // reversal is measured from there.
                    if (event.getX() > startX + offset && !swipedLeft && selectedSubcategoryIndex > 1) {
                        this.swipedLeft = true;
                        this.swipedRight = false;
                        this.startX = event.getX();
                        selectSubcategory(selectedSubcategoryIndex -1);
                    } else if (event.getX() < startX - offset && !swipedRight && selectedSubcategoryIndex < (subcategories.size() > 1 ? subcategories.size()+1 : subcategories.size())) {
                        this.swipedRight = true;
                        this.swipedLeft = false;
                        this.startX = event.getX();
                        selectSubcategory(selectedSubcategoryIndex +1);
                    }
                    break;
                default:
                    break;
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
        mapExpanderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // Touch Listener
        BitmapDrawable bd =(BitmapDrawable)getResources().getDrawable(R.drawable.slide_background);
        // The slide background's bitmap width is handed to the row touch listener that every row
        // shares; it stays 0 when getDrawable returns null.
        int actionsLayoutWidth = 0;
        if (bd != null) {
            actionsLayoutWidth = bd.getBitmap().getWidth();
        }
        this.subCategoryRowOnTouchListener = new SubCategoryRowOnTouchListener(actionsLayoutWidth);
        
        // Filling the Content
        Runnable selectAll = new Runnable() {
            public void run() {
                listTopMargin = mapExpanderButton.getHeight();
                googleMapFragment.setOnMarkerClickListener(new GoogleMapMarkerSelectorClickListener((MainActivity) getActivity(), googleMapFragment));
                googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));
                
                // Select "ALL"
                isGalleryShown = true;
                ((MainActivity) getActivity()).navigationFragment.changeIconButton();
                categoryGalleryFragment = CategoryGalleryFragment.newInstance(true);
                FragmentManager childFragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
                fragmentTransaction.add(galleryFragmentLayout.getId(), categoryGalleryFragment);
                fragmentTransaction.commit();
                // Executing the transaction now attaches the gallery before the click, so
                // fillGallery reaches a fragment that is already added.
                getChildFragmentManager().executePendingTransactions();
                LinearLayout subCategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);
                // Child 1 is "all" with several categories and the single category with one; with
                // none, the layout is empty and getChildAt returns null.
                View child = subCategoriesLayout.getChildAt(1);
                if(child != null) {
                	// Sound effects are switched off only around performClick, so the programmatic
                	// selection is silent while later user taps still click.
                	child.setSoundEffectsEnabled(false);
                	child.performClick();
                	child.setSoundEffectsEnabled(true);
                }
            }
        };
        mapFragmentLayout.post(selectAll);
        
        return mainLayout;
    }
    
    /**
     * Keeps only the top-level categories (parent id "0") that own a 360-photo point directly or
     * through a child category. A point's category is replaced by its parent when it has one, so
     * only one parent step is taken.
     */
    private void getCategories() {
        this.subcategories = CityContentManager.getCategoriesByParentId("0", getActivity());
        
        ArrayList<Integer> categoriesIds = new ArrayList<Integer>();
        ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(getActivity());
        // Each point's resolved category id is added once; the contains check skips duplicates.
        for(PointOfInterest pointOfInterest : pointsOfInterest) {
        	Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());
        	if(category.getParentId() != 0) {
        		 category = CityContentManager.getCategoryById(String.valueOf(category.getParentId()), getActivity());
        	}
        	if(!categoriesIds.contains(category.getId())) {
        		categoriesIds.add(category.getId());
        	}
        }
        // Iterating from the end means removing index i does not shift the items still to be
        // visited.
        for(int i=subcategories.size()-1; i>=0; i--) {
        	if(!categoriesIds.contains(subcategories.get(i).getId())) {
        		subcategories.remove(i);
        	}
        }
    }
    
    /**
     * Children are added in a fixed pattern that every index mapping in the class depends on.
     * Several categories give spacer, "all", the categories and a trailing spacer; one category
     * gives spacer, category, spacer; none gives an empty layout.
     */
    private void fillSubcategoriesList() {
    	LinearLayout subcategoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);
        TextView textView;
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
        // Horizontal padding of 8dp on each label, for example 24px at density 3.
        int textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        
        // The "all" entry and its leading spacer exist only with two or more categories.
        if(subcategories.size() > 1) {
        	textView = new TextView(getActivity());
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(textPadding, 0, textPadding, 0);
            textView.setTypeface(font);
            textView.setText(getResources().getString(R.string.all));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "all" is hard-wired to index 1, the position it takes right after the
                    // leading spacer.
                    selectSubcategory(1);
                }
            });
            textView.measure(widthSpec, heightSpec);
            // Spacer width is half the screen minus half the label, so the first label can be
            // scrolled to the centre. For example, a 1080px screen and a 200px label give a 440px
            // spacer.
            int marginWidth = displayMetrics.widthPixels / 2 - textView.getMeasuredWidth() / 2;
            ImageView wideView = new ImageView(getActivity());
            wideView.setLayoutParams(new ViewGroup.LayoutParams(marginWidth, 1));
            subcategoriesLayout.addView(wideView);
            subcategoriesLayout.addView(textView);
        }
        
        // For each one of the subcategories, add a corresponding TextView
        for (Category category : this.subcategories) {
        	textView = new TextView(getActivity());
        	textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(textPadding, 0, textPadding, 0);
            textView.setTypeface(font);
            textView.setText(category.getName());
            textView.setTextColor(Color.DKGRAY);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// The clicked label's index among all children, spacers and "all" included, is
                	// exactly the position that selectSubcategory expects.
                	LinearLayout parent = (LinearLayout) view.getParent();
                	assert parent != null;
                	int subcategoryIndex = (parent).indexOfChild(view);
                    selectSubcategory(subcategoryIndex);
                }
            });
            subcategoriesLayout.addView(textView);
        }
        // With one category there is no leading spacer yet. One is inserted at index 0, sized from
        // that label, which moves the category to child 1.
        if(subcategories.size() == 1) {
        	textView = (TextView) subcategoriesLayout.getChildAt(0);
        	if(textView != null) {
        	    textView.measure(widthSpec, heightSpec);
        	    int marginWidth = displayMetrics.widthPixels / 2 - textView.getMeasuredWidth() / 2;
        	    ImageView wideView = new ImageView(getActivity());
        	    wideView.setLayoutParams(new ViewGroup.LayoutParams(marginWidth, 1));
        	    subcategoriesLayout.addView(wideView, 0);
        	}
        }
        // A trailing spacer sized from the last label lets the last entry reach the centre. With
        // no children, getChildAt(-1) returns null and nothing is added.
        textView = (TextView) subcategoriesLayout.getChildAt(subcategoriesLayout.getChildCount()-1);
        if(textView != null) {
            textView.measure(widthSpec, heightSpec);
            int marginWidth = displayMetrics.widthPixels / 2 - textView.getMeasuredWidth() / 2;
            ImageView wideView = new ImageView(getActivity());
            wideView.setLayoutParams(new ViewGroup.LayoutParams(marginWidth, 1));
            subcategoriesLayout.addView(wideView);
        }
    }
    
    private void selectSubcategory(int position) {
        // Reselecting the current index does nothing; showGallery and hideGallery set the index to
        // 0 first when they need a refresh.
        if (this.selectedSubcategoryIndex != position) {
            // Scrolls whichever view is currently showing (gallery or list) back to the top before
            // its content is replaced.
            this.scrollListUp();
            
	        this.selectedSubcategoryIndex = position;
	        this.selectorScrollView.centerChild(position);
	        this.highlightTextAtPosition(position);
	        // Tells the shared row touch listener setExpanded(false) on each new selection.
	        this.subCategoryRowOnTouchListener.setExpanded(false);
	        
	        if(categoryGalleryFragment != null && this.isGalleryShown) {
	            Category category;
	            // With "all" selected, the gallery gets the category whose id is the parent id of
	            // the first listed category.
	            if(this.subcategories.size() > 1 && this.selectedSubcategoryIndex == 1) {
	            	String idParent = String.valueOf(subcategories.get(position-1).getParentId());
	            	category = CityContentManager.getCategoryById(idParent, getActivity());
	            }
	            else if(this.subcategories.size() > 1) {
	                // With several categories, child k+2 holds category k; for example, position 3
	                // maps to subcategories.get(1).
	                category = this.subcategories.get(position-2);
	            }
	            else {
	                 // With one category, it is child 1, so position 1 maps to get(0).
	                 category = this.subcategories.get(position-1);
	            }
	            this.categoryGalleryFragment.fillGallery(category);
	        }
	        else {
	        	this.filterPointsOfInterest(position);
	        }
        }
    }
    
    private void highlightTextAtPosition(int position) {
        LinearLayout subcategoriesLayout = (LinearLayout) this.mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);
        // Spacers are ImageViews and are skipped. The selected label turns white and every other
        // label grey, which replaces the initial white "all" and dark grey category colours.
        for (int index = 0; index < subcategoriesLayout.getChildCount(); index++) {
            if (subcategoriesLayout.getChildAt(index) instanceof TextView) {
                int color = Color.GRAY;
                if (index == position) {
                    color = Color.WHITE;
                }
                TextView textView = (TextView) subcategoriesLayout.getChildAt(index);
                if(textView != null) {
                    textView.setTextColor(color);
                }
            }
        }
    }
    
    private void filterPointsOfInterest(int position) {    	
    	// Only the previous list object is emptied; each adder task holds its own list of points.
    	if(this.pointsOfInterest != null) {
    		this.pointsOfInterest.clear();
    	}
    	
    	// "all" lists every 360-photo point, ordered by distance.
    	if(this.subcategories.size() > 1 && position == 1) {
        	this.pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(getActivity());
            this.pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(this.pointsOfInterest);
        }
    	else {
            Category category;
            if(this.subcategories.size() > 1) {
                category = this.subcategories.get(position-2);
            }
            else {
                category = this.subcategories.get(position-1);
            }
	        // The category's own points come first, then those of each direct child category;
	        // deeper levels are not included.
	        this.pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(category.getId()), getActivity());
	        
	        ArrayList<Category> subCategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), getActivity());
	        for(Category subcategory : subCategories) {
	            this.pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(subcategory.getId()), getActivity()));
	        }
	        // pointsOrder 0 sorts by distance, 1 alphabetically and 2 by position; any other value
	        // keeps the query order.
	        if(category.getPointsOrder() == 0) {
	            this.pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(this.pointsOfInterest);
	        }
	        else if(category.getPointsOrder() == 1) {
	            this.pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestAlphabetically(this.pointsOfInterest);    
	        }
	        else if(category.getPointsOrder() == 2) {
	        	this.pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByPosition(this.pointsOfInterest);
	        }
    	}
        
        // Check if locations to show are available
        boolean localizable = false;
        // A point is localizable only when both latitude and longitude are nonzero; one such point
        // is enough.
        for(PointOfInterest pointOfInterest : this.pointsOfInterest) {
        	if(pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
        		localizable = true;
        		break;
        	}
        }
    	// With the map expanded and something to locate, the rows are not rebuilt here, and
    	// animateList(true) only lowers the list. In all other cases the list is refilled, and its
    	// last task chooses the animation.
    	if(this.isMapExpanded) {
    		if(!localizable) {
	    		this.fillPointsOfInterestList();
	    	}
    		else {
        		this.animateList(true);
        	}
    	}
    	else {
			this.fillPointsOfInterestList();
		}
        
        // Markers and the camera are updated on every filtering, including ones that leave the
        // existing rows in place.
        this.googleMapFragment.setMapMarkers(this.pointsOfInterest);
        this.centerPointsOfInterestOnMap(this.isMapExpanded);
    }
    
    private void animateList(boolean down) {
        // The list must be visible before it animates, because expandMap and an earlier lowering
        // can leave it GONE.
        this.categoryScrollView.setVisibility(View.VISIBLE);
        // Each branch sets the final margins right away and runs a TranslateAnimation from the old
        // position to 0, so the list appears to slide while layout already holds the target.
        if(down && this.isListUp) {
            // Translation
        	TranslateAnimation anim;
        	if(this.isMapExpanded) {
	    		// In expanded mode, the start offset is minus the map height plus the selector
	    		// height plus 20% of the top bar, which is the distance from the raised position
	    		// used by the upward branch.
	    		anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -this.mapFragmentLayout.getHeight() + this.selectorScrollView.getHeight() + (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f), Animation.ABSOLUTE, 0);
	    	}
        	else {
                // Example: with top bar 150, selector 120 and listTopMargin 720, the raised
                // topMargin is -450 and the lowered one is 150, so the animation starts 600px up,
                // which is -720+120.
                anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -this.listTopMargin + this.selectorScrollView.getHeight(), Animation.ABSOLUTE, 0);
        	}
        	anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                	// At the end of an expanded-mode lowering, the list is parked at the bottom of
                	// the map and hidden, which matches where expandMap leaves it.
                	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
                    if (params != null) {
                    	if(isMapExpanded) {
	                    	params.topMargin = mapFragmentLayout.getHeight();
	                		categoryScrollView.setVisibility(View.GONE);
                    	}
	                    params.bottomMargin = 0;
                        categoryScrollView.setLayoutParams(params);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.categoryScrollView.startAnimation(anim);
            
            // Set margins for the animated position
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.categoryScrollView.getLayoutParams();
            if (params != null) {
            	if(isMapExpanded) {
	                params.topMargin = this.mapFragmentLayout.getHeight() - this.listTopMargin;
            	}
            	else {
	                params.topMargin =  (int) getResources().getDimension(R.dimen.top_bar_height);
            	}
                // The negative bottom margin equal to the map height keeps the list's full height
                // during the slide; onAnimationEnd sets it back to 0.
                params.bottomMargin = -this.mapFragmentLayout.getHeight();
                this.categoryScrollView.setLayoutParams(params);
            }
            
            // In expanded mode the navigation's close-map button is animated with false when the
            // list lowers and with true when it rises.
            if(this.isMapExpanded) {
            	((MainActivity)getActivity()).navigationFragment.animateCloseMapButton(false);
            }
            this.isListUp = false;
        }
        else if (!down && !this.isListUp) {
            // Translation
        	TranslateAnimation anim;
        	// The upward branch uses the exact negatives of the downward start offsets, so moving
        	// up and then down returns the list to its original position.
        	if(this.isMapExpanded) {
        		anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, this.mapFragmentLayout.getHeight() - (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) - this.selectorScrollView.getHeight(), Animation.ABSOLUTE, 0);
        	}
        	else {
        		anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, this.listTopMargin - this.selectorScrollView.getHeight(), Animation.ABSOLUTE, 0);
        	}
            anim.setDuration(300);
            anim.setInterpolator(new DecelerateInterpolator());
            this.categoryScrollView.startAnimation(anim);
            
            // Set margins for the animated position
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.categoryScrollView.getLayoutParams();
            if (params != null) {
                if(this.isMapExpanded) {
                	// Expanded raised position: 20% of the top bar plus the selector height, minus
                	// listTopMargin.
                	params.topMargin = -this.listTopMargin + (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) + this.selectorScrollView.getHeight();
                }
                else {
                	// Normal raised position: top bar plus selector height minus listTopMargin;
                	// with 150, 120 and 720 this gives -450.
                	params.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height) + this.selectorScrollView.getHeight() - this.listTopMargin;
                }
                this.categoryScrollView.setLayoutParams(params);
            }
            
            if(this.isMapExpanded) {
            	((MainActivity)getActivity()).navigationFragment.animateCloseMapButton(true);
            }
            this.isListUp = true;
        }
    }
    
    public void fillPointsOfInterestList() {
        // Looks up the scroll view again, as the field may need refreshing before the rows are
        // placed into it.
        this.categoryScrollView = (CategoryScrollView) mainLayout.findViewById(R.id.customScrollView);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int			   mapHeight  ;
        if(this.isMapExpanded) {
        	// In expanded mode, 300dp is added here and subtracted again in the logo check below,
        	// so those terms cancel for the expanded case.
        	mapHeight  = mapFragmentLayout.getHeight() - (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f) + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, displayMetrics) - this.selectorScrollView.getHeight();
        }
        else {
            mapHeight  = mapFragmentLayout.getHeight() - (int) getResources().getDimension(R.dimen.top_bar_height);
        }
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        int logoHeight = (int) getResources().getDimension(R.dimen.logo_height);
        // Number of rows that fit in the visible band, rounded up. For example, map 1600,
        // listTopMargin 600, top bar 150 and row height 204 (68dp at density 3) give ceil(850/204)
        // = 5.
        int rowsVisible = (int) Math.ceil(((float) mapFragmentLayout.getHeight() - (float) this.listTopMargin - getResources().getDimension(R.dimen.top_bar_height))/rowHeight);
        ImageView logoImageView = (ImageView) this.mainLayout.findViewById(R.id.imageViewBackgroundLogo);
        ViewGroup.LayoutParams layoutParams = logoImageView.getLayoutParams();
        if(layoutParams != null) {
        	// When all rows plus the logo are shorter than the space left, the logo view is
        	// stretched to fill it. For example, with space 600 and two rows of 204, it becomes
        	// 600-408 = 192px; otherwise it keeps its normal height.
        	if(this.pointsOfInterest.size() * rowHeight + logoHeight < mapHeight - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, displayMetrics)) { 
        		layoutParams.height = mapHeight - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, displayMetrics) - this.pointsOfInterest.size() * rowHeight;
        	}
        	else {
        		layoutParams.height = logoHeight;
        	}
        }
        // The first visible rows go into one task so they appear together. If rowsVisible is 0,
        // the size check never matches and every point joins this batch.
        ArrayList<PointOfInterest> firstPoints = new ArrayList<PointOfInterest>(rowsVisible);
        for(PointOfInterest pointOfInterest : this.pointsOfInterest) {
        	firstPoints.add(pointOfInterest);
        	if(firstPoints.size() == rowsVisible) {
        		break;
        	}
        }
        // The first task of this fill to finish clears the old rows. Tasks may finish in any
        // order, so whichever one runs first does the clearing.
        this.fillNumber++;
        this.clearList = true;
        new PointOfInterestAdderTask(this.pointsOfInterestLayout, 0, firstPoints).execute();
        
        // For each one of the remaining points of interest, add a corresponding row
        for (int index = firstPoints.size(); index < this.pointsOfInterest.size(); index++) {
            PointOfInterest pointOfInterest = this.pointsOfInterest.get(index);
            ArrayList<PointOfInterest> pointOfInterestList = new ArrayList<PointOfInterest>();
            pointOfInterestList.add(pointOfInterest);
            new PointOfInterestAdderTask(this.pointsOfInterestLayout, index, pointOfInterestList).execute();
        }
    }
    
    /**
     * Builds rows when it starts and inserts them when it ends, both on the UI thread. Each row's Integer tag is its list
     * index, and new rows are inserted before the first child with a larger tag, so the order
     * stays correct whatever order the tasks finish in.
     */
    private class PointOfInterestAdderTask extends AsyncTask<Void,Void,Void> {

        /**
         * A weak reference, so a pending task does not by itself keep the row layout alive.
         */
        private final WeakReference<LinearLayout> linearLayoutReference;
        private int index;
        private ArrayList<PointOfInterest> pointsOfInterest;
        private ArrayList<View> views;
        /**
         * Copies the fill counter when the task is created. fillPointsOfInterestList increments it
         * before creating tasks, so all tasks of one fill share the value and tasks from earlier
         * fills stop matching.
         */
        private final int fillNumber = Photos360Fragment.this.fillNumber;
        
        public PointOfInterestAdderTask(LinearLayout linearLayout, int index, ArrayList<PointOfInterest> pointsOfInterest) {
            linearLayoutReference = new WeakReference<>(linearLayout);
            this.index = index;
            this.pointsOfInterest = pointsOfInterest;
            views = new ArrayList<View>();
        }

        @Override
        protected void onPreExecute() {
        	for(int i=0; i<this.pointsOfInterest.size(); i++) {
        		views.add(createPointsOfInterestListRow(this.index, i, this.pointsOfInterest.get(i)));
        	}
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }       

        @Override
        protected void onPostExecute(Void result) {
            final LinearLayout linearLayout = linearLayoutReference.get();
            assert linearLayout != null;
            // A task from an older fill discards its rows, so a quick reselection cannot mix two
            // lists.
            if(fillNumber != Photos360Fragment.this.fillNumber) {
            	return;
            }
            if(clearList) {
            	clearList = false;
            	linearLayout.removeAllViews();
            }
            for(View view : this.views) {
            	boolean added = false;
	            // Linear scan for the first child with a larger tag. For example, with tags 0 to 4
	            // and 7 present, a row tagged 5 goes in just before 7.
	            for (int i = 0; i < linearLayout.getChildCount(); i++) {
	                View child = linearLayout.getChildAt(i);
	                if (child != null && (Integer) view.getTag() < (Integer) child.getTag()) {
	                    linearLayout.addView(view, i);
	                    added = true;
	                    break;
	                }
	            }
	            // No child has a larger tag, so the row belongs at the end.
	            if(!added) {
	            	linearLayout.addView(view, linearLayout.getChildCount());
	            }
            }
            // Shadow, shine and background logo are revealed when the first rows arrive, if they
            // are still invisible.
            if(mainLayout.findViewById(R.id.imageViewShadow).getVisibility() == View.INVISIBLE) {
                mainLayout.findViewById(R.id.imageViewShadow).setVisibility(View.VISIBLE);
                mainLayout.findViewById(R.id.imageViewListShining).setVisibility(View.VISIBLE);
                mainLayout.findViewById(R.id.imageViewBackgroundLogo).setVisibility(View.VISIBLE);
            }
            // Only the task that brings the child count up to the point count starts the
            // follow-up. For an empty list, the single first task does this with zero rows.
            if(pointsOfInterestLayout.getChildCount() == Photos360Fragment.this.pointsOfInterest.size()) {
	            // A contraction requested by contractMap waits until this point so that it runs
	            // over the complete rebuilt list.
	            if(mapContractionProgrammed) {
	            	contractMap();
	            }
	            else {
		            boolean localizable = false;
			        for(PointOfInterest pointOfInterest : Photos360Fragment.this.pointsOfInterest) {
			        	if(pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
			        		localizable = true;
			        		break;
			        	}
			        }
		            // The list lowers when some point can be located on the map and rises to cover
		            // it when none can.
		            animateList(localizable);
	            }
            }
        }
    }
    
    public Category getSelectedCategory() {
        Category category;
        // Index 1 with any categories yields a category with id -1 and PHOTOS_360_ID; the
        // remaining constructor arguments are empty strings, zeros or false.
        if(subcategories.size() > 0  && selectedSubcategoryIndex == 1) {
        	category = new Category(-1, "", PointsOfInterestViewerFragment.PHOTOS_360_ID, "", 0, 0, "", "", "", false, false, false);
        }
        else {
            Category subCategory;
            // Uses the same index-to-category mapping as selectSubcategory: k+2 with several
            // categories, k+1 with one.
            if(subcategories.size() > 1) {
                subCategory = subcategories.get(selectedSubcategoryIndex-2);
            }
            else {
                subCategory = subcategories.get(selectedSubcategoryIndex-1);
            }
            category = new Category(subCategory.getId(), "", PointsOfInterestViewerFragment.PHOTOS_360_ID, "", 0, 0, "", "", "", false, false, false);
        }
        return category;
    }
    
    public void scrollListUp() {
    	// Uses the gallery's own scroll when it is shown; otherwise it scrolls the row list to its
    	// top with a smooth scroll.
    	if(this.isGalleryShown) {
    		this.categoryGalleryFragment.scrollGalleryUp();
    	}
    	else {
    		this.categoryScrollView.smoothScrollTo(0,0);
    	}
    }
    
    public void expandMap() {
    	// Hiding the expander button stops further taps and swipes from the selector button while
    	// the map is expanded.
    	this.mapExpanderButton.setVisibility(View.GONE);
        
        // Animate top bar
        float offset = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, offset, Animation.ABSOLUTE, 0);
        anim.setDuration(350);
        anim.setInterpolator(new LinearInterpolator());
        this.selectorScrollView.startAnimation(anim);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.selectorScrollView.getLayoutParams();
        if (layoutParams != null) {
        	// Only the margin field is changed here, so it takes effect on the next layout pass.
        	layoutParams.topMargin -= (int) offset;
        }
        ((MainActivity) getActivity()).navigationFragment.showPhotos360Map();
        
        // Animate List
        TranslateAnimation anim2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -this.mapFragmentLayout.getHeight() + this.listTopMargin + getResources().getDimension(R.dimen.top_bar_height) - this.categoryScrollView.getScrollY(), Animation.ABSOLUTE, 0);
        anim2.setDuration(350);
        anim2.setInterpolator(new LinearInterpolator());
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
                if (params != null) {
                    params.topMargin = mapFragmentLayout.getHeight();
                    params.bottomMargin = 0;
                    categoryScrollView.setLayoutParams(params);
                    categoryScrollView.setVisibility(View.GONE);
                }
                // Resetting the scroll after the list is hidden, together with restoring the inner
                // margin, undoes the scroll-to-margin conversion made below.
                categoryScrollView.scrollTo(0, 0);
                params = (RelativeLayout.LayoutParams) pointsOfInterestLayout.getLayoutParams();
                if(params != null) {
                	params.topMargin = listTopMargin;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.categoryScrollView.startAnimation(anim2);

        // Setting the layout parameters
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.categoryScrollView.getLayoutParams();
        if (params != null) {
            // Adding scrollY to the outer margin and subtracting it from the inner layout's margin
            // keeps visible rows still on screen while the content scroll becomes margin.
            params.topMargin = this.mapFragmentLayout.getHeight() - this.listTopMargin + this.categoryScrollView.getScrollY();
            params.bottomMargin = this.mapFragmentLayout.getHeight();
        }
        params =  (RelativeLayout.LayoutParams) this.pointsOfInterestLayout.getLayoutParams();
        if(params != null) {
        	params.topMargin = this.listTopMargin - this.categoryScrollView.getScrollY();
        }
        
        // Set after the margin arithmetic, which needs the non-expanded values, and before
        // recentering, which then uses the expanded padding.
        this.isMapExpanded = true;
        this.centerPointsOfInterestOnMap(true);
    }
    
    public void contractMap() {
    	// The first call only schedules: it sets the flag and rebuilds the list, and the task that
    	// completes the list calls back here with the flag set to run the contraction.
    	if(mapContractionProgrammed) {
    		((MainActivity)this.getActivity()).navigationFragment.animateTopBar(true);
    		// The flag is cleared first, so a later fill does not trigger another contraction.
    		mapContractionProgrammed = false;
	    	this.mapExpanderButton.setVisibility(View.VISIBLE);
	    	this.categoryScrollView.setVisibility(View.VISIBLE);
		    // Brings back the map markers and recenters on the current points with the normal
		    // padding.
		    this.googleMapFragment.restoreMapMarkers();
		    
	        // Scrolling list
	        this.categoryScrollView.scrollTo(0, 0);
	        
	        // Animate top bar
	        float offset = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
	        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -offset, Animation.ABSOLUTE, 0);
	        anim.setDuration(350);
	        // The selector slides back down 100 ms after the list starts moving.
	        anim.setStartOffset(100);
	        anim.setInterpolator(new LinearInterpolator());
	        this.selectorScrollView.startAnimation(anim);
	        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.selectorScrollView.getLayoutParams();
	        if (layoutParams != null) {
	        	// The selector's margin returns to the full top-bar height, which undoes the 80%
	        	// shift made in expandMap.
	        	layoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
	        }	
	        // Animate List
	        TranslateAnimation anim2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, this.mapFragmentLayout.getHeight() - this.listTopMargin - getResources().getDimension(R.dimen.top_bar_height), Animation.ABSOLUTE, 0);
	        anim2.setDuration(350);
	        anim2.setInterpolator(new LinearInterpolator());
	        this.categoryScrollView.startAnimation(anim2);
	
	        // Setting the layout parameter
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.categoryScrollView.getLayoutParams();
	        if (params != null) {
	            params.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
	        }
	        
	        this.isMapExpanded = false;
	        this.centerPointsOfInterestOnMap(true);
    	}
    	else {
    		this.mapContractionProgrammed = true;
    		this.fillPointsOfInterestList();
    	}
    }
    
    public void showGallery() {
    	// The flag is set before the delayed reselection, so selectSubcategory sends the current
    	// entry to the gallery.
    	this.isGalleryShown = true;
    	((MainActivity)getActivity()).navigationFragment.changeIconButton();
    	// The first showing adds the gallery fragment; later showings reuse it by showing it
    	// again.
    	if(this.categoryGalleryFragment == null) {
    		this.categoryGalleryFragment = CategoryGalleryFragment.newInstance(true);
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.add(galleryFragmentLayout.getId(), this.categoryGalleryFragment);
            fragmentTransaction.commit();
            // Runs the transaction at once so the fragment is attached before the delayed fill.
            getChildFragmentManager().executePendingTransactions();
            // After 350 ms the current entry is reselected and the navigation icon button is
            // enabled again.
            new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
                    // Reset the index so the current subcategory is selected again and fills the gallery
	            	int position = selectedSubcategoryIndex;
		            selectedSubcategoryIndex = 0;
	            	selectSubcategory(position);
                    ((MainActivity)getActivity()).navigationFragment.setIconButtonEnabled(true);
				}
			}, 350);
    	}
    	else {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.show(categoryGalleryFragment);
            fragmentTransaction.commit();
            getChildFragmentManager().executePendingTransactions();
            new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
		            // Reset the index so the current subcategory is selected again and updates the gallery
	            	int position = selectedSubcategoryIndex;
	            	selectedSubcategoryIndex = 0;
	            	selectSubcategory(position);
                    ((MainActivity)getActivity()).navigationFragment.setIconButtonEnabled(true);
				}
			}, 360);
    	}
    }
    
    public void hideGallery() {
    	// The flag is cleared first, so the immediate reselection below rebuilds rows and map
    	// markers instead of filling the gallery.
    	this.isGalleryShown = false;
    	((MainActivity)getActivity()).navigationFragment.changeIconButton();
    	
        int position = selectedSubcategoryIndex;
        selectedSubcategoryIndex = 0;
        selectSubcategory(position);

        // The gallery is hidden 150 ms after the list starts rebuilding, and it is emptied and the
        // icon button enabled 350 ms after that.
        pointsOfInterestLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
                FragmentManager childFragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);
                fragmentTransaction.hide(categoryGalleryFragment);
                fragmentTransaction.commit();
                getChildFragmentManager().executePendingTransactions();
                
                new Handler().postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					categoryGalleryFragment.emptyGallery();
    					((MainActivity)getActivity()).navigationFragment.setIconButtonEnabled(true);
    				}
    			}, 350);
			}
		}, 150);
    }
    
    private void centerPointsOfInterestOnMap(boolean animate) {
        boolean localizable = false;
	    ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
        // Every point's coordinates are passed to the map, including zero ones, but centering
        // happens only if at least one point is localizable.
        for(PointOfInterest pointOfInterest : this.pointsOfInterest) {
        	if(!localizable && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
        		localizable = true;
        	}
        	coordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
        }
        
        if(localizable) {
        	float paddingStartRatio, paddingEndRatio;
        	float offset; 
        	if(this.isMapExpanded) {
        		offset = 0f;
        	}
        	else {
        		offset = getResources().getDimension(R.dimen.top_bar_height);
        	}
        	
        	// Padding is given to the map as ratios of the band between the selector and the list.
        	// For example, listTopMargin 720 and selector 120 give 600.
        	float viewableHeight = (float) this.listTopMargin - this.selectorScrollView.getHeight();
        	// Normal mode with a top bar of 150 and a selector of 120 gives a start ratio of
        	// 270/600 = 0.45; in expanded mode the offset is 0, so the start ratio is 120/600.
        	paddingStartRatio = (offset + this.selectorScrollView.getHeight()) / viewableHeight;
	        if(this.isMapExpanded) {
	    		paddingEndRatio = 0f;
	    	}
	        else {
	        	// Normal mode reserves the map below the list top, minus twice the offset. For
	        	// example, (1800-720-300)/600 = 1.3; expanded mode reserves nothing at the bottom.
	        	paddingEndRatio = (mapFragmentLayout.getHeight() - this.listTopMargin - 2 * offset) / viewableHeight;
	        }
	        googleMapFragment.centerCoordinatesListOnMapWithMargins(coordinates, paddingStartRatio, paddingEndRatio, animate);
        }
    }
    
    // Row functions
    private View createPointsOfInterestListRow(int rowsShown, int currentRowsAdded, final PointOfInterest pointOfInterest) {
        // The font is loaded from assets on every call, once per row.
        Typeface fjalla = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
    	View view = getActivity().getLayoutInflater().inflate(R.layout.row_list_category, this.pointsOfInterestLayout, false);
    	if(view != null) {
	        // The row's tag is its position in the point list, which PointOfInterestAdderTask uses
	        // to keep rows ordered.
	        view.setTag(rowsShown + currentRowsAdded);
	        RelativeLayout contentLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentRow);
	    	// All rows share one touch listener, which receives the content layout tagged with the
	    	// point id as a string.
	    	contentLayout.setOnTouchListener(this.subCategoryRowOnTouchListener);
	    	contentLayout.setTag(String.valueOf(pointOfInterest.getId()));
	    	contentLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Category category;
                    // Rebuilds the selected category in the same way as getSelectedCategory, with
                    // id -1 when "all" (index 1) is selected.
                    if(!(subcategories.size() > 0 && selectedSubcategoryIndex == 1)) {
	                    Category subCategory;
                        if(subcategories.size() > 1) {
	                        subCategory = subcategories.get(selectedSubcategoryIndex-2);
                        }
                        else {
	                        subCategory = subcategories.get(selectedSubcategoryIndex-1);
                        }
	                    category = new Category(subCategory.getId(), "", PointsOfInterestViewerFragment.PHOTOS_360_ID, "", 0, 0, "", "", "", false, false, false);
	                }
                    else {
                    	category = new Category(-1, "", PointsOfInterestViewerFragment.PHOTOS_360_ID, "", 0, 0, "", "", "", false, false, false);
                    }
                    
                    // Taking position in list
                    int rowIndex = pointsOfInterestLayout.indexOfChild((View) v.getParent());
                    // In expanded mode, the map-based viewer gets only the row index; otherwise
                    // the viewer gets the category, the row index and -1.
                    if(isMapExpanded) {
                    	((MainActivity) getActivity()).navigationFragment.showPointOfInterestViewerFromMap(rowIndex);
                    }
                    else {
                    	((MainActivity) getActivity()).navigationFragment.showPointOfInterestViewer(category, rowIndex, -1);
                    }
	            }
	        });
	    	ImageButton locationButton = (ImageButton) view.findViewById(R.id.imageButtonLocation);
	        ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavorite);
	        ImageButton routeButton = (ImageButton) view.findViewById(R.id.imageButtonRoute);
	        TextView numberTextView = (TextView) view.findViewById(R.id.textViewNumberRow);
	        TextView nameTextView = (TextView) view.findViewById(R.id.textViewNameRow);
	        TextView categoryTextView = (TextView) view.findViewById(R.id.textViewCategoryRow);
	        TextView distanceTextView = (TextView) view.findViewById(R.id.textViewDistanceRow);

            // The location button is wired only for points with both coordinates nonzero, the same
            // test used for map centering.
            if(pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                locationButton.setTag(pointOfInterest.getId()+"");
				locationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).navigationFragment.showMap((String) v.getTag());
					}
				});
			}

            // The favourites list is read from storage for every row; the button's selected state
            // mirrors membership.
            ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
            if(favoritesIds.contains(pointOfInterest.getId()+"")) {
                favoriteButton.setSelected(true);
            }
            favoriteButton.setTag(pointOfInterest.getId()+"");
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling flips the button state and inserts or deletes the stored favourite
                    // for the point id kept in the tag.
                    if (v.isSelected()) {
                        v.setSelected(false);
                        CityContentManager.deleteFavorite((String) v.getTag(), getActivity());
                    } else {
                        v.setSelected(true);
                        CityContentManager.insertFavorite((String) v.getTag(), getActivity());
                    }
                }
            });
            
            // The coordinates are copied into finals so the dialog listener can build the route
            // after the row is created.
            final float pointOfInterestLatitude = pointOfInterest.getLatitude();
            final float pointOfInterestLongitude = pointOfInterest.getLongitude();
            
            if(pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                routeButton.setTag(pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude());
                routeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
                        // Without a current location, the route dialog is not offered; a
                        // location-request dialog is shown instead.
                        if (currentLocation == null) {
                            ((ContentActivity) getActivity()).showRequestLocationDialog();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.ask_show_route));

                            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // The location is read again when the user confirms, because
                                    // it may have changed while the dialog was open.
                                    Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
                                    String originLatitude = currentLocation.getLatitude() + "";
                                    String originLongitude = currentLocation.getLongitude() + "";
                                    String destinationLatitude = pointOfInterestLatitude + "";
                                    String destinationLongitude = pointOfInterestLongitude + "";

                                    // The current position becomes the origin and the point the
                                    // destination in a Google Maps directions URL, opened as an
                                    // ACTION_VIEW intent.
                                    Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + originLatitude + "," + originLongitude + "&daddr=" + destinationLatitude + "," + destinationLongitude));
                                    startActivity(directionsIntent);
                                }
                            });
                            builder.show();
                        }
                    }
                });
            }

            numberTextView.setTypeface(fjalla);
	        // Shows the one-based list position, so the row with tag 0 reads "1".
	        numberTextView.setText((rowsShown + currentRowsAdded + 1) + "");
            // The number is hidden only when both coordinates are zero, while the location and
            // route buttons need both to be nonzero.
            if(pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
                numberTextView.setVisibility(View.INVISIBLE);
            }

            nameTextView.setTypeface(fjalla);
	        nameTextView.setText(pointOfInterest.getName().toUpperCase());

            Typeface helvetica = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
            categoryTextView.setTypeface(helvetica);
            categoryTextView.setText(CityContentManager.getCategoryNameById(pointOfInterest.getCategoryId()+"", getActivity()));

            // The distance is divided by 1.609 for miles, so the value returned here is treated as
            // kilometres.
            double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
            String measureUnit;
            String distanceDisplay;
            String distanceMeasureUnit;
            String preferencesName = getResources().getString(R.string.app_preferences);
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            // The unit comes from the app's private preferences under "distanceUnit", and anything
            // other than "miles" uses kilometres.
            measureUnit = sharedPreferences.getString("distanceUnit", "km");
            if (measureUnit.equals("miles")) {
                distance = distance / 1.609;
                distanceMeasureUnit = getResources().getString(R.string.miles);
            } else {
                distanceMeasureUnit = getResources().getString(R.string.kilometers);
            }
            // 1000 or more shows nothing, 100 or more shows a truncated whole number, and anything
            // less shows two decimals. For example, 250 km in miles becomes 155.37, shown as
            // "155".
            if(distance >= 1000) {
                distanceDisplay = "";
            }
            else if(distance >= 100) {
                distanceDisplay = (int) distance + " " + distanceMeasureUnit;
            }
            else {
                // String.format uses the default locale, so the decimal separator follows the
                // device settings.
                distanceDisplay = String.format("%.2f", distance) + " " + distanceMeasureUnit;
            }
            distanceTextView.setTypeface(fjalla);
            distanceTextView.setText(distanceDisplay);
    	}
        return view;
    }
    
    public void toggleRowFavorite(int pointOfInterestId) {
    	View view = null;
    	// The list is only filled once the gallery is hidden; until then there are no rows.
        for(int i=0; this.pointsOfInterest != null && i<this.pointsOfInterest.size(); i++) {
        	// Child i is assumed to be the row for point i, which holds once a fill has finished
        	// inserting its rows in tag order.
        	if(this.pointsOfInterest.get(i).getId() == pointOfInterestId) {
        		view = pointsOfInterestLayout.getChildAt(i);
        		break;
        	}
        }
        if(view != null) {
            View imageButtonFavorite = view.findViewById(R.id.imageButtonFavorite);
            // Only the button's visual state flips; the stored favourite is not changed here.
            imageButtonFavorite.setSelected(!imageButtonFavorite.isSelected());
        }
	}
}
