/*
 * Draws each day cell of the month grid, choosing its colours from four checks. A cell is styled
 * as disabled when it lies outside the min/max range, styled differently when it belongs to the
 * previous or next month, and styled as disabled when its date or weekday is disabled. A selected
 * cell then overrides whatever colours it received. Disabled weekdays are read from the extra data
 * under the key "disabledWeekdays", which CalendarFragment fills. Current-month cells that are
 * disabled only by weekday are also added to the inherited disableDates list.
 */
package com.dorrinix.booking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrinix.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class CaldroidGridAdapter extends com.roomorama.caldroid.CaldroidGridAdapter {

	public CaldroidGridAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View cellView = convertView;

		// Recycled cells are reused as they are; a new cell is inflated only when the grid
		// supplies none.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cellView = inflater.inflate(R.layout.cell_calendar, parent, false);
		}

		if (cellView != null) {

			// The padding is saved before any background is set, because setting a background can
			// replace it. It is restored further down.
			int topPadding = cellView.getPaddingTop();
			int leftPadding = cellView.getPaddingLeft();
			int bottomPadding = cellView.getPaddingBottom();
			int rightPadding = cellView.getPaddingRight();

			TextView dayTextView = (TextView) cellView.findViewById(R.id.textViewDay);
			// This loads the font from assets again on every getView call.
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FjallaOne-Regular.ttf");
			dayTextView.setTypeface(typeface);

			// Get dateTime of this cell
			DateTime dateTime = this.datetimeList.get(position);
			
			// Get disabled weekdays
			ArrayList<Integer> disabledWeekdays = (ArrayList<Integer>)getExtraData().get("disabledWeekdays");

			// The range check comes first and overrides the month and disabled-date checks. For
			// example, a date before minDateTime gets disabledTextColor, and gets an LTGRAY
			// background when disabledBackgroundDrawable is -1.
			if ((minDateTime != null && dateTime.lt(minDateTime)) || (maxDateTime != null && dateTime.gt(maxDateTime))) {
				dayTextView.setTextColor(CaldroidFragment.disabledTextColor);
				if (CaldroidFragment.disabledBackgroundDrawable == -1) {
					cellView.setBackgroundColor(Color.LTGRAY);
				} else {
					cellView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
				}
			} else {
				// month holds the displayed month, and this branch handles the leading and
				// trailing cells from the adjacent months.
				if (dateTime.getMonth() != month) {
					// Weekdays are compared by date4j's getWeekDay value, so the disabled list
					// must use that numbering.
					if ((disableDates != null && disableDates.indexOf(dateTime) != -1) || disabledWeekdays.contains(dateTime.getWeekDay())) {
						dayTextView.setTextColor(context.getResources().getColor(R.color.calendar_other_month_disabled_text_color));
						cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_other_month_disabled_background));
					} else {
						dayTextView.setTextColor(Color.LTGRAY);
					}
				} else {
					if ((disableDates != null && disableDates.indexOf(dateTime) != -1) || disabledWeekdays.contains(dateTime.getWeekDay())) {
						dayTextView.setTextColor(CaldroidFragment.disabledTextColor);

						if (CaldroidFragment.disabledBackgroundDrawable == -1) {
							cellView.setBackgroundColor(Color.LTGRAY);
						} else {
							cellView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
						}
						// The contains check keeps the same date from being added twice when the
						// cell is redrawn.
						if (!disableDates.contains(dateTime)) {
							disableDates.add(dateTime);
						}
					}
				}
			}

			// Selection is applied last, so a selected day always shows the highlight colours even
			// if it was styled as disabled above.
			if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
				cellView.setBackgroundColor(resources.getColor(R.color.category_row));
				dayTextView.setTextColor(Color.WHITE);
			}

			dayTextView.setText("" + dateTime.getDay());

			cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

			// Set custom color if required
			setCustomResources(dateTime, cellView, dayTextView);
		}

		return cellView;
	}
}
