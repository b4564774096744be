/*
 * Builds a paged, two-column gallery of points of interest for a category, a route, or every point
 * with 360 photos, inside a scroll view that adds up to 20 more items whenever its bottom is
 * reached. fillGallery fades the scroll view out, shows a spinner, clears the rows, rebuilds the
 * ordered list through filterPointsOfInterest and starts a GalleryFillerTask. Each
 * GalleryFillerTask turns one 20-item page into LinearLayout rows, attaches them on the UI thread,
 * then fades the view back in, advances pagesLoaded and clears loadingPage. BitmapDecoderTask
 * fills each cell's image from a cached file or a download, and the loadingPage flag keeps page
 * loads one at a time.
 */
package com.dorrinix;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.data.Route;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.views.ProgressiveScrollView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment whose rows, list of points and page counter are shared between the UI callbacks and the
 * two AsyncTask subclasses below.
 */
public class CategoryGalleryFragment extends Fragment {

    /**
     * Null only when a 360 gallery covers all categories; may also be a Route, whose points come
     * from its own id list.
     */
    private Category category;
    private CategoryFragment categoryFragment;
    /**
     * Read from the arguments in onCreate; it picks the 360 filtering, the category passed on
     * click, and whether pages are matched to categoryFragment.
     */
    private boolean is360Gallery;
    private ProgressiveScrollView progressiveScrollView;
    private LinearLayout galleryLayout;
    /**
     * Ordered list replaced by each fillGallery; page windows and cell tags are indexes into it.
     */
    private ArrayList<PointOfInterest> pointsOfInterest;
    /**
     * Number of 20-item pages already appended; reset to 0 by filterPointsOfInterest and increased
     * only in GalleryFillerTask.onPostExecute.
     */
    private int pagesLoaded;
    /**
     * True from the start of loadPage until a GalleryFillerTask finishes, so scrolling to the
     * bottom cannot start overlapping page tasks.
     */
    private boolean loadingPage;
    /**
     * Set only once the delayed press highlight has run, so a release knows whether the other
     * cells need restoring.
     */
    private boolean existsHighlightedCell;
    /**
     * Created when the fade-out of fillGallery starts and dismissed in
     * GalleryFillerTask.onPostExecute.
     */
    private ProgressDialog progressDialog;
    private ImageView compassImageView;
    private RelativeLayout loadingLayout;

    /**
     * The flag is stored in the arguments Bundle rather than a field so it is restored with the
     * fragment and can be read back in onCreate.
     */
    public static CategoryGalleryFragment newInstance(boolean is360Gallery) {
        CategoryGalleryFragment categoryGalleryFragment = new CategoryGalleryFragment();

        Bundle arguments = new Bundle(1);

        arguments.putBoolean("is360Gallery", is360Gallery);
        categoryGalleryFragment.setArguments(arguments);

        return categoryGalleryFragment;
    }

    /**
     * Exposed so a paired gallery can compare page counts, as onPostExecute does with
     * categoryFragment.
     */
    public int getPagesLoaded() {
        return pagesLoaded;
    }

    /**
     * For a non-360 gallery this must be set before any page finishes loading, because
     * onPostExecute reads its page count.
     */
    public void setCategoryFragment(CategoryFragment categoryFragment) {
        this.categoryFragment = categoryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is assumed non-null here, so instances are expected to come from
        // newInstance.
        is360Gallery = getArguments().getBoolean("is360Gallery");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the container attaches the returned view itself.
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category_gallery, container, false);

