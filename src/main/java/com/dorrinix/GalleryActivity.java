/*
 * Full-screen image pager for one point of interest. onCreate reads the point id, the start page
 * and a backOnScreenChange flag from the intent extras, loads the image names through
 * CityContentManager and attaches PagerAdapter, which builds one GalleryImageFragment per image
 * and tracks the visible page. Back returns that page in a RESULT_OK intent under "position", but
 * only while the tracked orientation is portrait. With backOnScreenChange set, the activity
 * assumes it starts in landscape and closes as soon as a configuration change reports portrait.
 */
package com.dorrinix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dorrinix.database.CityContentManager;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Calendar;

public class GalleryActivity extends FragmentActivity {

	private String pointOfInterestId;
	private ArrayList<String> imagesNames;
	/**
	 * Index of the visible page. It is set from the "position" extra, updated by onPageSelected
	 * and returned on back.
	 */
	private int currentPosition;
	/**
	 * Orientation as this class last knew it, seeded from backOnScreenChange and updated in
	 * onConfigurationChanged. onBackPressed acts only while it is portrait.
	 */
	private int currentOrientation;
	private boolean backOnScreenChange;
	/**
	 * Stays zero until the first onResume records the time.
	 */
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery);
		overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in_place_holder);
		
		backOnScreenChange = false;
		
		pointOfInterestId = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			pointOfInterestId = extras.getString("pointOfInterestId");
			currentPosition = extras.getInt("position", 0);
			backOnScreenChange = extras.getBoolean("backOnScreenChange", false);
		}
		
		if (backOnScreenChange)
			currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
		else currentOrientation = Configuration.ORIENTATION_PORTRAIT;

		imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, GalleryActivity.this);

		ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		// The adapter is attached only when there is at least one image; with none, the pager
		// stays empty.
		if (imagesNames.size() > 0)
			new PagerAdapter(viewPager);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Exceptions from Tapjoy are printed and swallowed so the lifecycle call still completes.
		try
		{
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		// Close the gallery when it is resumed more than five hours after it was first shown
		if (startTime == 0)
			startTime = Calendar.getInstance().getTimeInMillis();
		else if (Calendar.getInstance().getTimeInMillis() - startTime > 5 * 60 * 60 * 1000)
			finish();
	}

	private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		private final ViewPager mViewPager;

		public PagerAdapter(ViewPager viewPager)
		{
			super(getSupportFragmentManager());
			mViewPager = viewPager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// Keeps every other page alive, so swiping never rebuilds a fragment. For example, 5
			// images give a limit of 4.
			mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);
			mViewPager.setSaveEnabled(true);
			mViewPager.setCurrentItem(currentPosition);
		}

		@Override
		public int getCount()
		{
			return imagesNames.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return GalleryImageFragment.newInstance(pointOfInterestId, imagesNames.get(position), position, !backOnScreenChange);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{}

		@Override
		public void onPageSelected(int position)
		{
			currentPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{}
	}

	@Override
	public void onBackPressed()
	{
		// In landscape the press is ignored, so back cannot leave the activity until it is in
		// portrait.
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Intent intent = new Intent();
			intent.putExtra("position", currentPosition);
			setResult(Activity.RESULT_OK, intent);
			super.onBackPressed();
			overridePendingTransition(R.anim.animation_fade_in_place_holder, R.anim.animation_fade_out);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        
        currentOrientation = newConfig.orientation;
        // Rotating to portrait with backOnScreenChange set runs onBackPressed, which now sees
        // portrait and returns the position.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	        if (backOnScreenChange)
	        	onBackPressed();
    }
}
