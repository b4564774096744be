/*
 * Runs a table booking as a chain of step fragments shown one at a time in the content scroll
 * view. Each step fragment calls back into the activity (selectDay, selectTime, selectDiners,
 * validateData), which stores the value and calls showStep with the next step. validateData saves
 * the contact details and sends the validation request. A successful answer in httpRequestCallback
 * stores the code and moves to the validation step, whose sendBookingRequest sends every stored
 * value with that code; its success moves to the last step.
 */
package com.dorrinix.booking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrinix.R;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.HttpCallback;
import com.dorrinix.util.HttpRequester;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Books a table at the point of interest given by the int extra "pointOfInterestId". The steps
 * (calendar, time, diners, form, validation, booking made) replace each other in the scroll view.
 * goToMyBookings finishes with RESULT_OK and the boolean extra "showMyBookings", goToMainMenu with
 * the boolean extra "showMainMenu".
 */
public class BookingActivity extends FragmentActivity implements HttpCallback {

	/**
	 * Indexed by step number; showStep looks up the title here for each step.
	 */
	private static final int[] STEP_TITLES = { R.string.booking_title_day, R.string.booking_title_time, R.string.booking_title_diners,
		R.string.booking_title_form, R.string.booking_title_validation, R.string.booking_title_made };
	private static final int LAST_STEP = 5;

	private int pointOfInterestId;
	/**
	 * Starts at 0, so the first showStep(0) counts as forward.
	 */
	private int step;

	private Date day;
	private Date time;
	private int diners;
	private String name, email, phone, request;
	private String validationCode;

