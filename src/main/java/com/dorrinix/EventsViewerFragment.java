/*
 * Shows a list of events as swipeable pages, one EventFragment per event, starting at a chosen
 * position. newInstance packs the list and the start index into the arguments. onCreate reads them
 * back and sizes the page array, and onCreateView builds the pager adapter, which fills that array
 * as pages are created. currentIndex is shared by the outer fragment and the adapter: selecting a
 * page moves visit timing from the old page to the new one before the index is updated, and the
 * public timing and scroll methods forward to whichever page the index names.
 */
package com.dorrinix;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorrinix.data.Event;
import com.dorrinix.util.views.PointsOfInterestViewPager;

import java.util.ArrayList;

public class EventsViewerFragment extends Fragment {

    //data
    private int currentIndex;
    /**
     * One slot per event, filled by getItem when the pager creates that page; a slot stays null
     * until then, so every method indexing it with currentIndex expects that page to exist
     * already.
     */
    private EventFragment[] eventsFragments;
    /**
     * Protected so that subclasses overriding createEventFragment can read the same list.
     */
    protected ArrayList<Event> events;

    public static EventsViewerFragment newInstance(ArrayList<Event> events, int currentIndex) {
        EventsViewerFragment eventsViewerFragment = new EventsViewerFragment();

        // The null check builds a two-entry bundle sized for the two keys written below.
        Bundle args = eventsViewerFragment.getArguments();
        if (args == null) {
            args = new Bundle(2);
        }

        // These keys must match the ones read back in onCreate; the list is stored as a
        // Serializable.
        args.putSerializable("events", events);
        args.putInt("currentIndex", currentIndex);

        eventsViewerFragment.setArguments(args);

        return eventsViewerFragment;
    }

    /**
     * Returns the upper-cased title of the page at currentIndex, so that page must already have
     * been created by the adapter.
     */
    public String getTitle() {
        return eventsFragments[currentIndex].getTitle().toUpperCase();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        //get the parameter
        if (bundle != null) {
            // Unchecked cast matching the putSerializable call in newInstance.
            events = (ArrayList<Event>) bundle.getSerializable("events");
            currentIndex = bundle.getInt("currentIndex");
        }
        // Array length equals the event count, so every position the adapter reports through
        // getCount has a slot.
        eventsFragments = new EventFragment[events.size()];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate the layout
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest_viewer, container, false);

        if (mainLayout != null) {

            PointsOfInterestViewPager viewPager = (PointsOfInterestViewPager) mainLayout.findViewById(R.id.viewPagerPointsOfInterest);

            // With no events, no adapter is attached and the title is left unchanged, so the pager
            // stays empty.
            if (events.size() > 0) {

                // The constructor attaches itself to the pager, so no reference to the adapter is
                // kept here.
                new PagerAdapter(viewPager, currentIndex);

                // The first title change passes false for the animation direction, since there is
                // no previous page.
                Event event = events.get(currentIndex);

                ((MainActivity) getActivity()).navigationFragment.changeTitleTextAnimated((event.getName().toUpperCase()), false);
                ((MainActivity) getActivity()).navigationFragment.changeIconButton();
            }
        }

        return mainLayout;
    }

    /**
     * These three methods forward to the page at currentIndex and depend on that page already
     * being in the array.
     */
    public void startVisitTime() {
        eventsFragments[currentIndex].startVisitTime();
    }

    public void finishVisitTime() {
        eventsFragments[currentIndex].finishVisitTime();
    }

    public void scrollListUp() {
        eventsFragments[currentIndex].scrollListUp();
    }

    //************************************************************
    // INNER CLASSES *********************************************
    //************************************************************
    private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Pages are child fragments of this fragment, managed through getChildFragmentManager.
         */
        private final ViewPager mViewPager;

        /**
         * The adapter is set before the listener and the current item, so setCurrentItem selects a
         * page of a pager that already has content and a listener.
         */
        public PagerAdapter(ViewPager viewPager, final int currentItem) {
            super(getChildFragmentManager());
            mViewPager = viewPager;
            //it is the one who iterates over the pages of the pager
            mViewPager.setAdapter(this);

            //it listens to any change in the pages
            mViewPager.setOnPageChangeListener(this);

            //show the current item
            mViewPager.setCurrentItem(currentItem);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        /**
         * Records each page in the array as it is built, and starts visit time on it only when it
         * is the current page, so the initial page begins timing as soon as it exists.
         */
        @Override
        public Fragment getItem(int position) {
            EventFragment eventFragment = createEventFragment(position);
            //add the fragment to the array
            eventsFragments[position] = eventFragment;

            if (position == currentIndex) {
                eventFragment.startVisitTime();
            }

            return eventFragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            if (EventsViewerFragment.this.getActivity() instanceof MainActivity) {
                // A positionOffset of exactly 0 means the pager is resting on a page; the back and
                // icon buttons are disabled for as long as a swipe is in progress.
                boolean backButtonEnabled = positionOffset == 0;
                ((MainActivity) getActivity()).navigationFragment.setBackButtonEnabled(backButtonEnabled);
                ((MainActivity) getActivity()).navigationFragment.setIconButtonEnabled(backButtonEnabled);
            }
        }

        @Override
        public void onPageSelected(final int position) {

            if (EventsViewerFragment.this.getActivity() instanceof MainActivity) {
                try {
                    // The touch offset is the page's own pager height plus the top bar height;
                    // each step runs in its own try block, so a page that is missing or not ready
                    // only logs a trace and the later steps still run.
                    float viewPagerOffset = eventsFragments[position].getViewPagerHeight() + getResources().getDimension(R.dimen.top_bar_height);
                    ((MainActivity) getActivity()).navigationFragment.setPointsOfInterestViewerTouchOffset(viewPagerOffset);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Stops timing on the previous page, which currentIndex still names at this
                    // point.
                    eventsFragments[currentIndex].finishVisitTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    eventsFragments[position].startVisitTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //allow the rotation
                EventsViewerFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

                //check if we are going to the previous item
                boolean backwards = (currentIndex > position);

                // For example, moving from position 3 to 2 gives backwards true, which sets the
                // direction of the title animation.
                Event event = events.get(position);

                //set the new title
                ((MainActivity) getActivity()).navigationFragment.changeTitleTextAnimated((event.getName().toUpperCase()), backwards);

                // Updated last so that every step above still sees the previous index.
                currentIndex = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //do nothing
        }
    }

    //************************************************************
    // OVERRIDABLE METHODS ***************************************
    //************************************************************
    protected EventFragment createEventFragment(int position) {
        // Hook that subclasses can override to build a different page for each position.
        return EventFragment.newInstance(events.get(position), position);
    }

}
