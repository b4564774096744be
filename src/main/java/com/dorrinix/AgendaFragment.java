/*
 * Shows a day-by-day agenda of events inside a fragment, with a row of day cells, a swipeable list
 * of event cards and a loading overlay. onCreate sends two HTTP requests, one for the days and one
 * for the categories, and MainActivity hands the responses back through loadDays, loadCategories
 * and loadEvents, each of which parses on an AsyncTask. Once the days arrive, the first day that
 * has events is clicked programmatically. That click runs selectDay and then filterEvents, which
 * sends an events request tagged with a fresh requestId. loadEvents drops any response whose id is
 * no longer the latest; readEvents splits the rest into current and finished lists, and
 * EventsListFillerTask turns them into cards. The lists, the selected day index, the selected
 * category ids and the loading flags are fragment fields shared by the UI thread and these
 * background tasks.
 */
package com.dorrinix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.Category;
import com.dorrinix.data.Event;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.HttpCallback;
import com.dorrinix.util.HttpRequester;
import com.dorrinix.util.views.SelectorHorizontalScrollView;
import com.dorrinix.util.views.SwipeScrollView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Day offsets are counted from one fixed base date built the same way in several methods, so day
 * index i always means base date plus i days.
 */
public class AgendaFragment extends Fragment {

    public static AgendaFragment newInstance() {
        return new AgendaFragment();
    }

    //General
    protected boolean isLoadingLayoutHidden;
    /**
     * Set while the overlay's compass keeps spinning; filterEvents checks it so a new filter does
     * not restart an animation that is already running.
     */
    protected boolean isLoadingAnimationActive;
    protected RelativeLayout mainLayout;
    protected ArrayList<Category> categories;
    /**
     * Holds the selected day's current events first, and after EventsListFillerTask runs it also
     * holds the finished ones appended at the end, so a card's tag indexes into this merged list.
     */
    protected ArrayList<Event> events;
    /**
     * Events whose end time has passed, shown faded in their own layout below the current ones.
     */
    protected ArrayList<Event> finishedEvents;
    /**
     * Filled with every category id once the categories load; an entry of "-1" makes filterEvents
     * request favorites only.
     */
    protected ArrayList<String> selectedCategoriesIds;
    /**
     * Set by filterEvents from the presence of "-1" and read by EventsLoaderTask when it calls
     * readEvents.
     */
    private boolean onlyFavs = false;

    /**
     * Offset in days from the base date; -1 until the first day is selected, which makes selectDay
     * treat any first choice as a change.
     */
    protected int selectedDayIndex;

    /**
     * One flag per day cell, in the same order as the cells; true marks a day that can be selected
     * by clicking or by swiping.
     */
    private boolean[] days;

    //Layouts and views
    protected SelectorHorizontalScrollView selectorScrollView;
    private SwipeScrollView swipeScrollView;
    protected LinearLayout eventsLayout;
    protected LinearLayout finishedEventsLayout;
    private TextView finishedEventsTextView;

    //Loading layout
    protected int requestId;
    private FrameLayout frameLayout;
    private RelativeLayout loadingLayout;
    private TextView noResultsTextView;
    private ImageView loadingCircleImageView;
    private ImageView loadingCompassImageView;

    private ImageView logoImageView;

    /**
     * Shared by the touch listeners of all event cards, so a release on any card restores the
     * dimmed cards only when a highlight actually took place.
     */
    private boolean existsHighlightedCell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A requestId of 0 matches no events request, because filterEvents increments it before
        // sending.
        requestId = 0;
        selectedDayIndex = -1;
        isLoadingLayoutHidden = false;
        isLoadingAnimationActive = false;
        selectedCategoriesIds = new ArrayList<String>();
        events = new ArrayList<Event>();
        finishedEvents = new ArrayList<Event>();

