/*
 * Shows the user's favorite points of interest as a scrollable list of rows ordered by distance,
 * with a background logo below the rows that grows to fill unused height. onCreate resolves each
 * stored favorite id through CityContentManager. onCreateView queues one task for the rows that
 * fit the first screen and one task for each remaining row, each task carrying the layout position
 * where its rows should go. toggleFavorite and the row's favorite button both edit
 * pointsOfInterest and the rows of pointsOfInterestLayout together, relying on the two having the
 * same order. Each row offers map, favorite and route buttons, and a tap on the row opens the
 * point viewer at the row's position.
 */
package com.dorrinix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ResizeAnimation;
import com.dorrinix.util.listeners.SubCategoryRowOnTouchListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavoritesFragment extends Fragment {

    //views
    private ScrollView scrollView;
    /**
     * Holds one row view per point of interest, in the same order as pointsOfInterest.
     */
    private LinearLayout pointsOfInterestLayout;
    /**
     * Sits inside the scroll view after the rows; its height is recalculated whenever the row
     * count changes.
     */
    private ImageView backgroundLogo;

    //data
    private ArrayList<PointOfInterest> pointsOfInterest;
    /**
     * A single touch listener shared by every row; setExpanded(false) on it closes whichever row
     * is open.
     */
    private SubCategoryRowOnTouchListener subCategoryRowOnTouchListener;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks up each id one at a time, then replaces the list with the distance-ordered version
        // from ContentActivity, so the host activity must be a ContentActivity.
        ArrayList<String> pointsOfInterestIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
        pointsOfInterest = new ArrayList<PointOfInterest>();
        for (String pointOfInterestId : pointsOfInterestIds) {
            pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()));
        }

        //order the result by distance
        pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate the layout
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_favorites, container, false);

        if (mainLayout != null) {

            //get the container
            scrollView = (ScrollView) mainLayout.findViewById(R.id.scrollView);
            // The row container and the logo are both looked up inside the scroll view.
            pointsOfInterestLayout = (LinearLayout) scrollView.findViewById(R.id.linearLayoutPointsOfInterest);
            backgroundLogo = (ImageView) scrollView.findViewById(R.id.imageViewBackgroundLogo);

            //create the onTouchListener
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.slide_background);
            assert bitmapDrawable != null;
            // The slide width given to the touch listener is the pixel width of the slide
            // background bitmap.
            int slideWidth = bitmapDrawable.getBitmap().getWidth();
            subCategoryRowOnTouchListener = new SubCategoryRowOnTouchListener(slideWidth);

            // Posted so that it runs after layout, when scrollView.getHeight() returns the real
            // height instead of 0.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics metrics = FavoritesFragment.this.getResources().getDisplayMetrics();
                    // Every row is assumed to be 68dp tall when working out the space the rows
                    // occupy.
                    int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
                    int backgroundLogoHeight = (int) FavoritesFragment.this.getResources().getDimension(R.dimen.logo_height);
                    //resize the logo to full the empty area
                    ViewGroup.LayoutParams layoutParams = FavoritesFragment.this.backgroundLogo.getLayoutParams();
                    if (layoutParams != null) {
                        int scrollViewHeight = FavoritesFragment.this.scrollView.getHeight();
                        int topBarHeight = (int) FavoritesFragment.this.getResources().getDimension(R.dimen.top_bar_height);
                        int pointsOfInterestSpace = scrollViewHeight - topBarHeight;
                        // Example: a scroll view of 1000px with a 100px top bar leaves 900px; 3
                        // rows of 136px (68dp at 2x density) take 408px, and with a 200px logo the
                        // total of 608px is below 900, so the logo height becomes 900 - 408 = 492.
                        // Otherwise the logo keeps its layout height.
                        if ((FavoritesFragment.this.pointsOfInterest.size() * rowHeight) + backgroundLogoHeight < pointsOfInterestSpace) {
                            layoutParams.height = pointsOfInterestSpace - (FavoritesFragment.this.pointsOfInterest.size() * rowHeight);
                        }
                    }
                }
            });

            //calculate how many points of interest fit the first page
            int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
            // Example: a container measured at 1000px with 136px rows gives ceil(7.35) = 8 rows.
            // If the container has not been measured yet, rowsLength is 0, the break below never
            // matches, and every point goes into the first batch.
            int rowsLength = (int) Math.ceil((float) container.getMeasuredHeight() / (float) rowHeight);

            //create a list with the first points of interest to show
            ArrayList<PointOfInterest> pointsOfInterestList = new ArrayList<PointOfInterest>(rowsLength);
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                pointsOfInterestList.add(pointOfInterest);
                // A point is added before the size check, so the first batch holds at least one
                // point whenever the list is not empty.
                if (pointsOfInterestList.size() == rowsLength) break;
            }
            //add these items
            new PointOfInterestAdderTask(pointsOfInterestLayout, 0, pointsOfInterestList).execute();

            //add the rest of them
            for (int i = pointsOfInterestList.size(); i < pointsOfInterest.size(); i++) {
                ArrayList<PointOfInterest> newList = new ArrayList<PointOfInterest>();
                newList.add(pointsOfInterest.get(i));
                // Each remaining point gets its own task carrying its list position i as the
                // target index in the layout.
                new PointOfInterestAdderTask(pointsOfInterestLayout, i, newList).execute();
            }

            // An empty favorites list shows the message overlay, set in the Fjalla One asset font.
            if (pointsOfInterest.size() == 0) {
                //show the message
                TextView textViewNoFavorites = (TextView) mainLayout.findViewById(R.id.textViewNoFavorites);
                textViewNoFavorites.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
                mainLayout.findViewById(R.id.relativeLayoutNoFavorites).setVisibility(View.VISIBLE);
            }

        }

        return mainLayout;
    }

    public void scrollListUp() {
        // Scrolls the favorites list back to the top.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Matches by integer id: if the point is present, it is removed from the list and the layout
     * at the same index; otherwise it is fetched and inserted at the top of both. The logo is then
     * resized, and unlike the posted resize in onCreateView it is reset to its normal height when
     * the rows fill the space.
     */
    public void toggleFavorite(int pointOfInterestId) {

        boolean addNew = true;

        //find the item and remove it
        for (int i = 0; i < pointsOfInterest.size(); i++) {
            if (pointsOfInterest.get(i).getId() == pointOfInterestId) {
                pointsOfInterest.remove(i);
                pointsOfInterestLayout.removeViewAt(i);
                addNew = false;
                break;
            }
        }

        if (addNew) {
            //add as a new item
            PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById("" + pointOfInterestId, getActivity());
            pointsOfInterest.add(0, pointOfInterest);
            View rowView = createPointsOfInterestListRow(pointOfInterest);
            pointsOfInterestLayout.addView(rowView, 0);
        }

        //resize the logo to full the empty area
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
        int backgroundLogoHeight = (int) getResources().getDimension(R.dimen.logo_height);
        //resize the logo to full the empty area
        ViewGroup.LayoutParams layoutParams = backgroundLogo.getLayoutParams();
        if (layoutParams != null) {
            int scrollViewHeight = scrollView.getHeight();
            int topBarHeight = (int) getResources().getDimension(R.dimen.top_bar_height);
            int pointsOfInterestSpace = scrollViewHeight - topBarHeight;
            // Example: with 900px of space, 136px rows and a 200px logo, 5 rows (680 + 200 = 880)
            // leave the logo at 900 - 680 = 220px, while 6 rows (1016) reset it to 200px.
            if ((pointsOfInterest.size() * rowHeight) + backgroundLogoHeight < pointsOfInterestSpace) {
                layoutParams.height = pointsOfInterestSpace - (pointsOfInterest.size() * rowHeight);
            } else {
                layoutParams.height = backgroundLogoHeight;
            }
        }

    }

    /**
     * Shrinks the row to nothing over 500ms and then removes it. The row scales from full size to
     * zero around its center, while ResizeAnimation takes its layout from full size to half width
     * and zero height. Removal is posted to a Handler from the animation end callback, so the row
     * stays in the layout until then.
     */
    private void animateRowDeletion(final int index) {
        final View row = pointsOfInterestLayout.getChildAt(index);
        if (row != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) row.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.gravity = Gravity.CENTER;
            }

            // Scales both axes from 1 to 0, pivoting on the row's own center (0.5 of its width and
            // height).
            ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
            ResizeAnimation rowResizeAnimation = new ResizeAnimation(row, row.getWidth(), row.getHeight(), row.getWidth() / 2, 0);

            // Create a new AnimationSet (which will contain the scale and the resize)
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scale);
            animationSet.addAnimation(rowResizeAnimation);
            animationSet.setDuration(500);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    new Handler().post(new Runnable() {
                        public void run() {
                            pointsOfInterestLayout.removeView(row);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //nothing
                }
            });
            row.startAnimation(animationSet);

            //resize the background
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
            int backgroundLogoHeight = (int) getResources().getDimension(R.dimen.logo_height);
            // Here the space is the scroll view height minus the logo height, and size() - 1
            // counts the rows left once this row goes, because the caller removes the list entry
            // only after this method returns.
            int pointsOfInterestSpace = this.scrollView.getHeight() - backgroundLogoHeight;
            if (((pointsOfInterest.size() - 1) * rowHeight) + backgroundLogoHeight < pointsOfInterestSpace) {
                ResizeAnimation logoResizeAnimation = new ResizeAnimation(backgroundLogo, backgroundLogo.getWidth(), backgroundLogo.getHeight(), backgroundLogo.getWidth(), pointsOfInterestSpace - ((pointsOfInterest.size() - 1) * rowHeight));
                logoResizeAnimation.setDuration(500);
                backgroundLogo.startAnimation(logoResizeAnimation);
            }
        }
    }

    //************************************************************
    // PRIVATE METHODS *******************************************
    //************************************************************
    private View createPointsOfInterestListRow(PointOfInterest pointOfInterest) {

        // Builds one row for a point, wiring the tap, map, favorite and route actions and filling
        // in the name, category and distance.
        Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

        //create the row
        View view = getActivity().getLayoutInflater().inflate(R.layout.row_list_category, pointsOfInterestLayout, false);
        assert view != null;

        //get the view containing the info
        final RelativeLayout relativeLayoutContentRow = (RelativeLayout) view.findViewById(R.id.relativeLayoutContentRow);
        //add the listener
        relativeLayoutContentRow.setOnTouchListener(subCategoryRowOnTouchListener);
        //add the tag
        relativeLayoutContentRow.setTag("" + pointOfInterest.getId());

        //set the listener for viewing the point of interest
        relativeLayoutContentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A placeholder category carrying PointsOfInterestViewerFragment.FAVORITES_ID,
                // with all other fields empty, zero or false. The index is the position of the row
                // view, which is the parent of the tapped content layout.
                Category category = new Category(0, "", PointsOfInterestViewerFragment.FAVORITES_ID, "", 0, 0, "", "", "", false, false, false);
                int currentIndex = pointsOfInterestLayout.indexOfChild((View) v.getParent());

                ((MainActivity) getActivity()).navigationFragment.showPointOfInterestViewer(category, currentIndex, -1);
            }
        });

        //get the buttons
        ImageButton imageButtonLocation = (ImageButton) view.findViewById(R.id.imageButtonLocation);
        ImageButton imageButtonFavorite = (ImageButton) view.findViewById(R.id.imageButtonFavorite);
        ImageButton imageButtonRoute = (ImageButton) view.findViewById(R.id.imageButtonRoute);

        //get the labels
        TextView textViewName = (TextView) view.findViewById(R.id.textViewNameRow);
        TextView textViewCategory = (TextView) view.findViewById(R.id.textViewCategoryRow);
        TextView textViewDistance = (TextView) view.findViewById(R.id.textViewDistanceRow);

        //set the listener for the location
        if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
            imageButtonLocation.setTag(pointOfInterest.getId() + "");
            imageButtonLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).navigationFragment.showMap((String) v.getTag());
                }
            });
        }

        //set the listener for the favorites
        ArrayList<String> favoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
        // The stored favorites are read again for each row, so the button's selected state
        // reflects storage at the time the row is built.
        if (favoritesIds.contains(pointOfInterest.getId() + "")) {
            imageButtonFavorite.setSelected(true);
        }
        imageButtonFavorite.setTag(pointOfInterest.getId() + "");
        imageButtonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting deletes the favorite from storage and removes the row. The button's
                // parent is a LinearLayout whose parent is the row view. Selecting again only
                // stores the favorite, since a row whose removal has started cannot come back.
                if (v.isSelected()) {
                    v.setSelected(false);
                    CityContentManager.deleteFavorite((String) v.getTag(), getActivity());
                    LinearLayout parentLayout = (LinearLayout) v.getParent();
                    if (parentLayout != null) {
                        View rowView = (View) parentLayout.getParent();

                        int rowIndex = pointsOfInterestLayout.indexOfChild(rowView);

                        animateRowDeletion(rowIndex);
                        // The list entry is found by its id, because a row still animating out
                        // stays in the layout and shifts the index.
                        PointOfInterest pointOfInterest = null;
                        for (int i = 0; i < pointsOfInterest.size(); i++) {
                            if ((pointsOfInterest.get(i).getId() + "").equals(v.getTag())) {
                                pointOfInterest = pointsOfInterest.remove(i);
                                break;
                            }
                        }

                        //close the expanded row
                        subCategoryRowOnTouchListener.setExpanded(false);

                        ((MainActivity) getActivity()).navigationFragment.refreshFavorites(pointOfInterest.getId());
                    }
                } else {
                    v.setSelected(true);
                    CityContentManager.insertFavorite((String) v.getTag(), getActivity());
                }
            }
        });

        //set the listener for the route calculator
        if (pointOfInterest.getLatitude() != 0 && pointOfInterest.getLongitude() != 0) {
            // The route button's tag holds the destination as "latitude,longitude".
            imageButtonRoute.setTag(pointOfInterest.getLatitude() + "," + pointOfInterest.getLongitude());
            imageButtonRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
                    // Without a current location no route can be built, so the user is asked to
                    // enable location instead.
                    if (currentLocation == null) {
                        ((ContentActivity) getActivity()).showRequestLocationDialog();
                    } else {
                        //create the intent
                        String originAddress = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                        String destinationAddress = (String) v.getTag();
                        // Builds a maps web URL with the current position as saddr and the tagged
                        // coordinates as daddr; ACTION_VIEW lets the system choose the app that
                        // opens it.
                        String intentUri = "http://maps.google.com/maps?saddr=" + originAddress + "&daddr=" + destinationAddress;

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
                        startActivity(intent);
                    }

                }
            });
        }

        //set the name
        textViewName.setTypeface(fjallaTypeface);
        textViewName.setText(pointOfInterest.getName().toUpperCase());

        //set the category
        textViewCategory.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
        // The category name is looked up by the id converted to a string.
        String categoryName = CityContentManager.getCategoryNameById(pointOfInterest.getCategoryId() + "", getActivity());

        textViewCategory.setText(categoryName);

        //set the distance
        double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());

        //get the distance unit (kilometers or miles)
        String sharedPreferencesName = getResources().getString(R.string.app_preferences);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(sharedPreferencesName, Activity.MODE_PRIVATE);
        // Defaults to "km"; any stored value other than "miles" gives kilometers.
        String distanceUnit = sharedPreferences.getString("distanceUnit", "km");
        if (distanceUnit.equals("miles")) {
            distance /= 1.609;
            distanceUnit = getResources().getString(R.string.miles);
        } else {
            distanceUnit = getResources().getString(R.string.kilometers);
        }

        String distanceText;
        // Examples: 1500 gives empty text; 250.7 gives "250" (truncated, not rounded); 12.345
        // gives "12.35" with the default locale's decimal separator.
        if (distance >= 1000) {
            distanceText = "";
        } else {
            String distanceValue;
            if (distance >= 100) {
                distanceValue = "" + (int) distance;
            } else {
                //value under 100.00
                distanceValue = String.format("%.2f", distance);
            }
            distanceText = distanceValue + " " + distanceUnit;
        }

        textViewDistance.setTypeface(fjallaTypeface);
        textViewDistance.setText(distanceText);

        return view;
    }

    //************************************************************
    // INNER CLASSES *********************************************
    //************************************************************
    private class PointOfInterestAdderTask extends AsyncTask<Void, Void, Void> {
        /**
         * Layout position where the first row of this batch goes.
         */
        private int index;
        private ArrayList<PointOfInterest> pointsOfInterest;
        private ArrayList<View> views;

        /**
         * Held weakly so that a queued task does not keep the layout alive after the screen is
         * gone.
         */
        private final WeakReference<LinearLayout> linearLayoutReference;

        public PointOfInterestAdderTask(LinearLayout linearLayout, int index, ArrayList<PointOfInterest> pointsOfInterest) {
            linearLayoutReference = new WeakReference<LinearLayout>(linearLayout);
            this.index = index;
            this.pointsOfInterest = pointsOfInterest;
            views = new ArrayList<View>();
        }

        // Rows are built on the UI thread when the task starts, while the screen is attached,
        // because each one inflates views and reads the activity.
        @Override
        protected void onPreExecute() {

            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                views.add(createPointsOfInterestListRow(pointOfInterest));
            }
        }

        @Override
        protected Void doInBackground(Void... arg) {
            // No background work is done; the task only splits row building (onPreExecute) from
            // row insertion (onPostExecute).
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final LinearLayout linearLayout = linearLayoutReference.get();

            if (linearLayout != null) {
                //the first batch replaces whatever the layout contained
                if (index == 0) {
                    linearLayout.removeAllViews();
                }
                for (int i = 0; i < views.size(); i++) {
                    // If the layout has fewer children than the target position, the row is
                    // appended; for example, index 9 with 5 children places it at position 5
                    // instead of throwing.
                    if (linearLayout.getChildCount() < index + i) {
                        linearLayout.addView(views.get(i));
                    } else {
                        linearLayout.addView(views.get(i), index + i);
                    }
                }
            }

        }
    }

}
