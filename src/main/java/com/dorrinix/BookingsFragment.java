/*
 * Lists bookings, each row showing its point of interest, date, time, party size and state, with a
 * button to remove it. setBookings waits until onCreateView has made the layout, then
 * BookingsListFiller builds rows off the UI thread and adds them on it. A remove tap goes to
 * removeBooking, which asks for confirmation unless the booking is already cancelled and sends a
 * cancel request whose response goes to MainActivity. The public removeBookingRow animates a row
 * away and drops its booking from the list. The removalEnabled flag keeps removals from
 * overlapping.
 */
package com.dorrinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrinix.data.Booking;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.HttpCallback;
import com.dorrinix.util.HttpRequester;
import com.dorrinix.util.ResizeAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BookingsFragment extends Fragment {
	
	private LinearLayout bookingsLayout;
	private ArrayList<Booking> bookings;
	/**
	 * Lets only one removal run at a time. It is set back to true when the view is created, by the
	 * No button, when the dialog is cancelled, or in removeBookingRow.
	 */
	boolean removalEnabled;
	
    public static BookingsFragment newInstance() {
        return new BookingsFragment();
    }
    
    /**
     * Stores the list at once; while bookingsLayout is still null it re-calls itself every 100 ms
     * on a Handler of the calling thread, which therefore needs a Looper, such as the UI thread.
     * Each call made once the layout exists rebuilds all rows, so a later call replaces the shown
     * list.
     */
    public void setBookings(ArrayList<Booking> b) {
		bookings = b;
		
		// Retry until the view has been created
		if (bookingsLayout == null) {
			Handler handler = new Handler();
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setBookings(bookings);
				}
			}, 100);
		} else {
			new BookingsListFiller().execute();
		}
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView mainLayout = (ScrollView)inflater.inflate(R.layout.fragment_bookings, container, false);
		
		// Each newly created view allows removal again.
		removalEnabled = true;
		
		if (mainLayout != null) {
			bookingsLayout = (LinearLayout)mainLayout.findViewById(R.id.linearLayoutBookings);
		}
		
		return mainLayout;
	}
    
    private void removeBooking(final int index) {
    	if (removalEnabled) {
    		removalEnabled = false;
    		
    		// State 2 is the one shown as cancelled, so it is removed without asking. The flag
    		// stays false until removeBookingRow resets it.
    		if (bookings.get(index).getState() == 2) {
    			String url = "http://" + getResources().getString(R.string.app_host) + "/api/reservation/cancel";
    			
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("reservationId", bookings.get(index).getId()));
    			
    			HttpRequester hr = new HttpRequester();
    			// The response is delivered to the hosting activity with the REMOVE_BOOKING code;
    			// that activity must be a MainActivity or the cast throws.
    			hr.makeHttpRequest(0, url, nameValuePairs, (MainActivity)getActivity(), HttpCallback.REMOVE_BOOKING, 0);
    		} else {
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		
        		// State 1, shown as confirmed, gets one question; every other state, such as 0
        		// awaiting confirmation, gets the pending one.
        		if (bookings.get(index).getState() == 1) {
        			builder.setMessage(getResources().getString(R.string.ask_remove_booking));
        		} else {
        			builder.setMessage(getResources().getString(R.string.ask_remove_pending_booking));
        		}
        		
        		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				removalEnabled = true;
         				dialog.cancel();
        			}
        		});
        		
        		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				removalEnabled = true;
        			}
        		});
        		
        		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {							
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// Same request as the cancelled-booking path; removalEnabled stays false
        				// here until removeBookingRow runs.
        				String url = "http://" + getResources().getString(R.string.app_host) + "/api/reservation/cancel";
            			
            			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            			nameValuePairs.add(new BasicNameValuePair("reservationId", bookings.get(index).getId()));
            			
            			HttpRequester hr = new HttpRequester();
            			hr.makeHttpRequest(0, url, nameValuePairs, (MainActivity)getActivity(), HttpCallback.REMOVE_BOOKING, 0);
        				dialog.dismiss();
        			}
        		});
        		
        		builder.show();
    		}
    		
    	}
	}
    
    /**
     * The row is found by its remove button's tag, the booking, because the booking leaves the
     * list at once but its row only after the 500 ms animation.
     */
    public void removeBookingRow(String bookingId) {
    	int index = -1;
    	    	
    	for (int i = 0; i < bookings.size(); i++){
    	    if (bookings.get(i).getId().equals(bookingId)){
    	        index = i;
    	        break;
    	    }
        }
    	
    	View view = null;
    	// Rows are matched by identity with the booking object held as the remove button's tag,
    	// not by position, because rows still animating out remain children of the layout.
    	for (int i = 0; i < bookingsLayout.getChildCount() && index >= 0; i++) {
    	    View row = bookingsLayout.getChildAt(i);
    	    View button = row.findViewById(R.id.imageButtonRemove);
    	    if (button != null && button.getTag() == bookings.get(index)) {
    	        view = row;
    	        break;
    	    }
    	}
		
		if (view != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
			if (lp != null) {
				// Centering the row makes it shrink toward its middle, matching the scale
				// animation's center pivot.
				lp.gravity = Gravity.CENTER;
			}
			
			ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// Height animates to 0 and width to half while the scale shrinks the row to nothing
			// about its center, so rows below move up; both parts share the set's 500 ms duration
			// and interpolator.
			ResizeAnimation anim = new ResizeAnimation(view, view.getWidth(), view.getHeight(), view.getWidth() / 2, 0f);
			
			AnimationSet s = new AnimationSet(true);
			s.addAnimation(scale);
			s.addAnimation(anim);
			s.setDuration(500);
			
			final View finalView = view;
			
			s.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					Handler handler = new Handler();
					
					// The removal is posted so it runs after the animation callback returns,
					// rather than changing the view tree while the animation is still being
					// finished for this view.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							bookingsLayout.removeView(finalView);
						}
					});
				}
			});
			
			view.startAnimation(s);
		}
    	
    	// The booking leaves the list at once while its row stays until the animation ends, and
    	// removal is allowed again right away.
    	bookings.remove(index);
		removalEnabled = true;
    }
    
    /**
     * Inflates rows on a background thread and posts each UI change to the main thread. Posts from
     * one thread run in order, so the clear happens before the adds and rows keep the list order.
     */
    private class BookingsListFiller extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					bookingsLayout.removeAllViews();
				}
			});
			
			for (Booking b:bookings) {
				final View view = createBookingRow(b);
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						bookingsLayout.addView(view);
					}
				});
			}
			
			return null;
		}
	}
    
    private View createBookingRow(final Booking booking) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.row_booking, bookingsLayout, false);
		
		if (view != null) {
			TextView textViewText = (TextView)view.findViewById(R.id.textViewText);
			TextView textViewBookingInfo = (TextView)view.findViewById(R.id.textViewBookingInfo);
			TextView textViewBookingState = (TextView)view.findViewById(R.id.textViewBookingState);
			ImageButton imageViewRemove = (ImageButton)view.findViewById(R.id.imageButtonRemove);
			Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
			
			String pointOfInterestName = CityContentManager.getPointOfInterestNameById(booking.getPointOfInterestId(), getActivity());
			textViewText.setText(pointOfInterestName.toUpperCase());
			textViewText.setTypeface(fjallaTypeface);
			
			SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Activity.MODE_PRIVATE);
			String languageId = settings.getString("selectedLanguageId", "");
			String languageCode = CityContentManager.getLanguageCodeById(languageId, getActivity());
			
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// If the stored date does not match yyyy-MM-dd HH:mm:ss the error is only logged and
			// cal keeps the current time, so the row shows the moment it was built.
			try {
				cal.setTime(sdf.parse(booking.getDate()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
						
			// The stored language id picks the day style: code "en" gives month name then day, and
			// any other code gives day, "de", then month name.
			SimpleDateFormat dayFormat = null;
			
			if (languageCode.equals("en")) {
				dayFormat = new SimpleDateFormat("MMMM d");
			} else {
				dayFormat = new SimpleDateFormat("d 'de' MMMM");
			}
			
			String dayString = dayFormat.format(cal.getTime()) + " ";
			
			SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm 'h'");
			String hourString = getResources().getString(R.string.at) + " " + hourFormat.format(cal.getTime());
			
			int diners = booking.getDiners();			
			// Only a count of exactly 1 uses the singular word; 0 or 4, for example, use the
			// plural.
			String people = diners == 1 ? getResources().getString(R.string.person) : getResources().getString(R.string.people);
			String dinersString = getResources().getString(R.string._for) + " " + diners + " " + people + ".";
			
			// The info line is the day, then the at string with the 24-hour time and "h", then the
			// for string with the diner count and word.
			String bookingInfo = dayString + hourString + dinersString;
			textViewBookingInfo.setText(bookingInfo);
			textViewBookingInfo.setTypeface(fjallaTypeface);
						
			textViewBookingState.setTypeface(fjallaTypeface);
			
			// Only states 0, 1 and 2 set a text and color; any other value leaves the layout's
			// defaults.
			if (booking.getState() == 0) {
				textViewBookingState.setText(getResources().getString(R.string.waiting_confirmation));
				textViewBookingState.setTextColor(Color.GRAY);
			} else if (booking.getState() == 1) {
				textViewBookingState.setText(getResources().getString(R.string.booking_confirmed));
				textViewBookingState.setTextColor(getResources().getColor(R.color.booking_confirmed));
			} else if (booking.getState() == 2) {
				textViewBookingState.setText(getResources().getString(R.string.booking_cancelled));
				textViewBookingState.setTextColor(Color.RED);
			}
						
			// The tag ties the button to its booking, both for the click lookup below and for the
			// row search in removeBookingRow.
			imageViewRemove.setTag(booking);
			
			imageViewRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Look up the current position, since earlier removals shift the list
					int index = bookings.indexOf(v.getTag());
					if (index >= 0) {
						removeBooking(index);
					}
				}
			});
		}
		
		return view;
	}
}
