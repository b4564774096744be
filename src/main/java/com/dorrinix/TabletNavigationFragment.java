package com.dorrinix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.data.Category;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;

import java.util.ArrayList;

/**
 * Tablet navigation screen that keeps one child fragment per content type inside
 * R.id.frameLayoutContent. Screens opened on top are added and the previous one is hidden, not
 * removed, so back navigation can show the same instance again with its state.
 */
public class TabletNavigationFragment extends NavigationFragment {

	/**
	 * The types of content that can be shown.
	 * @see {@link #getContentTypeFragment(ContentType)}.
	 */
	protected enum ContentType { CATEGORY, FAVORITES, SETTINGS, AGENDA, PROMOS, PHOTOS_360 }

	/** The {@link TabletCategoryFragment} of the {@link TabletNavigationFragment}. */
	protected TabletCategoryFragment categoryFragment;
	/** The {@link TabletFavoritesFragment} of the {@link TabletNavigationFragment}. */
	protected TabletFavoritesFragment favoritesFragment;
	/** The {@link TabletAgendaFragment} of the {@link TabletNavigationFragment}. */
	protected TabletAgendaFragment agendaFragment;
	/** The {@link TabletPromosFragment} of the {@link TabletNavigationFragment}. */
	protected TabletPromosFragment promosFragment;
	/** The {@link TabletPhotos360Fragment} of the {@link TabletNavigationFragment}. */
	protected TabletPhotos360Fragment photos360Fragment;

	/** The {@link RelativeLayout} that is the root view in the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} method. */
	protected RelativeLayout mainLayout;
	/** The {@link TextView} in the top bar that shows the current fragment's title. */
	protected TextView titleTextView;
	/** Stores the previously shown content types for back navigation. */
	protected ArrayList<TabletNavigationFragment.ContentType> previousContentTypes;
	/** The content type currently being shown. */
	protected TabletNavigationFragment.ContentType currentContentType;

	/**
	 * Id of the category the category screen was opened with. It is reused for the title when back
	 * navigation returns to CATEGORY.
	 */
	protected int categoryId;
	/**
	 * When true, onBackPressed empties the back stack first, so the next back press always goes to
	 * the activity instead of to an earlier screen.
	 */
	private boolean languageChanged;

	/**
	 * Creates a new instance of the {@link TabletNavigationFragment} using the passed in parameters.
	 * @param categoryId the id of the category whose children are being shown when the fragment first opens
	 * @param showPromos whether the fragment is opening the promos screen or not
	 * @param showFavorites whether the fragment is opening the favorite screen or not
	 * @param show360 whether the fragment is opening the 360 images screen or not
	 * @param showSettings whether the fragment is opening the settings screen or not
	 * @param pointOfInterestId the id of a point of interest to open
	 * @param positionInSearchList the position of the point of interest in the search list
	 * @param keywordId the id of the search keyword
	 * @param message a message that should be displayed in an alert dialog
	 * @return an instance of the {@link TabletNavigationFragment}
	 */
	public static TabletNavigationFragment newInstance(int categoryId, final boolean showPromos, final boolean showFavorites, final boolean show360, final boolean showSettings, final String pointOfInterestId, final int positionInSearchList, final int keywordId, final String message) {
		// All start options travel in the arguments Bundle so onCreateView can read them. Only one
		// start screen is chosen, with favorites winning over settings, then promos, then category
		// or agenda.
		TabletNavigationFragment navigationFragment = new TabletNavigationFragment();

		// The capacity matches the nine keys put below. Their names must match the keys read in
		// onCreateView.
		Bundle arguments = new Bundle(9);
		arguments.putInt("categoryId", categoryId);
		arguments.putBoolean("showPromos", showPromos);
		arguments.putBoolean("showFavorites", showFavorites);
		arguments.putBoolean("show360", show360);
		arguments.putBoolean("showSettings", showSettings);
		arguments.putString("pointOfInterestId", pointOfInterestId);
		arguments.putInt("positionInSearchList", positionInSearchList);
		arguments.putInt("keywordId", keywordId);
		arguments.putString("message", message);
		navigationFragment.setArguments(arguments);

		return navigationFragment;
	}
	
	/** The back history is this screen's own list of content types. */
	@Override
	public ArrayList<?> getPreviousContentTypes() {
		return previousContentTypes;
	}

