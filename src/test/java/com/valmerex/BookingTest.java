package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorrinix.BookingsFragment;
import com.dorrinix.TabletPointOfInterestFragment;
import com.dorrinix.booking.BookingActivity;
import com.dorrinix.booking.CaldroidFragment;
import com.dorrinix.booking.CalendarFragment;
import com.dorrinix.booking.FormFragment;
import com.dorrinix.booking.TimeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * Booking a table at Casa Marina (place 101: Tue-Sat 13:00-16:00 and 20:00-23:30, Sun 13:00-16:00, closed on
 * Mondays) from its page, step by step, then "my bookings" and cancelling, on a phone and on a tablet.
 */
public class BookingTest extends AppTest {

	private static final String PLACE_ID = "101";

	/** The booking screen the app asked for last. */
	private ShadowActivity.IntentForResult started;

	/**
	 * The booking row opens the booking screen; a Tue-Sat day offers its lunch and dinner times; with 4 diners, the
	 * form and the code from the SMS the booking reaches the server; the final button shows it in "my bookings"
	 * and enables the drawer's entry; removing it after confirming cancels it on the server and takes its row away.
	 */
	@Test
	public void phoneBookingShowsInMyBookingsAndRemovingItCancelsIt() {
		MainActivity main = launch();
		View drawerBookings = main.findViewById(R.id.relativeLayoutBookings);
		assertFalse(drawerBookings.isEnabled());
		openPlaceBySearch(main);
		View row = main.navigationFragment.getView().findViewById(R.id.relativeLayoutBooking);
		BookingActivity booking = openBooking(main, row);
		assertTrue(step(booking) instanceof CalendarFragment);

		Calendar day = nextDay(Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY);
		tapDate(booking, day);
		assertTrue(step(booking) instanceof TimeFragment);
		assertEquals(Arrays.asList("13:00 h", "13:30 h", "14:00 h", "14:30 h", "15:00 h", "15:30 h"), times(booking, R.id.gridViewLunch));
		assertEquals(Arrays.asList("20:00 h", "20:30 h", "21:00 h", "21:30 h", "22:00 h", "22:30 h", "23:00 h"), times(booking, R.id.gridViewDinner));
		tapItem(booking, R.id.gridViewDinner, 1);
		tapItem(booking, R.id.gridViewDiners, 3);
		fillForm(booking, "Ana Puig", "ana@example.com", "600111222");
		typeCode(booking, AppDriver.server.lastSms());
		assertTrue(AppDriver.runUntil(() -> booking.findViewById(R.id.textViewMainMenu) != null, 10000));

		List<Map<String, Object>> sent = bookingsOf(main);
		assertEquals(1, sent.size());
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		assertEquals(Arrays.asList(PLACE_ID, date + " 20:30:00", "4", "0", "Ana Puig", "ana@example.com", "600111222"), Arrays.asList(sent.get(0).get("pointId"),
				sent.get(0).get("reservationDate"), sent.get(0).get("numPersons"), sent.get(0).get("state"), sent.get(0).get("name"), sent.get(0).get("email"), sent.get(0).get("phone")));

		ViewGroup rows = closeAndShowMyBookings(main, booking);
		String info = new SimpleDateFormat("MMMM d").format(day.getTime()) + " at 20:30 h for 4 people.";
		assertEquals("CASA MARINA|" + info + "|" + main.getString(R.string.waiting_confirmation), bookingRow(rows.getChildAt(0)));
		assertEquals(main.getString(R.string.my_bookings), ((TextView) main.navigationFragment.getView().findViewById(R.id.textViewTopTitle)).getText().toString());
		assertTrue(drawerBookings.isEnabled());

		tap(rows.getChildAt(0).findViewById(R.id.imageButtonRemove));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ask_remove_pending_booking), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.runUntil(() -> rows.getChildCount() == 0, 10000));
		assertTrue(bookingsOf(main).isEmpty());
	}

	/**
	 * The calendar is this month's, Monday first; yesterday and the next Monday are greyed and taps on them do
	 * nothing; a Sunday offers only lunch; the form refuses a short name and a bad e-mail with their messages;
	 * a wrong code shows the error and sends nothing.
	 */
	@Test
	public void stepsRefuseClosedDaysBadDetailsAndAWrongCode() {
		MainActivity main = launch();
		openPlaceBySearch(main);
		BookingActivity booking = openBooking(main, main.navigationFragment.getView().findViewById(R.id.relativeLayoutBooking));
		CaldroidFragment caldroid = caldroid(booking);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(Calendar.getInstance().getTime()), caldroid.getMonthTitleTextView().getText().toString());
		assertEquals("MON", ((TextView) caldroid.getWeekdayGridView().getChildAt(0)).getText().toString());
		assertEquals(2, (int) grid(caldroid).getDatetimeList().get(0).getWeekDay());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		for (Calendar closed : new Calendar[] { yesterday, nextDay(Calendar.MONDAY) }) {
			tapDate(booking, closed);
			assertEquals(CaldroidFragment.disabledTextColor, dayCell(caldroid, closed).getCurrentTextColor());
			assertTrue(step(booking) instanceof CalendarFragment);
		}
		Calendar tuesday = nextDay(Calendar.MONDAY);
		tuesday.add(Calendar.DAY_OF_MONTH, 1);
		assertNotEquals(CaldroidFragment.disabledTextColor, dayCell(caldroid, tuesday).getCurrentTextColor());

		tapDate(booking, nextDay(Calendar.SUNDAY));
		assertEquals(Arrays.asList("13:00 h", "13:30 h", "14:00 h", "14:30 h", "15:00 h", "15:30 h"), times(booking, R.id.gridViewLunch));
		assertFalse(booking.findViewById(R.id.textViewDinner).isShown());
		tapItem(booking, R.id.gridViewLunch, 0);
		tapItem(booking, R.id.gridViewDiners, 1);

		String sms = AppDriver.server.lastSms();
		int sent = bookingsOf(main).size();
		fillForm(booking, "An", "ana@example.com", "600111222");
		assertEquals(main.getString(R.string.name_short), ShadowToast.getTextOfLatestToast());
		fillForm(booking, "Ana Puig", "ana.example.com", "600111222");
		assertEquals(main.getString(R.string.email_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(step(booking) instanceof FormFragment);
		assertEquals(sms, AppDriver.server.lastSms());

		fillForm(booking, "Ana Puig", "ana@example.com", "600111222");
		assertTrue(AppDriver.runUntil(() -> booking.findViewById(R.id.editTextValidation) != null, 10000));
		typeCode(booking, "x!x");
		assertTrue(booking.findViewById(R.id.textViewInfo).isShown());
		assertEquals(main.getString(R.string.wrong_key_title), ((TextView) booking.findViewById(R.id.textViewTitle)).getText().toString());
		AppDriver.run(500);
		assertEquals(sent, bookingsOf(main).size());
	}

	/**
	 * On a tablet the place page's booking row books too, and "my bookings" opens after the booking and from the
	 * drawer over a tablet category screen; removing the booking there cancels it.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletBookingRowBooksAndMyBookingsOpens() {
		MainActivity main = launch();
		ViewGroup homeRows = (ViewGroup) main.findViewById(R.id.linearLayoutMain);
		View eatAndDrink = homeRows.findViewWithTag(1);
		tap(eatAndDrink);
		ViewGroup cells = (ViewGroup) main.navigationFragment.getView().findViewById(R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> cells.getChildCount() > 2, 10000));
		for (int i = 1; i < cells.getChildCount() - 1; i++) {
			if (((TextView) cells.getChildAt(i).findViewById(R.id.textViewName)).getText().toString().equals("CASA MARINA")) {
				tap(cells.getChildAt(i));
			}
		}
		TabletPointOfInterestFragment page = null;
		for (Fragment fragment : fragments(main.getSupportFragmentManager())) {
			if (fragment instanceof TabletPointOfInterestFragment && fragment.isVisible()
					&& ((TextView) fragment.getView().findViewById(R.id.textViewName)).getText().toString().equals("CASA MARINA")) {
				page = (TabletPointOfInterestFragment) fragment;
			}
		}
		BookingActivity booking = openBooking(main, page.getView().findViewById(R.id.relativeLayoutBooking));
		tapDate(booking, nextDay(Calendar.SUNDAY));
		tapItem(booking, R.id.gridViewLunch, 0);
		tapItem(booking, R.id.gridViewDiners, 1);
		fillForm(booking, "Ana Puig", "ana@example.com", "600111222");
		typeCode(booking, AppDriver.server.lastSms());
		assertTrue(AppDriver.runUntil(() -> booking.findViewById(R.id.textViewMainMenu) != null, 10000));
		String row = bookingRow(closeAndShowMyBookings(main, booking).getChildAt(0));
		assertTrue(row, row.startsWith("CASA MARINA|"));

		main.onBackPressed();
		AppDriver.run(700);
		tap(eatAndDrink);
		main.findViewById(R.id.relativeLayoutBookings).performClick();
		ViewGroup rows = myBookings(main);
		assertEquals(row, bookingRow(rows.getChildAt(0)));

		tap(rows.getChildAt(0).findViewById(R.id.imageButtonRemove));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.runUntil(() -> rows.getChildCount() == 0, 10000));
		assertTrue(bookingsOf(main).isEmpty());
	}

	/**
	 * Two bookings one after the other, the first finished with the last step's "my bookings" link, the second with
	 * its main-menu link, which goes home, and the drawer's entry: "my bookings" lists each once, with its own date,
	 * time and people, though the main screen asks for them twice each time; removing one leaves the other.
	 */
	@Test
	public void twoBookingsShowOnceEachAndRemovingOneLeavesTheOther() {
		MainActivity main = launch();
		Calendar sunday = nextDay(Calendar.SUNDAY), tuesday = nextDay(Calendar.TUESDAY);
		openPlaceBySearch(main);
		book(main, sunday, R.id.gridViewLunch, 0, 1);
		closeAndShowMyBookings(main, booking, 1);
		main.onBackPressed();
		AppDriver.run(1000);
		book(main, tuesday, R.id.gridViewDinner, 2, 5);
		close(main, booking, R.id.textViewMainMenu);
		FavoritesTest.atHome(main);
		main.findViewById(R.id.relativeLayoutBookings).performClick();
		ViewGroup rows = myBookings(main, 2);

		String lunch = "CASA MARINA|" + new SimpleDateFormat("MMMM d").format(sunday.getTime()) + " at 13:00 h for 2 people.|" + main.getString(R.string.waiting_confirmation);
		String dinner = "CASA MARINA|" + new SimpleDateFormat("MMMM d").format(tuesday.getTime()) + " at 21:00 h for 6 people.|" + main.getString(R.string.waiting_confirmation);
		List<String> shown = Arrays.asList(bookingRow(rows.getChildAt(0)), bookingRow(rows.getChildAt(1)));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(lunch, dinner)));

		tap(rows.getChildAt(shown.indexOf(lunch)).findViewById(R.id.imageButtonRemove));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.runUntil(() -> rows.getChildCount() == 1, 10000));
		assertEquals(dinner, bookingRow(rows.getChildAt(0)));
		assertEquals(1, bookingsOf(main).size());
	}

	private BookingActivity booking;

	/** From the shown place page, a booking for the day at the grid's time, with the diners' choice, up to the last step. */
	private void book(MainActivity main, Calendar day, int timesGrid, int time, int diners) {
		booking = openBooking(main, AppDriver.find(main.navigationFragment.getView(), v -> v.getId() == R.id.relativeLayoutBooking && v.isShown()));
		tapDate(booking, day);
		tapItem(booking, timesGrid, time);
		tapItem(booking, R.id.gridViewDiners, diners);
		fillForm(booking, "Ana Puig", "ana@example.com", "600111222");
		typeCode(booking, AppDriver.server.lastSms());
		assertTrue(AppDriver.runUntil(() -> booking.findViewById(R.id.textViewMainMenu) != null, 10000));
	}

	/** From the drawer's search, opens Casa Marina's page. */
	private static void openPlaceBySearch(MainActivity main) {
		main.findViewById(R.id.buttonSearch).performClick();
		AppDriver.run(1000);
		((EditText) main.findViewById(R.id.editTextSearch)).setText("casa marina");
		final ViewGroup results = (ViewGroup) main.findViewById(R.id.scrollViewPointsOfInterest).findViewById(R.id.linearLayoutPointsOfInterest);
		assertTrue(AppDriver.runUntil(() -> results.findViewWithTag(PLACE_ID) != null, 10000));
		results.findViewWithTag(PLACE_ID).performClick();
		AppDriver.run(1000);
	}

	/** Taps the booking row and starts the booking screen the app asked for (request 1, with the place's id). */
	private BookingActivity openBooking(MainActivity main, View row) {
		tap(row);
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BookingActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		assertEquals(Integer.parseInt(PLACE_ID), started.intent.getIntExtra("pointOfInterestId", 0));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		BookingActivity booking = Robolectric.buildActivity(BookingActivity.class, started.intent).setup().get();
		AppDriver.run(500);
		return booking;
	}

	/** Taps the last step's "my bookings" link, then returns the rows of "my bookings". */
	private ViewGroup closeAndShowMyBookings(MainActivity main, BookingActivity booking) {
		return closeAndShowMyBookings(main, booking, 1);
	}

	private ViewGroup closeAndShowMyBookings(MainActivity main, BookingActivity booking, int count) {
		close(main, booking, R.id.textViewMyBookings);
		return myBookings(main, count);
	}

	/**
	 * Taps a link of the last step and hands its result to the main activity, which then resumes (each asks for the
	 * bookings).
	 */
	private void close(MainActivity main, BookingActivity booking, int link) {
		tap(booking.findViewById(link));
		assertTrue(booking.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(booking).getResultCode());
		shadowOf(main).receiveResult(started.intent, shadowOf(booking).getResultCode(), shadowOf(booking).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
	}

	/** Waits for a shown bookings screen with one row and returns its rows. */
	private static ViewGroup myBookings(MainActivity main) {
		return myBookings(main, 1);
	}

	/** Waits for a shown bookings screen with the number of rows, and a moment more for any other, and returns its rows. */
	private static ViewGroup myBookings(MainActivity main, int count) {
		final ViewGroup[] rows = new ViewGroup[1];
		assertTrue(AppDriver.runUntil(() -> {
			for (Fragment fragment : fragments(main.getSupportFragmentManager())) {
				if (fragment instanceof BookingsFragment && fragment.isVisible()) {
					rows[0] = (ViewGroup) fragment.getView().findViewById(R.id.linearLayoutBookings);
				}
			}
			return rows[0] != null && rows[0].getChildCount() == count;
		}, 10000));
		AppDriver.run(500);
		assertEquals(count, rows[0].getChildCount());
		return rows[0];
	}

	/** The first day after today on one of the weekdays (Calendar numbering). */
	private static Calendar nextDay(Integer... weekdays) {
		Calendar day = Calendar.getInstance();
		do {
			day.add(Calendar.DAY_OF_MONTH, 1);
		} while (!Arrays.asList(weekdays).contains(day.get(Calendar.DAY_OF_WEEK)));
		return day;
	}

	/** Goes to the day's month with the calendar's arrows and taps the day. */
	private static void tapDate(BookingActivity booking, Calendar day) {
		CaldroidFragment caldroid = caldroid(booking);
		int months = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH) - (shownYear(caldroid) * 12 + shownMonth(caldroid) - 1);
		for (; months > 0; months--) {
			tap(caldroid.getRightArrowButton());
		}
		for (; months < 0; months++) {
			tap(caldroid.getLeftArrowButton());
		}
		GridView grid = caldroid.getFragments().get(caldroid.getCurrentVirtualPosition()).getGridView();
		int position = position(caldroid, day);
		grid.performItemClick(grid.getChildAt(position), position, position);
		AppDriver.run(300);
	}

	private static TextView dayCell(CaldroidFragment caldroid, Calendar day) {
		GridView grid = caldroid.getFragments().get(caldroid.getCurrentVirtualPosition()).getGridView();
		return (TextView) grid.getChildAt(position(caldroid, day)).findViewById(R.id.textViewDay);
	}

	private static com.roomorama.caldroid.CaldroidGridAdapter grid(CaldroidFragment caldroid) {
		return caldroid.getFragments().get(caldroid.getCurrentVirtualPosition()).getGridAdapter();
	}

	/** The month shown: a 6-week grid always has its month in the middle. */
	private static int shownMonth(CaldroidFragment caldroid) {
		return grid(caldroid).getDatetimeList().get(20).getMonth();
	}

	private static int shownYear(CaldroidFragment caldroid) {
		return grid(caldroid).getDatetimeList().get(20).getYear();
	}

	/** The day's cell in the shown month's grid. */
	private static int position(CaldroidFragment caldroid, Calendar day) {
		List<DateTime> dates = grid(caldroid).getDatetimeList();
		for (int i = 0; i < dates.size(); i++) {
			if (dates.get(i).getYear() == day.get(Calendar.YEAR) && dates.get(i).getMonth() == day.get(Calendar.MONTH) + 1
					&& dates.get(i).getDay() == day.get(Calendar.DAY_OF_MONTH)) {
				return i;
			}
		}
		throw new AssertionError("day not shown");
	}

	private static CaldroidFragment caldroid(BookingActivity booking) {
		for (Fragment fragment : fragments(booking.getSupportFragmentManager())) {
			if (fragment instanceof CaldroidFragment && fragment.isVisible()) {
				return (CaldroidFragment) fragment;
			}
		}
		throw new AssertionError("no calendar shown");
	}

	private static Fragment step(BookingActivity booking) {
		return booking.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
	}

	private static List<String> times(BookingActivity booking, int gridId) {
		GridView grid = (GridView) booking.findViewById(gridId);
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			times.add(((TextView) grid.getChildAt(i).findViewById(R.id.textViewTime)).getText().toString());
		}
		return times;
	}

	private static void tapItem(BookingActivity booking, int gridId, int position) {
		GridView grid = (GridView) booking.findViewById(gridId);
		grid.performItemClick(grid.getChildAt(position), position, position);
		AppDriver.run(300);
	}

	/** Types the details into the form and taps its button. */
	private static void fillForm(BookingActivity booking, String name, String email, String phone) {
		((EditText) booking.findViewById(R.id.editTextName)).setText(name);
		((EditText) booking.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) booking.findViewById(R.id.editTextPhone)).setText(phone);
		tap(booking.findViewById(R.id.buttonFinishBooking));
	}

	private static void typeCode(BookingActivity booking, String code) {
		((EditText) booking.findViewById(R.id.editTextValidation)).setText(code);
		AppDriver.run(300);
	}

	/** The server's bookings of this device's user. */
	private static List<Map<String, Object>> bookingsOf(MainActivity main) {
		String userId = String.valueOf(main.getSharedPreferences("DorriNixPreferences", 0).getInt("userId", -1));
		List<Map<String, Object>> bookings = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> booking : AppDriver.server.bookings()) {
			if (userId.equals(booking.get("userId"))) {
				bookings.add(booking);
			}
		}
		return bookings;
	}

	/** place|date, time and diners|state of a row of "my bookings". */
	private static String bookingRow(View row) {
		return ((TextView) row.findViewById(R.id.textViewText)).getText() + "|" + ((TextView) row.findViewById(R.id.textViewBookingInfo)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.textViewBookingState)).getText();
	}

	/** A user's tap: the view must be on screen and enabled. */
	private static void tap(View view) {
		shadowOf(view).checkedPerformClick();
		AppDriver.run(300);
	}

	private static List<Fragment> fragments(FragmentManager manager) {
		List<Fragment> all = new ArrayList<Fragment>();
		if (manager.getFragments() != null) {
			for (Fragment fragment : manager.getFragments()) {
				if (fragment != null) {
					all.add(fragment);
					all.addAll(fragments(fragment.getChildFragmentManager()));
				}
			}
		}
		return all;
	}
}
