/*
 * Hosts one content screen at a time (a category, favorites, settings, agenda, promos or 360
 * photos) inside a tablet navigation container with a back button, an animated title and an action
 * icon. newInstance packs the launch options into arguments, and onCreateView reads them to pick
 * the first child fragment to add. Each show method adds a new child fragment over the current
 * one, hides the old one, and pushes the old content type onto previousContentTypes; onBackPressed
 * pops that list to restore the previous screen. currentContentType tells the many delegating
 * methods which child fragment gets map, gallery and favorite events, and the lifecycle methods
 * use it to start and stop visit timing.
 */
package com.valmerex;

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

import com.dorrinix.SettingsFragment;
import com.dorrinix.TabletAgendaFragment;
import com.dorrinix.TabletFavoritesFragment;
import com.dorrinix.TabletPhotos360Fragment;
import com.dorrinix.TabletPromosFragment;
import com.dorrinix.data.Category;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.ActionSender;

import java.util.ArrayList;

public class TabletNavigationFragment extends com.dorrinix.TabletNavigationFragment {

	
	/**
	 * Builds the fragment with all launch options stored as arguments, so they are restored with
	 * the fragment; onCreateView reads them back.
	 */
	public static TabletNavigationFragment newInstance(int categoryId, boolean showPromos, boolean showFavorites, boolean show360, boolean showSettings, String pointOfInterestId, 
			int positionInSearchList, int keywordId, String message) {
		
		TabletNavigationFragment tabletNavigationFragment = new TabletNavigationFragment();
		// The capacity of nine matches the nine keys put below.
		Bundle bundle = new Bundle(9);
		bundle.putInt("categoryId", categoryId);
		bundle.putBoolean("showPromos", showPromos);
		bundle.putBoolean("showFavorites", showFavorites);
		bundle.putBoolean("show360", show360);
		bundle.putBoolean("showSettings", showSettings);
		bundle.putString("pointOfInterestId", pointOfInterestId);
		bundle.putInt("positionInSearchList", positionInSearchList);
		bundle.putInt("keywordId", keywordId);
		bundle.putString("message", message);
		
		tabletNavigationFragment.setArguments(bundle);
		
		return tabletNavigationFragment;
	}
	
