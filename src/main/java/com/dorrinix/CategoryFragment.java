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
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import com.dorrinix.data.Route;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.listeners.GoogleMapMarkerSelectorClickListener;
import com.dorrinix.util.listeners.SubCategoryRowOnTouchListener;
import com.dorrinix.util.views.CategoryScrollView;
import com.dorrinix.util.views.SelectorHorizontalScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class takes care of  the points of interest category view.
 */
public class CategoryFragment extends Fragment {

    /** List of subcategories and routes. */
    private ArrayList<Category> subcategories;

    /** List of points of interest. */
    private ArrayList<PointOfInterest> pointsOfInterest;

    /** Google map fragment. */
    private GoogleMapFragment googleMapFragment;

    /** Category gallery fragment. */
    private CategoryGalleryFragment categoryGalleryFragment;

    /** Parent layout. */
    private RelativeLayout mainLayout;

    /** Layout containing the map fragment. */
    private FrameLayout mapFragmentLayout;

    /** Selector scroll view. */
    private SelectorHorizontalScrollView selectorScrollView;

    /** Scroll view. */
    private CategoryScrollView categoryScrollView;

    /** Map expander button. */
    private Button mapExpanderButton;

    /** Layout containing all points of interest. */
    private LinearLayout pointsOfInterestLayout;

    /** Layout containing the gallery fragment. */
    private FrameLayout galleryFragmentLayout;

    /** Touch listener for the subcategory rows. */
    private SubCategoryRowOnTouchListener subCategoryRowOnTouchListener;

    /** The selected subcategory index. */
    private int selectedSubcategoryIndex;

    /** Margin size for the list. */
    private int listTopMargin;

    /** True when the "All" option is included. */
    private boolean allIncluded;

    /** States if map is open. */
    private boolean isMapExpanded;

    /** States if category gallery is shown. */
    private boolean isGalleryShown;

    /** States if list is up. */
    private boolean isListUp;

    /** States if a new page is being loaded. */
    private boolean loadingPage;

    /** States if list has to be cleared. */
    private boolean clearList;

    /** Counts the fresh fills of the list. */
    private int fillNumber;

    private int pagesLoaded;

