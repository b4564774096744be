/*
 * Hosts one content area as a stack of child fragments under a shared top bar with a back button,
 * an animated title, an action icon and a downward pointer. Each show method adds or reuses a
 * child fragment, hides the one on screen and pushes the old ContentType onto
 * previousContentTypes. It then updates the title, icon, pointer and requested screen orientation,
 * and onBackPressed pops the stack and reverses that step. Point-of-interest, viewer and map
 * screens can be open several times, so their fragments sit in lists whose last element belongs to
 * the newest entry, and pointsOfInterestIds holds one id per point-of-interest or map entry.
 * returnToContentType unwinds several entries before a final onBackPressed, and the host activity
 * is cast to MainActivity for drawer, keyboard and text refresh calls.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorrinix.data.Booking;
import com.dorrinix.data.Category;
import com.dorrinix.data.Event;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.listeners.GoogleMapPointOfInterestSelectorClickListener;

import java.util.ArrayList;

public class NavigationFragment extends Fragment
{
    /**
     * Root view inflated in onCreateView; changeTitleTextAnimated and setBackButtonEnabled look up
     * views in it again, so they need onCreateView to have run first.
     */
    protected RelativeLayout mainLayout;
    protected RelativeLayout topBarLayout;
    protected TextView titleTextView;
    protected ImageButton iconButton;
    /**
     * Holds the downward triangle drawn by drawPointer. setPointerVisibility slides it out when a
     * deeper screen opens, and animateTopBar moves it along with the bar.
     */
    protected ImageView pointerImageView;
    /**
     * Collapses an expanded category or 360 map. animateTopBar and animateCloseMapButton fade it
     * in and out, and showAgenda moves it lower.
     */
    protected ImageButton closeMapButton;

    /**
     * Back stack of the screens beneath the shown one, oldest first; its last element is where
     * onBackPressed returns. Root screens added in onCreateView are never pushed, so an empty
     * stack means a back press is passed to the activity.
     */
    protected ArrayList<ContentType> previousContentTypes;
    /**
     * Type of the screen now on top. Most helpers branch on it, and getContentTypeFragment maps it
     * to the fragment to hide when another screen opens.
     */
    protected ContentType currentContentType;

    protected CategoryFragment categoryFragment;
    /**
     * Fragments stacked in opening order. The last element belongs to the newest POINT_OF_INTEREST
     * entry, and it is the shown fragment whenever currentContentType is POINT_OF_INTEREST.
     */
    protected ArrayList<PointOfInterestFragment> pointOfInterestFragments;
    /**
     * Same stacking rule as pointOfInterestFragments, for POINTS_OF_INTEREST_VIEWER entries.
     */
    private ArrayList<PointsOfInterestViewerFragment> pointsOfInterestViewerFragments;
    /**
     * Same stacking rule, for MAP entries; each showMap call that does not go back adds a new map
     * fragment.
     */
    protected ArrayList<GoogleMapFragment> googleMapFragments;
    protected FavoritesFragment favoritesFragment;
    protected PromosFragment promosFragment;
    protected SettingsFragment settingsFragment;
    protected EventsViewerFragment eventsViewerFragment;
    protected AgendaFragment agendaFragment;
    protected FiltersFragment filtersFragment;
    protected Photos360Fragment photos360Fragment;
    protected BookingsFragment bookingsFragment;

    /**
     * Bookings from the start arguments or from the last showBookings call; only a newly created
     * BookingsFragment receives it through setBookings.
     */
    protected ArrayList<Booking> bookings;

    /**
     * Root title computed once in onCreateView; onBackPressed restores it whenever it returns to a
     * category screen.
     */
    protected String topBarTitle;
    /**
     * One id per POINT_OF_INTEREST or MAP entry, both kinds mixed in opening order. After a pop,
     * onBackPressed reads the new last id to rebuild the title.
     */
    protected ArrayList<String> pointsOfInterestIds;

    /**
     * Once set, the next onBackPressed discards the whole history, and finishVisits asks the
     * activity to refresh its texts.
     */
    private boolean languageChanged;

    /**
     * The _MAP variants reuse the fragment of their base screen (see getContentTypeFragment) and
     * mark that its map is expanded with the top bar raised.
     */
    public enum ContentType
    {
        CATEGORY,
        CATEGORY_MAP,
        POINT_OF_INTEREST,
        POINTS_OF_INTEREST_VIEWER,
        MAP,
        FAVORITES,
        PROMOS,
        SETTINGS,
        AGENDA,
        AGENDA_MAP,
        EVENTS_VIEWER,
        FILTERS,
        AGENDA_CATEGORY,
        PHOTOS_360,
        PHOTOS_360_MAP,
        BOOKINGS;
    }

    public void setLanguageChanged(boolean languageChanged) {
        this.languageChanged = languageChanged;
    }

    public ContentType getCurrentContentType()
    {
        return currentContentType;
    }

    /**
     * Returns the live history list rather than a copy, so any change made by a caller changes
     * where back navigation goes.
     */
    public ArrayList<?> getPreviousContentTypes()
    {
        return previousContentTypes;
    }

    /**
     * Packs all start options into the arguments read by onCreateView. Only one start screen is
     * chosen there, in the order settings, favorites, promos, 360 photos, bookings, category,
     * point of interest. A null pointOfInterestId selects the category screen, and a non-empty
     * message is shown in a dialog on top.
     */
    public static NavigationFragment newInstance(int categoryId, boolean showPromos, boolean showFavorites, ArrayList<Booking> bookings, boolean show360, boolean showSettings, String pointOfInterestId, int positionInSearchList, int keywordId, String message)
    {
        NavigationFragment navigationFragment = new NavigationFragment();
        Bundle arguments = new Bundle(10);
        arguments.putInt("categoryId", categoryId);
        arguments.putBoolean("showPromos", showPromos);
        arguments.putBoolean("showFavorites", showFavorites);
        arguments.putSerializable("bookings", bookings);
        arguments.putBoolean("show360", show360);
        arguments.putBoolean("showSettings", showSettings);
        arguments.putString("pointOfInterestId", pointOfInterestId);
        arguments.putInt("positionInSearchList", positionInSearchList);
        arguments.putInt("keywordId", keywordId);
        arguments.putString("message", message);
        navigationFragment.setArguments(arguments);

        return navigationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every navigation method dereferences these lists without null checks, so they must exist
        // before the first show call; they start empty, matching an empty history.
        languageChanged = false;
        pointsOfInterestIds = new ArrayList<String>();
        previousContentTypes = new ArrayList<ContentType>();
        pointOfInterestFragments = new ArrayList<PointOfInterestFragment>();
        pointsOfInterestViewerFragments = new ArrayList<PointsOfInterestViewerFragment>();
        googleMapFragments = new ArrayList<GoogleMapFragment>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        int categoryId;
        String pointOfInterestId;
        boolean showSettings, showFavorites, showPromos, show360;
        String message;

        // These defaults apply when no arguments are set. With pointOfInterestId left as an empty
        // string rather than null, the final branch below opens a point-of-interest screen, and
        // the empty message makes its showPromo flag true.
        categoryId = 0;
        pointOfInterestId = "";
        showSettings = false;
        showFavorites = false;
        showPromos = false;
        show360 = false;
        message = "";

        mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_navigation, container, false);

        Bundle arguments = getArguments();
        if(arguments != null)
        {
            categoryId = arguments.getInt("categoryId");
            pointOfInterestId = arguments.getString("pointOfInterestId");
            showSettings = arguments.getBoolean("showSettings", false);
            showFavorites = arguments.getBoolean("showFavorites", false);
            showPromos = arguments.getBoolean("showPromos", false);
            // Non-null bookings select the bookings screen unless an earlier flag in the chain
            // below is set.
            bookings = (ArrayList<Booking>)arguments.getSerializable("bookings");
            show360 = arguments.getBoolean("show360", false);
            message = arguments.getString("message");
        }

        topBarLayout = (RelativeLayout)mainLayout.findViewById(R.id.relativeLayoutTopBar);
        final ImageButton backImageButton = (ImageButton)mainLayout.findViewById(R.id.imageButtonBack);
        titleTextView = (TextView)mainLayout.findViewById(R.id.textViewTopTitle);
        iconButton = (ImageButton)mainLayout.findViewById(R.id.imageButtonTopIcon);
        pointerImageView = (ImageView)mainLayout.findViewById(R.id.imageViewPointer);
        closeMapButton = (ImageButton)mainLayout.findViewById(R.id.imageButtonCloseMap);

        Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

        // Giving the bar a click listener makes it clickable, so taps on it are consumed instead
        // of reaching content beneath; the sound is turned off because the tap does nothing.
        topBarLayout.setSoundEffectsEnabled(false);
        topBarLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            { }
        });

        backImageButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Title choice follows the same precedence as the start-screen branches below, so the two
        // chains must be kept in the same order.
        if(showSettings)
        {
            topBarTitle = getResources().getString(R.string.settings);
        }
        else if(showFavorites)
        {
            topBarTitle = getResources().getString(R.string.favorites);
        }
        else if(showPromos)
        {
            topBarTitle = getResources().getString(R.string.promos);
        }
        else if(show360)
        {
            topBarTitle = getResources().getString(R.string.photos_360);
        }
        else if(bookings != null) {
            topBarTitle = getResources().getString(R.string.my_bookings);
        }
        else if(pointOfInterestId == null)
        {
            // CityContentManager takes ids as strings, hence the concatenation; the name is
            // upper-cased like every other title set from data.
            topBarTitle = CityContentManager.getCategoryNameById(categoryId + "", getActivity()).toUpperCase();
        }
        else
        {
            topBarTitle = CityContentManager.getPointOfInterestNameById(pointOfInterestId, getActivity()).toUpperCase();
        }
        titleTextView.setTypeface(fjallaTypeface);
        titleTextView.setText(topBarTitle);
        titleTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scrollListUp();
            }
        });
        // A TextView runs its marquee only while selected, so this lets a long title scroll.
        titleTextView.setSelected(true);

        drawPointer();

        closeMapButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Collapses the expanded map back to its list and returns to the plain state; in
                // any other state the tap does nothing.
                if(currentContentType == ContentType.CATEGORY_MAP)
                {
                    categoryFragment.contractMap();
                    currentContentType = ContentType.CATEGORY;
                }
                else if(currentContentType == ContentType.PHOTOS_360_MAP)
                {
                    photos360Fragment.contractMap();
                    currentContentType = ContentType.PHOTOS_360;
                }
            }
        });

        // Root screens are added with no animation and no history entry, so a back press from them
        // goes to the activity. executePendingTransactions carries out each add at once, before
        // the state and icon below are updated.
        if(showSettings)
        {
            showSettingsOnStart();
        }
        else if(showFavorites)
        {
            favoritesFragment = FavoritesFragment.newInstance();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frameLayoutContent, favoritesFragment);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            currentContentType = ContentType.FAVORITES;
            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);
        }
        else if(showPromos)
        {
            promosFragment = PromosFragment.newInstance();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frameLayoutContent, promosFragment);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            currentContentType = ContentType.PROMOS;
            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);
        }
        else if(show360)
        {
            photos360Fragment = Photos360Fragment.newInstance();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frameLayoutContent, photos360Fragment);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            currentContentType = ContentType.PHOTOS_360;
            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);
        }
        else if(bookings != null) {
            bookingsFragment = BookingsFragment.newInstance();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frameLayoutContent, bookingsFragment);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            // Called after executePendingTransactions, so the add has already been carried out
            // when the list is handed over.
            bookingsFragment.setBookings(bookings);

            currentContentType = ContentType.BOOKINGS;
            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);
        }
        else if(pointOfInterestId == null)
        {
            // A category with no subcategories, no points of interest and no routes opens the
            // agenda instead. For example, if all three queries for category 12 return empty
            // lists, AgendaFragment is added and the filter icon is shown.
            if(CityContentManager.getCategoriesByParentId(categoryId + "", getActivity()).size() <= 0 &&
                    CityContentManager.getPointsOfInterestByCategoryId(categoryId + "", getActivity()).size() <= 0 &&
                    CityContentManager.getRoutesByCategoryId(categoryId + "", getActivity()).size() <= 0)
            {
                showAgenda();
            }
            else {
                categoryFragment = CategoryFragment.newInstance(categoryId);
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutContent, categoryFragment);
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

                currentContentType = ContentType.CATEGORY;
                // Set directly rather than through changeIconButton, so the menu icon appears
                // without the fade.
                iconButton.setImageDrawable( getResources().getDrawable(R.drawable.button_menu_inverse_states));
                iconButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openNavigationDrawer();
                    }
                });
            }
        }
        else
        {
            // Point-of-interest screens follow the sensor so the device can turn to landscape,
            // which onConfigurationChanged turns into a gallery.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            int pointOfInterestPositionInSearchList = -1;
            int keywordId = -1;
            if(arguments != null) {
                // If the arguments lack these keys, both values stay -1.
                pointOfInterestPositionInSearchList = arguments.getInt("positionInSearchList", -1);
                keywordId = arguments.getInt("keywordId", -1);
            }
            // The last flag is true only for a non-null empty message; a null message gives false,
            // and a non-empty one opens the dialog below.
            PointOfInterestFragment pointOfInterestFragment = PointOfInterestFragment.newInstance(pointOfInterestId, pointOfInterestPositionInSearchList, keywordId, -1, -1, message != null && message.length() == 0);
            pointOfInterestFragments.add(pointOfInterestFragment);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.frameLayoutContent, pointOfInterestFragment);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            currentContentType = ContentType.POINT_OF_INTEREST;
            // Keeps pointsOfInterestIds aligned with pointOfInterestFragments from the very first
            // entry.
            pointsOfInterestIds.add(pointOfInterestId);
            changeIconButton();
            pointerImageView.setVisibility(View.INVISIBLE);
        }

        // The dialog is shown over whichever start screen was chosen; its single button only
        // dismisses it.
        if(message != null && message.length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setNeutralButton( getResources().getString(R.string.accept), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            builder.show();
        }

        return mainLayout;
    }

    @Override
    public void onPause()
    {
        // Stops the visit timer of the newest point-of-interest, viewer or events screen while
        // paused; onResume restarts the same timer. Other screens have no timer here.
        if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            PointsOfInterestViewerFragment pointsOfInterestViewerFragment = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1);
            pointsOfInterestViewerFragment.finishVisitTime();
        }
        else if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            PointOfInterestFragment pointOfInterestFragment = pointOfInterestFragments.get(pointOfInterestFragments.size()-1);
            pointOfInterestFragment.finishVisitTime();
        }
        else if(currentContentType == ContentType.EVENTS_VIEWER)
        {
            eventsViewerFragment.finishVisitTime();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Mirrors onPause, after the superclass resume, so a timer closed at pause reopens for the
        // same screen.
        super.onResume();

        if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            PointsOfInterestViewerFragment pointsOfInterestViewerFragment = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1);
            pointsOfInterestViewerFragment.startVisitTime();
        }
        else if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            PointOfInterestFragment pointOfInterestFragment = pointOfInterestFragments.get(pointOfInterestFragments.size()-1);
            pointOfInterestFragment.startVisitTime();
        }
        else if(currentContentType == ContentType.EVENTS_VIEWER)
        {
            eventsViewerFragment.startVisitTime();
        }
    }

    /**
     * Pops one history entry: it hides the current fragment, shows the previous one, restores that
     * screen's title, pointer, bar, orientation and icon, and sets currentContentType to it.
     * returnToContentType and the filter OK button also end in this method.
     */
    public void onBackPressed()
    {
        // After a language change the stacked screens are discarded, so the back press goes
        // straight to the activity.
        if (languageChanged) {
            previousContentTypes.clear();
        }

        if(previousContentTypes.size() == 0)
        {
            getActivity().onBackPressed();
        }
        else
        {
            // The popped type becomes the screen to show and, at the end, the new
            // currentContentType.
            ContentType previousContentType = previousContentTypes.remove(previousContentTypes.size()-1);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);
            // The current fragment is hidden, and for stacked types also removed from its list,
            // before the previous fragment is looked up, so getContentTypeFragment returns the new
            // last element. Category and agenda types are not in this chain, so their fragments
            // are not hidden here.
            if(currentContentType == ContentType.POINT_OF_INTEREST)
            {
                pointOfInterestFragments.get(pointOfInterestFragments.size()-1).finishVisitTime();
                fragmentTransaction.hide(pointOfInterestFragments.remove(pointOfInterestFragments.size()-1));
            }
            else if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
            {
                pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size() - 1).finishVisitTime();
                fragmentTransaction.hide(pointsOfInterestViewerFragments.remove(pointsOfInterestViewerFragments.size() - 1));
            }
            else if(currentContentType == ContentType.MAP)
            {
                fragmentTransaction.hide(googleMapFragments.remove(googleMapFragments.size()-1));
            }
            else if(currentContentType == ContentType.FAVORITES)
            {
                fragmentTransaction.hide(favoritesFragment);
            }
            else if(currentContentType == ContentType.SETTINGS)
            {
                fragmentTransaction.hide(settingsFragment);
            }
            else if(currentContentType == ContentType.EVENTS_VIEWER)
            {
                eventsViewerFragment.finishVisitTime();
                fragmentTransaction.hide(eventsViewerFragment);
            }
            else if(currentContentType == ContentType.FILTERS)
            {
                // Restores the icon button in case it was disabled while the filters screen was
                // open.
                setIconButtonEnabled(true);
                fragmentTransaction.hide(filtersFragment);
            }
            else if(currentContentType == ContentType.PROMOS)
            {
                fragmentTransaction.hide(promosFragment);
            }
            else if(currentContentType == ContentType.BOOKINGS)
            {
                fragmentTransaction.hide(bookingsFragment);
            }
            else if(currentContentType == ContentType.PHOTOS_360 || currentContentType == ContentType.PHOTOS_360_MAP)
            {
                fragmentTransaction.hide(photos360Fragment);
            }
            // Uses the custom animation set above: the previous screen slides in from the left
            // while the current one leaves to the right.
            fragmentTransaction.show(getContentTypeFragment(previousContentType));
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            // Point-of-interest and map screens each own one id, so the id is popped only when one
            // of them is left.
            if(currentContentType == ContentType.POINT_OF_INTEREST || currentContentType == ContentType.MAP)
            {
                pointsOfInterestIds.remove(pointsOfInterestIds.size()-1);
            }

            // Category screens get back the root title, and the pointer slides back in
            // (setPointerVisibility(false) shows it); returning to an expanded map also raises the
            // bar again.
            if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.CATEGORY_MAP)
            {
                changeTitleTextAnimated(topBarTitle, true);
                setPointerVisibility(false);
                if(previousContentType == ContentType.CATEGORY_MAP)
                {
                    animateTopBar(false);
                }
            }
            else if(previousContentType == ContentType.POINT_OF_INTEREST || previousContentType == ContentType.MAP)
            {
                // Reads the id now on top. For example, ids [a, b] with a map of b shown: popping
                // b leaves a, so the title becomes the name of point a.
                PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(pointsOfInterestIds.get(pointsOfInterestIds.size()-1), getActivity());
                changeTitleTextAnimated(pointOfInterest.getName().toUpperCase(), true);
            }
            else if(previousContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
            {
                // The viewer rebuilds its own title, because it can page between several points.
                pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size() - 1).restoreTitle();
            }
            else if(previousContentType == ContentType.FAVORITES)
            {
                changeTitleTextAnimated(getResources().getString(R.string.favorites), true);
            }
            else if(previousContentType == ContentType.PROMOS)
            {
                changeTitleTextAnimated(getResources().getString(R.string.promos), true);
            }
            else if(previousContentType == ContentType.BOOKINGS)
            {
                changeTitleTextAnimated(getResources().getString(R.string.my_bookings), true);
            }
            else if(previousContentType == ContentType.SETTINGS)
            {
                changeTitleTextAnimated(getResources().getString(R.string.settings), true);
            }
            else if(previousContentType == ContentType.AGENDA || previousContentType == ContentType.AGENDA_MAP)
            {
                changeTitleTextAnimated(agendaFragment.getTitle(), true);
                if(previousContentType == ContentType.AGENDA_MAP)
                {
                    animateTopBar(false);
                }
            }
            else if(previousContentType == ContentType.EVENTS_VIEWER)
            {
                changeTitleTextAnimated(eventsViewerFragment.getTitle(), true);
            }
            else if(previousContentType == ContentType.PHOTOS_360 || previousContentType == ContentType.PHOTOS_360_MAP)
            {
                changeTitleTextAnimated(getResources().getString(R.string.photos_360), true);
                setPointerVisibility(false);
                if(previousContentType == ContentType.PHOTOS_360_MAP)
                {
                    animateTopBar(false);
                }
            }

            // Only screens that show a gallery may rotate; every other screen is locked to
            // portrait.
            if(previousContentType == ContentType.POINT_OF_INTEREST || previousContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
            {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
            else
            {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Set last, because the branches above compare the old and new types.
            currentContentType = previousContentType;
            changeIconButton();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // A turn to landscape is answered by requesting portrait again and opening the gallery of
        // the shown point-of-interest or viewer screen; other screens only snap back.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if(currentContentType == ContentType.POINT_OF_INTEREST)
            {
                PointOfInterestFragment pointOfInterestFragment = pointOfInterestFragments.get(pointOfInterestFragments.size()-1);
                pointOfInterestFragment.showGallery();
            }
            else if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
            {
                PointsOfInterestViewerFragment pointsOfInterestViewerFragment = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1);
                pointsOfInterestViewerFragment.showGallery();
            }
        }
    }

    protected void drawPointer()
    {
        int width = (int)getResources().getDimension(R.dimen.pointer_width);
        int height = (int)getResources().getDimension(R.dimen.pointer_height);
        // An even width puts the apex at an exact pixel: a pointer_width of 15 becomes 16, with
        // the tip at x = 8.
        if(width % 2 != 0)
        {
            width++;
        }

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint arrowPaint = new Paint();
        arrowPaint.setColor(getResources().getColor(R.color.now_color));
        arrowPaint.setStyle(Style.FILL_AND_STROKE);
        arrowPaint.setAntiAlias(true);

        Path arrowPath = new Path();
        // The path runs from the top-left corner to the bottom centre to the top-right corner,
        // giving a triangle that points down from the bar.
        arrowPath.setFillType(FillType.EVEN_ODD);
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(width/2, height);
        arrowPath.lineTo(width, 0);
        arrowPath.lineTo(0, 0);
        arrowPath.close();

        canvas.drawPath(arrowPath, arrowPaint);
        pointerImageView.setImageBitmap(canvasBitmap);
    }

    protected void scrollListUp()
    {
        // Runs when the title is tapped. Only list screens respond; map, settings, promos,
        // bookings, agenda and filters screens ignore the tap.
        if(currentContentType == ContentType.CATEGORY)
        {
            categoryFragment.scrollListUp();
        }
        else if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            pointOfInterestFragments.get(pointOfInterestFragments.size()-1).scrollListUp();
        }
        else if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1).scrollListUp();
        }
        else if(currentContentType == ContentType.FAVORITES)
        {
            favoritesFragment.scrollListUp();
        }
        else if(currentContentType == ContentType.PHOTOS_360)
        {
            photos360Fragment.scrollListUp();
        }
        else if(currentContentType == ContentType.EVENTS_VIEWER)
        {
            eventsViewerFragment.scrollListUp();
        }
    }

    protected Fragment getContentTypeFragment(ContentType contentType)
    {
        // Stacked types return the newest list element and throw if that list is empty. Single
        // types return their field, which is null if that screen was never created. The _MAP
        // variants share their base fragment.
        Fragment currentFragment = null;
        switch(contentType)
        {
            case CATEGORY:
                currentFragment = categoryFragment;
                break;
            case CATEGORY_MAP:
                currentFragment = categoryFragment;
                break;
            case POINT_OF_INTEREST:
                currentFragment = pointOfInterestFragments.get(pointOfInterestFragments.size()-1);
                break;
            case POINTS_OF_INTEREST_VIEWER:
                currentFragment = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1);
                break;
            case MAP:
                currentFragment = googleMapFragments.get(googleMapFragments.size()-1);
                break;
            case FAVORITES:
                currentFragment = favoritesFragment;
                break;
            case PROMOS:
                currentFragment = promosFragment;
                break;
            case SETTINGS:
                currentFragment = settingsFragment;
                break;
            case AGENDA:
                currentFragment = agendaFragment;
                break;
            case AGENDA_MAP:
                currentFragment = agendaFragment;
                break;
            case EVENTS_VIEWER:
                currentFragment = eventsViewerFragment;
                break;
            case FILTERS:
                currentFragment = filtersFragment;
                break;
            case PHOTOS_360:
                currentFragment = photos360Fragment;
                break;
            case PHOTOS_360_MAP:
                currentFragment = photos360Fragment;
                break;
            case BOOKINGS:
                currentFragment = bookingsFragment;
                break;
        }

        return currentFragment;
    }

    /**
     * Only raises the bar and changes state; no fragment or history entry changes. animateTopBar
     * runs while currentContentType is still CATEGORY, so the pointer moves with the bar.
     */
    public void showCategoryMap()
    {
        animateTopBar(false);

        currentContentType = ContentType.CATEGORY_MAP;
    }

    /**
     * Same as showCategoryMap for the 360 photos screen: the bar is raised while the state is
     * still PHOTOS_360.
     */
    public void showPhotos360Map()
    {
        animateTopBar(false);

        currentContentType = ContentType.PHOTOS_360_MAP;
    }

    /**
     * Pushes a new point-of-interest screen on top of the current one. animate picks both the
     * slide transition and whether the title is animated or set at once, and showPromo is passed
     * through to the new fragment.
     */
    public void showPointOfInterest(String pointOfInterestId, int positionInSearchList, int keywordId, boolean showPromo, boolean animate)
    {
        // Opening the point already on screen, directly or as the viewer's current page, does
        // nothing, so repeated taps do not stack duplicates.
        if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            PointOfInterest currentPointOfInterest = pointOfInterestFragments.get(pointOfInterestFragments.size()-1).getPointOfInterest();
            if(String.valueOf(currentPointOfInterest.getId()).equals(pointOfInterestId))
            {
                return;
            }
        }
        else if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            PointOfInterest currentPointOfInterest = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1).getCurrentPointOfInterest();
            if(String.valueOf(currentPointOfInterest.getId()).equals(pointOfInterestId))
            {
                return;
            }
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        PointOfInterestFragment pointOfInterestFragment = PointOfInterestFragment.newInstance(pointOfInterestId, positionInSearchList, keywordId, -1, -1, showPromo);
        // The visit timer starts here because onResume does not run again for a child added while
        // this fragment is already resumed.
        pointOfInterestFragment.startVisitTime();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(animate)
        {
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
        }
        fragmentTransaction.add(R.id.frameLayoutContent, pointOfInterestFragment);
        // Looks up the fragment to hide while currentContentType still names the outgoing screen.
        fragmentTransaction.hide(getContentTypeFragment(currentContentType));
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        pointOfInterestFragments.add(pointOfInterestFragment);

        ContentType previousContentType = currentContentType;
        previousContentTypes.add(currentContentType);
        currentContentType = ContentType.POINT_OF_INTEREST;
        // The new entry's id is recorded next to its fragment, keeping the id list aligned for
        // onBackPressed.
        PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId + "", getActivity());
        pointsOfInterestIds.add(pointOfInterestId);

        if(animate)
        {
            changeTitleTextAnimated(pointOfInterest.getName().toUpperCase(), false);
        }
        else
        {
            titleTextView.setText(pointOfInterest.getName().toUpperCase());
        }
        // Points of interest under category 7 get the 360 photos icon
        Category category = CityContentManager.getCategoryById(String.valueOf(pointOfInterest.getCategoryId()), getActivity());
        // changeIconButton is run while the type is briefly PHOTOS_360, which reaches its last
        // branch: the click listener is removed and the drawable set to null, so the plus panel
        // button is not offered for these points. The real type is restored right after.
        if(category != null && (category.getId() == 7 || category.getParentId() == 7)) {
            currentContentType = ContentType.PHOTOS_360;
            changeIconButton();
            currentContentType = ContentType.POINT_OF_INTEREST;
        }
        else
            changeIconButton();

        // Only category and 360 list screens show the pointer. With animation it slides out
        // (setPointerVisibility(true) hides it); without animation it is hidden at once.
        if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360 || previousContentType == ContentType.PHOTOS_360_MAP)
        {
            if(animate)
            {
                setPointerVisibility(true);
            }
            else
            {
                pointerImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showPointOfInterestViewer(Category category, int currentIndex, int limit)
    {
        // The same category test as in showPointOfInterest; for those categories a single
        // point-of-interest screen opens instead of the pager.
        boolean is360 = category != null && (category.getId() == 7 || category.getParentId() == 7);
        if(is360) {
            ArrayList<String> pointsOfInterestIds = CityContentManager.getPointsOfInterestIdsByCategoryId(String.valueOf(category.getId()), getActivity());
            // currentIndex is used as a position in the category's id list, so it must be below
            // that list's size.
            String pointOfInterstId = pointsOfInterestIds.get(currentIndex);
            showPointOfInterest(pointOfInterstId, -1, -1, false, true);
        }
        else if(currentContentType != ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            ContentType previousContentType = currentContentType;
            // History is pushed before the new fragment is added, while the outgoing type is kept
            // in previousContentType for the hide below.
            previousContentTypes.add(currentContentType);
            currentContentType = ContentType.POINTS_OF_INTEREST_VIEWER;

            PointsOfInterestViewerFragment pointsOfInterestViewerFragment = PointsOfInterestViewerFragment.newInstance(category, currentIndex, limit);
            pointsOfInterestViewerFragments.add(pointsOfInterestViewerFragment);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.add(R.id.frameLayoutContent, pointsOfInterestViewerFragment);
            fragmentTransaction.hide(getContentTypeFragment(previousContentType));
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360 || previousContentType == ContentType.PHOTOS_360_MAP)
            {
                setPointerVisibility(true);
            }
        }
    }

    public void showPointOfInterestViewerFromMap(int currentIndex)
    {
        // Only the two expanded-map states open a viewer. The category map passes a limit of
        // getPagesLoaded times 20, while the 360 map passes -1.
        if(currentContentType == ContentType.CATEGORY_MAP) {
            showPointOfInterestViewer(categoryFragment.getSelectedCategory(), currentIndex, categoryFragment.getPagesLoaded() * 20);
        }
        else if(currentContentType == ContentType.PHOTOS_360_MAP) {
            showPointOfInterestViewer(photos360Fragment.getSelectedCategory(), currentIndex, -1);
        }
        // Lowers the bar whichever branch ran. By then currentContentType names the new screen, so
        // animateTopBar leaves the pointer alone.
        animateTopBar(true);
    }

    public void showMap(String pointOfInterestId)
    {
        // If the screen below is already a map, going back reuses it instead of stacking a second
        // map; that back press also pops the id of the shown point.
        if(previousContentTypes.size() > 0 && previousContentTypes.get(previousContentTypes.size()-1) == ContentType.MAP)
        {
            onBackPressed();
        }
        else
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            GoogleMapFragment googleMapFragment = GoogleMapFragment.newInstance();
            googleMapFragments.add(googleMapFragment);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
            fragmentTransaction.add(R.id.frameLayoutContent, googleMapFragment);
            // The hide uses currentContentType before it changes to MAP.
            fragmentTransaction.hide(getContentTypeFragment(currentContentType));
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();

            ContentType previousContentType = currentContentType;
            previousContentTypes.add(currentContentType);
            currentContentType = ContentType.MAP;
            PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity());
            pointsOfInterestIds.add(pointOfInterestId);

            // The map screen keeps the point's name as its title, slid in to the left.
            changeTitleTextAnimated(pointOfInterest.getName().toUpperCase(), false);
            changeIconButton();
            if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360 || previousContentType == ContentType.PHOTOS_360_MAP)
            {
                setPointerVisibility(true);
            }

            // The map is set up after the fragment is added and the pending transactions are run.
            // It gets a single marker centred on the point, and marker clicks are handed to a
            // listener that holds this fragment.
            googleMapFragment.setZoomControlsEnabled(false);
            googleMapFragment.setLocationEnabled(true);
            LatLng pointOfInterestLatLng = new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
            googleMapFragment.addPointOfInterestMarker(pointOfInterest);
            googleMapFragment.centerMapMarker(pointOfInterestLatLng);
            googleMapFragment.setOnMarkerClickListener(new GoogleMapPointOfInterestSelectorClickListener(this));
            googleMapFragment.setInfoWindowAdapter(getActivity().getLayoutInflater());
        }
    }

    public void showFavorites()
    {
        // Orientation is locked to portrait even when favorites are already shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(currentContentType != ContentType.FAVORITES)
        {
            // If favorites is already in the history, the stack is unwound down to it rather than
            // opening a second copy.
            if(previousContentTypes.contains(ContentType.FAVORITES))
            {
                returnToContentType(ContentType.FAVORITES);
            }
            else
            {
                favoritesFragment = FavoritesFragment.newInstance();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutContent, favoritesFragment);
                fragmentTransaction.hide(getContentTypeFragment(currentContentType));
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

                ContentType previousContentType = currentContentType;
                previousContentTypes.add(currentContentType);
                currentContentType = ContentType.FAVORITES;
                titleTextView.setText(getResources().getString(R.string.favorites));
                changeIconButton();
                // From a category or 360 list the pointer is hidden at once; from an expanded map
                // the bar is lowered again.
                if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.PHOTOS_360)
                {
                    pointerImageView.setVisibility(View.INVISIBLE);
                }
                else if(previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360_MAP)
                {
                    animateTopBar(true);
                }
            }
        }
    }

    public void showPromos()
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(currentContentType != ContentType.PROMOS)
        {
            if(previousContentTypes.contains(ContentType.PROMOS))
            {
                returnToContentType(ContentType.PROMOS);
            }
            else
            {
                promosFragment = PromosFragment.newInstance();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutContent, promosFragment);
                fragmentTransaction.hide(getContentTypeFragment(currentContentType));
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

                ContentType previousContentType = currentContentType;
                previousContentTypes.add(currentContentType);
                currentContentType = ContentType.PROMOS;
                titleTextView.setText(getResources().getString(R.string.promos));
                changeIconButton();
                if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.PHOTOS_360)
                {
                    pointerImageView.setVisibility(View.INVISIBLE);
                }
                else if(previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360_MAP)
                {
                    animateTopBar(true);
                }
            }
        }
    }

    /**
     * Root variant of showSettings used by onCreateView: no hide, no history entry and no
     * animation.
     */
    protected void showSettingsOnStart()
    {
        settingsFragment = SettingsFragment.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frameLayoutContent, settingsFragment);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        currentContentType = ContentType.SETTINGS;
        changeIconButton();
        pointerImageView.setVisibility(View.INVISIBLE);
    }

    public void showSettings()
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Works like showFavorites, except that the pointer is hidden for both list and map
        // origins.
        if(currentContentType != ContentType.SETTINGS)
        {
            if(previousContentTypes.contains(ContentType.SETTINGS))
            {
                returnToContentType(ContentType.SETTINGS);
            }
            else
            {
                settingsFragment = SettingsFragment.newInstance();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutContent, settingsFragment);
                fragmentTransaction.hide(getContentTypeFragment(currentContentType));
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

                ContentType previousContentType = currentContentType;
                previousContentTypes.add(currentContentType);
                currentContentType = ContentType.SETTINGS;
                titleTextView.setText(getResources().getString(R.string.settings));
                changeIconButton();
                if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360 || previousContentType == ContentType.PHOTOS_360_MAP)
                {
                    pointerImageView.setVisibility(View.INVISIBLE);
                }
                // Leaving either map screen lowers the bar here.
                if(previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360_MAP)
                {
                    animateTopBar(true);
                }
            }
        }
    }

    /**
     * Root screen for a category with no content. Besides adding the agenda, it moves the
     * close-map button lower.
     */
    protected void showAgenda()
    {
        agendaFragment = AgendaFragment.newInstance();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frameLayoutContent, agendaFragment);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        currentContentType = ContentType.AGENDA;
        changeIconButton();
        pointerImageView.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams closeButtonLayoutParams = (RelativeLayout.LayoutParams)closeMapButton.getLayoutParams();
        if(closeButtonLayoutParams != null)
        {
            // Adds 30 dp to the current top margin, for example 60 px at a display density of 2.0;
            // the value accumulates if this runs again on the same view.
            closeButtonLayoutParams.topMargin += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            closeMapButton.setLayoutParams(closeButtonLayoutParams);
        }
    }

    /**
     * Opens the category filter over the agenda, or returns at once with no history change if
     * there are no categories.
     */
    public void showFilters(ArrayList<Category> categories, ArrayList<String> selectedCategoriesIds)
    {
        if(categories.size() == 0)
        {
            return;
        }

        ContentType previousContentType = currentContentType;
        previousContentTypes.add(currentContentType);
        currentContentType = ContentType.FILTERS;
        // A single FiltersFragment is kept: the first call adds it, and later calls show it again
        // with the new selection. This works because onBackPressed only hides it.
        boolean newInstance = filtersFragment == null;

        if(newInstance)
        {
            filtersFragment = FiltersFragment.newInstance(categories, selectedCategoriesIds);
        }
        else
        {
            filtersFragment.setSelectedCategoriesIds(selectedCategoriesIds);
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
        if(newInstance)
        {
            fragmentTransaction.add(R.id.frameLayoutContent, filtersFragment);
        }
        else
        {
            fragmentTransaction.show(filtersFragment);
        }
        // The outgoing fragment is looked up from previousContentType, because currentContentType
        // is already FILTERS.
        fragmentTransaction.hide(getContentTypeFragment(previousContentType));
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360 || previousContentType == ContentType.PHOTOS_360_MAP)
        {
            setPointerVisibility(true);
        }

        // The icon becomes the OK button, which applies the selection to the agenda and goes back.
        changeIconButton();
    }

    /**
     * Each call creates a new viewer and overwrites eventsViewerFragment. Fragments from earlier
     * calls stay added but are no longer reachable from this class.
     */
    public void showEventsViewer(ArrayList<Event> events, int currentIndex)
    {
        ContentType previousContentType = currentContentType;
        previousContentTypes.add(currentContentType);
        currentContentType = ContentType.EVENTS_VIEWER;

        eventsViewerFragment = EventsViewerFragment.newInstance(events, currentIndex);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
        fragmentTransaction.add(R.id.frameLayoutContent, eventsViewerFragment);
        fragmentTransaction.hide(getContentTypeFragment(previousContentType));
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

        if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360 || previousContentType == ContentType.PHOTOS_360_MAP)
        {
            setPointerVisibility(true);
        }
    }

    /**
     * Works like showFavorites for the 360 photos list. Only a newly created list gets the
     * photos_360 title; a return to an existing one relies on onBackPressed for its title.
     */
    public void showPhotos360()
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(currentContentType != ContentType.PHOTOS_360)
        {
            if(previousContentTypes.contains(ContentType.PHOTOS_360))
            {
                returnToContentType(ContentType.PHOTOS_360);
            }
            else
            {
                photos360Fragment = Photos360Fragment.newInstance();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutContent, photos360Fragment);
                fragmentTransaction.hide(getContentTypeFragment(currentContentType));
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

                ContentType previousContentType = currentContentType;
                previousContentTypes.add(currentContentType);
                currentContentType = ContentType.PHOTOS_360;
                titleTextView.setText(getResources().getString(R.string.photos_360));
                changeIconButton();
                if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.PHOTOS_360)
                {
                    pointerImageView.setVisibility(View.INVISIBLE);
                }
                else if(previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360_MAP)
                {
                    animateTopBar(true);
                }
            }
        }
    }

    /**
     * The field is updated before the checks. Only a newly created BookingsFragment receives the
     * list through setBookings; when the screen is already shown or is reached by unwinding, only
     * the field changes.
     */
    public void showBookings(ArrayList<Booking> bookings)
    {
        this.bookings = bookings;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(currentContentType != ContentType.BOOKINGS)
        {
            if(previousContentTypes.contains(ContentType.BOOKINGS))
            {
                returnToContentType(ContentType.BOOKINGS);
            }
            else
            {
                bookingsFragment = BookingsFragment.newInstance();
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutContent, bookingsFragment);
                fragmentTransaction.hide(getContentTypeFragment(currentContentType));
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();

                // Handed over after executePendingTransactions, so the add has already been
                // carried out.
                bookingsFragment.setBookings(bookings);

                ContentType previousContentType = currentContentType;
                previousContentTypes.add(currentContentType);
                currentContentType = ContentType.BOOKINGS;
                titleTextView.setText(getResources().getString(R.string.my_bookings));
                changeIconButton();
                if(previousContentType == ContentType.CATEGORY || previousContentType == ContentType.PHOTOS_360)
                {
                    pointerImageView.setVisibility(View.INVISIBLE);
                }
                else if(previousContentType == ContentType.CATEGORY_MAP || previousContentType == ContentType.PHOTOS_360_MAP)
                {
                    animateTopBar(true);
                }
            }
        }
    }

    /**
     * Unwinds the history down to the newest entry of contentType, then calls onBackPressed to
     * show it. Callers check previousContentTypes.contains first; otherwise the loop runs past the
     * bottom of the stack and throws.
     */
    protected void returnToContentType(ContentType contentType)
    {
        // This local shadows the field: the local walks the history from the top, while
        // this.currentContentType stays the shown screen until onBackPressed.
        ContentType currentContentType = previousContentTypes.get(previousContentTypes.size() - 1);
        while(currentContentType != contentType)
        {
            // The id and fragment lists are popped for every history entry passed over. When the
            // shown screen owns the last element of a list, the entry's element is the one before.
            int idOffset = (this.currentContentType == ContentType.POINT_OF_INTEREST || this.currentContentType == ContentType.MAP) ? 2 : 1;
            // Example: history [CATEGORY, SETTINGS, POINT_OF_INTEREST] with a point shown, ids [a,
            // b] and fragments [f1, f2]. Both offsets are 2, so a and f1 are removed and b and f2
            // stay for the shown screen. SETTINGS then ends the loop, and onBackPressed removes b
            // and f2.
            int fragmentOffset = (this.currentContentType == currentContentType) ? 2 : 1;
            {
                if(currentContentType == ContentType.POINT_OF_INTEREST || currentContentType == ContentType.MAP)
                {
                    pointsOfInterestIds.remove(pointsOfInterestIds.size()-idOffset);
                    if(currentContentType == ContentType.POINT_OF_INTEREST)
                    {
                        pointOfInterestFragments.remove(pointOfInterestFragments.size()-fragmentOffset);
                    }
                    else
                    {
                        googleMapFragments.remove(googleMapFragments.size()-fragmentOffset);
                    }
                }
            }
            // Viewer fragments follow the same rule, so a shown viewer keeps its place at the end.
            if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
            {
                pointsOfInterestViewerFragments.remove(pointsOfInterestViewerFragments.size()-fragmentOffset);
            }

            // Each passed entry leaves the stack, so afterwards the top is the target and
            // onBackPressed pops it.
            previousContentTypes.remove(previousContentTypes.size()-1);
            currentContentType = previousContentTypes.get(previousContentTypes.size()-1);
        }
        // The final step hides the shown fragment, shows the target and resets title, icon and
        // orientation.
        onBackPressed();
    }

    public void changeTitleText(String titleText)
    {
        titleTextView.setText(titleText);
    }

    /**
     * Two-phase title change: the old text fades and slides half the bar width in the given
     * direction, then the new text comes in from the other side. For example, with a 1080 px bar
     * and toRight, the old title moves 0 to 540 and the new one -540 to 0.
     */
    public void changeTitleTextAnimated(final String titleText, final boolean toRight)
    {
        RelativeLayout topBarRelativeLayout = (RelativeLayout)mainLayout.findViewById(R.id.relativeLayoutTopBar);
        // Width is read at call time; if the bar has not been laid out it is 0, and only the fade
        // remains.
        final int topBarWidth = topBarRelativeLayout.getWidth();

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new LinearInterpolator());
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(150);
        TranslateAnimation translateAnimation;
        if(toRight)
        {
            translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, topBarWidth/2, TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0);
        }
        else
        {
            translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -topBarWidth/2, TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0);
        }
        translateAnimation.setDuration(175);

        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Ellipsizing, and with it the marquee, is off during the slide and is turned back
                // on after the second phase ends.
                titleTextView.setEllipsize(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The text changes only when the outgoing phase ends, so the old title stays
                // visible while it slides away.
                titleTextView.setText(titleText);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setInterpolator(new LinearInterpolator());
                animationSet.setAnimationListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    { }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    { }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        titleTextView.setEllipsize(TruncateAt.MARQUEE);
                    }
                });
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(150);
                // The fade-in starts 25 ms into the 175 ms slide, so the text becomes visible
                // after it has begun moving.
                alphaAnimation.setStartOffset(25);
                TranslateAnimation translateAnimation;
                if(toRight)
                {
                    translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, -topBarWidth/2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0);
                }
                else
                {
                    translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, topBarWidth/2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0,TranslateAnimation.ABSOLUTE, 0);
                }
                translateAnimation.setDuration(175);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(translateAnimation);
                titleTextView.startAnimation(animationSet);
            }
        });
        titleTextView.startAnimation(animationSet);
    }

    /**
     * down true lowers the bar to its full position, down false raises it by 80% of its height.
     * The margin change takes effect at once, and the translation starts from the old position so
     * the move looks continuous.
     */
    protected void animateTopBar(boolean down)
    {
        float topBarHeight = getResources().getDimension(R.dimen.top_bar_height);
        // Example: a top_bar_height of 140 px gives 112 px of travel, so a raised bar keeps 28 px
        // visible.
        float animationHeight = topBarHeight * 0.8f;
        TranslateAnimation translateAnimation, pointerTranslateAnimation;
        if(down)
        {
            // Lowering starts 112 px above the final margin of 0. The pointer follows 100 ms
            // later, while raising delays the bar instead.
            translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -animationHeight,TranslateAnimation.ABSOLUTE, 0);
            pointerTranslateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -animationHeight,TranslateAnimation.ABSOLUTE, 0);
            pointerTranslateAnimation.setStartOffset(100);
        }
        else
        {
            translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, animationHeight,TranslateAnimation.ABSOLUTE, 0);
            translateAnimation.setStartOffset(100);
            pointerTranslateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, animationHeight,TranslateAnimation.ABSOLUTE, 0);
        }
        translateAnimation.setDuration(350);
        topBarLayout.startAnimation(translateAnimation);
        // Raised means a top margin of minus the travel distance; lowered means 0.
        RelativeLayout.LayoutParams topBarLayoutParams = (RelativeLayout.LayoutParams)topBarLayout.getLayoutParams();
        if(topBarLayoutParams != null)
        {
            if(down)
            {
                topBarLayoutParams.topMargin = 0;
            }
            else
            {
                topBarLayoutParams.topMargin = -(int)animationHeight;
            }
            topBarLayout.setLayoutParams(topBarLayoutParams);
        }

        pointerTranslateAnimation.setDuration(350);
        // By Java precedence the agendaFragment test joins only the PHOTOS_360_MAP case; the other
        // three types move the pointer whether or not an agenda exists. The pointer margin becomes
        // the full bar height when lowered, or the visible strip (28 px in the example) when
        // raised.
        if(currentContentType == ContentType.CATEGORY || currentContentType == ContentType.CATEGORY_MAP || currentContentType == ContentType.PHOTOS_360 || currentContentType == ContentType.PHOTOS_360_MAP && agendaFragment == null)
        {
            pointerImageView.startAnimation(pointerTranslateAnimation);
            RelativeLayout.LayoutParams pointerLayoutParams = (RelativeLayout.LayoutParams)pointerImageView.getLayoutParams();
            if(pointerLayoutParams != null)
            {
                if(down)
                {
                    pointerLayoutParams.topMargin = (int)topBarHeight;
                }
                else
                {
                    pointerLayoutParams.topMargin = (int)(topBarHeight - animationHeight);
                }
                pointerImageView.setLayoutParams(pointerLayoutParams);
            }
        }

        // The close button fades out when the bar comes down and in when it goes up. This happens
        // only while a category or 360 list is not scrolled up, or whenever an agenda exists.
        if(categoryFragment != null && categoryFragment.isListUp() == false)
        {
            animateCloseMapButton(down);
        }
        else if (photos360Fragment != null && photos360Fragment.isListUp() == false)
        {
            animateCloseMapButton(down);
        }
        else if(agendaFragment != null)
        {
            animateCloseMapButton(down);
        }
    }

    /**
     * Fade over 350 ms. The visibility flag changes at the start of a fade-in and at the end of a
     * fade-out, so the button is never hidden while still drawn.
     */
    public void animateCloseMapButton(final boolean fadeOut)
    {
        AlphaAnimation closeMapButtonAnimation;
        if(fadeOut)
        {
            closeMapButtonAnimation = new AlphaAnimation(1, 0);
        }
        else
        {
            closeMapButtonAnimation = new AlphaAnimation(0, 1);
        }
        closeMapButtonAnimation.setDuration(350);
        closeMapButtonAnimation.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                if(fadeOut == false)
                {
                    closeMapButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if(fadeOut)
                {
                    closeMapButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        closeMapButton.startAnimation(closeMapButtonAnimation);
    }

    /**
     * Sets the action icon and its click listener from currentContentType. The listener changes at
     * once, but the drawable is swapped only after a 175 ms fade-out, followed by a fade-in.
     */
    public void changeIconButton()
    {
        Drawable iconDrawable = null;

        if(currentContentType == ContentType.CATEGORY || currentContentType == ContentType.CATEGORY_MAP)
        {
            iconDrawable = getResources().getDrawable(R.drawable.button_menu_inverse_states);
            iconButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openNavigationDrawer();
                }
            });
        }
        else if(currentContentType == ContentType.POINT_OF_INTEREST || currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            iconDrawable = getResources().getDrawable(R.drawable.button_plus);
            iconButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    animatePlusPanel();
                }
            });
        }
        else if(currentContentType == ContentType.AGENDA || currentContentType == ContentType.AGENDA_MAP)
        {
            iconDrawable = getResources().getDrawable(R.drawable.button_filter);
            iconButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The filter and OK actions catch any exception and only print it, so a
                    // failure leaves the screen as it is.
                    try
                    {
                        showFilters(agendaFragment.getCategories(), agendaFragment.getSelectedCategoriesIds());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else if(currentContentType == ContentType.FILTERS)
        {
            iconDrawable = getResources().getDrawable(R.drawable.button_ok);
            iconButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The selection is applied to the agenda before going back, so the agenda
                        // is already filtered when it is shown again.
                        agendaFragment.filterEvents(filtersFragment.getSelectedCategoriesIds());
                        onBackPressed();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // Every other type, including PHOTOS_360 as used by showPointOfInterest, removes the
            // listener and leaves the drawable null, so the button shows nothing.
            iconButton.setOnClickListener(null);
        }

        // The lambda-free listener needs a final copy of the chosen drawable to set it when the
        // fade-out ends.
        final Drawable drawable = iconDrawable;
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(175);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            { }

            @Override
            public void onAnimationRepeat(Animation animation)
            { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                iconButton.setImageDrawable(drawable);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(175);
                // fillAfter keeps the fade-in's end state, so the icon stays fully opaque after
                // the animation.
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                iconButton.startAnimation(alphaAnimation);
            }
        });
        iconButton.startAnimation(alphaAnimation);
    }

    /**
     * The back button is looked up again in mainLayout on each call, so onCreateView must have
     * run.
     */
    public void setBackButtonEnabled(boolean enabled)
    {
        mainLayout.findViewById(R.id.imageButtonBack).setEnabled(enabled);
    }

    public void setIconButtonEnabled(boolean enabled)
    {
        iconButton.setEnabled(enabled);
    }

    /**
     * Disabling dims the icon to half opacity and enabling restores it; fillAfter keeps the final
     * alpha after the 200 ms animation.
     */
    public void setIconButtonEnabledAnimated(boolean enabled)
    {
        iconButton.setEnabled(enabled);

        AlphaAnimation alphaAnimation;
        if(enabled)
        {
            alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        }
        else
        {
            alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
        }
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        iconButton.startAnimation(alphaAnimation);
    }

    /**
     * The hide parameter chooses the direction: true slides the pointer left by the parent's width
     * and marks it GONE at the end, false slides it back in from there and marks it VISIBLE at the
     * end.
     */
    protected void setPointerVisibility(boolean hide)
    {
        TranslateAnimation pointerAnimation;

        if(hide)
        {
            pointerAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
            pointerAnimation.setAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                { }

                @Override
                public void onAnimationRepeat(Animation animation)
                { }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    pointerImageView.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            pointerAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
            pointerAnimation.setAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                { }

                @Override
                public void onAnimationRepeat(Animation animation)
                { }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    pointerImageView.setVisibility(View.VISIBLE);
                }
            });
        }
        pointerAnimation.setDuration(350);
        pointerAnimation.setInterpolator(new LinearInterpolator());
        pointerImageView.startAnimation(pointerAnimation);
    }

    /**
     * Touch offsets are forwarded to the newest viewer only while a viewer is the shown screen;
     * otherwise they are dropped.
     */
    public void setPointsOfInterestViewerTouchOffset(float touchOffset)
    {
        if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1).setViewPagerTouchOffset(touchOffset);
        }
    }

    public void addPointsOfInterestViewerTouchOffset(float touchOffset)
    {
        if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1).addViewPagerTouchOffset(touchOffset);
        }
    }

    /**
     * Toggles the extra panel of the shown point or viewer and turns the plus icon by -45 degrees.
     * fillAfter keeps it turned until it is toggled back.
     */
    public void animatePlusPanel()
    {
        if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            PointOfInterestFragment pointOfInterestFragment = pointOfInterestFragments.get(pointOfInterestFragments.size()-1);
            if(pointOfInterestFragment != null)
            {
                RotateAnimation rotateAnimation;

                if(pointOfInterestFragment.isPlusPanelShown())
                {
                    pointOfInterestFragment.hidePlusPanel();
                    // Closing rotates from -45 degrees back to 0 around the icon's centre, undoing
                    // the opening turn.
                    rotateAnimation = new RotateAnimation(-45.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                else
                {
                    pointOfInterestFragment.showPlusPanel();
                    rotateAnimation = new RotateAnimation(0.0f, -45.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }

                rotateAnimation.setDuration(250);
                rotateAnimation.setFillAfter(true);
                iconButton.startAnimation(rotateAnimation);
            }
        }
        else if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {

            PointsOfInterestViewerFragment pointsOfInterestViewerFragment = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1);
            if(pointsOfInterestViewerFragment != null)
            {
                RotateAnimation rotateAnimation;

                if(pointsOfInterestViewerFragment.isPlusPanelShown())
                {
                    pointsOfInterestViewerFragment.hidePlusPanel();
                    rotateAnimation = new RotateAnimation(-45.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                else
                {
                    pointsOfInterestViewerFragment.showPlusPanel();
                    rotateAnimation = new RotateAnimation(0.0f, -45.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                rotateAnimation.setDuration(250);
                rotateAnimation.setFillAfter(true);
                iconButton.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Closes an open panel and turns the icon back. It does nothing if the panel is already
     * closed, so it can be called freely.
     */
    public void hideShownPlusPanel()
    {
        if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            PointOfInterestFragment pointOfInterestFragment = pointOfInterestFragments.get(pointOfInterestFragments.size()-1);
            if(pointOfInterestFragment != null && pointOfInterestFragment.isPlusPanelShown())
            {
                pointOfInterestFragment.hidePlusPanel();
                RotateAnimation rotateAnimation = new RotateAnimation(-45.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(250);
                rotateAnimation.setFillAfter(true);
                iconButton.startAnimation(rotateAnimation);
            }
        }
        else if(pointsOfInterestViewerFragments.size() > 0)
        {
            // This branch runs for any screen other than a point of interest, and uses the newest
            // viewer even if that viewer is not the screen now shown.
            PointsOfInterestViewerFragment pointsOfInterestViewerFragment = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1);
            if(pointsOfInterestViewerFragment != null && pointsOfInterestViewerFragment.isPlusPanelShown())
            {
                pointsOfInterestViewerFragment.hidePlusPanel();
                RotateAnimation rotateAnimation = new RotateAnimation(-45.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(250);
                rotateAnimation.setFillAfter(true);
                iconButton.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * These forward to settingsFragment, which is set only by showSettings or showSettingsOnStart,
     * so they need one of those to have run first.
     */
    public void setSettingsDownloadLayoutVisibility(int visibility)
    {
        settingsFragment.setDownloadLayoutVisibility(visibility);
    }

    public void setSettingsDownloadButtonEnabled()
    {
        settingsFragment.setDownloadButtonEnabled();
    }

    public void setSettingsNotificationsImageViewEnabled(boolean notificationsEnabled) {
        settingsFragment.setNotificationsImageViewEnabled(notificationsEnabled);
    }

    /**
     * Agenda loaders hand raw JSON strings to agendaFragment, which is set only by showAgenda.
     */
    public void loadAgendaCategories(String jsonObject)
    {
        agendaFragment.loadCategories(jsonObject);
    }

    public void loadAgendaEvents(int requestId, String jsonObject)
    {
        agendaFragment.loadEvents(requestId, jsonObject);
    }

    public void loadAgendaDays(String jsonObject)
    {
        agendaFragment.loadDays(jsonObject);
    }

    /**
     * Forwards to bookingsFragment, which exists only after the bookings screen has been opened.
     */
    public void removeBookingsFragmentRow(final String bookingId)
    {
        bookingsFragment.removeBookingRow(bookingId);
    }

    /**
     * Updates the favorite mark on screens in the history. The shown screen is left out: for
     * stacked lists the last fragment is skipped when it is the current screen. Each check tests
     * membership in previousContentTypes only.
     */
    public void refreshFavorites(int pointOfInterestId)
    {
        if(previousContentTypes.contains(ContentType.CATEGORY))
        {
            categoryFragment.toggleRowFavorite(pointOfInterestId);
        }
        if(previousContentTypes.contains(ContentType.POINT_OF_INTEREST))
        {
            PointOfInterestFragment pointOfInterestFragment;
            for(int i = 0; i < pointOfInterestFragments.size(); i++)
            {
                // Example: history [CATEGORY, POINT_OF_INTEREST] with a point shown and fragments
                // [f1, f2]: only f1 is toggled, because f2 is the current screen.
                if(i != pointOfInterestFragments.size()-1 || currentContentType != ContentType.POINT_OF_INTEREST)
                {
                    pointOfInterestFragment = pointOfInterestFragments.get(i);
                    pointOfInterestFragment.toggleFavoritesButton(pointOfInterestId);
                }
            }
        }
        if(previousContentTypes.contains(ContentType.POINTS_OF_INTEREST_VIEWER))
        {
            PointsOfInterestViewerFragment pointsOfInterestViewerFragment;
            for(int i = 0; i < pointsOfInterestViewerFragments.size(); i++) {
                if(i != pointsOfInterestViewerFragments.size()-1 || currentContentType != ContentType.POINTS_OF_INTEREST_VIEWER)
                {
                    pointsOfInterestViewerFragment = pointsOfInterestViewerFragments.get(i);
                    pointsOfInterestViewerFragment.toggleFavoritesButton(pointOfInterestId);
                }
            }
        }
        // Favorites and 360 lists are single fragments, so one call covers each.
        if(previousContentTypes.contains(ContentType.FAVORITES))
        {
            favoritesFragment.toggleFavorite(pointOfInterestId);
        }
        if(previousContentTypes.contains(ContentType.PHOTOS_360))
        {
            photos360Fragment.toggleRowFavorite(pointOfInterestId);
        }
    }

    /**
     * Moves the gallery of the newest point or viewer to the given item, only while one of them is
     * shown.
     */
    public void updateGallery(int galleryPosition)
    {
        if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            PointOfInterestFragment pointOfInterestFragment = pointOfInterestFragments.get(pointOfInterestFragments.size()-1);
            pointOfInterestFragment.setGalleryCurrentItem(galleryPosition);
        }
        else if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            PointsOfInterestViewerFragment pointsOfInterestViewerFragment = pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1);
            pointsOfInterestViewerFragment.setGalleryCurrentItem(galleryPosition);
        }
    }

    /**
     * Closes the visit timer of a shown point or viewer, turns off the activity's nearby-city
     * check and, after a language change, asks it to refresh its texts.
     */
    public void finishVisits()
    {
        if(currentContentType == ContentType.POINT_OF_INTEREST)
        {
            pointOfInterestFragments.get(pointOfInterestFragments.size()-1).finishVisitTime();
        }
        else if(currentContentType == ContentType.POINTS_OF_INTEREST_VIEWER)
        {
            pointsOfInterestViewerFragments.get(pointsOfInterestViewerFragments.size()-1).finishVisitTime();
        }

        ((MainActivity)getActivity()).setCheckNearbyCities(false);
        if (languageChanged)
            ((MainActivity)getActivity()).refreshTexts();
    }

    /**
     * Keyboard helpers forward to MainActivity with a null argument; they fail if the host
     * activity is any other type.
     */
    private void showKeyboard()
    {
        ((MainActivity)getActivity()).showKeyboard(null);
    }

    public void hideKeyboard()
    {
        ((MainActivity)getActivity()).hideKeyboard(null);
    }

    /**
     * Takes an Android visibility constant such as View.GONE, not a boolean.
     */
    public void setIconButtonVisible(int iconVisible){iconButton.setVisibility(iconVisible);}
}
