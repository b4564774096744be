package com.dorrinix.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinix.R;
import com.dorrinix.database.CityContentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeFragment extends Fragment {

	private View lastSelectedView;
	
	private Date[] startDates;
	private Date[] endDates;
	
	private ArrayList<Date> lunchDates;
	private ArrayList<Date> dinnerDates;
	
	private boolean forToday;
	
	/**
	 * weekday is used directly as an index into the per-weekday schedule list in onCreate, so it
	 * must lie within that list's range.
	 */
	public static TimeFragment newInstance(String pointOfInterestId, int weekday, boolean forToday) {
		TimeFragment timeFragment = new TimeFragment();

		Bundle arguments = new Bundle(1);
		arguments.putString("pointOfInterestId", pointOfInterestId);
		arguments.putInt("weekday", weekday);
		arguments.putBoolean("forToday", forToday);
		timeFragment.setArguments(arguments);
		
        return timeFragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get argument
        Bundle arguments = getArguments();
        String pointOfInterestId = arguments.getString("pointOfInterestId");
        int weekday = arguments.getInt("weekday");
        this.forToday = arguments.getBoolean("forToday");
        
        // Get DB data
        ArrayList<ArrayList<Date[]>> array = CityContentManager.getPointsOfInterestScheduleDates(pointOfInterestId, getActivity());
        // Each entry is a {start, end} pair. The slot search below relies on index 0 being the
        // start and index 1 being the end.
        ArrayList<Date[]> arrayWeekday = array.get(weekday);
        
        this.startDates = new Date[arrayWeekday.size()];
        this.endDates = new Date[arrayWeekday.size()];
        
        for (int index=0; index<arrayWeekday.size(); index++) {
        	Date[] dates = arrayWeekday.get(index);;
        	startDates[index] = dates[0];
        	endDates[index] = dates[1];
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.fragment_time, container, false);
    	
    	if (mainLayout != null) {
    		// References to main views
    		TextView textViewLunch = (TextView) mainLayout.findViewById(R.id.textViewLunch);
    		GridView gridViewLunch = (GridView) mainLayout.findViewById(R.id.gridViewLunch);
    		TextView textViewDinner = (TextView) mainLayout.findViewById(R.id.textViewDinner);
    		GridView gridViewDinner = (GridView) mainLayout.findViewById(R.id.gridViewDinner);
    		
    		// Typeface
    		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
    		
    		// Get min and max lunch date to be shown
    		Calendar lunchCalendar1 = Calendar.getInstance();
    		lunchCalendar1.set(Calendar.HOUR_OF_DAY, 13);
    		lunchCalendar1.set(Calendar.MINUTE, 0);
    		
    		// When booking for today, the earliest slot is pushed to at least one hour from now,
    		// on a half-hour boundary. For example, at 13:40 the current hour plus one is 14,
    		// which is one hour past 13, so the start becomes 14:30. Before 12:00 the difference
    		// is not positive and 13:00 is kept.
    		if (this.forToday) {
	    		Calendar nowCalendar = Calendar.getInstance();
	    		int currentHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
				currentHour++;
	    		int lunchHour = lunchCalendar1.get(Calendar.HOUR_OF_DAY);
	    		int hourDiff = currentHour-lunchHour;
	    		// This uses the unrounded current hour, so the minutes are set from the current
	    		// minutes rather than rounded up. At 14:10 the start is 15:00, only 50 minutes
	    		// away.
	    		if (hourDiff > 0) {
	    			lunchCalendar1.add(Calendar.HOUR_OF_DAY, hourDiff);
	    			
	    			int currentMinutes = nowCalendar.get(Calendar.MINUTE);
	    			if (currentMinutes >= 30) {
	    				lunchCalendar1.set(Calendar.MINUTE, 30);
	    			} else {
	    				lunchCalendar1.set(Calendar.MINUTE, 0);
	    			}
	    		}
    		}
    		
    		lunchCalendar1.set(Calendar.SECOND, 0);
    		
    		Calendar lunchCalendar2 = Calendar.getInstance();
    		lunchCalendar2.set(Calendar.HOUR_OF_DAY, 15);
    		lunchCalendar2.set(Calendar.MINUTE, 30);
    		lunchCalendar2.set(Calendar.SECOND, 0);
    		
    		// A null result means no opening interval overlaps 13:00–15:30, so the lunch header is
    		// hidden. The grid itself is not hidden.
    		Date[] datesRange = getDatesRange(lunchCalendar1, lunchCalendar2);
    		if (datesRange == null) {
    			// Hide this view
    			textViewLunch.setVisibility(View.GONE);
    		} else {
    			// Texts
    			textViewLunch.setTypeface(fjallaTypeface);
    			
    			// Fill array of data
    			this.lunchDates = getDatesFromRange(datesRange);
    			
    			// Create a new adapter with all the data and set it to the grid view
    			GridViewAdapter lunchAdapter = new GridViewAdapter(lunchDates);
    			gridViewLunch.setAdapter(lunchAdapter);
    			gridViewLunch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					// Set the selected state to the two views
    					if (lastSelectedView != null)
    						lastSelectedView.setSelected(false);
    					
    					view.setSelected(true);
    					
    					lastSelectedView = view;
    					
    					// Activity method implementation
						((BookingActivity) getActivity()).selectTime(lunchDates.get(position));
    				}
    			});

    			// Set the exact grid height: rows of cells plus the spacing between them
    			int rowNumber = lunchDates.size()/4;
    			if ((lunchDates.size()%4) != 0)
    				rowNumber++;	// An incomplete row
    			int headerCellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getResources().getDisplayMetrics());
    			
    			ViewGroup.LayoutParams layoutParams = gridViewLunch.getLayoutParams();
    			if (layoutParams != null)
    				layoutParams.height = lunchAdapter.getCellHeight() * rowNumber + headerCellHeight * (rowNumber-1);
    		}
    		
    		// Get min and max dinner date to be shown
    		Calendar dinnerCalendar1 = Calendar.getInstance();
    		dinnerCalendar1.set(Calendar.HOUR_OF_DAY, 20);
    		dinnerCalendar1.set(Calendar.MINUTE, 0);
    		
    		// The same "one hour from now" rule as lunch, applied to the 20:00 dinner start. After
    		// 22:59 the start moves past 23:30 and the range check decides if any slot remains.
    		if (this.forToday) {
	    		Calendar nowCalendar = Calendar.getInstance();
	    		int currentHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
				currentHour++;
	    		int dinnerTimeHour = dinnerCalendar1.get(Calendar.HOUR_OF_DAY);
	    		int hourDiff = currentHour-dinnerTimeHour;
	    		if (hourDiff > 0) {
	    			dinnerCalendar1.add(Calendar.HOUR_OF_DAY, hourDiff);
	    			
	    			int currentMinutes = nowCalendar.get(Calendar.MINUTE);
	    			if (currentMinutes >= 30) {
	    				dinnerCalendar1.set(Calendar.MINUTE, 30);
	    			} else {
	    				dinnerCalendar1.set(Calendar.MINUTE, 0);
	    			}
	    		}
    		}
    			
    		dinnerCalendar1.set(Calendar.SECOND, 0);
    		
    		Calendar dinnerCalendar2 = Calendar.getInstance();
    		dinnerCalendar2.set(Calendar.HOUR_OF_DAY, 23);
    		dinnerCalendar2.set(Calendar.MINUTE, 30);
    		dinnerCalendar2.set(Calendar.SECOND, 0);
    		
    		datesRange = getDatesRange(dinnerCalendar1, dinnerCalendar2);
    		if (datesRange == null) {
    			// Hide this view
    			textViewDinner.setVisibility(View.GONE);
    		} else {
    			// Texts
    			textViewDinner.setTypeface(fjallaTypeface);
    			
    			// Fill array of data
    			this.dinnerDates = getDatesFromRange(datesRange);
    			
    			// Create a new adapter with all the data and set it to the grid view
    			GridViewAdapter dinnerAdapter = new GridViewAdapter(dinnerDates);
    			gridViewDinner.setAdapter(dinnerAdapter);
    			gridViewDinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					// Set the selected state to the two views
    					if (lastSelectedView != null)
    						lastSelectedView.setSelected(false);
    					
    					view.setSelected(true);
    					
    					lastSelectedView = view;
    					
    					// Activity method implementation
						((BookingActivity) getActivity()).selectTime(dinnerDates.get(position));
    				}
    			});
    			
    			// Set the exact grid height: rows of cells plus spacing
    			int rowNumber = dinnerDates.size()/4;
    			if ((dinnerDates.size()%4) != 0)
    				rowNumber++;	// An incomplete row
    			int headerCellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getResources().getDisplayMetrics());
    			
    			ViewGroup.LayoutParams layoutParams = gridViewDinner.getLayoutParams();
    			if (layoutParams != null)
    				layoutParams.height = dinnerAdapter.getCellHeight() * rowNumber + headerCellHeight * rowNumber;
    		}
    		
    	}
    	
    	return mainLayout;
    }
	
	// Methods
	
	private Date[] getDatesRange(Calendar calendar1, Calendar calendar2) {
		// Look for the an interval among all possible intervals that overlaps the given interval
		Date[] datesRange = null;
		int index;
		for (index=0; index<startDates.length; index++) {
			// Get the global schedule subinterval to be checked
			Calendar startDateCalendar = Calendar.getInstance();
			startDateCalendar.setTime(startDates[index]);
			startDateCalendar.set(Calendar.SECOND, 0);
			
			Calendar endDateCalendar = Calendar.getInstance();
			endDateCalendar.setTime(endDates[index]);
			endDateCalendar.set(Calendar.SECOND, 0);
			// An end hour before 5 is treated as past midnight. For example, an interval ending at
			// 01:00 is compared as 01:00 on the next day, so late dinner overlaps still count.
			if (endDateCalendar.get(Calendar.HOUR_OF_DAY) < 5)
				// Correct hour assuming there's no point of interest opening the next day until 5am
				endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
			
			// Only the first overlapping interval is used; later intervals on the same day are
			// ignored. The loop leaves index pointing at that interval for the end computation
			// below.
			if (startDateCalendar.getTimeInMillis() < calendar2.getTimeInMillis() && endDateCalendar.getTimeInMillis() > calendar1.getTimeInMillis()) {
				// There is an overlap with the given interval: so return it
				datesRange = new Date[2];
				
				// Get the initial date
				if (startDateCalendar.getTimeInMillis() < calendar1.getTimeInMillis()) {
					// Set the initial date to the given interval initial date
					datesRange[0] = calendar1.getTime();
				} else {
					// Set the initial date to the schedule interval initial date
					int startMinute = startDateCalendar.get(Calendar.MINUTE);
					// An opening such as 13:15 becomes 13:30, and 13:45 becomes 14:00, so the
					// first cell always falls on :00 or :30.
					if (startMinute > 0 && startMinute < 30)
						// If the minutes are between 0 and 30,
						// set them to 30, so that the cell didn't start mid-way
						startDateCalendar.set(Calendar.MINUTE, 30);
					else if (startMinute > 30) {
						// If the minutes are between 30 and 59,
						// set them to 0 and increase the hour,
						// so that the cell didn't start mid-way
						startDateCalendar.add(Calendar.HOUR_OF_DAY, 1);
						startDateCalendar.set(Calendar.MINUTE, 0);
					}
					datesRange[0] = startDateCalendar.getTime();
				}
				
				break;
			}
		}
		
		if (datesRange != null) {
			// Get the global schedule subinterval to be checked
			Calendar endDateCalendar = Calendar.getInstance();
			endDateCalendar.setTime(endDates[index]);
			endDateCalendar.set(Calendar.SECOND, 0);
			if (endDateCalendar.get(Calendar.HOUR_OF_DAY) < 5)
				// Correct hour assuming there's no point of interest opening the next day until 5am
				endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
			
			if (endDateCalendar.getTimeInMillis() > calendar1.getTimeInMillis()) {
				// Get the final date
				if (endDateCalendar.getTimeInMillis() > calendar2.getTimeInMillis()) {
					// Check if the end date is close to the time window
					if (endDateCalendar.getTimeInMillis()-calendar2.getTimeInMillis() < 29*60000)
						// Too close to the end of the time window, so substract one cell
						calendar2.add(Calendar.MINUTE, -30);
					// Set the final date to the given interval final date
					datesRange[1] = calendar2.getTime();
				} else {
					// Set the final date to the schedule interval final date
					int endMinute = endDateCalendar.get(Calendar.MINUTE);
					// A schedule end inside the window is moved back to the start of the last full
					// half hour before it. 15:10 becomes 14:30 and 15:40 becomes 15:00, leaving
					// room for a 30-minute cell.
					if (endMinute >= 0 && endMinute < 30) {
						// If the minutes are between 0 and 29,
						// reduce the hour and set the minutes to 30
						// so that the cell didn't finish mid-way
						endDateCalendar.set(Calendar.MINUTE, 30);
						endDateCalendar.add(Calendar.HOUR_OF_DAY, -1);
					} else if (endMinute >= 30) {
						// If the minutes are between 30 and 59,
						// set them to 0,
						// so that the cell didn't finish mid-way
						endDateCalendar.set(Calendar.MINUTE, 0);
					}
					datesRange[1] = endDateCalendar.getTime();
				}
				
				// Span check between both dates
				Calendar startDateCalendar = Calendar.getInstance();
				startDateCalendar.setTime(datesRange[0]);
				// An absolute value is never negative, so this check never nulls the range. A
				// start after the end is not rejected here.
				if (Math.abs(endDateCalendar.getTimeInMillis()-startDateCalendar.getTimeInMillis()) < 0) {
					datesRange = null;
				}
			} else {
				// Final interval date is previous to the time window, so return null
				datesRange = null;
			}
		}
		
		return datesRange;
	}
	
	/**
	 * Lists every half-hour from start to end inclusive. For example, 13:00–14:00 gives 13:00,
	 * 13:30 and 14:00. Only hour and minute are compared, so the end must be reachable in
	 * 30-minute steps from the start, or the loop does not stop.
	 */
	private ArrayList<Date> getDatesFromRange(Date[] datesRange) {
		
		ArrayList<Date> dates = new ArrayList<Date>();
		
		Calendar startDateCalendar = Calendar.getInstance();
		startDateCalendar.setTime(datesRange[0]);
		Calendar endDateCalendar = Calendar.getInstance();
		endDateCalendar.setTime(datesRange[datesRange.length-1]);
		
		while (startDateCalendar.get(Calendar.HOUR_OF_DAY) != endDateCalendar.get(Calendar.HOUR_OF_DAY) || startDateCalendar.get(Calendar.MINUTE) != endDateCalendar.get(Calendar.MINUTE)) {
			dates.add(startDateCalendar.getTime());
			startDateCalendar.add(Calendar.MINUTE, 30);
		}
		dates.add(startDateCalendar.getTime());
		
		return dates;
	}
	
	
	// Private class
	
	private class GridViewAdapter extends BaseAdapter {
		
		private ArrayList<Date> dates;
		
		private int cellWidth;
		private int cellHeight;
		
		public GridViewAdapter(ArrayList<Date> dates) {
			super();
			
			this.dates = dates;
			
			// These lines should account for all different screen densities
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int paddingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, metrics);
			// Four columns share the screen width minus one 12 dip padding, and each cell also
			// gives up one padding. At 1080 px wide with 36 px padding, the cell is (1080-36)/4-36
			// = 225 px, and its height is 225/1.6 = 140 px.
			this.cellWidth = (metrics.widthPixels-paddingWidth)/4-paddingWidth;
			this.cellHeight = (int) ((double) cellWidth / 1.6);
		}
		
		public int getCellHeight() {
			return this.cellHeight;
		}

		@Override
		public int getCount() {
			return dates.size();
		}
		
		@Override
		public Object getItem(int position) {
			return dates.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View gridView = null;
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				gridView = inflater.inflate(R.layout.cell_time, parent, false);
			} else {
				gridView = convertView;
			}
			
			if (gridView != null) {
				ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.width = cellWidth;
					layoutParams.height = cellHeight;
				}
				
				// The pattern uses 24-hour time with a literal h, for example "13:30 h".
				SimpleDateFormat format = new SimpleDateFormat("HH:mm 'h'");
				
				TextView textViewTime = (TextView) gridView.findViewById(R.id.textViewTime);
				textViewTime.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
				textViewTime.setText(format.format(this.dates.get(position)));
			}
			
			return gridView;
		}
	}
}