    /** Point of interest adder task. */
    private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {

        /** Reference to the layout. */
        private final WeakReference<LinearLayout> linearLayoutReference;

        /** Index of first point. */
        private int index;

        /** Point of intersts list */
        private ArrayList<PointOfInterest> pointsOfInterest;

        /** The list of views generated for each point. */
        private ArrayList<View> views;

        /** The fill this task belongs to. */
        private final int fillNumber;

        /**
         * Constructs a new PointOfInterestAdderTask instance.
         *
         * @param linearLayout The reference to the layout.
         * @param index The index of the first point.
         * @param pointsOfInterest The points of interest list.
         */
        public PointOfInterestAdderTask(LinearLayout linearLayout, int index, ArrayList<PointOfInterest> pointsOfInterest) {
            this.linearLayoutReference = new WeakReference<LinearLayout>(linearLayout);
            this.index = index;
            this.pointsOfInterest = pointsOfInterest;
            this.views = new ArrayList<View>();
            this.fillNumber = CategoryFragment.this.fillNumber;
        }

        @Override
        protected void onPreExecute() {
            // Create the list of views.
            for (int i = 0; i < pointsOfInterest.size(); i++) {
                // Rows are built on the UI thread when the task starts, because each one inflates
                // views and reads the fragment's state. They are attached to the layout in
                // onPostExecute.
                views.add(createPointsOfInterestListRow(index, i, pointsOfInterest.get(i)));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The layout is held weakly, so a task that finishes after the view is destroyed adds
            // nothing. The code further down still uses mainLayout directly.
            LinearLayout linearLayout = linearLayoutReference.get();

            // Check list and clear it if necessary.
            if (linearLayout != null && fillNumber == CategoryFragment.this.fillNumber) {
                // The first task of a fresh fill sets clearList, and whichever task of the current
                // fill finishes first empties the old rows. Tasks from an older fill add nothing.
                if (clearList) {
                    clearList = false;
                    linearLayout.removeAllViews();
                }

                // Add rows.
                for (View view : views) {
                    boolean added = false;

                    // Compare tag with existing ones and add it yo the correct position.
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View childView = linearLayout.getChildAt(i);
                        // Rows carry their absolute list position as an Integer tag, so each new
                        // row goes before the first existing row with a larger tag. Pages from
                        // separate tasks can finish in any order and still end up sorted by
                        // position.
                        if (childView != null && (Integer) view.getTag() < (Integer) childView.getTag()) {
                            linearLayout.addView(view, i);
                            added = true;
                            break;
                        }
                    }

                    // Last element, need to add it at the end.
                    if (!added) {
                        // No existing row has a larger position, so this row goes last. This is
                        // also the path for every row when the layout is empty.
                        linearLayout.addView(view, linearLayout.getChildCount());
                    }
                }
            }

            // Show list shadow.
            if (mainLayout.findViewById(R.id.imageViewShadow).getVisibility() == View.INVISIBLE) {
                mainLayout.findViewById(R.id.imageViewShadow).setVisibility(View.VISIBLE);
                mainLayout.findViewById(R.id.imageViewListShining).setVisibility(View.VISIBLE);
                mainLayout.findViewById(R.id.relativeLayoutLoading).setVisibility(View.VISIBLE);
            }

            // Animate list to its correct position.
            if (pointsOfInterestLayout.getChildCount() >= Math.min(pagesLoaded * 20, CategoryFragment.this.pointsOfInterest.size())) {
                // Get current category.
                Category category;
                // When the "All" option is included, selector child 0 is a margin spacer, child 1
                // is "All" and child 2 onward map to subcategories, so the offset is 2. Without
                // "All", child 0 is the spacer and the offset is 1.
                if (allIncluded && selectedSubcategoryIndex == 1) {
                    // Add all filter. Take category parent as reference.
                    int parentId = subcategories.get(selectedSubcategoryIndex - 1).getParentId();
                    category = CityContentManager.getCategoryById(String.valueOf(parentId), getActivity());
                } else if (allIncluded) {
                    category = subcategories.get(selectedSubcategoryIndex - 2);
                } else {
                    category = subcategories.get(selectedSubcategoryIndex - 1);
                }

                // Check if any point of interest has coordinates other than (0,0).
                boolean mapHasPins = false;
                if (!category.hideMap()) {
                    for (PointOfInterest pointOfInterest : CategoryFragment.this.pointsOfInterest) {
                        // A point with either coordinate equal to zero counts as having no
                        // location.
                        if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                            mapHasPins = true;
                            break;
                        }
                    }
                }

                animateList(mapHasPins);
            }

            // Stop loading compass animation.
            mainLayout.findViewById(R.id.imageViewLoadingCompass).clearAnimation();
            // This flag is cleared only after the rows are added, so bottom-reached events during
            // a load do not start an overlapping page.
            loadingPage = false;

            // Need to load another page?
            if (categoryGalleryFragment != null && categoryGalleryFragment.getPagesLoaded() > pagesLoaded) loadPage();
        }

    }

    /**
     * Creates a new instance of the fragment and passes data to it.
     *
     * @param categoryId The id of the category containing this subcategories and Points of Interest to show.
     *
     * @return A category fragment.
     */
    public static CategoryFragment newInstance(int categoryId) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle bundle = categoryFragment.getArguments();
        if (bundle == null) bundle = new Bundle(1);
        // The category id is stored as a string because every CityContentManager lookup takes
        // string ids.
        bundle.putString("categoryId", "" + categoryId);
        categoryFragment.setArguments(bundle);
        return categoryFragment;
    }

    public int getPagesLoaded() {
        return pagesLoaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // -1 matches no selector child, so the first selectSubcategory call always runs, even for
        // index 1.
        selectedSubcategoryIndex = -1;
        isMapExpanded = false;
        isGalleryShown = false;

        // Get current category id.
        String categoryId = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            categoryId = bundle.getString("categoryId");
        }

        // Get current category.
        Category category = CityContentManager.getCategoryById(categoryId, getActivity());

        // Get subcategories.
        subcategories = CityContentManager.getCategoriesByParentId(categoryId, getActivity());

        // Remove subcategories with no points.
        for (int i = subcategories.size() - 1; i >= 0; i--) {
            ArrayList<PointOfInterest> pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId("" + subcategories.get(i).getId(), getActivity());
            if (pointsOfInterest.size() == 0) {
                subcategories.remove(i);
            }
        }

        // Check all inclusion.
        allIncluded = subcategories.size() > 0;

        // hideAll overrides it.
        if (category.hideAll()) allIncluded = false;

        // Add routes.
        ArrayList<Route> routes = CityContentManager.getRoutesByCategoryId(categoryId, getActivity());
        // Routes are merged into the same list, so selector indices cover both subcategories and
        // routes. Later code tells them apart with instanceof Route.
        subcategories.addAll(routes);

        // Reorder subcategories.
        Collections.sort(subcategories, new Comparator<Category>() {
            @Override
            public int compare(Category category1, Category category2) {
                // Sorting uses the position difference. Positions that are far apart with opposite
                // signs could overflow an int.
                return category1.getPosition() - category2.getPosition();
            }
        });

    }

    public boolean isGalleryShown() {
        return isGalleryShown;
    }

    public boolean isListUp() {
        return isListUp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category, container, false);
        if (mainLayout != null) {
            selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategoriesCategory);
            categoryScrollView = (CategoryScrollView) mainLayout.findViewById(R.id.customScrollView);
            mapFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutMapCategory);
            mapExpanderButton = (Button) mainLayout.findViewById(R.id.buttonMapExpander);
            pointsOfInterestLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutListPoi);
            galleryFragmentLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayoutGallery);
        }

        // Change following view.
        categoryScrollView.setFollowingView(mapFragmentLayout);
        categoryScrollView.setBottomReachedAction(new Runnable() {
            @Override
            public void run() {
                // Load another page?
                if (!loadingPage) loadPage();
            }
        });

        // Fill scrollview.
        fillSubcategoriesList();

        // Insert Google Map Fragment instance.
        googleMapFragment = GoogleMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(mapFragmentLayout.getId(), googleMapFragment);
        fragmentTransaction.commit();

        // Set logic for expander button.
        mapExpanderButton.setOnTouchListener(new View.OnTouchListener() {

            private boolean swipedLeft = false;
            private boolean swipedRight = false;
            // A finger must travel 60dp horizontally before it counts as a swipe. Each swipe
            // resets startX, so one continuous drag can step through several subcategories.
            private float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            private float startX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = motionEvent.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A drag to the right selects the previous entry, but never below index 1,
                        // the first real option after the spacer.
                        if (motionEvent.getX() > startX + offset && !swipedLeft && selectedSubcategoryIndex > 1) {
                            swipedLeft = true;
                            swipedRight = false;
                            startX = motionEvent.getX();
                            selectSubcategory(selectedSubcategoryIndex - 1);
                        } else if (motionEvent.getX() < startX - offset && !swipedRight && selectedSubcategoryIndex < subcategories.size() + (allIncluded ? 1 : 0)) {
                            swipedRight = true;
                            swipedLeft = false;
                            startX = motionEvent.getX();
                            selectSubcategory(selectedSubcategoryIndex + 1);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release without a swipe is treated as a tap and expands the map.
                        if (!swipedLeft && !swipedRight) {
                            expandMap();
                        }
                        swipedRight = false;
                        swipedLeft = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        swipedRight = false;
                        swipedLeft = false;
                        break;
                }
                // Returning false lets the button still process the touch itself.
                return false;
            }
        });
        // An empty click listener keeps the button clickable, so it keeps receiving the full touch
        // sequence.
        mapExpanderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Calculate drawable width.
        BitmapDrawable slideDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.slide_background);
        int slideWidth = 0;
        if (slideDrawable != null) slideWidth = slideDrawable.getBitmap().getWidth();

        subCategoryRowOnTouchListener = new SubCategoryRowOnTouchListener(slideWidth);

        /*
        Calculate top margin space.

        First measure the button and set the margin from it,
        then select the first of category choices to trigger the action.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The view runs this after layout, once the button has a real height. Every list
                // and map margin calculation depends on listTopMargin.
                listTopMargin = mapExpanderButton.getHeight();
                googleMapFragment.setOnMarkerClickListener(new GoogleMapMarkerSelectorClickListener((MainActivity) getActivity(), googleMapFragment));
                googleMapFragment.setInfoWindowAdapter(getLayoutInflater(null));

                // Show gallery?
                String categoryId = getArguments().getString("categoryId");
                Category currentCategory = CityContentManager.getCategoryById(categoryId, getActivity());
                if (currentCategory.getShowGallery()) {
                    isGalleryShown = true;
                    ((MainActivity) getActivity()).navigationFragment.changeIconButton();

                    // Insert CategoryGalleryFragment instance.
                    categoryGalleryFragment = CategoryGalleryFragment.newInstance(false);
                    categoryGalleryFragment.setCategoryFragment(CategoryFragment.this);
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.add(galleryFragmentLayout.getId(), categoryGalleryFragment);
                    fragmentTransaction.commit();
                    // Executing the transaction right away makes the gallery fragment exist before
                    // the click below asks it to fill.
                    getChildFragmentManager().executePendingTransactions();
                }

                // Click first element without sound.
                LinearLayout linearLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);
                // Child 1 is the first real option in both layouts, either "All" or the first
                // subcategory, because child 0 is always the left spacer.
                View view = linearLayout.getChildAt(1);
                if (view != null) {
                    view.setSoundEffectsEnabled(false);
                    view.performClick();
                    view.setSoundEffectsEnabled(true);
                }
            }
        };
        // Posting delays this work until the first layout pass, when view heights are known.
        mapFragmentLayout.post(runnable);


        return mainLayout;
    }

    /** Fills the scroll view with the list of subcategories. */
    private void fillSubcategoriesList() {
        LinearLayout linearLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);

        // Typefaces.
        Typeface helveticaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");

        // Create textviews.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int spec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

        // "All" option.
        if (allIncluded) {
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(padding, 0, padding, 0);
            textView.setTypeface(helveticaTypeface);
            textView.setText(getResources().getString(R.string.all));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // Click listener.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectSubcategory(1);
                }
            });

            // Get the first view and measure the margin for it.
            textView.measure(spec, spec);
            // The spacer width is half the screen minus half the label. This lets the first label
            // sit centred. For example, a 1080px screen and a 200px label give 540 - 100 = 440px.
            int marginWidth = (metrics.widthPixels / 2) - (textView.getMeasuredWidth() / 2);
            ImageView imageViewMargin = new ImageView(getActivity());
            imageViewMargin.setLayoutParams(new ViewGroup.LayoutParams(marginWidth, 1));
            linearLayout.addView(imageViewMargin);
            linearLayout.addView(textView);
        }

        // Add the rest of subcategories.
        for (Category subcategory : subcategories) {
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(padding, 0, padding, 0);
            textView.setTypeface(helveticaTypeface);
            textView.setText(subcategory.getName());
            textView.setTextColor(Color.DKGRAY);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // Click listener.
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The index is read from the parent at click time, so it already includes the
                    // spacer and any "All" entry.
                    LinearLayout linearLayout = (LinearLayout) view.getParent();
                    assert linearLayout != null;
                    int childIndex = linearLayout.indexOfChild(view);
                    selectSubcategory(childIndex);
                }
            });

            // Add to layout.
            linearLayout.addView(textView);
        }

        // Measure margins.

        // First textview.
        if (!allIncluded) {
            TextView textView = (TextView) linearLayout.getChildAt(0);
            if (textView != null) {
                textView.measure(spec, spec);
                int marginWidth = (metrics.widthPixels / 2) - (textView.getMeasuredWidth() / 2);
                ImageView imageViewMargin = new ImageView(getActivity());
                imageViewMargin.setLayoutParams(new ViewGroup.LayoutParams(marginWidth, 1));
                linearLayout.addView(imageViewMargin, 0);
            }
        }

        // Last textview.
        TextView textView = (TextView) linearLayout.getChildAt(linearLayout.getChildCount() - 1);
        if (textView != null) {
            textView.measure(spec, spec);
            int marginWidth = (metrics.widthPixels / 2) - (textView.getMeasuredWidth() / 2);
            ImageView imageViewMargin = new ImageView(getActivity());
            imageViewMargin.setLayoutParams(new ViewGroup.LayoutParams(marginWidth, 1));
            linearLayout.addView(imageViewMargin);
        }
    }

    /**
     * Selects a new item in the subcategories scroll view.
     *
     * @param index The index of the new element.
     */
    private void selectSubcategory(int index) {
        // Selecting the current index does nothing. Callers that need a reload first set
        // selectedSubcategoryIndex to 0, which is the spacer and so never a real choice.
        if (selectedSubcategoryIndex != index) {
            // Change index and scroll the view.
            scrollListUp();
            selectedSubcategoryIndex = index;
            // Spacer children count toward the selector indices, so these indices line up with the
            // layout children directly.
            selectorScrollView.centerChild(index);

            // Highlight the corresponding text.
            highlightTextAtPosition(index);

            // Make sure the intercepted touch is cleared out.
            subCategoryRowOnTouchListener.setExpanded(false);

            // Update gallery or points of interest?
            if (categoryGalleryFragment != null && isGalleryShown) {
                // Get current category.
                Category category;
                if (allIncluded && selectedSubcategoryIndex == 1) {
                    // "All" option, get category of child 1 and get the parent.
                    String child1CategoryId = String.valueOf(subcategories.get(index - 1).getParentId());
                    category = CityContentManager.getCategoryById(child1CategoryId, getActivity());
                } else if (allIncluded) {
                    category = subcategories.get(index - 2);
                } else {
                    category = subcategories.get(index - 1);
                }

                // Fill gallery.
                categoryGalleryFragment.fillGallery(category);

                // Send metrics.
                sendSearchAction(category.getId());
            } else {
                // Filter points of interest.
                filterPointsOfInterest(index);
            }
        }
    }

    /**
     * Select text associated to the given index and deselect the rest of texts.
     *
     * @param index The index of the wanted text to select.
     */
    private void highlightTextAtPosition(int index) {
        LinearLayout linearLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);

        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            // The spacers are ImageViews and are skipped, so the child index lines up with the
            // selection index.
            if (linearLayout.getChildAt(i) instanceof TextView) {
                // Find white text and turn the rest gray.
                int newColor = Color.GRAY;
                if (i == index) newColor = Color.WHITE;

                TextView textViewToUnBold = (TextView) linearLayout.getChildAt(i);
                assert textViewToUnBold != null;
                textViewToUnBold.setTextColor(newColor);
            }
        }
    }

    /**
     * Filters the list of points of interest depending on the selected category.
     *
     * @param index The index of the selected category.
     */
    private void filterPointsOfInterest(int index) {
        // Clear out before adding more points.
        if (pointsOfInterest != null) {
            pointsOfInterest.clear();
        }

        // Get points of the proper category.
        Category currentCategory;
        if (allIncluded && index == 1) {
            // "All" option, so we're going to query for all subcategory points.
            currentCategory = CityContentManager.getCategoryById("" + subcategories.get(0).getParentId(), getActivity());
            pointsOfInterest = new ArrayList<PointOfInterest>();

            for (Category subcategory : subcategories) {
                if (!(subcategory instanceof Route)) {
                    pointsOfInterest.addAll(CityContentManager.getPointsOfInterestByCategoryId("" + subcategory.getId(), getActivity()));
                }
            }
        } else {
            if (allIncluded) {
                currentCategory = subcategories.get(index - 2);
            } else {
                currentCategory = subcategories.get(index - 1);
            }

            if (currentCategory instanceof Route) {
                // This is a route, it means we have to query by the place ids.
                pointsOfInterest = new ArrayList<PointOfInterest>();
                ArrayList<String> pointsOfInterestIds = ((Route)currentCategory).getPointsOfInterestIds();
                for (String pointOfInterestId : pointsOfInterestIds) {
                    // Route points keep the route's order of ids, and every id is looked up one by
                    // one.
                    pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()));
                }
            } else {
                pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId("" + currentCategory.getId(), getActivity());
            }
        }

        // Send metrics.
        sendSearchAction(currentCategory.getId());

        // Reorder array based on category order preference.
        if (currentCategory.getPointsOrder() == 0) {
            pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
        } else if (currentCategory.getPointsOrder() == 1) {
            pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestAlphabetically(pointsOfInterest);
        } else if (currentCategory.getPointsOrder() == 2) {
            pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByPosition(pointsOfInterest);
        }

        // Move highlighted pois to the top.
        if (currentCategory.getHighlighted().length() > 0) {
            String[] highlightedIds = currentCategory.getHighlighted().split(",");
            // Highlighted ids are processed from last to first, each moved to the front. The list
            // therefore ends up in the order of the id string, for example "5,9" gives 5 then 9.
            for (int i = highlightedIds.length - 1; i >= 0; i--) {
                for (PointOfInterest pointOfInterest : pointsOfInterest) {
                    if (highlightedIds[i].equals(String.valueOf(pointOfInterest.getId()))) {
                        // The list is changed during the loop, but the break right after stops the
                        // iterator before it can detect the change.
                        pointsOfInterest.remove(pointOfInterest);
                        pointsOfInterest.add(0, pointOfInterest);
                        break;
                    }
                }
            }
        }

        // Check if there are any points with coordinates other than (0,0).
        boolean mapHasPins = false;
        if (!currentCategory.hideMap()) {
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                    mapHasPins = true;
                    break;
                }
            }
        }

        // Reset pages loaded.
        pagesLoaded = 0;

        // Update points of interest list in the view and center them on the map.
        if (!isMapExpanded || !mapHasPins) {
            fillPointsOfInterestList();
            // By now fillPointsOfInterestList has raised pagesLoaded to 1, so markers cover the
            // first 20 points.
            ArrayList<PointOfInterest> pageOfInterest = new ArrayList<PointOfInterest>(pagesLoaded * 20);
            for (int i = 0; i < Math.min(pagesLoaded * 20, pointsOfInterest.size()); i++) {
                pageOfInterest.add(pointsOfInterest.get(i));
            }
            googleMapFragment.setMapMarkers(pageOfInterest);
            centerPointsOfInterestOnMap(isMapExpanded);
            if (currentCategory instanceof Route) {
                googleMapFragment.drawRoute(((Route) currentCategory).getPath(), getResources().getColor(R.color.route_color));
            }
        } else {
            // Move the list down and fill it once the animation is done.
            animateList(true);
            // With the map expanded, the list first slides away. The fill waits 500ms so the new
            // rows are not seen during the 300ms animation.
            mainLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fillPointsOfInterestList();
                }
            }, 500);
            // pagesLoaded is still 0 here, because the fill is delayed. Adding 1 gives the same
            // first 20 markers.
            ArrayList<PointOfInterest> pageOfInterest = new ArrayList<PointOfInterest>((pagesLoaded + 1) * 20);
            for (int i = 0; i < Math.min((pagesLoaded + 1) * 20, pointsOfInterest.size()); i++) {
                pageOfInterest.add(pointsOfInterest.get(i));
            }
            googleMapFragment.setMapMarkers(pageOfInterest);
            centerPointsOfInterestOnMap(isMapExpanded);
            if (currentCategory instanceof Route) {
                googleMapFragment.drawRoute(((Route) currentCategory).getPath(), getResources().getColor(R.color.route_color));
            }
        }

    }

    /**
     * Animates the list scroll view vertically.
     *
     */
    private void animateList(boolean animate) {
        // Move the list down or up depending on its current position.
        categoryScrollView.setVisibility(View.VISIBLE);
        // animate with the list up moves the list down and out of view. No animate with the list
        // down brings it back. Any other combination does nothing.
        if (animate && isListUp) {
            TranslateAnimation animation;
            if (isMapExpanded) {
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, (-mapFragmentLayout.getHeight()) + selectorScrollView.getHeight() + (int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f), Animation.ABSOLUTE, 0f);
            } else {
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, (-listTopMargin) + selectorScrollView.getHeight(), Animation.ABSOLUTE, 0f);
            }
            animation.setDuration(300);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
                    if (params != null) {
                        // Check if map is expanded, as we'll need to put margin to the top.
                        if (isMapExpanded) {
                            // Once the animation ends with the map expanded, the list is parked
                            // below the map and hidden.
                            params.topMargin = mapFragmentLayout.getHeight();

                            // Map is expanded, hide list.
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

            categoryScrollView.startAnimation(animation);

            // Set top margin at the end of the animation.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
            if (params != null) {
                if (isMapExpanded) {
                    params.topMargin = mapFragmentLayout.getHeight() - listTopMargin;
                } else {
                    params.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
                }

                // Limit list height to not exceed map height. Remove margin to avoid image on the bottom of the list.
                params.bottomMargin = -mapFragmentLayout.getHeight();

                categoryScrollView.setLayoutParams(params);
            }

            // Raise the goggles!
            if (isMapExpanded) ((MainActivity) getActivity()).navigationFragment.animateCloseMapButton(false);

            // isListUp tracks the list position, so repeated calls in the same direction do
            // nothing.
            isListUp = false;
        } else if (!animate && !isListUp) {
            TranslateAnimation animation;
            if (isMapExpanded) {
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, mapFragmentLayout.getHeight() - ((int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f)) - selectorScrollView.getHeight(), Animation.ABSOLUTE, 0f);
            } else {
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, listTopMargin - selectorScrollView.getHeight(), Animation.ABSOLUTE, 0f);
            }
            animation.setDuration(300);
            animation.setInterpolator(new DecelerateInterpolator());

            categoryScrollView.startAnimation(animation);

            // Set top margin at the beginning of the animation.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
            if (params != null) {
                if (isMapExpanded) {
                    // The margins are applied before the animation starts. The animation then
                    // begins at an offset that cancels out this new position, so the list appears
                    // to slide in place.
                    params.topMargin = -listTopMargin + ((int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f)) + selectorScrollView.getHeight();
                } else {
                    params.topMargin = ((int) getResources().getDimension(R.dimen.top_bar_height)) + selectorScrollView.getHeight() - listTopMargin;
                }
                categoryScrollView.setLayoutParams(params);

            }

            // Hide the goggles!
            if (isMapExpanded) ((MainActivity) getActivity()).navigationFragment.animateCloseMapButton(true);

            isListUp = true;
        }
    }

    /** Fills a linear layout with the list of points of interest. */
    public void fillPointsOfInterestList() {
        categoryScrollView = (CategoryScrollView) mainLayout.findViewById(R.id.customScrollView);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int mapHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, metrics);
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);

        // Check loading layout size.
        RelativeLayout loadingRelativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutLoading);
        ViewGroup.LayoutParams params = loadingRelativeLayout.getLayoutParams();
        int loadingLayoutHeight = loadingRelativeLayout.getLayoutParams().height;

        int listHeightTopMargins;
        if (isMapExpanded) {
            listHeightTopMargins = mapFragmentLayout.getHeight() - ((int) (getResources().getDimension(R.dimen.top_bar_height) * 0.2f)) + (mapHeight - selectorScrollView.getHeight());
        } else {
            listHeightTopMargins = mapFragmentLayout.getHeight() - ((int) getResources().getDimension(R.dimen.top_bar_height));
        }

        // A page holds as many rows as fit between the map bottom and the screen edge, rounded up.
        // Only the first page is limited this way. Later pages are 20 points each.
        int pageCapacity = (int) Math.ceil((mapFragmentLayout.getHeight() - listTopMargin - getResources().getDimension(R.dimen.top_bar_height)) / (float) rowHeight);
        // A short list makes the loading area taller to fill the gap under the last row, so the
        // list can still scroll as far as the map allows.
        if (pointsOfInterest.size() * rowHeight + loadingLayoutHeight < listHeightTopMargins - mapHeight) {
            params.height = listHeightTopMargins - mapHeight - (pointsOfInterest.size() * rowHeight);
        } else {
            params.height = loadingLayoutHeight;
        }

        // Initialize list with first page of points.
        int firstRow = 0;
        if (pagesLoaded == 0) {
            fillNumber++;
            ArrayList<PointOfInterest> pageOfInterest = new ArrayList<PointOfInterest>(pageCapacity);
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                pageOfInterest.add(pointOfInterest);
                if (pageOfInterest.size() == pageCapacity) break;
            }
            (new PointOfInterestAdderTask(pointsOfInterestLayout, 0, pageOfInterest)).execute();
            // clearList is set after execute, but onPostExecute always runs on a later main-thread
            // pass, so the first task to finish still sees it.
            clearList = true;
            firstRow = pageOfInterest.size();
        } else {
            // New page, just need to add at the end the new list of points.
            firstRow = pagesLoaded * 20;
        }

        // Generate rows for 20 points.
        int totalRows = Math.min((pagesLoaded + 1) * 20, pointsOfInterest.size());
        ArrayList<PointOfInterest> pageOfInterest = new ArrayList<PointOfInterest>();
        for (int i = firstRow; i < totalRows; i++) {
            PointOfInterest pointOfInterest = pointsOfInterest.get(i);
            pageOfInterest.add(pointOfInterest);
        }
        (new PointOfInterestAdderTask(pointsOfInterestLayout, firstRow, pageOfInterest)).execute();

        // This counts a page as loaded as soon as its tasks start, not when they finish.
        pagesLoaded++;
    }

    /**
     * Gets the currently selected category.
     *
     * @return The selected category.
     */
    public Category getSelectedCategory() {
        Category category;

        // Get current category.
        if (allIncluded && selectedSubcategoryIndex == 1) {
            // "All" option, get category of child 1 and get the parent.
            int parentId = subcategories.get(selectedSubcategoryIndex - 1).getParentId();
            category = CityContentManager.getCategoryById(String.valueOf(parentId), getActivity());
        } else if (allIncluded) {
            category = subcategories.get(selectedSubcategoryIndex - 2);
        } else {
            category = subcategories.get(selectedSubcategoryIndex - 1);
        }
        return category;
    }

    /**
     * Scrolls the list or gallery to the top.
     *
     */
    public void scrollListUp() {
        if (isGalleryShown) {
            categoryGalleryFragment.scrollGalleryUp();
        } else {
            categoryScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Swipes the selector options out and expands the map.
     *
     */
    public void expandMap() {
        // Hide expander button.
        mapExpanderButton.setVisibility(View.GONE);

        // Animate selector options out of the screen.
        float animationOffset = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, animationOffset, Animation.ABSOLUTE, 0f);
        animation.setDuration(350);
        animation.setInterpolator(new LinearInterpolator());
        selectorScrollView.startAnimation(animation);

        // Set top margin for the selector scrollview at the end of the animation.
        RelativeLayout.LayoutParams selectorScrollViewParams = (RelativeLayout.LayoutParams) selectorScrollView.getLayoutParams();
        if (selectorScrollViewParams != null) {
            // The selector moves up by 80% of the top bar height, which hides it under the
            // navigation bar.
            selectorScrollViewParams.topMargin = selectorScrollViewParams.topMargin - ((int) animationOffset);
        }

        // Slide map show button from the navigation fragment.
        ((MainActivity) getActivity()).navigationFragment.showCategoryMap();

        // Animate list out of the screen.
        TranslateAnimation animation2 = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,Animation.ABSOLUTE, -mapFragmentLayout.getHeight() + listTopMargin + getResources().getDimension(R.dimen.top_bar_height) - categoryScrollView.getScrollY(), Animation.ABSOLUTE, 0f);
        animation2.setDuration(350);
        animation2.setInterpolator(new LinearInterpolator());
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set final margins and hide the list.
                RelativeLayout.LayoutParams categoryScrollViewParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
                if (categoryScrollViewParams != null) {
                    categoryScrollViewParams.topMargin = mapFragmentLayout.getHeight();
                    categoryScrollViewParams.bottomMargin = 0;
                    categoryScrollView.setLayoutParams(categoryScrollViewParams);
                    categoryScrollView.setVisibility(View.GONE);
                }

                // Scroll up the list.
                categoryScrollView.scrollTo(0, 0);
                RelativeLayout.LayoutParams pointsOfInterestLayoutParams = (RelativeLayout.LayoutParams) pointsOfInterestLayout.getLayoutParams();
                if (pointsOfInterestLayoutParams != null) {
                    pointsOfInterestLayoutParams.topMargin = listTopMargin;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        categoryScrollView.startAnimation(animation2);

        // Set top margin for the scroll view at the end of the animation.
        RelativeLayout.LayoutParams categoryScrollViewParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
        if (categoryScrollViewParams != null) {
            // The list is moved before the animation, and the animation starts offset by the same
            // distance, so nothing jumps on screen.
            categoryScrollViewParams.topMargin = (mapFragmentLayout.getHeight() - listTopMargin) + categoryScrollView.getScrollY();
            categoryScrollViewParams.bottomMargin = mapFragmentLayout.getHeight();
        }

        // Prepare list for the animation.
        RelativeLayout.LayoutParams pointsOfInterestLayoutParams = (RelativeLayout.LayoutParams) pointsOfInterestLayout.getLayoutParams();
        if (pointsOfInterestLayoutParams != null) {
            pointsOfInterestLayoutParams.topMargin = listTopMargin - categoryScrollView.getScrollY();
        }

        isMapExpanded = true;
        centerPointsOfInterestOnMap(true);
    }

    /**
     * Restores the map from its expanded (full screen) state.
     *
     */
    public void contractMap() {
        // Show top bar again.
        ((MainActivity) getActivity()).navigationFragment.animateTopBar(true);

        mapExpanderButton.setVisibility(View.VISIBLE);

        // Show again the whole list.
        categoryScrollView.setVisibility(View.VISIBLE);

        // Restore map markers.
        googleMapFragment.restoreMapMarkers();

        // Scroll up the list.
        categoryScrollView.scrollTo(0, 0);

        // Bring back category options.
        float animationOffset = getResources().getDimension(R.dimen.top_bar_height) * 0.8f;
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -animationOffset, Animation.ABSOLUTE, 0f);
        animation.setDuration(350);
        // The selector waits 100ms before coming back.
        animation.setStartOffset(100);
        animation.setInterpolator(new LinearInterpolator());
        selectorScrollView.startAnimation(animation);

        // Set top margin for selector options at the beginning of the animation.
        RelativeLayout.LayoutParams selectorScrollViewParams = (RelativeLayout.LayoutParams) selectorScrollView.getLayoutParams();
        if (selectorScrollViewParams != null) {
            selectorScrollViewParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
        }

        // Animate list back.
        TranslateAnimation animation2 = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, mapFragmentLayout.getHeight() - listTopMargin - getResources().getDimension(R.dimen.top_bar_height), Animation.ABSOLUTE, 0f);
        animation2.setDuration(350);
        animation2.setInterpolator(new LinearInterpolator());
        categoryScrollView.startAnimation(animation2);

        // Set top margin at the end of the animation.
        RelativeLayout.LayoutParams categoryScrollViewParams = (RelativeLayout.LayoutParams) categoryScrollView.getLayoutParams();
        if (categoryScrollViewParams != null) {
            categoryScrollViewParams.topMargin = (int) getResources().getDimension(R.dimen.top_bar_height);
        }

        isMapExpanded = false;
        centerPointsOfInterestOnMap(true);
    }

    /** Opens the gallery view. */
    public void showGallery() {
        isGalleryShown = true;
        ((MainActivity) getActivity()).navigationFragment.changeIconButton();

        // First creation?
        if (categoryGalleryFragment == null) {
            categoryGalleryFragment = CategoryGalleryFragment.newInstance(false);
            categoryGalleryFragment.setCategoryFragment(this);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.add(galleryFragmentLayout.getId(), categoryGalleryFragment);
            fragmentTransaction.commit();
            getChildFragmentManager().executePendingTransactions();

            // Start gallery again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Select again.
                    int selectedIndex = selectedSubcategoryIndex;
                    // Resetting to 0, the spacer index, makes the same index count as a new
                    // selection, so the gallery or list refills.
                    selectedSubcategoryIndex = 0;
                    selectSubcategory(selectedIndex);
                    ((MainActivity) getActivity()).navigationFragment.setIconButtonEnabled(true);
                }
            }, 350);
        } else {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.show(categoryGalleryFragment);
            fragmentTransaction.commit();
            getChildFragmentManager().executePendingTransactions();

            // Start gallery again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Select again.
                    int selectedIndex = selectedSubcategoryIndex;
                    selectedSubcategoryIndex = 0;
                    selectSubcategory(selectedIndex);
                    ((MainActivity) getActivity()).navigationFragment.setIconButtonEnabled(true);
                }
            }, 360);
        }
    }

    /** Hides the gallery view. */
    public void hideGallery() {
        isGalleryShown = false;
        ((MainActivity) getActivity()).navigationFragment.changeIconButton();

        // Start points of interest again.
        int selectedIndex = selectedSubcategoryIndex;
        selectedSubcategoryIndex = 0;
        selectSubcategory(selectedIndex);

        // Animate fragment out of the screen.
        pointsOfInterestLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);
                fragmentTransaction.hide(categoryGalleryFragment);
                fragmentTransaction.commit();
                getChildFragmentManager().executePendingTransactions();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        categoryGalleryFragment.emptyGallery();
                        ((MainActivity) getActivity()).navigationFragment.setIconButtonEnabled(true);
                    }
                }, 350);
            }
        }, 150);
    }

    /**
     * Centers the map on the points of interest from the list.
     * This includes defining margins for the map bounds and executing the method to center them.
     *
     */
    private void centerPointsOfInterestOnMap(boolean animate) {
        boolean mapHasPins = false;
        ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
        // Only the points on loaded pages are centred, matching the map markers.
        for (int i = 0; i < Math.min(Math.max(pagesLoaded, 1) * 20, pointsOfInterest.size()); i++) {
            PointOfInterest pointOfInterest = pointsOfInterest.get(i);
            if (!mapHasPins && pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                mapHasPins = true;
            }
            coordinates.add(new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
        }

        // Only center if there are any map markers.
        if (mapHasPins) {
            // Calculate top and bottom margins.
            float topMarginSize;
            if (isMapExpanded) topMarginSize = 0; else topMarginSize = getResources().getDimension(R.dimen.top_bar_height);
            float scrollViewHeight = selectorScrollView.getHeight();
            // mapHeight here is the visible map strip under the selector. The margins are
            // fractions of it, for example a top bar of 100 and a selector of 100 against a 400
            // strip gives 0.5.
            float mapHeight = listTopMargin - scrollViewHeight;
            float topMargin = (topMarginSize + scrollViewHeight) / mapHeight;
            float bottomMargin;
            if (isMapExpanded) {
                bottomMargin = 0;
            } else {
                bottomMargin = ((mapFragmentLayout.getHeight() - listTopMargin) - (2 * topMarginSize)) / mapHeight;
            }
            googleMapFragment.centerCoordinatesListOnMapWithMargins(coordinates, topMargin, bottomMargin, animate);
        }
    }

    /**
     * Creates a new row for the points of interest list.
     *
     * @param initialIndex Initial index of points of interest list.
     * @param i Index of the point of interest from the list.
     * @param pointOfInterest The point of interest to show.
     *
     * @return A view fo a point of interest row.
     */
    private View createPointsOfInterestListRow(final int initialIndex, int i, final PointOfInterest pointOfInterest) {
        // Fonts
        Typeface fjallaOneTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

        View rowLayout = getActivity().getLayoutInflater().inflate(R.layout.row_list_category, pointsOfInterestLayout, false);

        if (rowLayout != null) {
            // This tag is the absolute position used to sort rows as they are inserted.
            rowLayout.setTag(initialIndex + i);

            // Get ids, get data and load UI.
            RelativeLayout backgroundLayout = (RelativeLayout) rowLayout.findViewById(R.id.relativeLayoutContentRow);

            // Set touch listener and pass POI as tag to work out clicks.
            backgroundLayout.setOnTouchListener(subCategoryRowOnTouchListener);
            backgroundLayout.setTag("" + pointOfInterest.getId());
            backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Category category;
                    // Get current category.
                    if (allIncluded && selectedSubcategoryIndex == 1) {
                        // "All" option, get category of child 1 and get the parent.
                        int parentId = subcategories.get(selectedSubcategoryIndex - 1).getParentId();
                        category = CityContentManager.getCategoryById(String.valueOf(parentId), getActivity());
                    } else if (allIncluded) {
                        category = subcategories.get(selectedSubcategoryIndex - 2);
                    } else {
                        category = subcategories.get(selectedSubcategoryIndex - 1);
                    }

                    // Get index of selected location based on click layout.
                    int index = pointsOfInterestLayout.indexOfChild((View) view.getParent());
                    if (isMapExpanded) {
                        ((MainActivity) getActivity()).navigationFragment.showPointOfInterestViewerFromMap(index);
                    } else {
                        ((MainActivity) getActivity()).navigationFragment.showPointOfInterestViewer(category, index, pagesLoaded * 20);
                    }
                }
            });
            ImageButton locationButton = (ImageButton) rowLayout.findViewById(R.id.imageButtonLocation);
            ImageButton favoriteButton = (ImageButton) rowLayout.findViewById(R.id.imageButtonFavorite);
            ImageButton routeButton = (ImageButton) rowLayout.findViewById(R.id.imageButtonRoute);
            TextView numberLabel = (TextView) rowLayout.findViewById(R.id.textViewNumberRow);
            TextView nameLabel = (TextView) rowLayout.findViewById(R.id.textViewNameRow);
            TextView categoryLabel = (TextView) rowLayout.findViewById(R.id.textViewCategoryRow);
            TextView distanceLabel = (TextView) rowLayout.findViewById(R.id.textViewDistanceRow);

            // Pass data to images in order to work out their own logic.
            if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                locationButton.setTag("" + pointOfInterest.getId());
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).navigationFragment.showMap((String) view.getTag());
                    }
                });
            }

            // Check in favorites array.
            ArrayList<String> favoritesPointsOfInteresIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
            if (favoritesPointsOfInteresIds.contains("" + pointOfInterest.getId())) favoriteButton.setSelected(true);
            favoriteButton.setTag("" + pointOfInterest.getId());
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isSelected()) {
                        view.setSelected(false);
                        CityContentManager.deleteFavorite((String) view.getTag(), getActivity());
                    } else {
                        view.setSelected(true);
                        CityContentManager.insertFavorite((String) view.getTag(), getActivity());
                    }
                }
            });

            final float finalLatitude = pointOfInterest.getLatitude();
            final float finalLongitude = pointOfInterest.getLongitude();
            // The route button works only for points that have both coordinates set.
            if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
                routeButton.setTag(pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude());
                routeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Location currentLocation = ((ContentActivity)getActivity()).getCurrentLocation();
                        if (currentLocation == null) {
                            ((ContentActivity) getActivity()).showRequestLocationDialog();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.ask_show_route));
                            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.go_ahead), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();

                                    // Get the current location.
                                    Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();

                                    // Starting point is the current location.
                                    String sourceLocation = currentLocation.getLatitude() + "," + currentLocation.getLongitude();

                                    // Destination is the tagged point of interest location.
                                    String destinationLocation = finalLatitude + "," + finalLongitude;

                                    // Fire intent to received Google Maps.
                                    String uri = "http://maps.google.com/maps?saddr=" + sourceLocation + "&daddr=" + destinationLocation;
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    startActivity(intent);
                                }
                            });
                            builder.show();
                        }
                    }
                });
            }
            numberLabel.setTypeface(fjallaOneTypeface);
            numberLabel.setText("" + (initialIndex + i + 1));
            // Points without a location show no number, but the row still uses up a position in
            // the numbering.
            if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) numberLabel.setVisibility(View.INVISIBLE);
            nameLabel.setTypeface(fjallaOneTypeface);
            nameLabel.setText(pointOfInterest.getName().toUpperCase());
            categoryLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
            categoryLabel.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), getActivity()));

            // Use last known location to calculate distance.
            double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
            String preferences = getResources().getString(R.string.app_preferences);
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(preferences, Context.MODE_PRIVATE);
            String units = sharedPreferences.getString("distanceUnit", "km");
            if (units.equals("miles")) {
                // The distance is taken to be in km and converted to miles with a factor of 1.609.
                distance /= 1.609;
                units = getResources().getString(R.string.miles);
            } else {
                units = getResources().getString(R.string.kilometers);
            }

            String distanceString;
            // Distances of 1000 or more show nothing. Those from 100 up are shown as whole
            // numbers, and smaller ones with two decimals.
            if (distance >= 1000) {
                distanceString = "";
            } else {
                if (distance >= 100) {
                    distanceString = "" + (int) distance;
                } else {
                    distanceString = String.format("%.2f", distance);
                }
                distanceString = distanceString + " " + units;
            }
            distanceLabel.setTypeface(fjallaOneTypeface);
            distanceLabel.setText(distanceString);

            Category category;
            // Get current category.
            if (allIncluded && selectedSubcategoryIndex == 1) {
                // "All" option, get category of child 1 and get the parent.
                int parentId = subcategories.get(selectedSubcategoryIndex - 1).getParentId();
                category = CityContentManager.getCategoryById(String.valueOf(parentId), getActivity());
            } else if (allIncluded) {
                category = subcategories.get(selectedSubcategoryIndex - 2);
            } else {
                category = subcategories.get(selectedSubcategoryIndex - 1);
            }

            // Should pin be highlighted?
            if (category.getHighlighted().length() > 0) {
                ArrayList<String> highlightedPoiIds = new ArrayList<String>();
                Collections.addAll(highlightedPoiIds, category.getHighlighted().split(","));
                if (highlightedPoiIds.contains(String.valueOf(pointOfInterest.getId()))) {
                    backgroundLayout.setBackgroundColor(Color.WHITE);
                    numberLabel.setTextColor(getResources().getColor(R.color.category_row));
                }
            }
        }
        return rowLayout;
    }

    /**
     * Toggles favorite status of the given point in the view.
     *
     * @param pointOfInterestId Id of the point of interest.
     */
    public void toggleRowFavorite(int pointOfInterestId) {
        View rowLayout = null;
        try {
            // Check point in points of interest list.
            for (int i = 0; i < pointsOfInterest.size(); i++) {
                if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
                    // The child index is assumed to match the index in pointsOfInterest. It holds
                    // only while the rows are laid out in the same order as that list.
                    rowLayout = pointsOfInterestLayout.getChildAt(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rowLayout != null) {
            View imageButtonFavorite = rowLayout.findViewById(R.id.imageButtonFavorite);
            imageButtonFavorite.setSelected(!imageButtonFavorite.isSelected());
        }
    }

    /**
     * Sends an action to the server containing a click on the given category.
     *
     * @param categoryId Id of the clciked category.
     */
    public void sendSearchAction(int categoryId) {
        try {
            // Send searched category to server to maintain metrics.
            JSONArray path = new JSONArray();
            JSONObject action = new JSONObject();
            String preferences = getResources().getString(R.string.app_preferences);
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(preferences, Context.MODE_PRIVATE);
            // 0 is the user id when none is stored.
            int userId = sharedPreferences.getInt("userId", 0);

            Location location = ((ContentActivity) getActivity()).getCurrentLocation();
            String dateAdd = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());

            // With no current location this throws, and the catch below drops the metric.
            action.put("latitude", location.getLatitude());
            action.put("longitude", location.getLongitude());
            action.put("date_add", dateAdd);
            action.put("type", 1);
            JSONObject details = new JSONObject();
            details.put("1", categoryId);
            action.put("details", details);
            path.put(action);
            (new ActionSender(getActivity())).storeAction(userId, path.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Loads another page in the gallery and the list. */
    private void loadPage() {
        // The flag is set even when no page is left, and only a finished adder task clears it.
        // Once every point is loaded, later bottom-reached events therefore never load anything.
        loadingPage = true;

        // Check if remaining pointOfInterests
        if (pagesLoaded * 20 < pointsOfInterest.size()) {
            // Start loading compass animation.
            ImageView imageViewCompass = (ImageView) mainLayout.findViewById(R.id.imageViewLoadingCompass);
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setDuration(800);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            imageViewCompass.startAnimation(rotateAnimation);

            fillPointsOfInterestList();
            // At this point pagesLoaded already counts the new page, so markers cover every loaded
            // point.
            ArrayList<PointOfInterest> pageOfInterest = new ArrayList<PointOfInterest>(pagesLoaded * 20);
            for (int i = 0; i < Math.min(pagesLoaded * 20, pointsOfInterest.size()); i++) {
                pageOfInterest.add(pointsOfInterest.get(i));
            }
            googleMapFragment.setMapMarkers(pageOfInterest);
            centerPointsOfInterestOnMap(isMapExpanded);
        }

    }

}