	/**
	 * Kept here as well as passed to the superclass so onBackPressed can read it: once set, going
	 * back skips the history and leaves the screen.
	 */
	private boolean languageChanged;
	@Override
	public void setLanguageChanged(boolean languageChanged) {
		this.languageChanged = languageChanged;
		super.setLanguageChanged(languageChanged);
	} 
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks this screen to portrait, flipping with the sensor, as soon as the fragment is
		// created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mainLayout is the superclass field that changeTitleTextAnimated later searches for the
		// top bar.
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_navigation, container, false);
				
		Bundle bundle = getArguments();
		// Defaults used when no arguments were set; categoryId is reset on every view creation so
		// a recreated view starts from the arguments again.
		categoryId = 0;
		boolean showFavorites = false;
		boolean showSettings = false;
		boolean showPromos = false;
		boolean show360 = false;
		String pointOfInterestId = "";
		String message = "";
		if (bundle != null) {
			categoryId = bundle.getInt("categoryId", 0);
			showFavorites = bundle.getBoolean("showFavorites", false);
			showSettings = bundle.getBoolean("showSettings", false);
			showPromos = bundle.getBoolean("showPromos", false);
			show360 = bundle.getBoolean("show360", false);
			// getString can return null here, so both strings are checked for null before use
			// further down.
			pointOfInterestId = bundle.getString("pointOfInterestId");
			message = bundle.getString("message");
		}
								
		// The back history starts empty with each new view, so the first back press leaves the
		// screen unless a show method has pushed an entry.
		previousContentTypes = new ArrayList<ContentType>();
		
		ImageButton backButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonBack);
		titleTextView = (TextView) mainLayout.findViewById(R.id.textViewTopTitle);
		iconButton = (ImageButton) mainLayout.findViewById(R.id.imageButtonTopIcon);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The title font is loaded from the app assets each time the view is created.
		titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf"));
		
		// The flags are checked in a fixed order: favorites, then settings, promos and 360 photos;
		// if none is set, a category or the agenda is shown. For example, showFavorites and
		// showPromos both true opens favorites only.
		if (showFavorites) {
			favoritesFragment = TabletFavoritesFragment.newInstance();
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();   
			fragmentTransaction.add(R.id.frameLayoutContent, favoritesFragment);
			fragmentTransaction.commit();
			// Runs the add at once so the child fragment is attached before onResume calls
			// startVisitTime on it.
			fragmentManager.executePendingTransactions();
			
			currentContentType = ContentType.FAVORITES;
			titleTextView.setText(getResources().getString(R.string.favorites));
		}
		else if (showSettings) {
			showSettingsOnStart();
			titleTextView.setText(getResources().getString(R.string.settings));
		}
		else if (showPromos) {
			promosFragment = TabletPromosFragment.newInstance();
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();   
			fragmentTransaction.add(R.id.frameLayoutContent, promosFragment);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
			
			currentContentType = ContentType.PROMOS;
			titleTextView.setText(getResources().getString(R.string.promos));
		}
		else if (show360) {
			photos360Fragment = TabletPhotos360Fragment.newInstance();
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.frameLayoutContent, photos360Fragment);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
			
			currentContentType = ContentType.PHOTOS_360;
			titleTextView.setText(getResources().getString(R.string.photos_360));
		}
		else {
			// A point of interest overrides the category argument: its own category is looked up
			// and that category's parent becomes categoryId, so the screen opens one level above
			// the point's category.
			if (pointOfInterestId != null && pointOfInterestId.length() > 0) {
				Category pointOfInterestCategory = CityContentManager.getCategoryById("" + CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()).getCategoryId(), getActivity());
				categoryId = pointOfInterestCategory.getParentId();
			}
			else
				pointOfInterestId = "";
			
			// An optional message is shown in a dialog whose single Close button cancels it; the
			// content below loads regardless.
			if (message != null && message.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		    	builder.setMessage(message);
		    	builder.setNeutralButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		        	}
		    	});
		    	builder.show();
			}
			
			// The category is shown only if it has child categories, points of interest or routes.
			// For example, a categoryId with none of the three falls through to the agenda.
			if (CityContentManager.getCategoriesByParentId(String.valueOf(categoryId), getActivity()).size() > 0 ||
					CityContentManager.getPointsOfInterestByCategoryId(String.valueOf(categoryId), getActivity()).size() > 0 ||
					CityContentManager.getRoutesByCategoryId(String.valueOf(categoryId), getActivity()).size() > 0) {
				showCategoryOnStart(pointOfInterestId);
				titleTextView.setText(CityContentManager.getCategoryNameById("" + categoryId, getActivity()).toUpperCase());
			}
			else {
				// An empty category opens the agenda, which also sets the title icon to the filter
				// button.
				showAgenda();
			}
		}
		
		return mainLayout; 
	}
	
	@Override
	public void onPause() {		
		// Visit timing for the current content stops before anything else in pause.
		finishVisitTime();
		
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
		// Pending actions are sent only when a user id is saved; -1 stands for no user.
		int userId = sharedPreferences.getInt("userId", -1);
		if (userId != -1) {
			try {
				ActionSender actionSender = new ActionSender(getActivity());
				actionSender.sendPendingActions(userId);
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restarts visit timing for whichever child is showing; settings has no branch, so no
		// timer starts for it.
		if (currentContentType == ContentType.CATEGORY) {
			categoryFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.AGENDA) {
			agendaFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.PROMOS) {
			promosFragment.startVisitTime();
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			photos360Fragment.startVisitTime();
		}
	}
	
	@Override
	public void onBackPressed() {
		// After a language change the history is dropped, so the next step hands the back press to
		// the activity.
		if (languageChanged) {
			previousContentTypes.clear();
		}
		
		// With no history, back leaves this screen through the activity.
		if (previousContentTypes.size() == 0) {
			getActivity().onBackPressed();
		}
		else {
			// Pops the most recent entry; the list works as a stack whose top is its last element.
			ContentType previousContentType = previousContentTypes.remove(previousContentTypes.size()-1);
			
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  
			// These animations make the restored screen slide in from the left, the reverse of the
			// show methods.
			fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_left_ios7, R.anim.push_out_to_right_ios7);
			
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
			
			// The previous child was only hidden when it was covered, so showing it restores it
			// with its state.
			fragmentTransaction.show(getContentTypeFragment(previousContentType));
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
			
			// The title slides to the right for back navigation; a category takes its name from
			// the current categoryId.
			if (previousContentType == ContentType.CATEGORY) {
				changeTitleTextAnimated(CityContentManager.getCategoryNameById(String.valueOf(categoryId), getActivity()).toUpperCase(), true);
			}
			else if (previousContentType == ContentType.FAVORITES) {
				changeTitleTextAnimated(getResources().getString(R.string.favorites), true);
			}
			else if (previousContentType == ContentType.SETTINGS) {
				changeTitleTextAnimated(getResources().getString(R.string.settings), true);
			}
			else if (previousContentType == ContentType.AGENDA) {
				// The agenda supplies its own title instead of a fixed string.
				changeTitleTextAnimated(agendaFragment.getTitle(), true);
			}
			else if (previousContentType == ContentType.PROMOS) {
				changeTitleTextAnimated(getResources().getString(R.string.promos), true);
			}
			else if (previousContentType == ContentType.PHOTOS_360) {
				changeTitleTextAnimated(getResources().getString(R.string.photos_360), true);
			}
			
			// Updated last, after the hide above has used the old value.
			currentContentType = previousContentType;
		}
	}
	
	protected Fragment getContentTypeFragment(ContentType contentType) {
		// Maps a content type to its child fragment field; the result is null when that field was
		// never set.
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
	
	@Override
	public void showFavorites() {
		// Already shown: nothing to do, as on the phone
		if (currentContentType == ContentType.FAVORITES) {
			return;
		}
		// A new favorites fragment is made each time, replacing any earlier one in the field.
		favoritesFragment = TabletFavoritesFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  
		// New screens slide in from the right while the covered one slides out to the left.
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, favoritesFragment);
		// The covered fragment is hidden, not removed, so back can show it again.
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
		// The covered type is pushed before currentContentType changes, so onBackPressed can
		// return to it.
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.FAVORITES;
		
		changeTitleTextAnimated(getResources().getString(R.string.favorites), false);
	}
	
	@Override
	protected void showSettingsOnStart() {
		// Used at start-up: it adds settings without animation or history and leaves the title to
		// the caller.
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
		// Already shown: nothing to do, as on the phone
		if (currentContentType == ContentType.SETTINGS) {
			return;
		}
		settingsFragment = SettingsFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, settingsFragment);
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.SETTINGS;
		
		changeTitleTextAnimated(getResources().getString(R.string.settings), false);
	}
	
	@Override
	protected void showAgenda() {
		// Adds the agenda without animation or history entry; it is used when the start category
		// is empty.
		agendaFragment = TabletAgendaFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();   
		fragmentTransaction.add(R.id.frameLayoutContent, agendaFragment);
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
		currentContentType = ContentType.AGENDA;
		// Switches the top icon to the agenda filter button now that the agenda is current.
		changeIconButton();
	}

	@Override
	public void showPromos() {
		// Already shown: nothing to do, as on the phone
		if (currentContentType == ContentType.PROMOS) {
			return;
		}
		promosFragment = TabletPromosFragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, promosFragment);
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.PROMOS;
		
		changeTitleTextAnimated(getResources().getString(R.string.promos), false);
	}
	
	/**
	 * Forwards to the agenda fragment, so it needs the agenda to have been created.
	 */
	public void showEventPointOfInterest(String pointOfInterestId) {
		agendaFragment.showPointOfInterest(pointOfInterestId);
	}
	
	@Override
	public void showPhotos360() {
		// Already shown: nothing to do, as on the phone
		if (currentContentType == ContentType.PHOTOS_360) {
			return;
		}
		// Same flow as showFavorites: add with a right-to-left slide, hide the current child, then
		// push it onto the history.
		photos360Fragment = TabletPhotos360Fragment.newInstance();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  
		fragmentTransaction.setCustomAnimations(R.anim.pull_in_from_right_ios7, R.anim.push_out_to_left_ios7);
		fragmentTransaction.add(R.id.frameLayoutContent, photos360Fragment);
		fragmentTransaction.hide(getContentTypeFragment(currentContentType));
		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
		
		previousContentTypes.add(currentContentType);
		currentContentType = ContentType.PHOTOS_360;
		
		changeTitleTextAnimated(getResources().getString(R.string.photos_360), false);
	}
	
	// Drops history entries until the target type is on top, then goes back to it
	private void returnToContentType(ContentType contentType) {
		ContentType currentContentType = previousContentTypes.get(previousContentTypes.size()-1);
		while (currentContentType != contentType) {
			previousContentTypes.remove(previousContentTypes.size()-1);
			currentContentType = previousContentTypes.get(previousContentTypes.size()-1);
		}
		onBackPressed();
	}
	
	@Override
	public void changeIconButton() {
		Drawable iconImage;
		// Only the agenda gets an icon; its click toggles the agenda categories. Any other type
		// clears both image and click listener.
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
		
		// Fades the icon out over 175 ms; the new image is set only when the fade ends, so the
		// swap is hidden.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(175);
		alphaAnimation.setInterpolator(new LinearInterpolator()); 
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}			
			@Override
			public void onAnimationEnd(Animation animation) {
				iconButton.setImageDrawable(iconImage);
				
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(175);
				// fillAfter keeps the icon at full opacity when the fade-in finishes.
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setInterpolator(new LinearInterpolator());
				
				iconButton.startAnimation(alphaAnimation);
			}            
		});
		
		iconButton.startAnimation(alphaAnimation);
	}
	
	@Override
	public void changeTitleTextAnimated(final String name, final boolean toRight) {
		RelativeLayout relativeLayoutTopBar = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutTopBar);
		// The slide distance is half the top bar width, measured at call time; if the bar has not
		// been laid out yet, the width is 0 and the title only fades.
		final int width = relativeLayoutTopBar.getWidth();
		
		// The set shares a linear interpolator; the fade-out takes 150 ms and the slide 175 ms,
		// both starting together.
		AnimationSet animationSet = new AnimationSet(true); 
		animationSet.setInterpolator(new LinearInterpolator());
		
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(150);
        
        TranslateAnimation translateAnimation;
        // For example, with an 800 px bar, going back (toRight) slides the old title 400 px right;
        // going forward slides it 400 px left.
        if (toRight)
        	translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, width/2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        else
        	translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -width/2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        translateAnimation.setDuration(175);
        
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        
        animationSet.setAnimationListener(new Animation.AnimationListener() {	
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The text changes only after the old title has left, then the new title enters
				// from the opposite side.
				titleTextView.setText(name);
				
				AnimationSet animationSet = new AnimationSet(true); 
				animationSet.setInterpolator(new LinearInterpolator());
				animationSet.setAnimationListener(new Animation.AnimationListener() {	
					@Override
					public void onAnimationStart(Animation animation) {}					
					@Override
					public void onAnimationEnd(Animation animation) {}					
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
		        
		        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		        alphaAnimation.setDuration(150);
		        // The 25 ms offset makes the fade-in run from 25 to 175 ms, so it ends with the
		        // 175 ms slide.
		        alphaAnimation.setStartOffset(25);
		        
		        TranslateAnimation translateAnimation;
		        // Going back, the new title enters from the left; with an 800 px bar it moves from
		        // -400 to 0 px, the mirror of the exit.
		        if (toRight) {
		        	translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, -width/2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
		        }
		        else {
		        	translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, width/2, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
		        }
		        translateAnimation.setDuration(175);
		      
		        animationSet.addAnimation(alphaAnimation);
		        animationSet.addAnimation(translateAnimation);
		        
		        titleTextView.startAnimation(animationSet);
			}
        });
		
		titleTextView.startAnimation(animationSet);
	}
		
	@Override
	public void changeTitleText(String name) {
		// Sets the title at once with no animation.
		titleTextView.setText(name);
	}
	
	public void hideViewPager() {
		// The methods below forward map and gallery events to the child for currentContentType;
		// settings has no branch, so the event is dropped while it is current.
		if (currentContentType == ContentType.CATEGORY) {
			categoryFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.AGENDA) {
			agendaFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.PROMOS) {
			promosFragment.hideViewPager();
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			photos360Fragment.hideViewPager();
		}
	}
	
	public void centerPointOfInterest(int position) {
		if (currentContentType == ContentType.CATEGORY) {
			categoryFragment.centerPointOfInterest(position);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.centerPointOfInterest(position);
		}
		else if (currentContentType == ContentType.AGENDA) {
			// The agenda uses event methods in place of the point-of-interest ones.
			agendaFragment.centerEvent(position);
		}
		else if (currentContentType == ContentType.PROMOS) {
			promosFragment.centerPointOfInterest(position);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			photos360Fragment.centerPointOfInterest(position);
		}
	}
	
	public void showPointOfInterest(int position) {
		if (currentContentType == ContentType.CATEGORY) {
			categoryFragment.showPointOfInterest(position);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.showPointOfInterest(position);
		}
		else if (currentContentType == ContentType.AGENDA) {
			agendaFragment.showEvent(position);
		}
		else if (currentContentType == ContentType.PROMOS) {
			promosFragment.showPointOfInterest(position);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			photos360Fragment.showPointOfInterest(position);
		}
	}
	
	public void clickPointOfInterestIndexMapMarker(int position) {
		if (currentContentType == ContentType.CATEGORY) {
			categoryFragment.clickPointOfInterestIndexMapMarker(position);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.clickPointOfInterestIndexMapMarker(position);
		}
		else if (currentContentType == ContentType.AGENDA) {
			agendaFragment.clickPointOfInterestIndexMapMarker(position);
		}
		else if (currentContentType == ContentType.PROMOS) {
			promosFragment.clickPointOfInterestIndexMapMarker(position);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			photos360Fragment.clickPointOfInterestIndexMapMarker(position);
		}
	}
	
	public void clickPointOfInterestMapMarker(int pointOfInterestId) {
		if (currentContentType == ContentType.CATEGORY) {
			categoryFragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
		else if (currentContentType == ContentType.AGENDA) {
			// The agenda takes ids as strings, so the int id is converted here.
			agendaFragment.clickPointOfInterestMapMarker(String.valueOf(pointOfInterestId));
		}
		else if (currentContentType == ContentType.PROMOS) {
			promosFragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			photos360Fragment.clickPointOfInterestMapMarker(pointOfInterestId);
		}
	}
	
	/**
	 * This string overload always goes to the agenda, whatever is current.
	 */
	public void clickPointOfInterestMapMarker(String pointOfInterestId) {
		agendaFragment.clickPointOfInterestMapMarker(pointOfInterestId);
	}
	
	public void removeFavorite(int pointOfInterestId) {
		// The category fragment is updated only when it sits in the history.
		if (previousContentTypes.contains(ContentType.CATEGORY)) {
			categoryFragment.removeFavorite(pointOfInterestId);
		}
		
		// The favorites fragment is updated whether it is current or buried in history, the agenda
		// too; promos and 360 photos only from history, as the category.
		if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.removeFavorite(pointOfInterestId);
		}
		else
		{
			if (previousContentTypes.contains(ContentType.FAVORITES)) {
				favoritesFragment.removeFavorite(pointOfInterestId);
			}
		}
		
		if (currentContentType == ContentType.AGENDA || previousContentTypes.contains(ContentType.AGENDA)) {
			agendaFragment.removeFavorite(pointOfInterestId);
		}
		
		if (previousContentTypes.contains(ContentType.PROMOS)) {
			promosFragment.removeFavorite(pointOfInterestId);
		}
		
		if (previousContentTypes.contains(ContentType.PHOTOS_360)) {
			photos360Fragment.removeFavorite(pointOfInterestId);
		}
	}
	
	@Override
	public void loadAgendaCategories(String data) {
		// The three agenda loaders pass raw data on to agendaFragment and need it to exist.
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
	
	public void updateGallery(int position, int pointOfInterestId) {
		// The agenda has no branch here, so gallery updates are dropped while it is current.
		if (currentContentType == ContentType.CATEGORY) {
			categoryFragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
		else if (currentContentType == ContentType.FAVORITES) {
			favoritesFragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
		else if (currentContentType == ContentType.PROMOS) {
			promosFragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
		else if (currentContentType == ContentType.PHOTOS_360) {
			photos360Fragment.setViewPagerCurrentPosition(position, pointOfInterestId);
		}
	}
	
	/**
	 * Removes every child fragment that was created, in one transaction.
	 */
	public void cleanFragments() {
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (categoryFragment != null)
			fragmentTransaction.remove(categoryFragment);
		if (favoritesFragment != null)
			fragmentTransaction.remove(favoritesFragment);
		if (settingsFragment != null)
			fragmentTransaction.remove(settingsFragment);
		if (agendaFragment != null)
			fragmentTransaction.remove(agendaFragment);
		if (promosFragment != null)
			fragmentTransaction.remove(promosFragment);
		if (photos360Fragment != null)
			fragmentTransaction.remove(photos360Fragment);
		fragmentTransaction.commit();
		// Runs the removal at once instead of waiting for the next frame.
		fragmentManager.executePendingTransactions();
	}
}
