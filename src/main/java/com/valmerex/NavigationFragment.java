/*
 * Builds a navigation screen with a top bar (back button, title, icon button and pointer) above
 * one child fragment chosen from the creation arguments. newInstance packs the flags and ids into
 * the arguments bundle, and onCreateView reads them back. It then picks a title, adds one content
 * fragment to frameLayoutContent and records its kind in the inherited currentContentType. Later
 * switches, such as showPhotos360, hide the current child, push its type onto previousContentTypes
 * and show the new one. The 360-photos slot is filled by SponsorsFragment from this package.
 */
package com.valmerex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.BookingsFragment;
import com.dorrinix.CategoryFragment;
import com.dorrinix.FavoritesFragment;
import com.dorrinix.PointOfInterestFragment;
import com.dorrinix.PromosFragment;
import com.dorrinix.data.Booking;
import com.dorrinix.database.CityContentManager;

import java.util.ArrayList;

public class NavigationFragment extends com.dorrinix.NavigationFragment {

    /**
     * The keys written here must match the ones onCreateView reads. positionInSearchList and
     * keywordId are read only when a point of interest is shown, and a non-null bookings list
     * selects the bookings screen when no earlier flag is set.
     */
    public static NavigationFragment newInstance(int categoryId, boolean showPromos, boolean showFavorites,
                                                 ArrayList<Booking> bookings, boolean show360, boolean showSettings,
                                                 String pointOfInterestId, int positionInSearchList, int keywordId, String message,
                                                 boolean showSchedule) {
        NavigationFragment fragment = new NavigationFragment();


        Bundle args = new Bundle(10);
        args.putInt("categoryId", categoryId);
        args.putBoolean("showPromos", showPromos);
        args.putBoolean("showFavorites", showFavorites);
        args.putSerializable("bookings", bookings);
        args.putBoolean("show360", show360);
        args.putBoolean("showSettings", showSettings);
        args.putBoolean("showSchedule", showSchedule);
        args.putString("pointOfInterestId", pointOfInterestId);
        args.putInt("positionInSearchList", positionInSearchList);
        args.putInt("keywordId", keywordId);
        args.putString("message", message);

        fragment.setArguments(args);


        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_navigation, container, false);


        // These defaults apply when no arguments were set: every flag is false and
        // pointOfInterestId is the empty string rather than null, so the category branch below is
        // skipped.
        Bundle args = getArguments();
        int categoryId = 0;
        String pointOfInterestId = "";
        boolean showSettings = false;
        boolean showFavorites = false;
        boolean showPromos = false;
        boolean showSchedule = false;
        boolean show360 = false;
        String message = "";
        if (args != null) {
            showSchedule = args.getBoolean("showSchedule", false);
            categoryId = args.getInt("categoryId");
            // getString returns null when the key is absent, and a null id is what selects the
            // category screen. Callers wanting a category therefore pass null, not an empty
            // string.
            pointOfInterestId = args.getString("pointOfInterestId");
            showSettings = args.getBoolean("showSettings", false);
            showFavorites = args.getBoolean("showFavorites", false);
            showPromos = args.getBoolean("showPromos", false);
            // This is an unchecked cast of the list stored by newInstance into the inherited
            // bookings field, which is left as it was when there are no arguments.
            bookings = (ArrayList<Booking>) args.getSerializable("bookings");
            show360 = args.getBoolean("show360", false);
            // The message may be null when the caller passed null; both later uses test for null
            // first.
            message = args.getString("message");

        }