	@Override
	public void setLanguageChanged(boolean languageChanged){
		this.languageChanged = languageChanged;
		super.setLanguageChanged(languageChanged);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Make this activity's portrait orientation "responsive" to rotations up to 180 degrees.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_navigation, container, false);
		
		// Defaults used when no arguments were set: category 0, no point of interest and no
		// message.
		categoryId = 0;
		boolean isFavorites = false;
		boolean isSettings = false;
		boolean isPromos = false;
		String pointOfInterestId = "";
		String message = "";

		// Get the information passed in as arguments.
		Bundle arguments = getArguments();
		if (arguments != null) {
			categoryId = arguments.getInt("categoryId", 0);
			isFavorites = arguments.getBoolean("showFavorites", false);
			isSettings = arguments.getBoolean("showSettings", false);
			isPromos = arguments.getBoolean("showPromos", false);
			// getString can return null here; the code below checks for null as well as for an
			// empty string.
			pointOfInterestId = arguments.getString("pointOfInterestId");
			message = arguments.getString("message");
		}

		// Back stack of content types. The last element is the screen that back navigation returns
		// to.
		previousContentTypes = new ArrayList<ContentType>();

		ImageButton backButton = (ImageButton)mainLayout.findViewById(R.id.imageButtonBack);
		titleTextView = (TextView)mainLayout.findViewById(R.id.textViewTopTitle);
		iconButton = (ImageButton)mainLayout.findViewById(R.id.imageButtonTopIcon);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));

		// Determine which content type was requested. Ignore any of the other passed in arguments.
		if (isFavorites) {
			favoritesFragment = TabletFavoritesFragment.newInstance();
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.frameLayoutContent, favoritesFragment);
			fragmentTransaction.commit();
			// Executed at once so the child fragment is attached before onResume or a later call
			// reaches it through favoritesFragment.
			fragmentManager.executePendingTransactions();

			currentContentType = ContentType.FAVORITES;

			titleTextView.setText(getResources().getString(R.string.favorites));
		}
		else if (isSettings) {
			// Settings as the first screen is added without hiding anything and without a back
			// stack entry, so back goes straight to the activity.
			showSettingsOnStart();

			titleTextView.setText(getResources().getString(R.string.settings));
		}
		else if (isPromos) {
			promosFragment = TabletPromosFragment.newInstance();
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.frameLayoutContent, promosFragment);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();

			currentContentType = ContentType.PROMOS;

			titleTextView.setText(getResources().getString(R.string.promos));
		}
		else {
			// Retrieve the category from the point of interest id, if a point of interest id was passed in.
			if (pointOfInterestId != null && pointOfInterestId.length() > 0) {
				// A point of interest opens its category's parent. For example, a point in
				// category 12 whose parent is 3 opens category 3, and the point id is passed on so
				// that category screen can select it. This assumes both lookups find a match.
				String categoryString = CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()).getCategoryId() + "";
				Category category = CityContentManager.getCategoryById(categoryString, getActivity());
				categoryId = category.getParentId();
			}
			else {
				// Normalized to an empty string so TabletCategoryFragment never gets null.
				pointOfInterestId = "";
			}

			// Display a message dialog, if a message was passed in.
			if (message != null && message.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(message);
				// Add the Close button.
				builder.setNeutralButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}

			// If the category being opened does not have any children, open the agenda instead.
			// Just in case, check for categories, points of interest and routes.
			if (CityContentManager.getCategoriesByParentId(String.valueOf(categoryId), getActivity()).size() > 0
					|| CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(categoryId), getActivity()).size() > 0
					|| CityContentManager.getRoutesByCategoryId(String.valueOf(categoryId), getActivity()).size() > 0) {
				// The category screen is only used when the category has child categories, points
				// of interest or routes. Otherwise the agenda replaces it as the start screen.
				showCategoryOnStart(pointOfInterestId);

				titleTextView.setText(CityContentManager.getCategoryNameById(categoryId + "", getActivity()).toUpperCase());
			}
			else {
				// The agenda sets its own title and icon through changeIconButton; no title is set
				// here.
				showAgenda();
			}
		}

		return mainLayout;
	}

	/**
	 * Each visible content screen tracks visit time. It is stopped here and restarted in onResume,
	 * so only the time spent in the foreground counts. SETTINGS has no tracking.
	 */
	@Override
	public void onPause() {
		// Finish tracking the time.
		finishVisitTime();
		
		// Send any pending analytics requests.
		SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		// -1 means no user id is stored, so no pending actions are sent.
		int userId = preferences.getInt("userId", -1);
		if (userId != -1) {
			try {
				// Any failure while sending is only printed, so onPause always reaches
				// super.onPause.
				new ActionSender(getActivity()).sendPendingActions(userId);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onPause();
	}
	
	/**
	 * Going back home, the visit of the page the shown screen has open ends while the screens are
	 * still attached, before the activity removes them; then as on the phone. A screen whose pager
	 * is not shown has no page open.
	 */
	@Override
	public void finishVisits() {
		View viewPagerLayout = getContentTypeFragment(currentContentType).getView().findViewById(R.id.frameLayoutViewPager);
		if (viewPagerLayout != null && viewPagerLayout.getVisibility() == View.VISIBLE) {
			finishVisitTime();
		}
		super.finishVisits();
	}
	
	/** Ends the visit time of the shown screen. */
	protected void finishVisitTime() {
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.finishVisitTime();
		}
		else if (currentContentType == ContentType.AGENDA) {
			this.agendaFragment.finishVisitTime();
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.finishVisitTime();
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.finishVisitTime();
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.finishVisitTime();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Start tracking the time.
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.AGENDA) {
			this.agendaFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.startVisitTime();
		}
	}

	/**
	 * Pops one screen. The current fragment is hidden with a left-to-right animation, the previous
	 * one is shown again, and the title slides to the right.
	 */
	@Override
	public void onBackPressed() {
		if(languageChanged)
			previousContentTypes.clear();
		// If there is no previous content type, pass the back press on to the activity.
		if (previousContentTypes.size() == 0) {
			// With an empty stack, the back press is handed to the activity.
			getActivity().onBackPressed();
		}
		else {
			// Remove the next content type from the previous content types stack.
			TabletNavigationFragment.ContentType contentType = previousContentTypes.remove(previousContentTypes.size() - 1);

			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Animations must be set before hide and show so they apply to both.
			fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);

			// Hide the fragment of the current content type.
			if (currentContentType == ContentType.FAVORITES) {
				fragmentTransaction.hide(favoritesFragment);
			}
			else if (currentContentType == ContentType.SETTINGS) {
				fragmentTransaction.hide(settingsFragment);
			}
			else if (currentContentType == ContentType.AGENDA) {
				fragmentTransaction.hide(agendaFragment);
			}
			else if (currentContentType == ContentType.PROMOS) {
				fragmentTransaction.hide(promosFragment);
			}
			else if (currentContentType == ContentType.PHOTOS_360) {
				fragmentTransaction.hide(photos360Fragment);
			}
			// The popped type's fragment must still be added and hidden. That holds because the
			// show methods only hide the previous fragment and never remove it.
			fragmentTransaction.show(getContentTypeFragment(contentType));
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();

			// Change title animation.
			if (contentType == ContentType.CATEGORY) {
				changeTitleTextAnimated(CityContentManager.getCategoryNameById(String.valueOf(categoryId), getActivity()).toUpperCase(), true);
			}
			else if (contentType == ContentType.FAVORITES) {
				changeTitleTextAnimated(getResources().getString(R.string.favorites), true);
			}
			else if (contentType == ContentType.SETTINGS) {
				changeTitleTextAnimated(getResources().getString(R.string.settings), true);
			}
			else if (contentType == ContentType.AGENDA) {
				changeTitleTextAnimated(agendaFragment.getTitle(), true);
			}
			else if (contentType == ContentType.PROMOS) {
				changeTitleTextAnimated(getResources().getString(R.string.promos), true);
			}
			else if (contentType == ContentType.PHOTOS_360) {
				changeTitleTextAnimated(getResources().getString(R.string.photos_360), true);
			}

			// Updated last so the hide above still targets the outgoing screen.
			currentContentType = contentType;
		}
	}

	/**
	 * Returns the fragment of the passed in content type.
	 * @param contentType the content type to get the fragment of
	 * @return the fragment of the passed in content type
	 */
	protected Fragment getContentTypeFragment(TabletNavigationFragment.ContentType contentType) {
		// Returns null when that content type has never been created.
		Fragment currentFragment = null;

		switch (contentType) {
		case CATEGORY:
			currentFragment = categoryFragment;
			break;
		case FAVORITES:
			currentFragment = favoritesFragment;
			break;
		case SETTINGS:
			currentFragment = settingsFragment;
			break;
		case AGENDA:
			currentFragment = agendaFragment;
			break;
		case PROMOS:
			currentFragment = promosFragment;
			break;
		case PHOTOS_360:
			currentFragment = photos360Fragment;
			break;
		}

		return currentFragment;
	}

	/**
	 * Opens a new favorites screen over the current one, with right-to-left animations. A new
	 * instance is created on each call, and the field then points to it.
	 */
	@Override
	public void showFavorites() {
		favoritesFragment = TabletFavoritesFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, favoritesFragment);
		// The current fragment is hidden in the same transaction so both animations run together.
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();

		// Add the current content type to the previous content types stack.
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.FAVORITES;

		// Change title animation.
		changeTitleTextAnimated(getResources().getString(R.string.favorites), false);
	}

	@Override
	protected void showSettingsOnStart() {
		settingsFragment = SettingsFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.frameLayoutContent, settingsFragment);
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
		currentContentType = ContentType.SETTINGS;
	}

	@Override
	public void showSettings() {
		settingsFragment = SettingsFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, settingsFragment);
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();

		// Add the current content type to the previous content types stack.
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.SETTINGS;

		// Change title animation.
		changeTitleTextAnimated(getResources().getString(R.string.settings), false);
	}

	@Override
	protected void showAgenda() {
		agendaFragment = TabletAgendaFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.frameLayoutContent, agendaFragment);
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();

		currentContentType = ContentType.AGENDA;

		// Change icon animation.
		changeIconButton();
	}

	@Override
	public void showPromos() {
		promosFragment = TabletPromosFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, promosFragment);
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();

		// Add the current content type to the previous content types stack.
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.PROMOS;

		// Change title animation.
		changeTitleTextAnimated(getResources().getString(R.string.promos), false);
	}
	
	/**
	 * Requires agendaFragment to exist; there is no null check.
	 */
	public void showEventPointOfInterest(String pointOfInterestId){
		agendaFragment.showPointOfInterest(pointOfInterestId);
	}

	@Override
	public void showPhotos360() {
		photos360Fragment = TabletPhotos360Fragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, photos360Fragment);
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();

		// Add the current content type to the previous content types stack.
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.PHOTOS_360;

		// Change title animation.
		changeTitleTextAnimated(getResources().getString(R.string.photos_360), false);
	}

	/**
	 * Returns to the content type, closing all content shown between {@link #currentContentType} and the passed in content type.
	 * @param contentType the content type to return to
	 */
	private void returnToContentType(ContentType contentType) {
		// Remove content types from the previous content types stack until the desired content type is on top.
		ContentType nextContent = previousContentTypes.get(previousContentTypes.size() - 1);
		// The types dropped here are only removed from the stack. Their fragments stay added and
		// hidden.
		while (nextContent != contentType) {
			previousContentTypes.remove(previousContentTypes.size() - 1);
			nextContent = previousContentTypes.get(previousContentTypes.size() - 1);
		}

		// Pops the wanted type, which is now on top, and shows it with the normal back animation.
		onBackPressed();
	}

	/**
	 * Only AGENDA gets an icon and click action. Every other type clears both, so clicks do
	 * nothing.
	 */
	@Override
	public void changeIconButton() {
		final Drawable iconImage;

		// Set icon depending on current content type.
		if (currentContentType == ContentType.AGENDA) {
			iconImage = getResources().getDrawable(R.drawable.button_filter);
			iconButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					agendaFragment.showHideCategories();
				}
			});
		}
		else {
			iconImage = null;
			iconButton.setOnClickListener(null);
		}

		// Create the animation sequence.
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(175);
		fadeOutAnimation.setInterpolator(new LinearInterpolator());
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Change and fade in the icon.
				iconButton.setImageDrawable(iconImage);
				AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
				fadeInAnimation.setDuration(175);
				// Keeps the button fully opaque after the fade-in ends.
				fadeInAnimation.setFillAfter(true);
				fadeInAnimation.setInterpolator(new LinearInterpolator());
				iconButton.startAnimation(fadeInAnimation);
			}
		});

		iconButton.startAnimation(fadeOutAnimation);
	}

	@Override
	public void changeTitleTextAnimated(final String name, final boolean toRight) {
		RelativeLayout topBarLayout = (RelativeLayout)mainLayout.findViewById(R.id.relativeLayoutTopBar);
		// getWidth is 0 before layout, so in that case the title only fades.
		final int offset = topBarLayout.getWidth();

		// Create the animation sequence.
		AnimationSet fadeOutSet = new AnimationSet(true);
		fadeOutSet.setInterpolator(new LinearInterpolator());

		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
		// The fade lasts 150 ms and the slide 175 ms. onAnimationEnd fires when the set ends,
		// after the longer of the two.
		fadeOutAnimation.setDuration(150);

		TranslateAnimation translateOutAnimation = null;
		if (toRight) {
			translateOutAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, offset / 2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
		}
		else {
			translateOutAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -offset / 2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
		}
		translateOutAnimation.setDuration(175);

		fadeOutSet.addAnimation(fadeOutAnimation);
		fadeOutSet.addAnimation(translateOutAnimation);
		fadeOutSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Change title.
				titleTextView.setText(name);

				// Animate the title in.
				AnimationSet fadeInSet = new AnimationSet(true);
				fadeInSet.setInterpolator(new LinearInterpolator());
				fadeInSet.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});

				AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
				fadeInAnimation.setDuration(150);
				// Delayed by 25 ms so the 150 ms fade ends together with the 175 ms slide.
				fadeInAnimation.setStartOffset(25);

				TranslateAnimation translateInAnimation = null;
				if (toRight) {
					translateInAnimation = new TranslateAnimation(Animation.ABSOLUTE, -offset / 2, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				}
				else {
					translateInAnimation = new TranslateAnimation(Animation.ABSOLUTE, offset / 2, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				}
				translateInAnimation.setDuration(175);

				fadeInSet.addAnimation(fadeInAnimation);
				fadeInSet.addAnimation(translateInAnimation);

				titleTextView.startAnimation(fadeInSet);
			}
		});

		titleTextView.startAnimation(fadeOutSet);
	}
	
	@Override
	public void changeTitleText(String title){
		titleTextView.setText(title);
	}

	/**
	 * Each of these helpers only forwards to the visible screen's fragment. For AGENDA, some
	 * forward to event methods instead.
	 */
	public void hideViewPager() {
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.AGENDA) {
			this.agendaFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.hideViewPager();
		}
	}

	public void centerPointOfInterest(int index) {
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.centerPointOfInterest(index);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.centerPointOfInterest(index);
		}
		else if (currentContentType == ContentType.AGENDA) {
			this.agendaFragment.centerEvent(index);
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.centerPointOfInterest(index);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.centerPointOfInterest(index);
		}
	}

	public void showPointOfInterest(int index) {
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.showPointOfInterest(index);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.showPointOfInterest(index);
		}
		else if (currentContentType == ContentType.AGENDA) {
			this.agendaFragment.showEvent(index);
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.showPointOfInterest(index);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.showPointOfInterest(index);
		}
	}

	public void clickPointOfInterestIndexMapMarker(int index) {
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.clickPointOfInterestIndexMapMarker(index);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.clickPointOfInterestIndexMapMarker(index);
		}
		else if (currentContentType == ContentType.AGENDA) {
			this.agendaFragment.clickPointOfInterestIndexMapMarker(index);
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.clickPointOfInterestIndexMapMarker(index);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.clickPointOfInterestIndexMapMarker(index);
		}
	}

	public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
		else if (currentContentType == ContentType.AGENDA) {
			// The agenda takes the id as a String.
			this.agendaFragment.clickPointOfInterestMapMarker(pointOfInterestId + "");
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
	}
	
	/**
	 * Always goes to the agenda, whichever screen is visible.
	 */
	public void clickPointOfInterestMapMarker(String pointOfInterestId){
		this.agendaFragment.clickPointOfInterestMapMarker(pointOfInterestId);
	}

	/**
	 * Removes the favorite from every screen that is visible or hidden in the back stack, so a
	 * screen shown again by back navigation does not list it.
	 */
	public void removeFavorite(int pointOfInterestId) {
		// Remove the point of interest from every content type that is shown or in the background.
		// Remove the point of interest from the category fragment, if there is one.
		if (previousContentTypes.contains(ContentType.CATEGORY)) {
			this.categoryFragment.removeFavorite(pointOfInterestId);
		}
		// Remove the point of interest from the favorites fragment, if it is being shown or in the background.
		if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.removeFavorite(pointOfInterestId);
		}
		else if (previousContentTypes.contains(ContentType.FAVORITES)) {
			this.favoritesFragment.removeFavorite(pointOfInterestId);
		}
		// Remove the point of interest from the agenda fragment, if it is being shown or in the background.
		if (currentContentType == ContentType.AGENDA || previousContentTypes.contains(ContentType.AGENDA)) {
			this.agendaFragment.removeFavorite(pointOfInterestId);
		}
		// Turn the star off on the promos fragment, if it is in the background (the shown one's star was tapped).
		if (previousContentTypes.contains(ContentType.PROMOS)) {
			this.promosFragment.removeFavorite(pointOfInterestId);
		}
		// Turn the star off on the images 360 fragment, if it is in the background (the shown one's star was tapped).
		if (previousContentTypes.contains(ContentType.PHOTOS_360)) {
			this.photos360Fragment.removeFavorite(pointOfInterestId);
		}
	}

	@Override
	public void loadAgendaCategories(String data) {
		agendaFragment.loadCategories(data);
	}

	@Override
	public void loadAgendaEvents(int requestId, String data) {
		agendaFragment.loadEvents(requestId, data);
	}

	@Override
	public void loadAgendaDays(String data) {
		agendaFragment.loadDays(data);
	}

	/**
	 * AGENDA has no branch, so a gallery update is ignored while the agenda is shown.
	 */
	public void updateGallery(int position, int pointOfInterestId) {
		if (currentContentType == ContentType.CATEGORY) {
			this.categoryFragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			this.favoritesFragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
		else if (currentContentType == ContentType.PROMOS) {
			this.promosFragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			this.photos360Fragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
	}
	
	/**
	 * Removes every child fragment this screen ever created. The fields keep their references, and
	 * the back stack is not cleared.
	 */
	public void cleanFragments(){
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (categoryFragment != null) {
			fragmentTransaction.remove(categoryFragment);
		}
		if (favoritesFragment != null) {
			fragmentTransaction.remove(favoritesFragment);
		}
		if (settingsFragment != null) {
			fragmentTransaction.remove(settingsFragment);
		}
		if (agendaFragment != null) {
			fragmentTransaction.remove(agendaFragment);
		}
		if (promosFragment != null) {
			fragmentTransaction.remove(promosFragment);
		}
		if (photos360Fragment != null) {
			fragmentTransaction.remove(photos360Fragment);
		}
		fragmentTransaction.commit();
		// Executed at once so the children are gone before the caller goes on.
		fragmentManager.executePendingTransactions();
	}
	
	/**
	 * Adds the category screen of categoryId as the only screen, with the point of interest's page
	 * open when an id is given.
	 */
	protected void showCategoryOnStart(String pointOfInterestId) {
		categoryFragment = TabletCategoryFragment.newInstance(categoryId, pointOfInterestId);
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.frameLayoutContent, categoryFragment);
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
		currentContentType = ContentType.CATEGORY;
	}
	
	/**
	 * A search result tapped over a content screen. The screens shown so far are dropped and the
	 * point of interest opens as when this screen is created with it: its category's parent, with
	 * its page open. Back then leaves this screen.
	 */
	@Override
	public void showPointOfInterest(String pointOfInterestId, int positionInSearchList, int keywordId, boolean showPromo, boolean animate) {
		cleanFragments();
		previousContentTypes.clear();
		
		Category pointOfInterestCategory = CityContentManager.getCategoryById("" + CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()).getCategoryId(), getActivity());
		categoryId = pointOfInterestCategory.getParentId();
		showCategoryOnStart(pointOfInterestId);
		changeIconButton();
		changeTitleTextAnimated(CityContentManager.getCategoryNameById(categoryId + "", getActivity()).toUpperCase(), false);
	}
}
