/*
 * Shows a swipeable pager of point-of-interest detail pages for one category, route, favorites
 * list or 360-photo set, and keeps the navigation bar in step with the page shown. onCreate builds
 * and orders the point list from CityContentManager and sizes a matching array of page fragments.
 * onCreateView then attaches the inner adapter, which creates pages on demand, stores them in that
 * array and follows page changes through the shared currentIndex. The public methods forward
 * commands to the page at currentIndex, so they only take effect once the adapter has created that
 * page.
 */
package com.dorrinix;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.data.Route;
import com.dorrinix.database.CityContentManager;
import com.dorrinix.util.views.PointsOfInterestViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PointsOfInterestViewerFragment extends Fragment
{
	/**
	 * Sentinel compared against a category's parent id to select the favorites list; under the
	 * 360-photo parent it is also used as a category id meaning every point with 360 photos.
	 */
	public static final int FAVORITES_ID = -1;
	/**
	 * Sentinel parent id that selects points having 360 photos.
	 */
	public static final int PHOTOS_360_ID = -2;
	
	private PointsOfInterestViewPager viewPager;
	
	/**
	 * Points in display order after sorting, highlighting and truncation; pager positions index
	 * straight into it.
	 */
	private ArrayList<PointOfInterest> pointsOfInterest;
	
	private Category category;
	
	/**
	 * Position of the page on screen; only onCreateView and onPageSelected change it, so it is 0
	 * until the view is created.
	 */
	private int currentIndex;
	
	/**
	 * One slot per point, filled by the adapter's getItem; a slot stays null until its page has
	 * been created.
	 */
	private PointOfInterestFragment[] pointOfInterestFragments;
	
	/**
	 * A pointsLimit of zero or less keeps every point, since onCreate only truncates when the
	 * limit is positive.
	 */
	public static PointsOfInterestViewerFragment newInstance(Category category, int currentIndex, int pointsLimit)
	{
		PointsOfInterestViewerFragment fragment = new PointsOfInterestViewerFragment();
		Bundle args = fragment.getArguments();
		
		if (args == null)
		{
			args = new Bundle(3);
		}
		
		args.putSerializable("category", category);
		args.putInt("currentIndex", currentIndex);
		args.putInt("limit", pointsLimit);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public PointOfInterest getCurrentPointOfInterest()
	{
		return pointsOfInterest.get(currentIndex);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ArrayList<String> pointsOfInterestIds;
		int limit = -1;
		
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			category = (Category) bundle.getSerializable("category");
			limit = bundle.getInt("limit");
		}
		
		if (category != null)
		{
			// Favorites are looked up by id, and this list is always sorted by distance, whatever
			// the category's points order is.
			if (category.getParentId() == FAVORITES_ID)
			{
				pointsOfInterestIds = CityContentManager.getFavoritesPointsOfInterestIds(getActivity());
				
				pointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterestIds.size());
				for (String pointOfInterestId : pointsOfInterestIds)
				{
					pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()));
				}
				
				pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
			}
			else if (category.getParentId() == PHOTOS_360_ID)
			{
				// Here FAVORITES_ID is a category id rather than a parent id, and it selects all
				// 360-photo points, sorted by distance.
				if (category.getId() == FAVORITES_ID)
				{
					pointsOfInterest = CityContentManager.getPointsOfInterestWith360Photos(getActivity());
					pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
				}
				else
				{
					pointsOfInterest = CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(category.getId()), getActivity());
					
					ArrayList<Category> subcategories = CityContentManager.getCategoriesByParentId(String.valueOf(category.getId()), getActivity());
					
					// Only direct subcategories are added; their points are appended after the
					// category's own points before sorting.
					for (Category subcategory : subcategories)
					{
						pointsOfInterest.addAll(CityContentManager.getPointsOfInterestWith360PhotosByCategoryId(String.valueOf(subcategory.getId()), getActivity()));
					}
					
					// Points order 0 sorts by distance, 1 alphabetically, 2 by position; any other
					// value keeps the order the points were gathered in.
					if (category.getPointsOrder() == 0)
					{
						pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
					}
					else if (category.getPointsOrder() == 1)
					{
						pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestAlphabetically(pointsOfInterest);
					}
					else if (category.getPointsOrder() == 2)
					{
						pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByPosition(pointsOfInterest);
					}
				}
			}
			else
			{
				// A route supplies its own list of point ids; any other category merges its own
				// points with those of its direct subcategories.
				if (category instanceof Route)
				{
					pointsOfInterestIds = CityContentManager.getRoutePointsOfInterestIds(String.valueOf(category.getId()), getActivity());
				}
				else
				{
					pointsOfInterestIds = CityContentManager.getPointsOfInterestIdsByCategoryId(String.valueOf(category.getId()), getActivity());
					
					ArrayList<String> subcategoriesIds = CityContentManager.getCategoriesIdsByParentId(String.valueOf(category.getId()), getActivity());
					
					for (String subcategoryId : subcategoriesIds)
					{
						pointsOfInterestIds.addAll(CityContentManager.getPointsOfInterestIdsByCategoryId(subcategoryId, getActivity()));
					}
				}
				
				pointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterestIds.size());
				for (String pointOfInterestId : pointsOfInterestIds)
				{
					pointsOfInterest.add(CityContentManager.getPointOfInterestById(pointOfInterestId, getActivity()));
				}
				
				if (category.getPointsOrder() == 0)
				{
					pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByDistance(pointsOfInterest);
				}
				else if (category.getPointsOrder() == 1)
				{
					pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestAlphabetically(pointsOfInterest);
				}
				else if (category.getPointsOrder() == 2)
				{
					pointsOfInterest = ((ContentActivity) getActivity()).orderPointsOfInterestByPosition(pointsOfInterest);
				}
				
				// Walking the comma-separated ids from last to first and moving each match to
				// index 0 leaves them at the front in the listed order: for "7,3", point 3 goes
				// first, then 7 goes in front of it, giving [7, 3, ...]. Ids that match no point
				// are skipped.
				if (category.getHighlighted().length() > 0)
				{
					String[] highlightedIds = category.getHighlighted().split(",");
					
					for (int i=highlightedIds.length-1 ; i>=0 ; i--)
					{
						for (PointOfInterest pointOfInterest : pointsOfInterest)
						{
							if (highlightedIds[i].equals(String.valueOf(pointOfInterest.getId())))
							{
								pointsOfInterest.remove(pointOfInterest);
								pointsOfInterest.add(0, pointOfInterest);
								
								// The break is required because the list was just changed during
								// the for-each loop; continuing it would fail on the modified
								// list.
								break;
							}
						}
					}
				}
			}
		}
		
		// Truncation comes after sorting and highlighting, so highlighted points survive whenever
		// the limit is at least their count.
		if (limit > 0)
		{
			while (pointsOfInterest.size() > limit)
			{
				pointsOfInterest.remove(pointsOfInterest.size() - 1);
			}
		}
		
		// Sized after truncation so array slots line up with pager positions.
		pointOfInterestFragments = new PointOfInterestFragment[pointsOfInterest.size()];
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		
		if (bundle != null)
		{
			// Taken from the arguments every time the view is built, so a re-created view opens
			// again on the starting point rather than the last one swiped to.
			currentIndex = bundle.getInt("currentIndex");
		}
		
		RelativeLayout mainLayout;
		
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_point_of_interest_viewer, container, false);
		
		if (mainLayout != null)
		{
			viewPager = (PointsOfInterestViewPager) mainLayout.findViewById(R.id.viewPagerPointsOfInterest);
			
			// With no points no adapter is attached, which leaves the pager empty and the title
			// unchanged.
			if (pointsOfInterest.size() > 0)
			{
				// The constructor attaches itself to the pager as adapter and page listener, so
				// the pager holds the only reference it needs.
				new PagerAdapter(viewPager, currentIndex);
				
				PointOfInterest pointOfInterest = pointsOfInterest.get(currentIndex);
				
				((MainActivity) getActivity()).navigationFragment.changeTitleTextAnimated(pointOfInterest.getName().toUpperCase(), false);
				((MainActivity) getActivity()).navigationFragment.changeIconButton();
			}
		}
		
		return mainLayout;
	}
	
	public void setViewPagerTouchOffset(float offset)
	{
		viewPager.setTouchOffset(offset);
	}
	
	public void addViewPagerTouchOffset(float offset)
	{
		viewPager.addTouchOffset(offset);
	}
	
	public void scrollListUp()
	{
		// Like the other forwarding methods without a guard, this expects the page at currentIndex
		// to have been created already.
		pointOfInterestFragments[currentIndex].scrollListUp();
	}
	
	public boolean isPlusPanelShown()
	{
		try
		{
			// The null check and the catch let callers ask before the current page exists; both
			// cases report false.
			if (pointOfInterestFragments[currentIndex] != null && pointOfInterestFragments[currentIndex].isPlusPanelShown())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void showPlusPanel()
	{
		pointOfInterestFragments[currentIndex].showPlusPanel();
	}
	
	public void hidePlusPanel()
	{
		pointOfInterestFragments[currentIndex].hidePlusPanel();
	}
	
	public void setGalleryCurrentItem(int item)
	{
		pointOfInterestFragments[currentIndex].setGalleryCurrentItem(item);
	}
	
	public void showGallery()
	{
		pointOfInterestFragments[currentIndex].showGallery();
	}
	
	public void toggleFavoritesButton(int pointOfInterestId)
	{
		// Finds the pager position of the given point id and forwards to the page there; a page
		// that is not created yet leaves only a printed stack trace.
		for (int i=0 ; i<pointsOfInterest.size() ; i++)
		{
			if (pointOfInterestId == pointsOfInterest.get(i).getId())
			{
				try
				{
					pointOfInterestFragments[i].toggleFavoritesButton(pointOfInterestId);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				break;
			}
		}
	}
	
	public void restoreTitle()
	{
		((MainActivity) getActivity()).navigationFragment.changeTitleTextAnimated(pointsOfInterest.get(currentIndex).getName().toUpperCase(), true);
	}
	
	public void startVisitTime()
	{
		pointOfInterestFragments[currentIndex].startVisitTime();
	}
	
	public void finishVisitTime()
	{
		try
		{
			pointOfInterestFragments[currentIndex].finishVisitTime();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves one page per point and also listens for page changes, so it keeps currentIndex, the
	 * visit timers and the navigation bar in step.
	 */
	private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
	{
		private final ViewPager mViewPager;
		
		public PagerAdapter(ViewPager pager, int currentIndex)
		{
			super(getChildFragmentManager());
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setCurrentItem(currentIndex);
		}
		
		@Override
		public int getCount()
		{
			return pointsOfInterest.size();
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// Passed to the page as the category id when this point is in the highlighted list,
			// otherwise -1.
			int highlighted = -1;
			
			if (category.getHighlighted().length() > 0)
			{
				ArrayList<String> highlightedIds = new ArrayList<String>();
				Collections.addAll(highlightedIds, category.getHighlighted().split(","));
				
				if (highlightedIds.contains(String.valueOf(pointsOfInterest.get(position).getId())))
				{
					highlighted = category.getId();
				}
			}
			
			PointOfInterestFragment fragment = PointOfInterestFragment.newInstance(pointsOfInterest.get(position).getId() + "", -1, -1, category.getId(), highlighted, false);
			
			// FragmentPagerAdapter calls getItem only for positions it has no stored fragment for,
			// so this is where the array slot gets filled.
			pointOfInterestFragments[position] = fragment;
			
			// The starting page gets no onPageSelected call, so its visit timer and touch offset
			// are set up here instead.
			if (position == currentIndex)
			{
				fragment.startVisitTime();
				
				ArrayList<String> imagesNames = CityContentManager.getImagesByPointOfInterestId(pointsOfInterest.get(position).getId() + "", getActivity());
				
				try
				{
					File file = getActivity().getFileStreamPath(imagesNames.get(0));
					
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					
					float displayWidth = getResources().getDisplayMetrics().widthPixels;
					// The first image is scaled to the screen width, so its height grows in the
					// same ratio; with a 1080 px screen and a 625x349 image this gives 1080 / 625
					// × 349 ≈ 603 px, plus the top bar height. A missing image goes to the catch,
					// and the offset is left as it was.
					float viewPagerHeight = (displayWidth / bitmap.getWidth()) * bitmap.getHeight();
					
					((MainActivity) getActivity()).navigationFragment.setPointsOfInterestViewerTouchOffset(getResources().getDimension(R.dimen.top_bar_height) + viewPagerHeight);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return fragment;
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			if (getActivity() instanceof MainActivity)
			{
				// The back and icon buttons are enabled only while the pager rests exactly on a
				// page, not during a swipe.
				boolean enabled = positionOffset == 0.0f ? true : false;
				
				((MainActivity) getActivity()).navigationFragment.setBackButtonEnabled(enabled);
				((MainActivity) getActivity()).navigationFragment.setIconButtonEnabled(enabled);
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			if (getActivity() instanceof MainActivity)
			{
				try
				{
					((MainActivity) getActivity()).navigationFragment.setPointsOfInterestViewerTouchOffset(pointOfInterestFragments[position].getViewPagerHeight()
							+ getResources().getDimension(R.dimen.top_bar_height));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					// This must run before currentIndex is updated below, so it ends the visit on
					// the page being left.
					pointOfInterestFragments[currentIndex].finishVisitTime();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					pointOfInterestFragments[position].startVisitTime();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				
				// Computed before currentIndex changes: going from 3 to 2 gives true, so the title
				// animates as a backward move.
				boolean isBack = currentIndex > position;
				
				PointOfInterest pointOfInterest = pointsOfInterest.get(position);
				
				((MainActivity) getActivity()).navigationFragment.changeTitleTextAnimated(pointOfInterest.getName().toUpperCase(), isBack);
				((MainActivity) getActivity()).navigationFragment.hideShownPlusPanel();
				
				currentIndex = position;
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {}
	}
}
