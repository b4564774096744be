/*
 * Builds the date-picking screen. It sizes its layout from the screen width and embeds a
 * CaldroidFragment as a child fragment, starting at the current month with Monday first and no
 * dates before today. A CaldroidListener restyles the calendar header once its views exist, tracks
 * the shown month, and forwards day taps to BookingActivity.selectDay. The disabled weekdays given
 * to newInstance travel through the fragment arguments into the calendar's extra data under
 * "disabledWeekdays", the key the grid adapter reads.
 */
package com.dorrinix.booking;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidListener;
import com.dorrinix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarFragment extends Fragment {

	/**
	 * This field is created in onCreateView and used later by the listener callbacks.
	 */
	private CaldroidFragment caldroidFragment;
	/**
	 * Both values are 1-based and set by onChangeMonth. They stay 0 until the first month change,
	 * so until then no tap matches the check in onSelectDate.
	 */
	private int currentMonth, currentYear;
	
	/**
	 * Provides the fixed weekday header of seven cells, ordered Monday to Sunday to match
	 * startDayOfWeek. The data never changes, so the observer methods do nothing.
	 */
	private class DaysListAdapter implements ListAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Calendar calendar = Calendar.getInstance();
			
			int[] calendarWeekDayByPosition = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
			
			// Only the weekday name is used, so it does not matter which week today's calendar
			// moves to.
			calendar.set(Calendar.DAY_OF_WEEK, calendarWeekDayByPosition[position]);
			
			// "EEE" is the short weekday name in the default locale, e.g. "Mon",
			// upper-cased below.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE");
			
			int columnsDpMargin = 40;
			int columnsMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnsDpMargin, getResources().getDisplayMetrics());
			// Each header cell is square, with a side of (screen width − 2×40dp)/7. For example, a
			// 1080px screen at density 3 gives (1080 − 240)/7 = 120px.
			int textViewSize = (getResources().getDisplayMetrics().widthPixels - columnsMargin * 2) / 7;
			
			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(new AbsListView.LayoutParams(textViewSize, textViewSize));
			textView.setGravity(Gravity.CENTER);
			
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
			textView.setTypeface(typeface);
			
			textView.setText(sdf.format(calendar.getTime()).toUpperCase());
			textView.setTextColor(getResources().getColor(R.color.calendar_text));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textView.setBackgroundColor(getResources().getColor(R.color.background_color));
			
			return textView;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
	}
	
	/**
	 * The list is stored in the arguments bundle, which onCreateView reads back with
	 * getArguments().
	 */
	public static CalendarFragment newInstance(ArrayList<Integer> disabledWeekdays) {

		CalendarFragment f = new CalendarFragment();
		
		// Supply the disabled weekdays as an argument.
		Bundle args = new Bundle();
		args.putIntegerArrayList("disabledWeekdays", disabledWeekdays);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		RelativeLayout mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_calendar, container, false);
		
		if (mainLayout != null) {
			
			// Set width based on screen width
			FrameLayout frameLayoutCalendar = (FrameLayout)mainLayout.findViewById(R.id.frameLayoutCalendar);
			
			// Each side margin is one twentieth of the screen width, which is 54px on a 1080px
			// screen.
			int margin = getResources().getDisplayMetrics().widthPixels / 20;
			
			int calenderHeaderDpHeight = 78;
			int calenderHeaderHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, calenderHeaderDpHeight, getResources().getDisplayMetrics());
			
			// Calculate height increase given new margin
			int squareCellHeight = (getResources().getDisplayMetrics().widthPixels - margin * 2) / 7;
			// The total height is two margins, plus a 78dp header, plus six rows of square cells.
			// At 1080px width and density 3 this gives cells of (1080 − 108)/7 = 138px, so the
			// total is 108 + 234 + 6×138 = 1170px.
			int totalHeight = margin * 2 + calenderHeaderHeight + squareCellHeight * 6;

			ViewGroup.LayoutParams mainLayoutLayoutParams = mainLayout.getLayoutParams();
			if (mainLayoutLayoutParams != null) {
				mainLayoutLayoutParams.height = totalHeight;
				mainLayout.setLayoutParams(mainLayoutLayoutParams);
			}
			
			RelativeLayout.LayoutParams frameLayoutCalendarLayoutParams = (RelativeLayout.LayoutParams)frameLayoutCalendar.getLayoutParams();
			if (frameLayoutCalendarLayoutParams != null) {
				frameLayoutCalendarLayoutParams.leftMargin = margin;
				frameLayoutCalendarLayoutParams.rightMargin = margin;
			
				frameLayoutCalendar.setLayoutParams(frameLayoutCalendarLayoutParams);
			}
			caldroidFragment = CaldroidFragment.newInstance();
			
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is 0-based while the calendar fragment expects a 1-based month, hence
			// the +1.
			args.putInt("month", cal.get(Calendar.MONTH) + 1);
			args.putInt("year", cal.get(Calendar.YEAR));
			args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
			args.putBoolean("enableSwipe", true);
		    
			caldroidFragment.setArguments(args);
			
			// Setting today as the minimum date makes earlier days fail the range check, so the
			// grid adapter draws them as disabled.
			caldroidFragment.setMinDate(Calendar.getInstance().getTime());
			
			// Attach to this fragment
	        FragmentManager fragmentManager = getChildFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager
	                .beginTransaction();
	        fragmentTransaction.add(R.id.frameLayoutCalendar, caldroidFragment);
	        fragmentTransaction.commit();
	        // This runs the add transaction immediately instead of waiting for a later pass of the
	        // main loop.
	        fragmentManager.executePendingTransactions();
	        
            final CaldroidListener listener = new CaldroidListener() {

                @Override
                public void onSelectDate(Date date, View view) {
                	
                	Calendar calendar = Calendar.getInstance();
                	calendar.setTime(date);
                	
                	// Calendar.MONTH is 0-based and currentMonth is 1-based, hence the −1. Taps on
                	// spill-over days are ignored: with March shown (currentMonth 3), tapping an
                	// April 1 cell gives MONTH 3, which does not equal 2.
                	if (calendar.get(Calendar.MONTH) == (currentMonth - 1) && calendar.get(Calendar.YEAR) == currentYear) {
                		view.setSelected(true);
                		((BookingActivity)getActivity()).selectDay(date);
                	}
                }

                @Override
                public void onChangeMonth(int month, int year) {
                	
                	currentMonth = month;
                	currentYear = year;
                	
                	// "MMMM" gives the full month name in the default locale, and the first letter
                	// is upper-cased for locales that write month names in lower case, for example
                	// "marzo" becomes "Marzo".
                	SimpleDateFormat format1 = new SimpleDateFormat("MMMM yyyy");
                	Calendar cal1 = Calendar.getInstance();
                	cal1.set(Calendar.MONTH, month - 1);
                	cal1.set(Calendar.YEAR, year);
                	String date = format1.format(cal1.getTime());
                	final String text = date.substring(0, 1).toUpperCase() + date.substring(1);

        			// Posting queues the title change on the UI thread behind the current work. It
        			// therefore runs after this callback and whatever the calendar does once it
        			// returns, and becomes the last write to the title.
        			caldroidFragment.getMonthTitleTextView().post(new Runnable() {
        				@Override
        				public void run() {
        					caldroidFragment.getMonthTitleTextView().setText(text);
        				}
        			});
                }
                
                // The header views only exist once the calendar has created its view, so all
                // restyling happens here and not in onCreateView.
                @Override
                public void onCaldroidViewCreated() {

        			// Weekday grid view
        			GridView weekdayGridView = caldroidFragment.getWeekdayGridView();
        			// This cast requires the weekday grid to sit inside a LinearLayout.
        			LinearLayout.LayoutParams weekdayGridViewLayoutParams = (LinearLayout.LayoutParams)weekdayGridView.getLayoutParams();
        			if (weekdayGridViewLayoutParams != null) {
        				weekdayGridViewLayoutParams.topMargin = 0;
        				weekdayGridView.setLayoutParams(weekdayGridViewLayoutParams);
        			}
        			
        			int weekdayPaddingDpTop = 4;
        			int weekdayPaddingTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, weekdayPaddingDpTop, getResources().getDisplayMetrics());
        			weekdayGridView.setPadding(0, 0, 0, weekdayPaddingTop);
        			
        			// The calendar's own weekday header is replaced with the seven-cell
        			// DaysListAdapter.
        			weekdayGridView.setAdapter(new DaysListAdapter());
        			
        			View parent = (View)weekdayGridView.getParent();
        			if (parent != null) {
        				parent.setBackgroundColor(getResources().getColor(R.color.background_color));
        			}
        			
        			// Set arrows
        			Button leftArrow = caldroidFragment.getLeftArrowButton();
        			Button rightArrow = caldroidFragment.getRightArrowButton();
        			TextView monthTitle = caldroidFragment.getMonthTitleTextView();
        			
        			// parent is reused here for the container holding the arrows, which is
        			// coloured below.
        			parent = (View)leftArrow.getParent();

        			leftArrow.setBackgroundResource(R.drawable.button_calendar_arrow_left_states);
        			rightArrow.setBackgroundResource(R.drawable.button_calendar_arrow_right_states);

        			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
        			monthTitle.setTypeface(typeface);
        			monthTitle.setTextColor(getResources().getColor(R.color.calendar_text));
        			
        			if (parent != null) {
        				parent.setBackgroundColor(getResources().getColor(R.color.background_color));
        			}
                }
            };

            // Setup Caldroid
            caldroidFragment.setCaldroidListener(listener);
            
            Bundle arguments = getArguments();
            
            ArrayList<Integer> disabledWeekdays = arguments.getIntegerArrayList("disabledWeekdays");
            
            // The list is stored under the same key that CaldroidGridAdapter reads in getView.
            caldroidFragment.getExtraData().put("disabledWeekdays", disabledWeekdays);
		}
		
		return mainLayout;
	}	
}