        if (mainLayout != null) {
            progressiveScrollView = (ProgressiveScrollView) mainLayout.findViewById(R.id.progressiveScrollView);
            galleryLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutGallery);
            loadingLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutLoading);
            compassImageView = (ImageView) mainLayout.findViewById(R.id.imageViewLoadingCompass);

            // Load the next page when the bottom of the scroll view is reached
            progressiveScrollView.setBottomReachedAction(new Runnable() {
                @Override
                public void run() {
                    // Skips the request while a page is still being built; loadPage checks the
                    // same flag again.
                    if (!loadingPage) {
                        loadPage();
                    }
                }
            });

            // Remove the sound effect that is usually produced when pressing the
            // layout
            mainLayout.setSoundEffectsEnabled(false);

            // Consume clicks on the layout so they don't reach the views
            // underneath
            mainLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // do nothing
                }
            });
        }

        return mainLayout;
    }

    /**
     * Replaces the gallery contents with the points of category: the 250 ms fade-out runs first,
     * and all the work happens in its listener so the old cells vanish before they are removed.
     */
    public void fillGallery(Category category) {
        this.category = category;

        // setFillAfter keeps the view transparent after the fade until onPostExecute starts the
        // fade-in.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.f);
        alphaAnimation.setDuration(250L);
        alphaAnimation.setFillAfter(true);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                /* Create the progress dialog */
                progressDialog = new ProgressDialog(getActivity());
                // Not cancelable, so the spinner stays until the filler task's onPostExecute
                // dismisses it.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                /* Remove all the cells that were in the gallery */
                galleryLayout.removeAllViews();

                /* Make the loading layout visible */
                loadingLayout.setVisibility(View.VISIBLE);

                // Null check guards the scroll reset only; other lines of this method use the view
                // without one.
                if (progressiveScrollView != null) {
                    /* Scroll the gallery to the top */
                    progressiveScrollView.scrollTo(0, 0);
                }

                /* Filter points of interest accordingly */
                filterPointsOfInterest();

                /* Fill the gallery asynchronously */
                new GalleryFillerTask().execute();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starting the animation is what fires onAnimationStart and onAnimationEnd above.
        progressiveScrollView.startAnimation(alphaAnimation);
    }

    /**
     * Rebuilds pointsOfInterest for the current mode and category, applies the category's order
     * code (0 distance, 1 alphabetical, 2 position, any other value keeps lookup order), moves
     * highlighted points to the front and resets pagesLoaded.
     */
    private void filterPointsOfInterest() {
        if (is360Gallery) {
            // With no category, every point that has 360 photos is shown, always ordered by
            // distance and with no highlighting.
            if (category == null) {
                /* We display points of interest with 360 photos from all categories so filter them out */
                pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(getActivity());

                /* Order them by distance */
                pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
            } else {
                pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(category.getId()), getActivity());

                /* Get the subcategories */
                ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), getActivity());

                /* Add points of interest from subcategories */
                for (Category subcategory : subcategories) {
                    // Only the children returned by getCategoriesByParentId for this category are
                    // added; their own subcategories are not looked up.
                    pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(subcategory.getId()), getActivity()));
                }

                if (category.getPointsOrder() == 0) {
                    pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
                } else if (category.getPointsOrder() == 1) {
                    pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestAlphabetically(pointsOfInterest);
                } else if (category.getPointsOrder() == 2) {
                    pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByPosition(pointsOfInterest);
                }

                /* Get the IDs of points of interest from this category that have been highlighted */
                if (category.getHighlighted().length() > 0) {
                    // Highlighted is a comma-separated list of point ids compared as strings with
                    // each point's id.
                    String[] highlightedIds = category.getHighlighted().split(",");

                    // Walking the ids backwards and moving each match to index 0 leaves them in
                    // listed order: for "7,3" over [3,5,7], id 3 gives [3,5,7], then id 7 gives
                    // [7,3,5]. Ids with no matching point are skipped.
                    for (int i = highlightedIds.length - 1; i >= 0; i--) {
                        for (PointOfInterest pointOfInterest : pointsOfInterest) {
                            if (highlightedIds[i].equals(String.valueOf(pointOfInterest.getId()))) {
                                pointsOfInterest.remove(pointOfInterest);
                                pointsOfInterest.add(0, pointOfInterest);

                                // The break is needed because the list was just changed;
                                // continuing the for-each loop would throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // A route lists its points explicitly, so the list follows the route's id order, one
            // lookup per id, and subcategories are not consulted.
            if (category instanceof Route) {
                pointsOfInterest = new ArrayList<PointOfInterest>();

                /* Get the points of interest IDs */
                ArrayList<String> pointsOfInterestIds = ((Route) category).getPointsOfInterestIds();

                /* Get the points of interest */
                for (String pointOfInterestId : pointsOfInterestIds) {
                    pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()));
                }
            } else {
                /* Get the points of interest from this category */
                pointsOfInterest = CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(category.getId()), getActivity());

                /* Get the subcategories */
                ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), getActivity());

                /* Add points of interest from subcategories */
                for (Category subcategory : subcategories) {
                    pointsOfInterest.addAll(CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(subcategory.getId()), getActivity()));
                }
            }

            // Applies to both routes and plain categories, so a route with order code 0, 1 or 2 is
            // reordered rather than kept in id order.
            if (category.getPointsOrder() == 0) {
                pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
            } else if (category.getPointsOrder() == 1) {
                pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestAlphabetically(pointsOfInterest);
            } else if (category.getPointsOrder() == 2) {
                pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByPosition(pointsOfInterest);
            }

            /* Get the IDs of points of interest from this category that have been highlighted */
            if (category.getHighlighted().length() > 0) {
                String[] highlightedIds = category.getHighlighted().split(",");

                // Same backwards move-to-front as the 360 branch, so the listed highlight order is
                // kept at the head of the list.
                for (int i = highlightedIds.length - 1; i >= 0; i--) {
                    for (PointOfInterest pointOfInterest : pointsOfInterest) {
                        if (highlightedIds[i].equals(String.valueOf(pointOfInterest.getId()))) {
                            pointsOfInterest.remove(pointOfInterest);
                            pointsOfInterest.add(0, pointOfInterest);

                            break;
                        }
                    }
                }
            }
        }

        // Runs in every branch, so the next GalleryFillerTask starts from the first item of the
        // new list.
        pagesLoaded = 0;
    }

    /**
     * Inflates one cell, sizes it, wires click and touch handlers and fills image, name, distance
     * and, for highlighted cells, the category name. Cell size is half of the screen width minus
     * both gallery margins: width 1080 with margin 16 gives (1080 - 32) / 2 = 524 px.
     */
    private View createGalleryCell(final PointOfInterest pointOfInterest, ViewGroup parent, boolean isHighlighted) {
        View cellLayout;

        if (isHighlighted) {
            cellLayout = getLayoutInflater(null).inflate(R.layout.cell_category_gallery_highlighted, parent, false);
        } else {
            cellLayout = getLayoutInflater(null).inflate(R.layout.cell_category_gallery, parent, false);
        }

        if (cellLayout != null) {
            ImageView imageView = (ImageView) cellLayout.findViewById(R.id.imageViewImage);
            TextView nameTextView = (TextView) cellLayout.findViewById(R.id.textViewName);
            TextView distanceTextView = (TextView) cellLayout.findViewById(R.id.textViewDistance);

            LinearLayout.LayoutParams galleryLayoutParams = (LinearLayout.LayoutParams) galleryLayout.getLayoutParams();

            int cellSize = getResources().getDisplayMetrics().widthPixels;

            if (galleryLayoutParams != null) {
                // The left margin is doubled on the assumption that the right margin matches it.
                cellSize -= galleryLayoutParams.leftMargin * 2;
            }

            cellSize /= 2;

            ViewGroup.LayoutParams cellLayoutParams;
            
            if (isHighlighted) {
                // Highlighted cells span the whole row width at the same height as a normal square
                // cell.
                cellLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize);
            } else {
                cellLayoutParams = new ViewGroup.LayoutParams(cellSize, cellSize);
            }

            cellLayout.setLayoutParams(cellLayoutParams);
            // The tag holds the point's position in pointsOfInterest (the first equal element,
            // from indexOf) and is what the click handler passes to the viewer as the starting
            // index.
            cellLayout.setTag(pointsOfInterest.indexOf(pointOfInterest));

            // Set the OnClick listener
            cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check if we are dealing with a 360 gallery
                    if (is360Gallery) {
                        Category selectedCategory;

                        // Check if we didn't select a category
                        if (category == null) {
                            // In 360 mode the viewer receives a new Category carrying
                            // PHOTOS_360_ID, with id -1 when no category was selected, instead of
                            // the category itself.
                            selectedCategory = new Category(-1, "", PointsOfInterestViewerFragment.PHOTOS_360_ID, "", 0, 0, "", "", "", false, false, false);
                        } else {
                            selectedCategory = new Category(category.getId(), "", PointsOfInterestViewerFragment.PHOTOS_360_ID, "", 0, 0, "", "", "", false, false, false);
                        }

                        ((MainActivity) getActivity()).navigationFragment.showPointOfInterestViewer(selectedCategory, (Integer) view.getTag(), -1);
                    } else {
                        ((MainActivity) getActivity()).navigationFragment.showPointOfInterestViewer(category, (Integer) view.getTag(), -1);
                    }
                }
            });

            // Set the placeholder image
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.gallery_placeholder));

            // Try to get the first image
            ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId(String.valueOf(pointOfInterest.getId()), getActivity());

            // Only the first image name is used for the cell.
            if (imageNames.size() > 0) {
                String imageName = imageNames.get(0);

                new BitmapDecoderTask(imageView).execute(imageName);
            }

            /* Apply the font on the text views */
            nameTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
            /* Set the point of interest name */
            nameTextView.setText(pointOfInterest.getName());

            /* Calculate the distance to the point of interest from the current location */
            double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());

            /* Grab the app preferences in order to know what unit of measure should we use */
            String preferencesName = getResources().getString(R.string.app_preferences);
            // The unit preference defaults to "km"; only the exact value "miles" converts.
            String distanceUnit = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString("distanceUnit", "km");

            if (distanceUnit.equals("miles")) {
                // Converts kilometres to miles, e.g. 16.09 becomes 10.00.
                distance /= 1.609;
                distanceUnit = getResources().getString(R.string.miles);
            } else {
                distanceUnit = getResources().getString(R.string.kilometers);
            }

            // Distances of 1000 or more hide the whole distance area instead of showing a number.
            if (distance >= 1000) {
                cellLayout.findViewById(R.id.relativeLayoutDistance).setVisibility(View.GONE);
            } else {
                /* The distance format */
                String distanceNumberFormat;

                // E.g. 250.7 is shown as "250" (truncated by the int cast) and 3.14159 as "3.14";
                // String.format uses the default locale, so the decimal separator can be a comma.
                if (distance >= 100) {
                    /* If the distance is greater than or equal to 100 we should show the distance without decimals */
                    distanceNumberFormat = String.valueOf((int) distance);
                } else {
                    /* Round the distance to two decimals (0.10 for example) */
                    distanceNumberFormat = String.format("%.2f", distance);
                }

                /* Format the distance */
                String distanceText = distanceNumberFormat + " " + distanceUnit;

                /* Apply the font on the text views */
                distanceTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
                distanceTextView.setText(distanceText);
            }

            // Only the highlighted layout has a category label, so the lookup is skipped for
            // normal cells.
            if (isHighlighted) {
                /* Set the category title of the point of interest */
                TextView categoryTextView = (TextView) cellLayout.findViewById(R.id.textViewCategory);

                /* Apply the font on the text view */
                categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));

                /* Get the category title for the point of interest */
                String categoryName = CityContentManager.getCategoryNameById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());

                categoryTextView.setText(categoryName);
            }

            // Press feedback: the other cells dim only if the finger stays down for 80 ms, so
            // quick taps and flings that cancel first leave the gallery unchanged.
            cellLayout.setOnTouchListener(new View.OnTouchListener() {
                private boolean animate;

                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The flag is per cell listener; an UP or CANCEL before the delayed
                            // runnable runs sets it false and the highlight is skipped.
                            animate = true;

                            galleryLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (animate) {
                                        existsHighlightedCell = true;

                                        /* Highlight this gallery cell */
                                        highlightGalleryCell(v);
                                    }
                                }
                            }, 80);

                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            animate = false;

                            // Restores the cells only when a highlight actually ran, so a quick
                            // tap triggers no fade-back animation.
                            if (existsHighlightedCell) {
                                existsHighlightedCell = false;

                                /* Normalize all the gallery cells */
                                normalizeGalleryCells(v);
                            }

                            break;
                    }

                    // Returning false leaves the event unconsumed, so the click listener and the
                    // scroll view still receive it.
                    return false;
                }
            });
        }

        return cellLayout;
    }

    /**
     * Fades every cell except the pressed one to half opacity in 200 ms; setFillAfter keeps them
     * dimmed until normalizeGalleryCells runs. Every child of galleryLayout is cast to
     * LinearLayout, as the filler task only adds row layouts.
     */
    private void highlightGalleryCell(View cellView) {
        for (int i = 0; i < galleryLayout.getChildCount(); i++) {
            LinearLayout galleryRow = (LinearLayout) galleryLayout.getChildAt(i);

            if (galleryRow != null) {
                for (int j = 0; j < galleryRow.getChildCount(); j++) {
                    if (galleryRow.getChildAt(j) != cellView) {
                        View rowCell = galleryRow.getChildAt(j);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.5f);

                        alphaAnimation.setDuration(200L);
                        alphaAnimation.setFillAfter(true);

                        if (rowCell != null) {
                            rowCell.startAnimation(alphaAnimation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverse of highlightGalleryCell: every cell except cellView fades from 0.5 back to full
     * opacity over 200 ms.
     */
    private void normalizeGalleryCells(View cellView) {
        for (int i = 0; i < galleryLayout.getChildCount(); i++) {
            LinearLayout galleryRow = (LinearLayout) galleryLayout.getChildAt(i);

            if (galleryRow != null) {
                for (int j = 0; j < galleryRow.getChildCount(); j++) {
                    if (galleryRow.getChildAt(j) != cellView) {
                        View rowCell = galleryRow.getChildAt(j);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1f);

                        alphaAnimation.setDuration(200L);
                        alphaAnimation.setFillAfter(true);

                        if (rowCell != null) {
                            rowCell.startAnimation(alphaAnimation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Animated scroll, unlike the instant scrollTo used while refilling.
     */
    public void scrollGalleryUp() {
        progressiveScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Clears rows and hides the loading area, but leaves pointsOfInterest and pagesLoaded
     * unchanged.
     */
    public void emptyGallery() {
        /* Empty gallery layout */
        galleryLayout.removeAllViews();

        /* Make the loading layout invisible */
        loadingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the next 20-item page when any items remain: with 45 points, pagesLoaded 2 gives 40 <
     * 45 and loads items 40 to 44, while pagesLoaded 3 gives 60, which starts nothing.
     */
    public void loadPage() {
        if ( ! loadingPage) {
            // Set before the remaining-items check, so once the list is exhausted the flag stays
            // true until a GalleryFillerTask completes, and further bottom-reached calls are
            // ignored.
            loadingPage = true;
            if (pagesLoaded * 20 < pointsOfInterest.size()) {
                /* Start the animation */
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setRepeatMode(Animation.RESTART);

                rotateAnimation.setDuration(800L);

                rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                compassImageView.startAnimation(rotateAnimation);

                /* Fill the gallery asynchronously */
                new GalleryFillerTask().execute();
            }
        }
    }

    /**
     * Builds one page of cells in doInBackground and then resizes the loading area and updates
     * paging state in onPostExecute; rows are pairs of square cells, and a highlighted cell ends
     * its row.
     */
    private class GalleryFillerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            /* Boolean indicating if the existing gallery has a row that is incomplete (doesn't have two cells) */
            boolean galleryContainsRow;
            LinearLayout rowLayout;

            // A previous page may have left a last row with a single cell; filling continues that
            // row so the two-column grid stays unbroken.
            if (galleryLayout.getChildCount() > 0) {
                galleryContainsRow = true;

                /* Get the last row */
                rowLayout = (LinearLayout) galleryLayout.getChildAt(galleryLayout.getChildCount() - 1);

                /* Start a new row if the last row is already complete */
                if (rowLayout.getChildCount() == 2) {
                    galleryContainsRow = false;
                    rowLayout = new LinearLayout(getActivity());
                }
            } else {
                galleryContainsRow = false;
                rowLayout = new LinearLayout(getActivity());
            }

            // Page window of at most 20 items: pagesLoaded 1 with 35 points gives start 20 and end
            // 35.
            int start = pagesLoaded * 20;
            int end   = Math.min((pagesLoaded + 1) * 20, pointsOfInterest.size());

            /* Build the gallery */
            for (int i = start; i < end; i++) {
                PointOfInterest pointOfInterest = pointsOfInterest.get(i);

                /* Boolean indicating if the point of interest has been highlighted */
                boolean isHighlighted = false;

                /* Get the IDs of points of interest from this category that have been highlighted */
                if (category != null && category.getHighlighted().length() > 0) {
                    // The highlighted id list is split again for each item, so membership is
                    // checked by string equality with the point's id.
                    ArrayList<String> highlightedIds = new ArrayList<String>();
                    Collections.addAll(highlightedIds, category.getHighlighted().split(","));

                    /* Check if this point of interest has been highlighted */
                    if (highlightedIds.contains(String.valueOf(pointOfInterest.getId()))) {
                        isHighlighted = true;
                    }
                }

                /* Get the new cell */
                final View galleryCell = createGalleryCell(pointOfInterest, rowLayout, isHighlighted);

                // A continued row is already attached to galleryLayout, so adding to it is posted
                // to the UI thread; a new row is still detached and takes the cell directly.
                if (galleryContainsRow) {
                    final LinearLayout finalRowLayout = rowLayout;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finalRowLayout.addView(galleryCell);
                        }
                    });
                } else {
                    rowLayout.addView(galleryCell);
                }

                // A row is closed after a highlighted cell, after the cell that completes a
                // continued row, or once it holds two cells.
                if (isHighlighted || galleryContainsRow || rowLayout.getChildCount() == 2) {
                    /* A row is complete so add it to the gallery */
                    if (galleryContainsRow) {
                        // The continued row is already in galleryLayout, so only the flag is
                        // cleared and it is not added twice.
                        galleryContainsRow = false;
                    } else {
                        final LinearLayout finalRowLayout = rowLayout;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                galleryLayout.addView(finalRowLayout);
                            }
                        });
                    }

                    /* Create a new row */
                    rowLayout = new LinearLayout(getActivity());
                }
            }

            // A trailing row with one cell is attached now; the next page finds it as the
            // incomplete last row and fills its second slot.
            if (rowLayout.getChildCount() > 0) {
                final LinearLayout finalRowLayout = rowLayout;

                /* We have some cells that haven't been added to the gallery */
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        galleryLayout.addView(finalRowLayout);
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both measure specs are UNSPECIFIED, so the content layout reports its natural height
            // regardless of the scroll view's size.
            LinearLayout contentLayout = (LinearLayout) progressiveScrollView.getChildAt(0);

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

            /* Measure the height of the content layout */
            if (contentLayout != null) {
                contentLayout.measure(widthMeasureSpec, heightMeasureSpec);

                int contentHeight = contentLayout.getMeasuredHeight();

                /* Get the loading layout height */
                ViewGroup.LayoutParams loadingLayoutParams = loadingLayout.getLayoutParams();

                if (loadingLayoutParams != null) {
                    // Default loading-area height of 120 dp converted to pixels, e.g. 240 px at
                    // density 2.
                    int loadingLayoutHieght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, getResources().getDisplayMetrics());

                    /* Check if the content height is smaller than the screen height. If that's the case
                       we have to modify the loading layout height accordingly. Otherwise, the loading
                       layout keeps its default height of 120dp. */
                    if (contentHeight < progressiveScrollView.getMeasuredHeight()) {
                        // Short content gets a taller loading area so content plus loading equals
                        // the visible height plus 120 dp: viewport 1600, content 900, base 240
                        // gives 1600 + 240 - 900 = 940.
                        loadingLayoutParams.height = progressiveScrollView.getMeasuredHeight() + loadingLayoutHieght - contentHeight;
                    } else {
                        loadingLayoutParams.height = loadingLayoutHieght;
                    }
                }
            }

            // Dismissed after every page, including pages started from loadPage after the first
            // fill.
            progressDialog.dismiss();

            AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.0f);
            alphaAnimation.setDuration(250L);
            alphaAnimation.setFillAfter(true);

            progressiveScrollView.startAnimation(alphaAnimation);

            // Increased only after the page's rows were queued, so the next loadPage window starts
            // right after this one.
            pagesLoaded++;

            compassImageView.clearAnimation();

            // Cleared before the catch-up check below, since loadPage refuses to start while the
            // flag is set.
            loadingPage = false;

            // Keeps a non-360 gallery at least as many pages deep as categoryFragment, one page
            // per finished task: if that fragment has 3 and this one just reached 1, two more
            // pages load in turn.
            if (! is360Gallery && categoryFragment.getPagesLoaded() > pagesLoaded) {
                loadPage();
            }
        }
    }

    /**
     * Decodes a cell's image off the UI thread; the image name doubles as the file name in the
     * app's private files directory, which acts as a cache filled by downloads. The ImageView is
     * held weakly so a pending task does not keep a discarded view alive.
     */
    private class BitmapDecoderTask extends AsyncTask<String, Void, Void> {
        private final WeakReference<ImageView> imageViewReference;
        private Bitmap bitmap;

        public BitmapDecoderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                File filePath = getActivity().getFileStreamPath(params[0]);

                if (filePath.exists()) {
                    /* Decode the bitmap */
                    bitmap = BitmapFactory.decodeFile(filePath.toString());
                } else {
                    /* Build the URL of the image to download */
                    String imageUrl = "http://" + getResources().getString(R.string.app_host) + "/images/points/";

                    /* Check the device screen density in order to download the appropriate photo */
                    float density = getResources().getDisplayMetrics().density;

                    // Density buckets pick the download size: below 1.5 uses 420x234, 1.5 up to 2
                    // uses 561x313, and 2 or more (e.g. 3.0) uses 625x349.
                    if (density < 1.5f) {
                        imageUrl += "420x234/";
                    } else if (density >= 1.5f && density < 2.f) {
                        imageUrl += "561x313/";
                    } else {
                        imageUrl += "625x349/";
                    }

                    // The final URL is host, size folder and image name, the same name used for
                    // the cached file.
                    imageUrl += params[0];

                    Log.d("IMAGE", imageUrl);

                    try {
                        URL url = new URL(imageUrl);

                        /* Open a connection */
                        URLConnection connection = url.openConnection();

                        /* Set the timeout in milliseconds */
                        connection.setConnectTimeout(12000);

                        /* Connect to the server */
                        connection.connect();

                        /* Input stream */
                        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                             /* Output stream */
                             OutputStream output = getActivity().openFileOutput(params[0], Context.MODE_PRIVATE)) {

                            // Copies the download in 1 KB chunks; read returns -1 at end of
                            // stream.
                            byte[] data = new byte[1024];

                            int count;

                            /* Write the file bytes */
                            while ((count = input.read(data)) != -1) {
                                /* Write the bytes */
                                output.write(data, 0, count);
                            }

                            /* Flush the stream */
                            output.flush();
                        }

                        /* Decode the bitmap */
                        File filePath1 = getActivity().getFileStreamPath(params[0]);

                        // Decodes from the file just written, so later cells with the same image
                        // find it in the cache.
                        if (filePath1.exists()) {
                            /* Decode the bitmap normally */
                            bitmap = BitmapFactory.decodeFile(filePath1.toString());
                        }
                    } catch (Exception exception) {
                        /* Remove the file if it exists */
                        File file = getActivity().getFileStreamPath(params[0]);

                        // Deletes any partly written file so a later run does not treat a
                        // truncated download as cached.
                        if (file.exists()) {
                            file.delete();
                        }

                        /* Load the bitmap in memory */
                        bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The bitmap is applied only if decoding succeeded and the ImageView has not been
            // collected; otherwise the placeholder remains.
            if (bitmap != null) {
                ImageView imageView = imageViewReference.get();

                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