        topBarLayout = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutTopBar);
        ImageButton backButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonBack);
        titleTextView = (TextView) mainLayout.findViewById(R.id.textViewTopTitle);
        iconButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonTopIcon);
        pointerImageView = (ImageView) mainLayout.findViewById(R.id.imageViewPointer);
        closeMapButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonCloseMap);
        Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");


        // Silent no-op listener so the top bar swallows clicks
        topBarLayout.setSoundEffectsEnabled(false);
        topBarLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Title priority is settings, favorites, promos, 360 photos, bookings, category, then
        // point of interest. showSchedule takes no part, so a schedule screen keeps the title the
        // other arguments give. For example, showSchedule true with categoryId 7 and a null id
        // gets the upper-cased name of category "7".
        if (showSettings) {
            topBarTitle = getResources().getString(R.string.settings);
        } else if (showFavorites) {
            topBarTitle = getResources().getString(R.string.favorites);
        } else if (showPromos) {
            topBarTitle = getResources().getString(R.string.promos);
        } else if (show360) {
            topBarTitle = getResources().getString(R.string.photos_360);
        } else if (bookings != null) {
            topBarTitle = getResources().getString(R.string.my_bookings);
        } else if (pointOfInterestId == null) {
            topBarTitle = CityContentManager.getCategoryNameById(categoryId + "", getActivity()).toUpperCase();
        } else {
            topBarTitle = CityContentManager.getPointOfInterestNameById(pointOfInterestId, getActivity()).toUpperCase();
        }

        titleTextView.setTypeface(fjallaTypeface);
        titleTextView.setText(topBarTitle);
        titleTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListUp();
            }
        });
        titleTextView.setSelected(true);

        drawPointer();

        // Only the two map states react: the child shrinks its map and the content type returns to
        // its non-map form. In any other state a tap does nothing.
        closeMapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentContentType == ContentType.CATEGORY_MAP) {
                    categoryFragment.contractMap();
                    currentContentType = ContentType.CATEGORY;
                } else if (currentContentType == ContentType.PHOTOS_360_MAP) {
                    photos360Fragment.contractMap();
                    currentContentType = ContentType.PHOTOS_360;
                }
            }
        });

        // Content priority differs from the title chain: showSchedule is checked first, and after
        // that the same order applies.
        if (showSchedule){
            showAgenda();
        } else
        if (showSettings) {
            showSettingsOnStart();
        } else if (showFavorites) {

            favoritesFragment = FavoritesFragment.newInstance();
            // Each child branch commits and then runs executePendingTransactions, so the child is
            // attached before onCreateView returns and before the icon button is changed for the
            // new content type.
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();

            transaction.add(R.id.frameLayoutContent, favoritesFragment);
            transaction.commit();
            childFragmentManager.executePendingTransactions();
            currentContentType = ContentType.FAVORITES;

            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);

        } else if (showPromos) {

            promosFragment = PromosFragment.newInstance();
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();

            transaction.add(R.id.frameLayoutContent, promosFragment);
            transaction.commit();
            childFragmentManager.executePendingTransactions();
            currentContentType = ContentType.PROMOS;

            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);

        } else if (show360) {

            photos360Fragment = SponsorsFragment.newInstance();
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();

            transaction.add(R.id.frameLayoutContent, photos360Fragment);
            transaction.commit();
            childFragmentManager.executePendingTransactions();
            currentContentType = ContentType.PHOTOS_360;

            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);

        } else if (bookings != null) {


            bookingsFragment = BookingsFragment.newInstance();
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();

            transaction.add(R.id.frameLayoutContent, bookingsFragment);
            transaction.commit();
            // Running the add now means bookingsFragment is already attached when setBookings
            // hands it the list on the next step.
            childFragmentManager.executePendingTransactions();

            bookingsFragment.setBookings(bookings);

            currentContentType = ContentType.BOOKINGS;

            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);

        } else if (pointOfInterestId == null) {

            // A category gets its own screen only if it has at least one child category, point of
            // interest or route, checked in that order and stopping at the first non-empty result.
            // For example, a category with no subcategories but two routes passes on the third
            // check.
            if (CityContentManager.getCategoriesByParentId(String.valueOf(categoryId), getActivity()).size() > 0 || CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(categoryId), getActivity()).size() > 0 || CityContentManager.getRoutesByCategoryId(String.valueOf(categoryId), getActivity()).size() > 0) {
                categoryFragment = CategoryFragment.newInstance(categoryId);
                FragmentManager childFragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                transaction.add(R.id.frameLayoutContent, categoryFragment);
                transaction.commit();
                childFragmentManager.executePendingTransactions();
                currentContentType = ContentType.CATEGORY;
                // The icon becomes a gallery toggle that asks categoryFragment whether its gallery
                // is open and flips it. This listener is set here directly instead of through
                // changeIconButton as in the other branches.
                iconButton.setImageDrawable(getResources().getDrawable(R.drawable.button_gallery));
                iconButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (categoryFragment.isGalleryShown()) {
                            categoryFragment.hideGallery();
                        } else {
                            categoryFragment.showGallery();
                        }
                    }
                });
            } else {
                // Empty category: fall back to the agenda
                showAgenda();
            }
        } else {

            // Only the point-of-interest screen allows every sensor orientation; showPhotos360
            // requests portrait again.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // Both values stay -1 when arguments are missing or a key is absent. They are passed
            // to PointOfInterestFragment along with two further fixed -1 values.
            int pointOfInterestPositionInSearchList = -1;
            int keywordId = -1;
            if (args != null) {
                pointOfInterestPositionInSearchList = args.getInt("positionInSearchList", -1);
                keywordId = args.getInt("keywordId", -1);
            }

            // The last argument is true only for an empty message string. A null message gives
            // false, and a non-empty one gives false and also triggers the dialog below.
            PointOfInterestFragment pointOfInterestFragment = PointOfInterestFragment.newInstance(pointOfInterestId,
                    pointOfInterestPositionInSearchList, keywordId, -1, -1,
                    message != null && message.length() == 0);
            // The fragment and its id are recorded in the inherited lists alongside the content
            // type.
            pointOfInterestFragments.add(pointOfInterestFragment);
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.add(R.id.frameLayoutContent, pointOfInterestFragment);
            transaction.commit();
            childFragmentManager.executePendingTransactions();
            currentContentType = ContentType.POINT_OF_INTEREST;
            pointsOfInterestIds.add(pointOfInterestId);

            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);

        }

        // The dialog appears after the content is in place, on top of whichever screen was chosen,
        // and its single neutral button only cancels it.
        if (message != null && message.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setNeutralButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

        return mainLayout;
    }


    @Override
    public void showPhotos360() {
        // Portrait is requested on every call, even when 360 photos are already showing, undoing
        // the full-sensor setting of the point-of-interest screen.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (currentContentType != ContentType.PHOTOS_360) {
            // If 360 photos are already in the back history, that screen is restored instead of
            // stacking a second SponsorsFragment.
            if (previousContentTypes.contains(ContentType.PHOTOS_360)) {
                returnToContentType(ContentType.PHOTOS_360);
            } else {

                photos360Fragment = SponsorsFragment.newInstance();
                FragmentManager childFragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = childFragmentManager.beginTransaction();

                transaction.add(R.id.frameLayoutContent, photos360Fragment);
                // The previous child is hidden, not removed, in the same transaction, so it stays
                // alive for a later return; getContentTypeFragment maps the current type to that
                // fragment.
                Fragment previousFragment = getContentTypeFragment(currentContentType);
                transaction.hide(previousFragment);
                transaction.commit();
                childFragmentManager.executePendingTransactions();

                // The old type is captured before currentContentType changes so the pointer and
                // top bar can react to where the user came from.
                ContentType previousContentType = currentContentType;

                previousContentTypes.add(currentContentType);
                currentContentType = ContentType.PHOTOS_360;
                titleTextView.setText(getResources().getString(R.string.photos_360));

                changeIconButton();

                // Coming from the category list hides the pointer, and coming from a map state
                // calls animateTopBar(true). From any other type neither happens.
                if (previousContentType == ContentType.CATEGORY || previousContentType == ContentType.PHOTOS_360) {
                    pointerImageView.setVisibility(View.INVISIBLE);
                } else if (previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360_MAP) {
                    animateTopBar(true);
                }

            }

        }
    }


}