	private TextView titleTextView;
	private ScrollView contentScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking);

		// With no extra the id is 0.
		pointOfInterestId = getIntent().getIntExtra("pointOfInterestId", 0);

		titleTextView = (TextView) findViewById(R.id.textViewTitle);
		contentScrollView = (ScrollView) findViewById(R.id.scrollView);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The steps' data is not kept, so a recreated activity starts again at the calendar
		showStep(0);
	}

	@Override
	public void onBackPressed() {
		// At the first step there is nothing to go back to, and at the last the booking is already
		// made, so both close the activity.
		if (step == 0 || step == LAST_STEP)
			finish();
		else
			showStep(step - 1);
	}

	// Steps

	private void showStep(int newStep) {
		// Going from step 3 to step 2 gives false, and the new title slides in from the left.
		boolean forward = newStep >= step;
		step = newStep;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.frameLayoutContent, newStepFragment(newStep));
		// Allows the step change even after the activity's state has been saved, as may happen
		// when a network answer arrives; such a change can be lost if the activity is recreated.
		fragmentTransaction.commitAllowingStateLoss();

		contentScrollView.scrollTo(0, 0);
		changeTitleTextAnimated(getResources().getString(STEP_TITLES[newStep]), forward);
	}

	private Fragment newStepFragment(int step) {
		switch (step) {
		case 0:
			return CalendarFragment.newInstance(getClosedWeekdays());
		case 1:
			Calendar calendar = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			// day is set by selectDay before step 1 is first shown, and going back to step 1
			// reuses it.
			calendar.setTime(day);
			// Schedule lists run from Monday (0) to Sunday (6); Calendar has Sunday = 1
			int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			// The year and the day of the year are compared, so the same date in another year is
			// not today.
			boolean forToday = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
			return TimeFragment.newInstance(String.valueOf(pointOfInterestId), weekday, forToday);
		case 2:
			return DinersFragment.newInstance();
		case 3:
			return FormFragment.newInstance();
		case 4:
			return ValidationFragment.newInstance();
		default:
			return BookingMadeFragment.newInstance();
		}
	}

	/**
	 * The weekdays without any opening range, in date4j numbering (Sunday = 1 to Saturday = 7).
	 */
	private ArrayList<Integer> getClosedWeekdays() {
		ArrayList<ArrayList<Date[]>> schedule = CityContentManager.getPointsOfInterestScheduleDates(String.valueOf(pointOfInterestId), this);

		ArrayList<Integer> closedWeekdays = new ArrayList<Integer>();
		for (int i = 0; i < schedule.size(); i++) {
			// The schedule lists run from Monday at 0 to Sunday at 6, so Monday becomes 2 and
			// Sunday 1.
			if (schedule.get(i).isEmpty())
				closedWeekdays.add(i == 6 ? 1 : i + 2);
		}

		return closedWeekdays;
	}

	// Called by the step fragments

	public void selectDay(Date date) {
		day = date;
		showStep(1);
	}

	public void selectTime(Date date) {
		time = date;
		showStep(2);
	}

	public void selectDiners(int diners) {
		this.diners = diners;
		showStep(3);
	}

	public void validateData(String name, String email, String phone, String request) {
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.request = request;

		// The contact details are saved before the request is sent, whatever its answer.
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("bookingsName", name);
		editor.putString("bookingsEmail", email);
		editor.putString("bookingsPhone", phone);
		editor.commit();

		String url = "http://" + getResources().getString(R.string.app_host) + "/api/reservation/validate";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("name", name));

		// Task id 0 tells httpRequestCallback to read a validation code from the answer.
		new HttpRequester().makeHttpRequest(1, url, params, this, HttpCallback.BOOKING_REQUEST, 0);
	}

	public void sendBookingRequest() {
		String url = "http://" + getResources().getString(R.string.app_host) + "/api/reservation/add";

		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends -1 when no user id is stored.
		params.add(new BasicNameValuePair("userId", String.valueOf(preferences.getInt("userId", -1))));
		params.add(new BasicNameValuePair("pointId", String.valueOf(pointOfInterestId)));
		params.add(new BasicNameValuePair("date", new SimpleDateFormat("yyyy-MM-dd").format(day)));
		params.add(new BasicNameValuePair("time", new SimpleDateFormat("HH:mm").format(time)));
		params.add(new BasicNameValuePair("numPersons", String.valueOf(diners)));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("request", request));
		// The code kept from the validation answer in httpRequestCallback.
		params.add(new BasicNameValuePair("code", validationCode));

		new HttpRequester().makeHttpRequest(1, url, params, this, HttpCallback.BOOKING_REQUEST, 1);
	}

	public String getValidationCode() {
		return validationCode;
	}

	public int getContentScrollViewHeight() {
		return contentScrollView.getHeight();
	}

	public void cancelBooking() {
		finish();
	}

	/**
	 * Sets the title, sliding it in from the right when forward is true and from the left when not.
	 */
	public void changeTitleTextAnimated(String text, boolean forward) {
		titleTextView.setText(text);
		titleTextView.startAnimation(AnimationUtils.loadAnimation(this, forward ? R.anim.pull_in_from_right_ios7 : R.anim.pull_in_from_left_ios7));
	}

	public void goToMyBookings() {
		Intent data = new Intent();
		data.putExtra("showMyBookings", true);
		setResult(RESULT_OK, data);
		finish();
	}

	public void goToMainMenu() {
		Intent data = new Intent();
		data.putExtra("showMainMenu", true);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Task 0 answers the validation request with the code sent by SMS, task 1 the booking request.
	 */
	@Override
	public void httpRequestCallback(int requestCode, final int taskId, String response) {
		String value = null;
		try {
			// An answer whose status is not "ok", or that fails to parse, leaves value null, and
			// the user then sees the connection error.
			JSONObject responseObject = new JSONObject(response);
			if (responseObject.getString("status").equals("ok")) {
				JSONObject content = responseObject.getJSONObject("content");
				// The booking answer's "id" is only checked for presence and is not stored.
				value = content.getString(taskId == 0 ? "code" : "id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String result = value;
		// The answer is handled on the main thread, where the toast and the fragment transaction
		// are made.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An answer arriving after the activity is destroyed is dropped.
				if (isDestroyed())
					return;
				if (result == null) {
					Toast.makeText(BookingActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();

					// When the failure comes while the form step is shown, its finish-booking
					// button is enabled again so the user can retry.
					Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
					if (fragment instanceof FormFragment)
						((FormFragment) fragment).enableFinishBookingButton();
				} else if (taskId == 0) {
					validationCode = result;
					showStep(4);
				} else {
					showStep(LAST_STEP);
				}
			}
		});
	}
}
