/*
 * Runs search over points of interest and lists the results, nearest first, in a scrollable
 * layout. performSearch loads results for queries of three or more characters and otherwise
 * empties the list. fillPointsOfInterestList then queues one task for about a screenful of rows
 * and one per remaining result. The index-0 task clears the previous rows before inserting.
 * Clicking a row records the query as a search action, once per distinct query, then opens the
 * point through MainActivity or an intent.
 */
package com.dorrinix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrinix.data.PointOfInterest;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;
import com.dorrinix.util.views.SearchScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    /* UI elements */
    private SearchScrollView searchScrollView;
    /**
     * Holds the result rows; each row's position in it is passed on when navigating.
     */
    private LinearLayout pointsOfInterestLayout;
    private ImageView backgroundLogo;

    /* Model */
    private ArrayList<PointOfInterest> pointsOfInterest;
    /**
     * Set once in onCreateView and used to size the first batch of rows.
     */
    private int containerHeight;
    /**
     * Only updated by queries of three or more characters; row clicks use it to look up keyword
     * ids and send actions.
     */
    private String lastQuery;
    /**
     * The text of the last search action sent; compared with lastQuery so one query is sent only
     * once.
     */
    private String lastActionSearchText;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Under MainActivity the top bar height is subtracted, so the first batch covers only the
        // area below the bar.
        containerHeight = container.getMeasuredHeight();

        // If the parent is the main activity, subtract the top bar height
        if (getActivity() instanceof MainActivity)
            containerHeight -= (int) getResources().getDimension(R.dimen.top_bar_height);

        pointsOfInterest = new ArrayList<>();

        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_search, container, false);

        if (mainLayout != null) {
            // Set the main search view
            searchScrollView = (SearchScrollView) mainLayout.findViewById(R.id.searchScrollView);

            // Set the points of interest layout
            pointsOfInterestLayout = (LinearLayout) searchScrollView.findViewById(R.id.linearLayoutPointsOfInterest);

            // Set background logo
            backgroundLogo = (ImageView) searchScrollView.findViewById(R.id.imageViewBackgroundLogo);
            backgroundLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before going back so a second tap while leaving is ignored.
                    backgroundLogo.setEnabled(false);
                    getActivity().onBackPressed();
                }
            });
        }

        return mainLayout;
    }

    public void scrollListUp() {
        // Requires onCreateView to have run, since searchScrollView is set there.
        ScrollView scrollView = (ScrollView) searchScrollView.findViewById(R.id.scrollView);
        scrollView.smoothScrollTo(0, 0);
    }

    public void performSearch(String query) {
        // Shorter queries empty the list; filling an empty list still queues an index-0 task with
        // no rows, which removes the old rows.
        if (query.length() >= 3) {
            lastQuery = query;
            pointsOfInterest = CityContentManager.getPointsOfInterestBySearch(query, getActivity());
            pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
        }
        else {
            pointsOfInterest.clear();
        }

        fillPointsOfInterestList();
    }

    private void fillPointsOfInterestList() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Calculate how many rows approximately would show in the screen
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        // Rounds up; e.g. a 1400 px area and 68 dip at density 2 (136 px) gives 10.3, so 11 rows
        // in the first batch.
        int firstRowsShown = (int) Math.ceil(containerHeight / (float) rowHeight);

        ArrayList<PointOfInterest> firstPoints = new ArrayList<>(firstRowsShown);

        for (PointOfInterest pointOfInterest : pointsOfInterest) {
            firstPoints.add(pointOfInterest);

            // As in the size check of the promo list, a zero-row count never matches here, so
            // every result lands in the first batch.
            if (firstPoints.size() == firstRowsShown)
                break;
        }

        // Add the first points of interest on the list
        new PointOfInterestAdderTask(pointsOfInterestLayout, 0, firstPoints).execute();

        // Add the next ones in batches
        for (int i = firstPoints.size(); i < pointsOfInterest.size(); i++) {
            ArrayList<PointOfInterest> pointOfInterestList = new ArrayList<>();
            pointOfInterestList.add(pointsOfInterest.get(i));

            new PointOfInterestAdderTask(pointsOfInterestLayout, i, pointOfInterestList).execute();
        }
    }

    private class PointOfInterestAdderTask extends AsyncTask<Void,Void,Void> {
        /**
         * Weak so a finished task does not keep a discarded layout alive; when it has been
         * collected, nothing is inserted.
         */
        private final WeakReference<LinearLayout> linearLayoutReference;
        private int index;
        private ArrayList<PointOfInterest> pointsOfInterest;
        private ArrayList<View> views;

        public PointOfInterestAdderTask(LinearLayout linearLayout, int index, ArrayList<PointOfInterest> pointsOfInterest) {
            this.linearLayoutReference = new WeakReference<>(linearLayout);
            this.index = index;
            this.pointsOfInterest = pointsOfInterest;
            views = new ArrayList<>();
        }

        // Rows are built on the UI thread when the task starts, while the screen is attached,
        // because each one inflates views and reads the activity.
        @Override
        protected void onPreExecute() {
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                // Add the new point on the list
                views.add(createPointsOfInterestListRow(pointOfInterest));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LinearLayout linearLayout = linearLayoutReference.get();

            // Only the index-0 task clears, removing rows from the previous search before its own
            // go in.
            if (index == 0 && linearLayout != null)
                linearLayout.removeAllViews();

            if (linearLayout != null) {
                for (int i = 0; i < views.size(); i++) {
                    // Appends when fewer children exist than the target position, since addView
                    // past the child count would throw; otherwise inserts at the row's list
                    // position.
                    if (linearLayout.getChildCount() < index + i)
                        linearLayout.addView(views.get(i));
                    else
                        linearLayout.addView(views.get(i), index + i);
                }
            }
        }
    }

    /**
     * Builds one result row with upper-cased name, category name and a formatted distance, and a
     * click handler that records and opens the point.
     */
    private View createPointsOfInterestListRow(final PointOfInterest pointOfInterest) {
        View row;

        // Loaded once and shared by the name and distance views.
        Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
        row = getActivity().getLayoutInflater().inflate(R.layout.row_search_point_of_interest, pointsOfInterestLayout, false);

        assert row != null;
        row.setTag(String.valueOf(pointOfInterest.getId()));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends when no action was sent yet or the current query differs from the last one
                // sent; e.g. two clicks after searching "museum" send once, and a click after a
                // new search sends again.
                if ((lastActionSearchText == null || (lastQuery != null && !lastQuery.equals(lastActionSearchText))))
                    sendSearchAction(lastQuery);

                // The keyword id is looked up from the stored query and the row's tag, then parsed
                // as an int.
                int keywordId = Integer.parseInt(CityContentManager.getKeywordIdBySearch(lastQuery, (String) v.getTag(), getActivity()));

                // indexOfChild gives the row's current position in the layout, passed as the list
                // position.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showNavigationFragmentWithPointOfInterest((String) v.getTag(), pointsOfInterestLayout.indexOfChild(v), keywordId);
                }
                else {
                    startNavigationActivityWithPointOfInterest((String) v.getTag(), pointsOfInterestLayout.indexOfChild(v), keywordId);
                }
            }
        });

        TextView nameTextView = (TextView) row.findViewById(R.id.textViewNameRow);
        TextView categoryTextView = (TextView) row.findViewById(R.id.textViewCategoryRow);
        TextView distanceTextView = (TextView) row.findViewById(R.id.textViewDistanceRow);

        nameTextView.setTypeface(fjallaTypeface);
        nameTextView.setText(pointOfInterest.getName().toUpperCase());

        categoryTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf"));
        categoryTextView.setText(CityContentManager.getCategoryNameById("" + pointOfInterest.getCategoryId(), getActivity()));

        // When the "distanceUnit" preference is "miles", the value is divided by 1.609; any other
        // value, or none, keeps the unit text for kilometers.
        double distance = ((ContentActivity) getActivity()).calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());
        String preferencesName = getResources().getString(R.string.app_preferences);
        String distanceUnit;
        SharedPreferences preferences = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        if (preferences.getString("distanceUnit", "km").equals("miles")) {
            distance /= 1.609;
            distanceUnit = getResources().getString(R.string.miles);
        }
        else {
            distanceUnit = getResources().getString(R.string.kilometers);
        }

        // Text stays empty, with no unit, when the distance is 1000 or more.
        String distanceText = "";

        // Show distance text
        if (!(distance >= 1000.0)) {
            // Values from 100 to below 1000 are truncated to whole numbers (250.7 shows 250);
            // smaller ones get two decimals in the default locale (3.456 shows 3.46).
            if (distance >= 100.0)
                distanceText += (int) distance;
            else
                distanceText += String.format("%.2f", distance);

            distanceText += " " + distanceUnit;
        }

        distanceTextView.setTypeface(fjallaTypeface);
        distanceTextView.setText(distanceText);

        return row;
    }

    public void sendSearchAction(String searchText) {
        // Recorded before sending, so even a send that fails counts as already sent for this text.
        lastActionSearchText = searchText;

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();

            // A missing userId preference gives 0.
            int userId = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE).getInt("userId", 0);
            // Any exception here, including a null location, is caught below and only printed, so
            // no action is stored.
            Location currentLocation = ((ContentActivity) getActivity()).getCurrentLocation();
            String date = ActionSender.DATE_FORMAT.format(Calendar.getInstance().getTime());

            // One record holds location, the time formatted with ActionSender.DATE_FORMAT, type 2
            // and the search text under details key "2".
            jsonObject.put("latitude", currentLocation.getLatitude());
            jsonObject.put("longitude", currentLocation.getLongitude());
            jsonObject.put("date_add", date);
            jsonObject.put("type", 2);

            JSONObject details = new JSONObject();

            details.put("2", searchText);

            jsonObject.put("details", details);
            jsonArray.put(jsonObject);

            // Wrapped in an array because storeAction takes the JSON array as a string.
            new ActionSender(getActivity()).storeAction(userId, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Helper function: navigate to an specific point of interest
    protected void startNavigationActivityWithPointOfInterest(String pointOfInterestId, int positionInList, int keywordId) {
        // The point id, its position in the list and the keyword id go into the intent as extras.
        Intent intent = new Intent(getActivity(), NavigationFragment.class);
        intent.putExtra("pointOfInterestId", pointOfInterestId);
        intent.putExtra("pointOfInterestPositionInSearchList", positionInList);
        intent.putExtra("keywordId", keywordId);

        startActivity(intent);
    }
}