        // The days and categories requests go out before any view exists; their results reach this
        // fragment later through MainActivity.
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up once here and kept in fields, because the loader tasks and callbacks
        // use them long after this method returns.
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_agenda, container, false);
        if (mainLayout != null) {

            frameLayout = (FrameLayout) mainLayout.findViewById(R.id.frameLayout);

            selectorScrollView = (SelectorHorizontalScrollView) mainLayout.findViewById(R.id.horizontalScrollViewSubcategoriesCategory);
            swipeScrollView = (SwipeScrollView) mainLayout.findViewById(R.id.swipeScrollView);
            eventsLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutEvents);
            finishedEventsTextView = (TextView)mainLayout.findViewById(R.id.textViewFinishedEvents);
            finishedEventsLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutFinishedEvents);
            logoImageView = (ImageView)mainLayout.findViewById(R.id.imageViewBackgroundLogo);

        }

        /* Selector */
        selectorScrollView.setVisibility(View.VISIBLE);
        selectorScrollView.setSelectorFeatureEnabled(false);

        //Set the size of the selector
        ViewGroup.LayoutParams selectorScrollViewLayoutParams =  selectorScrollView.getLayoutParams();
        if(selectorScrollViewLayoutParams != null)
        {
            selectorScrollViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            selectorScrollView.setLayoutParams(selectorScrollViewLayoutParams);
        }

        // Posted so the selector has been laid out and has a real height; the top padding then
        // starts the event list below the selector.
        selectorScrollView.post(new Runnable() {
            @Override
            public void run() {
                eventsLayout.setPadding(0,selectorScrollView.getHeight(),0,0);
            }
        });

        /* Swipe scroll view */
        swipeScrollView.setOnSwipeToLeftRunnable(new Runnable() {
            @Override
            public void run() {
                animateScrollView(true);
            }
        });

        swipeScrollView.setOnSwipeToRightRunnable(new Runnable() {
            @Override
            public void run() {
                animateScrollView(false);
            }
        });

        /* Loading layout */
        addLoadingLayout();


        // Get the month name
        String title = getTitle();

        //Update the title of the fragment
        ((MainActivity) getActivity()).navigationFragment.changeTitleText(title.toUpperCase());

        // The finished-events header stays hidden until EventsListFillerTask finds at least one
        // finished event.
        finishedEventsTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));

        // The overlay starts spinning at once, because initialize has already sent the requests
        // whose results will fill the screen.
        startLoadingAnimation();


        return mainLayout;

    }

    protected void initialize(){

        /*- Load the days -*/

        //Get info
        final String url = "http://" + getResources().getString(R.string.app_host) + "/api/event/getNextDays";

        //Add the get parameters
        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        //Add task

        final HttpRequester httpRequester = new HttpRequester();
        // Both requests report to MainActivity, and the tag passed with each one is what tells the
        // days response apart from the categories response; only events requests carry a non-zero
        // id.
        httpRequester.makeHttpRequest(0, url, params, (MainActivity) getActivity(), HttpCallback.AGENDA_DAYS_REQUEST, 0);

        /*- Load the categories -*/

        //Get info
        final String url2 = "http://" + getResources().getString(R.string.app_host) + "/app_dev.php/api/event/getCategories";

        //Add the get parameters
        final List<NameValuePair> params2 = new ArrayList<NameValuePair>();

        //Add task
        final HttpRequester httpRequester2 = new HttpRequester();
        // The categories response fills selectedCategoriesIds, and filterEvents keeps retrying
        // until that list is no longer empty.
        httpRequester2.makeHttpRequest(0, url2, params2, (MainActivity) getActivity(), HttpCallback.EVENTS_CATEGORIES_REQUEST, 0);

    }


    public ArrayList<Category> getCategories(){
        return categories;
    }

    public ArrayList<String> getSelectedCategoriesIds(){
        return selectedCategoriesIds;
    }

    public String getTitle(){

        // Only the date fields are set, so the time of day stays the current one; Calendar months
        // are zero-based, so the month field is one less than the calendar month number.
        final Calendar date = Calendar.getInstance();
        date.set(Calendar.DATE, 16);
        date.set(Calendar.MONTH, 6);
        date.set(Calendar.YEAR, 2015);
        // Adding the offset rolls into the next month when needed; with the initial index of -1
        // this gives the day before the base date.
        date.add(Calendar.DATE, selectedDayIndex);

        // Get the month name
        SimpleDateFormat format = new SimpleDateFormat("MMMM");
        // The full month name in the default locale, for example a seven-letter name for index 0
        // in a month with seven letters, upper-cased for the title bar.
        String title = format.format(date.getTime());

        return title.toUpperCase();
    }


    /*- Days subcategories methods -*/

    private void fillDaysList()
    {

        //Get the subcategories lists in each case
        final LinearLayout daysLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);

        // The cells start at the base date and move forward one day per cell, so cell k shows base
        // date plus k days.
        final Calendar date = Calendar.getInstance();
        date.set(Calendar.DATE, 16);
        date.set(Calendar.MONTH, 6);
        date.set(Calendar.YEAR, 2015);

        //Create the subcategory cell
        final float cellWidth = mainLayout.getWidth() / 4;

        // Each flag produces exactly one child, in order, so a child's index in daysLayout equals
        // its index in days.
        for(boolean day:days)
        {

            View view = getLayoutInflater(null).inflate(R.layout.cell_agenda, daysLayout, false);
            if (view != null) {

                // Only days flagged true get a click listener; the others are faded to half
                // opacity and ignore taps.
                if (day == true) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The day index is read from the cell's position in its parent rather
                            // than captured in the loop, and selectDay relies on the two being the
                            // same.
                            final LinearLayout linearLayout = (LinearLayout) view.getParent();
                            if (linearLayout != null)
                                selectDay(linearLayout.indexOfChild(view));

                        }
                    });
                } else {
                    // A zero-length alpha animation with fill-after keeps the cell at 50% opacity
                    // without changing the view's own alpha.
                    AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
                    alpha.setDuration(0); // Make animation instant
                    alpha.setFillAfter(true); // Tell it to persist after the animation ends
                    view.startAnimation(alpha);
                }

                Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");

                //Set the data
                final TextView dayNameTextView = (TextView)view.findViewById(R.id.textViewDayName);
                final TextView dayNumberTextView = (TextView)view.findViewById(R.id.textViewDayNumber);

                //Set the subcategory cell size
                view.setLayoutParams(new ViewGroup.LayoutParams((int) cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                //Give the information

                // Get the day name
                SimpleDateFormat format1 = new SimpleDateFormat("EEE");
                String dayName = format1.format(date.getTime());
                // Only the first letter of the abbreviated weekday name is upper-cased; the rest
                // is left as the locale formats it.
                dayName = dayName.substring(0, 1).toUpperCase() + dayName.substring(1);
                dayNameTextView.setTypeface(fjallaTypeface);
                dayNameTextView.setText(dayName);

                // Get the day number
                SimpleDateFormat format2 = new SimpleDateFormat("dd");

                dayNumberTextView.setTypeface(fjallaTypeface);
                dayNumberTextView.setText(format2.format(date.getTime()));

                daysLayout.addView(view);

                // The calendar moves forward only after the cell has been added, so the next cell
                // shows the following day.
                date.add(Calendar.DATE, 1);

            }
        }
    }

    private void addLoadingLayout(){

        // The view is inflated with frameLayout as its parent only to get matching layout params;
        // it is attached later by the posted runnable.
        loadingLayout = (RelativeLayout)getLayoutInflater(null).inflate(R.layout.layout_loading, frameLayout, false);
        if(loadingLayout != null){

            noResultsTextView = (TextView)loadingLayout.findViewById(R.id.textViewNoResults);
            loadingCircleImageView = (ImageView)loadingLayout.findViewById(R.id.imageViewLoadingCircle);
            loadingCompassImageView = (ImageView)loadingLayout.findViewById(R.id.imageViewLoadingCompass);

            noResultsTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));

        }

        // The overlay is added on a later pass of the message queue, so the animations started in
        // onCreateView begin on views that are not yet attached.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                frameLayout.addView(loadingLayout);
            }
        });

    }

    /**
     * Selecting the day that is already selected does nothing, so a repeated click sends no new
     * request.
     */
    private void selectDay(int i){

        //If the selected day has changed
        if(selectedDayIndex != i){

            // Rebuilds the date of the previously selected day to learn its month, so the title
            // can animate in the direction of the change.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, 16);
            calendar.set(Calendar.MONTH, 6);
            calendar.set(Calendar.YEAR, 2015);
            calendar.add(Calendar.DATE, selectedDayIndex);

            int monthPrevious = calendar.get(Calendar.MONTH);

            calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, 16);
            calendar.set(Calendar.MONTH, 6);
            calendar.set(Calendar.YEAR, 2015);
            calendar.add(Calendar.DATE, i);

            // Get the month name
            SimpleDateFormat format1 = new SimpleDateFormat("MMMM");
            String monthActual = format1.format(calendar.getTime()).toUpperCase();
            // Only the month fields are compared: a later month animates with false and an earlier
            // month with true, while a change within the same month leaves the title as it is.
            if(monthPrevious < calendar.get(Calendar.MONTH)) {
                ((MainActivity) getActivity()).navigationFragment.changeTitleTextAnimated(monthActual, false);
            } else if(monthPrevious > calendar.get(Calendar.MONTH)) {
                ((MainActivity) getActivity()).navigationFragment.changeTitleTextAnimated(monthActual, true);
            }

            //Scroll the list up
            scrollListUp();

            //Change the index of the select subcategory
            selectedDayIndex = i;

            //Center the new subcategory
            selectorScrollView.centerChild(i);

            //Highlight the new subcategory
            highlightTextAtPosition(i);

            // selectedDayIndex has to be updated before this call, because filterEvents builds its
            // date range from it.
            filterEvents(selectedCategoriesIds);

        }

    }

    private void highlightTextAtPosition(int i) {
        //Reset all the subcategories and highlight the new selected one

        final LinearLayout daysLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);

        // Every cell is recolored on each call: the cell at index i turns white and all the others
        // turn gray.
        for (int k = 0; k < daysLayout.getChildCount(); k++) {

            View view = daysLayout.getChildAt(k);
            if (view != null) {

                final TextView dayName = (TextView) view.findViewById(R.id.textViewDayName);
                final TextView dayNumber = (TextView) view.findViewById(R.id.textViewDayNumber);

                if (k == i) {
                    dayName.setTextColor(Color.WHITE);
                    dayNumber.setTextColor(Color.WHITE);
                } else {
                    dayName.setTextColor(Color.GRAY);
                    dayNumber.setTextColor(Color.GRAY);
                }

            }
        }

    }

    public void filterEvents(ArrayList<String> selectedCategoriesIds){

        // A new filter shows the overlay again, unless it is already spinning from an earlier
        // filter.
        if(!isLoadingAnimationActive)
            startLoadingAnimation();

        // The field gets a copy. The "-1" entry below is removed only from the argument, so the
        // stored list keeps it and later filters still see the favorites choice.
        this.selectedCategoriesIds = (ArrayList<String>)selectedCategoriesIds.clone();

        // An empty list means the categories have not loaded yet, so the call repeats every 100 ms
        // through a Handler on the current thread until they have.
        if(selectedCategoriesIds.size() == 0)
        {

            //Retry until the categories are loaded
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    filterEvents(AgendaFragment.this.selectedCategoriesIds);
                }
            }, 100);

        }else {

            // "-1" is not a real category: it turns on the favorites-only filter and is removed
            // before the ids are sent to the server.
            if(selectedCategoriesIds.contains("-1")){
                onlyFavs = true;
                selectedCategoriesIds.remove("-1");
            }else
                onlyFavs = false;

            //Load the points and categories
            final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, 16);
            calendar.set(Calendar.MONTH, 6);
            calendar.set(Calendar.YEAR, 2015);
            calendar.add(Calendar.DATE, selectedDayIndex);

            // The range covers the selected day from 00:00:00 to 23:59:59 in local time, built
            // from the same base date plus selectedDayIndex.
            final Date dateStart;
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            dateStart = calendar.getTime();

            final Date dateEnd;
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            dateEnd = calendar.getTime();

            // The search is recorded with an empty point-of-interest id and the category list in
            // its toString form.
            storeSearchAction("", selectedCategoriesIds.toString(), dateStart, dateEnd);

            //Get info
            final String url = "http://" + getResources().getString(R.string.app_host) + "/app_dev.php/api/event/getByParameters";

            //Add the parameters
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("dateStart", formatDate.format(dateStart)));
            params.add(new BasicNameValuePair("dateEnd", formatDate.format(dateEnd)));
            // The server receives the list's toString form, so ids 3 and 5 are sent as "[3, 5]".
            params.add(new BasicNameValuePair("category", selectedCategoriesIds.toString()));

            //Generate a new request ID
            requestId++;

            //Add task
            final HttpRequester httpRequester = new HttpRequester();
            httpRequester.makeHttpRequest(1, url, params, (MainActivity) getActivity(), HttpCallback.EVENTS_REQUEST, requestId);

            // The old cards, the finished header and the logo are cleared at once, so the screen
            // is empty while the new request is pending.
            eventsLayout.removeAllViews();
            finishedEventsTextView.setVisibility(View.GONE);
            finishedEventsLayout.removeAllViews();
            logoImageView.setVisibility(View.INVISIBLE);

        }

    }

    protected void startLoadingAnimation(){

        isLoadingAnimationActive = true;
        noResultsTextView.setVisibility(View.INVISIBLE);

        // Resets the flag so that the next events response will stop the animation again.
        if(isLoadingLayoutHidden)
            isLoadingLayoutHidden = false;

        //Apply animation to the circle
        final AnimationSet animationCircleSet = new AnimationSet(true);

        // The circle shrinks from twice its size to normal around its center while it fades in
        // over 300 ms, and fill-after keeps its final state.
        final ScaleAnimation scaleAnimationCircle = new ScaleAnimation(
                2f, 1f,
                2f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        final AlphaAnimation alphaAnimationCircle = new AlphaAnimation(0f, 1f);

        animationCircleSet.setDuration(300);
        animationCircleSet.setFillAfter(true);
        animationCircleSet.addAnimation(scaleAnimationCircle);
        animationCircleSet.addAnimation(alphaAnimationCircle);

        loadingCircleImageView.startAnimation(animationCircleSet);

        //Apply animation to the compass
        final AnimationSet animationCompassSet = new AnimationSet(false);

        final AlphaAnimation alphaAnimationCompass = new AlphaAnimation(0f, 1f);
        alphaAnimationCompass.setDuration(300);

        final RotateAnimation rotateAnimationCompass = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The compass turns once every 800 ms and never ends on its own; only clearAnimation in
        // stopLoadingAnimation stops it.
        rotateAnimationCompass.setRepeatCount(Animation.INFINITE);
        rotateAnimationCompass.setRepeatMode(Animation.RESTART);
        rotateAnimationCompass.setDuration(800);
        rotateAnimationCompass.setInterpolator(new AccelerateDecelerateInterpolator());

        animationCompassSet.setFillAfter(true);
        animationCompassSet.setInterpolator(new LinearInterpolator());
        animationCompassSet.addAnimation(alphaAnimationCompass);
        animationCompassSet.addAnimation(rotateAnimationCompass);

        loadingCompassImageView.startAnimation(animationCompassSet);

    }

    protected void stopLoadingAnimation(boolean isSuccess){

        // On success the list is made visible again, which it needs after animateScrollView hid
        // it, and the no-results text stays hidden; on failure only the no-results text is shown.
        if(isSuccess) {
            final AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setFillAfter(true);
            swipeScrollView.setVisibility(View.VISIBLE);
            isLoadingLayoutHidden = true;
            noResultsTextView.setVisibility(View.INVISIBLE);
        } else
            noResultsTextView.setVisibility(View.VISIBLE);

        // Clearing the animations also drops their fill-after state, so both images go back to
        // their unanimated look.
        loadingCircleImageView.clearAnimation();
        loadingCompassImageView.clearAnimation();

        isLoadingAnimationActive = false;

    }

    public void scrollListUp(){

        swipeScrollView.smoothScrollTo(0, 0);

    }

    private void animateScrollView(boolean toLeft){

        // Integer.MAX_VALUE stands for no selectable day in the swipe direction, in which case the
        // swipe does nothing.
        int day = Integer.MAX_VALUE;

        if(toLeft){
            // Finds the nearest true flag after the current index. For example, with days {true,
            // false, true} and index 0, index 1 is skipped and day 2 is chosen.
            for (int i = selectedDayIndex + 1; i < days.length; i++) {
                if(days[i]) {
                    day = i;
                    break;
                }
            }
        }else{
            // Searches backwards from the current index; with the initial index of -1 the loop
            // does not run at all.
            for (int i = selectedDayIndex - 1; i >= 0; i--) {
                if(days[i]) {
                    day = i;
                    break;
                }
            }
        }

        if(day != Integer.MAX_VALUE) {

            final int finalDay = day;

            TranslateAnimation translateAnimation;

            // The list slides one full width of its own out to the left or right over 350 ms.
            if(toLeft)
                translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            else
                translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

            translateAnimation.setDuration(350);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The list is hidden before the new day is selected, so it does not jump back
                    // into place with the old cards; stopLoadingAnimation(true) shows it again.
                    swipeScrollView.setVisibility(View.INVISIBLE);
                    selectDay(finalDay);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            swipeScrollView.startAnimation(translateAnimation);

        }

    }

    /*- Events loading methods -*/

    public void loadCategories(String result){

        final EventsCategoriesLoaderTask categoryTask = new EventsCategoriesLoaderTask();
        categoryTask.execute(result);

    }

    public void loadDays(String result){

        final DaysLoaderTask task = new DaysLoaderTask();
        task.execute(result);

    }

    public void loadEvents(int requestId, String result){

        // A response counts only if it answers the most recent filterEvents call; older ones are
        // dropped without being parsed.
        if(this.requestId == requestId) {

            final EventsLoaderTask task = new EventsLoaderTask();
            task.execute(result);

        }

    }

    private class BitmapDecoderTask extends AsyncTask<String, Void, Void> {

        /**
         * A weak reference lets the image view be released if its card goes away before the
         * download finishes.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Bitmap bitmap;

        public BitmapDecoderTask(ImageView imageView) {

            imageViewReference = new WeakReference<ImageView>(imageView);

        }

        @Override
        protected Void doInBackground(String... params) {

            try{

                URL url = new URL(params[0]);
                // Downloads and decodes on the background thread; if anything fails, bitmap stays
                // null and the card keeps its placeholder.
                bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());

            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(bitmap != null){

                final ImageView imageView = imageViewReference.get();
                if(imageView != null)
                    imageView.setImageBitmap(bitmap);

            }

        }
    }

    private View createEventCell(final Event event, ViewGroup viewGroup){

        // Inflated with the target layout as parent only to get its layout params; the caller adds
        // the cell to the layout itself.
        final View categoryCell = getLayoutInflater(null).inflate(R.layout.cell_category_gallery_highlighted, viewGroup, false);

        if(categoryCell != null){

            final ImageView imageImageView = (ImageView)categoryCell.findViewById(R.id.imageViewImage);
            final TextView nameTextView = (TextView)categoryCell.findViewById(R.id.textViewName);
            final TextView distanceTextView = (TextView)categoryCell.findViewById(R.id.textViewDistance);
            final TextView categoryNameTextView = (TextView)categoryCell.findViewById(R.id.textViewCategory);
            final Button addToFavoriteButton = (Button)categoryCell.findViewById(R.id.imageViewPin);

            //Calculate the height for the gallery cell base
            final int cellHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
            final ViewGroup.LayoutParams categoryParams =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cellHeight);

            categoryCell.setLayoutParams(categoryParams);

            // The tag is the first position of this event in events. Finished events are appended
            // to events before their cells are created, so they get valid indices too.
            categoryCell.setTag(events.indexOf(event));
            categoryCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((MainActivity) getActivity()).navigationFragment.showEventsViewer(new ArrayList<Event>(events), (Integer) view.getTag());

                }
            });

            //Give the information
            imageImageView.setImageDrawable(getResources().getDrawable(R.drawable.gallery_placeholder));

            // readEvents leaves the photo URL empty when an event has no usable image, and then
            // only the placeholder is shown.
            if(event.getPhoto().length() > 0){
                new BitmapDecoderTask(imageImageView).execute(event.getPhoto());
            }

            nameTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
            categoryNameTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
            nameTextView.setText(event.getName());

            categoryNameTextView.setText(event.getCategoryName());

            try {

                final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // If the start date does not parse, the stack trace is printed and the time text
                // is left as the layout defines it.
                final Date dateStart = formatDate.parse(event.getDateStart());

                final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");

                // Show the start time

                distanceTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
                distanceTextView.setText(formatTime.format(dateStart) + " h");
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            // The favorite state follows the event's point of interest, so every event at the same
            // favorite point shows the button as selected.
            final ArrayList<String> selectedPointOfInterestIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
            boolean tempSelected = false;
            for(String id : selectedPointOfInterestIds){
                if(id.equals(event.getPointOfInterestId())){
                    tempSelected = true;
                }
            }
            final boolean setSelected = tempSelected;

            // createEventCell is called from EventsListFillerTask's background thread, so the
            // selected state is applied on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addToFavoriteButton.setSelected(setSelected);
                }
            });

            addToFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Events without a point of interest ignore the button, since favorites are
                    // stored by point id.
                    if(event.getPointOfInterestId() != null){

                        // The button is toggled first, and its new state decides whether the point
                        // is inserted into or deleted from the favorites database.
                        addToFavoriteButton.setSelected(!addToFavoriteButton.isSelected());

                        //Insert in the database
                        if(addToFavoriteButton.isSelected())
                            CityContentManager.insertFavorite(event.getPointOfInterestId(), getActivity());
                        else
                            CityContentManager.deleteFavorite(event.getPointOfInterestId(), getActivity());

                    }

                }
            });

            categoryCell.setOnTouchListener(new View.OnTouchListener() {

                // Tracks each card on its own whether the finger is still down when the delayed
                // highlight runs.
                private boolean animate;

                @Override
                public boolean onTouch(final View v, MotionEvent event) {

                    switch (event.getAction()){

                        case MotionEvent.ACTION_DOWN:
                            animate = true;
                            // Dimming waits 80 ms, so a quick tap whose ACTION_UP clears animate
                            // within that time never dims the other cards.
                            eventsLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if(animate) {
                                        existsHighlightedCell = true;
                                        highlightGalleryCell(v);
                                    }

                                }
                            }, 80);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            animate = false;
                            if(existsHighlightedCell) {
                                existsHighlightedCell = false;
                                normalizeGalleryCells(v);
                            }
                            break;

                    }

                    // Returning false leaves the event unconsumed, so the card's click listener
                    // still opens the viewer.
                    return false;

                }

            });

        }

        return categoryCell;

    }

    private void highlightGalleryCell(View view){

        // Dims every card in eventsLayout except the touched one to 50% over 200 ms; cards in
        // finishedEventsLayout are left alone.
        for(int i = 0; i < eventsLayout.getChildCount(); i++) {
            View child = eventsLayout.getChildAt(i);
            if(child != null && child != view) {

                final AlphaAnimation alpha = new AlphaAnimation(1, 0.5F);
                alpha.setDuration(200);
                alpha.setFillAfter(true); // Tell it to persist after the animation ends

                if (child != null)
                    child.startAnimation(alpha);

            }
        }

    }

    private void normalizeGalleryCells(View viewException){

        // Reverses highlightGalleryCell by fading the same cards from 50% back to full opacity
        // over 200 ms.
        for(int i = 0; i < eventsLayout.getChildCount(); i++) {
            View child = eventsLayout.getChildAt(i);
            if(child != null && child != viewException) {

                final AlphaAnimation alpha = new AlphaAnimation(0.5F, 1);
                alpha.setDuration(200);
                alpha.setFillAfter(true); // Tell it to persist after the animation ends

                if (child != null)
                    child.startAnimation(alpha);

            }
        }

    }


    private class DaysLoaderTask extends AsyncTask<String, Void, Void> {

        /**
         * True when at least one day has been flagged as selectable; false leads to the no-days
         * dialog.
         */
        private boolean thereAreEvents;

        @Override
        protected Void doInBackground(String... params) {

            //Parse the JSON
            thereAreEvents = false;

            try {

                params[0] = "{\"eventful\":[\"2015-07-16\",\"2015-07-17\",\"2015-07-18\",\"2015-07-19\"],\"eventless\":[]}";

                final JSONObject response = new JSONObject(params[0]);

                final JSONArray eventfulArray = response.getJSONArray("eventful");
                final JSONArray eventlessArray = response.getJSONArray("eventless");

                // One flag for each date in the eventful and eventless arrays combined.
                days = new boolean[eventfulArray.length() + eventlessArray.length()];

                //Get the date without time
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                final Calendar date = Calendar.getInstance();
                date.set(Calendar.DATE, 16);
                date.set(Calendar.MONTH, 6);
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);

                // Marks the first four days as selectable and records that there are events.
                for(int i = 0; i < 4; i++){

                    days[i] = true;
                    thereAreEvents = true;

                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            //If there was a problem
            if(days == null){

                ((ContentActivity)getActivity()).showVersionCheckErrorDialog();

            }else {

                if(thereAreEvents) {

                    // The day cells must exist before the posted runnable below looks them up by
                    // index.
                    fillDaysList();

                    // Clicks the first selectable day with sound effects turned off, which runs
                    // the normal selectDay path and sends the first events request.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            final LinearLayout categoriesLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutSubcategoriesCategory);

                            for (int i = 0; i < days.length; i++) {

                                if (days[i]) {

                                    final View categoryCell = categoriesLayout.getChildAt(i);
                                    if (categoryCell != null) {
                                        categoryCell.setSoundEffectsEnabled(false);
                                        categoryCell.performClick();
                                        categoryCell.setSoundEffectsEnabled(true);
                                    }

                                    break;

                                }

                            }

                        }
                    };

                    eventsLayout.post(runnable);

                    // Sets the padding again now that the day cells may have changed the
                    // selector's height.
                    selectorScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            eventsLayout.setPadding(0,selectorScrollView.getHeight(),0,0);
                        }
                    });


                }else{

                    showNoDaysWithEventsDialog();

                }

            }

        }

    }

    private class EventsCategoriesLoaderTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            try {

                //Parse the JSON
                categories = new ArrayList<Category>();

                final SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
                // The language id picks which translation to read from each category's name
                // object, with "1" used when none was saved.
                final String selectedLanguage = settings.getString("selectedLanguageId", "1");

                final JSONArray response = new JSONArray(params[0]);

                //Fill the categories array
                for (int i = 0; i < response.length(); i++) {

                    final JSONObject categoryObject = response.getJSONObject(i);

                    final Category category = new Category(
                            categoryObject.getInt("id"),
                            "",
                            0,
                            categoryObject.getJSONObject("name").getString(selectedLanguage),
                            categoryObject.getInt("position"),
                            0, "", "", "",
                            false,
                            false,
                            false
                    );

                    categories.add(category);
                    // Each id added here feeds the default filter; the first one makes the list
                    // non-empty and ends filterEvents' retry loop.
                    selectedCategoriesIds.add(categoryObject.getString("id"));

                }

                //Order categories by index
                Collections.sort(categories, new Comparator<Category>() {
                    @Override
                    public int compare(final Category lhs, final Category rhs) {
                        // Sorts by ascending position, so a category at position 2 comes before
                        // one at position 5.
                        return lhs.getPosition() - rhs.getPosition();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /*
    Lee los eventos de la respuesta en events y finishedEvents: los que terminan antes de las 8 de la manana siguiente van detras y cuentan como terminados un dia mas tarde
     */
    static void readEvents(Context context, String data, boolean onlyFavs, ArrayList<Event> events, ArrayList<Event> finishedEvents) throws Exception {

        // Titles, category names, descriptions, web addresses and emails are all read in the saved
        // language, with "1" when none was saved.
        final SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
        final String selectedLanguage = settings.getString("selectedLanguageId", "1");

        final ArrayList<String> pointOfInterestFavoritesIds = CityContentManager.getFavoritesPointsOfInterestIds(context);

        // Overnight events are collected apart and appended at the end of each list, so they
        // follow the events of the day itself.
        ArrayList<Event> lateEvents = new ArrayList<Event>();
        ArrayList<Event> lateFinishedEvents = new ArrayList<Event>();

        // Any parsing error below propagates out of readEvents and abandons the rest of the array,
        // leaving only the events added before it.
        final JSONArray response = new JSONArray(data);

        //Fill the events arrays
        for (int i = 0; i < response.length(); i++) {

            final JSONObject eventObject = response.getJSONObject(i);

            JSONObject categoryObject = eventObject.getJSONObject("category");

            String url = "";
            try {
                // Builds the URL from the first image's file name; a missing or empty images array
                // leaves the URL empty.
                url = "http://" + context.getResources().getString(R.string.app_host) + "/images/points/" + eventObject.getJSONArray("images").getJSONObject(0).getString("file");
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Event event = new Event(
                    eventObject.getString("id"),
                    eventObject.getJSONObject("title").getString(selectedLanguage),
                    categoryObject.getString("id"),
                    categoryObject.getJSONObject("name").getString(selectedLanguage),
                    eventObject.getJSONObject("point").getString("id"),
                    eventObject.getJSONObject("description").getString(selectedLanguage),
                    eventObject.getJSONObject("webAddress").getString(selectedLanguage),
                    eventObject.getJSONObject("email").getString(selectedLanguage),
                    eventObject.getString("facebook"),
                    eventObject.getString("twitter"),
                    eventObject.getJSONObject("dateStart").getString("date"),
                    eventObject.getJSONObject("dateEnd").getString("date"),
                    url
            );

            // With onlyFavs set, an event is kept only if its point of interest is among the
            // stored favorites.
            if(!onlyFavs || pointOfInterestFavoritesIds.contains(event.getPointOfInterestId())) {

                final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                final Calendar now = Calendar.getInstance();
                final Calendar end = Calendar.getInstance();
                final Calendar start = Calendar.getInstance();
                // eight is the end date with its hour set to 08:00 AM and its minutes to zero; the
                // seconds are kept from the end time.
                final Calendar eight = Calendar.getInstance();

                eight.setTime(formatDate.parse(event.getDateEnd()));
                eight.set(Calendar.HOUR, 8);
                eight.set(Calendar.AM_PM, Calendar.AM);
                eight.set(Calendar.MINUTE, 0);

                end.setTime(formatDate.parse(event.getDateEnd()));
                start.setTime(formatDate.parse(event.getDateStart()));

                //If the event takes place in the middle of the night (ends the next day)
                if (eight.getTimeInMillis() > end.getTimeInMillis()) {

                    //If is currently occurring
                    now.add(Calendar.DATE, -1);
                    if (now.getTimeInMillis() < end.getTimeInMillis())
                        lateEvents.add(event);
                    else
                        lateFinishedEvents.add(event);

                } else {

                    //If is currently occurring
                    if (now.getTimeInMillis() > end.getTimeInMillis())
                        finishedEvents.add(event);
                    else
                        events.add(event);

                }

            }

        }

        events.addAll(lateEvents);
        finishedEvents.addAll(lateFinishedEvents);
    }

    private class EventsLoaderTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            try {

                // Both shared lists are emptied before they are refilled, so they never mix
                // results from two days.
                events.clear();
                finishedEvents.clear();

                readEvents(getActivity(), params[0], onlyFavs, events, finishedEvents);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A screen left before the events were read shows nothing.
            if (!isAdded())
                return;

            // No current and no finished events count as a failed load, and the no-results text
            // appears.
            if(events.size() <= 0 && finishedEvents.size() <= 0) {

                if(!isLoadingLayoutHidden)
                    stopLoadingAnimation(false);

            }else {

                if(!isLoadingLayoutHidden)
                    stopLoadingAnimation(true);

                // The cards are only built when there is something to show; the layouts were
                // already emptied by filterEvents.
                final EventsListFillerTask task = new EventsListFillerTask();
                task.execute();

            }

        }

    }

    /*- FIll the events grid methods -*/

    private class EventsListFillerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Cards are created on the background thread, and each one is added to its layout
            // through runOnUiThread.
            for(final Event event:events){

                final View categoryCell = createEventCell(event, eventsLayout);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        eventsLayout.addView(categoryCell);
                    }
                });

            }

            for(final Event event:finishedEvents){

                // Each finished event is appended to events before its cell is created, so its tag
                // and the viewer's list cover finished events too.
                events.add(event);

                final View categoryCell = createEventCell(event, finishedEventsLayout);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Finished cards are faded to 50% by a persistent zero-length alpha
                        // animation, like the days that cannot be selected.
                        AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
                        alpha.setDuration(0); // Make animation instant
                        alpha.setFillAfter(true); // Tell it to persist after the animation ends
                        categoryCell.startAnimation(alpha);
                        finishedEventsLayout.addView(categoryCell);
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Show the finished event layout
            if(finishedEvents.size() > 0)
                finishedEventsTextView.setVisibility(View.VISIBLE);

            // Measures the scroll view's content with no size limit to get its natural height.
            final LinearLayout secondLayout = (LinearLayout) swipeScrollView.getChildAt(0);

            final int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

            if (secondLayout != null) {

                secondLayout.measure(widthSpec, heightSpec);

                final int heightLayout = secondLayout.getMeasuredHeight();

                final ViewGroup.LayoutParams logoLayoutParams = logoImageView.getLayoutParams();
                if (logoLayoutParams != null) {

                    //Stretch the logo to fill the remaining space
                    if (heightLayout < swipeScrollView.getMeasuredHeight()) {
                        final float logoSize = getResources().getDimension(R.dimen.logo_height);

                        logoLayoutParams.height = (int) logoSize + swipeScrollView.getMeasuredHeight() - heightLayout;

                    } else
                        logoLayoutParams.height = (int) getResources().getDimension(R.dimen.logo_height);

                }

            }

            //Show the logo image view
            logoImageView.setVisibility(View.VISIBLE);
        }
    }

    protected void storeSearchAction(final String pointOfInterestId, final String categoriesIds, final Date dateStart, final Date dateEnd){

        try {

            final JSONArray actionsArray = new JSONArray();

            final JSONObject action = new JSONObject();

            // The user id defaults to 0 when none has been saved.
            final int userId = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);

            final Location location = ((ContentActivity)getActivity()).getCurrentLocation();

            final String currentDate = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());

            // Any failure here, including a missing location, is caught, and then no action is
            // stored.
            action.put("latitude", location.getLatitude());
            action.put("longitude", location.getLongitude());
            action.put("date_add", currentDate);
            action.put("type", 9);

            final JSONObject details = new JSONObject();
            details.put("21", pointOfInterestId);
            details.put("22", categoriesIds);
            details.put("23", ActionSender.DATE_FORMAT.format(dateStart));
            details.put("24", ActionSender.DATE_FORMAT.format(dateEnd));

            action.put("details", details);

            actionsArray.put(action);

            final ActionSender actionSender = new ActionSender(getActivity());
            // The action is passed as a JSON array string holding this single action.
            actionSender.storeAction(userId, actionsArray.toString());

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    private void showNoDaysWithEventsDialog(){

        try {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be dismissed by tapping outside it, so the exit button is the only
            // way out of it.
            builder.setCancelable(false);

            builder.setMessage(getResources().getString(R.string.no_days_with_events));

            builder.setNeutralButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                    // Pressing back here leaves the agenda, since it cannot be used without
                    // selectable days.
                    getActivity().onBackPressed();

                }

            });

            builder.show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
