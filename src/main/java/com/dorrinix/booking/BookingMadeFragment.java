/*
 * Shows the confirmation screen after a booking is made: it inflates its layout, applies the
 * FjallaOne font from the app assets to all five text views, and makes three of them act as links.
 * Each link handler casts getActivity() to BookingActivity and calls goToMyBookings or
 * goToMainMenu, so the host activity must be a BookingActivity. The fragment keeps no state of its
 * own.
 */
package com.dorrinix.booking;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinix.R;

public class BookingMadeFragment extends Fragment {

	/**
	 * No arguments are set, so the screen is built entirely from the layout in onCreateView.
	 */
	public static BookingMadeFragment newInstance() {

		return new BookingMadeFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself. The cast requires the layout's root to be a LinearLayout.
		LinearLayout mainLayout = (LinearLayout)inflater.inflate(R.layout.fragment_booking_made, container, false);

		TextView madeCorrectlyTextView = (TextView)mainLayout.findViewById(R.id.textViewMadeCorrectly);
		TextView willReceiveTextView = (TextView)mainLayout.findViewById(R.id.textViewWillReceive);
		TextView canSeeTextView = (TextView)mainLayout.findViewById(R.id.textViewCanSee);
		TextView myBookingsTextView = (TextView)mainLayout.findViewById(R.id.textViewMyBookings);
		TextView mainMenuTextView = (TextView)mainLayout.findViewById(R.id.textViewMainMenu);
		
		// The font is loaded once here and shared by all five text views. The activity is attached
		// while the view is being created, so getActivity() is usable at this point.
		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
		
		madeCorrectlyTextView.setTypeface(fjallaTypeface);
		willReceiveTextView.setTypeface(fjallaTypeface);
		canSeeTextView.setTypeface(fjallaTypeface);
		// This link and the my-bookings link call goToMyBookings; the main-menu link goToMainMenu.
		canSeeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BookingActivity)getActivity()).goToMyBookings();
			}
		});
		myBookingsTextView.setTypeface(fjallaTypeface);
		myBookingsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BookingActivity)getActivity()).goToMyBookings();
			}
		});
		mainMenuTextView.setTypeface(fjallaTypeface);
		mainMenuTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BookingActivity)getActivity()).goToMainMenu();
			}
		});
		
		return mainLayout;
	}
}
