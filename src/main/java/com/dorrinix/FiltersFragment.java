/*
 * Shows a scrollable column of tappable filter rows: an "All" row first, then one row per category
 * in list order, then a favourites row last. The selection lives in one list of id strings, where
 * the favourites row is stored as "-1" beside the category ids. White text marks a selected row
 * and the title_row colour an unselected one. newInstance packs the categories and the starting
 * selection into the arguments, onCreate reads them back, and onCreateView builds the rows and
 * their click handlers. setSelectedCategoriesIds and refreshViews later repaint the rows from a
 * new selection, and each handler toggles a navigation icon button only when the selection changes
 * between empty and non-empty.
 */
package com.dorrinix;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrinix.data.Category;

import java.util.ArrayList;

public class FiltersFragment extends Fragment {

	/**
	 * Holds the rows by position: child 0 is "All", child i+1 is categories.get(i), and the last
	 * child is favourites. The click handlers and refreshViews look rows up by these indices.
	 */
	private LinearLayout contentLayout;
	private ArrayList<Category> categories;
	/**
	 * Selected category ids as strings, plus "-1" while favourites is selected. The click handlers
	 * edit it in place and getSelectedCategoriesIds hands it out as is.
	 */
	private ArrayList<String> selectedCategoriesIds;
	
	/**
	 * Packs both lists into a two-entry arguments Bundle so that onCreate can read them back under
	 * the same keys.
	 */
	public static FiltersFragment newInstance(ArrayList<Category> categories, ArrayList<String> selectedCategoriesIds)
	{
		FiltersFragment filtersFragment = new FiltersFragment();

		Bundle arguments = new Bundle(2);
		arguments.putSerializable("categories", categories);
		arguments.putStringArrayList("selectedCategoriesIds", selectedCategoriesIds);
		filtersFragment.setArguments(arguments);
		
		return filtersFragment;
	}
	
	/**
	 * Copies the given ids into the existing list rather than replacing it, so a list already
	 * obtained from getSelectedCategoriesIds sees the change. refreshViews needs contentLayout, so
	 * this can only be called after onCreateView has run.
	 */
	public void setSelectedCategoriesIds(ArrayList<String> selectedCategoriesIds)
	{
		this.selectedCategoriesIds.clear();
		for (String selectedCategoryId : selectedCategoriesIds)
			this.selectedCategoriesIds.add(selectedCategoryId);
		
		refreshViews();
	}
	
	/**
	 * Returns the live list, not a copy, so later taps keep changing what the caller holds.
	 */
	public ArrayList<String> getSelectedCategoriesIds()
	{
		return selectedCategoriesIds;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{				
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		categories = (ArrayList<Category>) arguments.getSerializable("categories");
		
		// The selection is cloned as a shallow ArrayList copy, so taps edit this fragment's own
		// list and not the one stored in the arguments.
		ArrayList<String> localSelectedCategoriesIds = arguments.getStringArrayList("selectedCategoriesIds");
		if (localSelectedCategoriesIds != null)
			selectedCategoriesIds = (ArrayList<String>) localSelectedCategoriesIds.clone();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView scrollView = (ScrollView)inflater.inflate(R.layout.scrollview_no_scrollbars, container, false);
		
		if (scrollView != null)
		{
			scrollView.setBackgroundColor(getResources().getColor(R.color.background_color));
			
			contentLayout = new LinearLayout(getActivity());
			LayoutParams contentLayoutParameters = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			contentLayout.setLayoutParams(contentLayoutParameters);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			// Top padding is one top_bar_height. Bottom padding is 8dp converted to pixels with
			// the screen density, for example 16 px at density 2.
			contentLayout.setPadding(0, (int)getResources().getDimension(R.dimen.top_bar_height), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
			scrollView.addView(contentLayout);

			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
			// Every row, including "All" and favourites, gets this same fixed height.
			int textViewsHeight = (int)getResources().getDimension(R.dimen.top_bar_height);

			TextView allTextView = new TextView(getActivity());
			LayoutParams allTextViewParameters = new LayoutParams(LayoutParams.MATCH_PARENT, textViewsHeight);
			allTextView.setLayoutParams(allTextViewParameters);
			allTextView.setGravity(Gravity.CENTER);
			allTextView.setText(getResources().getString(R.string.all));
			// "All" is white only when the number of selected category ids equals the number of categories.
			if (categories.size() == selectedCategoriesCount())
				allTextView.setTextColor(0xFFFFFFFF);
			else allTextView.setTextColor(getResources().getColor(R.color.title_row));
			allTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			allTextView.setTypeface(typeface);
			allTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view)
				{
					// Records whether the selection was empty before this tap, so the icon button
					// is toggled only on a change between empty and non-empty. The other two
					// handlers use the same pattern.
					boolean enablingPending = false;
					if (selectedCategoriesIds.size() == 0)
						enablingPending = true;
					
					int newColor = 0xFFFFFFFF;
					// A tap on "All" when every category is selected clears the categories; any other
					// tap selects every category. The favourites selection is kept.
					if (categories.size() == selectedCategoriesCount())
						newColor = getResources().getColor(R.color.title_row);
					
					// Favourites survives the reset because "-1" is re-added right after the
					// clear.
					boolean favSelected = selectedCategoriesIds.contains("-1");
					selectedCategoriesIds.clear();
					if (favSelected)
						selectedCategoriesIds.add("-1");

					// Walks rows 0 to n and leaves the last (favourites) row alone; row i > 0 maps
					// to categories.get(i - 1). For example, with 3 categories there are 5
					// children, so i runs from 0 to 3, and when selecting, the ids of categories
					// 0, 1 and 2 are added.
					for (int i = 0; i < contentLayout.getChildCount() - 1; i++)
					{
						if (newColor == 0xFFFFFFFF && i > 0)
							selectedCategoriesIds.add(String.valueOf(categories.get(i - 1).getId()));
						
						TextView textView = (TextView)contentLayout.getChildAt(i);
						if (textView != null)
							textView.setTextColor(newColor);
					}											

					// Disables the icon button when this tap emptied a non-empty selection, and
					// enables it when the tap filled an empty one. Otherwise the button is left as
					// it was.
					if (selectedCategoriesIds.size() == 0)
					{
						if (!enablingPending)
							((MainActivity)getActivity()).navigationFragment.setIconButtonEnabledAnimated(false);
					}
					else if (enablingPending)
						((MainActivity)getActivity()).navigationFragment.setIconButtonEnabledAnimated(true);
				}
			});
			contentLayout.addView(allTextView);
			
			for (Category category : categories)
			{
				TextView categoryTextView = new TextView(getActivity());
				LayoutParams categoryTextViewParameters = new LayoutParams(LayoutParams.MATCH_PARENT, textViewsHeight);
				categoryTextView.setLayoutParams(categoryTextViewParameters);
				categoryTextView.setGravity(Gravity.CENTER);
				categoryTextView.setText(category.getName());
				if (selectedCategoriesIds.contains(String.valueOf(category.getId())))
					categoryTextView.setTextColor(0xFFFFFFFF);
				else categoryTextView.setTextColor(getResources().getColor(R.color.title_row));
				categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				categoryTextView.setTypeface(typeface);
				categoryTextView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view)
					{
						boolean enablingPending = false;
						if (selectedCategoriesIds.size() == 0)
							enablingPending = true;
						
						// The row's own position gives its category: child 1 is categories.get(0),
						// so a tap on child 3 picks categories.get(2).
						Category category = categories.get(contentLayout.indexOfChild(view) - 1);
						String categoryId = String.valueOf(category.getId());
						if (selectedCategoriesIds.contains(categoryId))
						{
							// Checked before the removal, so that if every category was selected,
							// "All" loses its white colour once one category is removed.
							if (categories.size() == selectedCategoriesCount())
							{
								TextView allTextView = (TextView)contentLayout.getChildAt(0);
								if (allTextView != null)
									allTextView.setTextColor(getResources().getColor(R.color.title_row));
							}							
							selectedCategoriesIds.remove(categoryId);
								
							((TextView)view).setTextColor(getResources().getColor(R.color.title_row));
						}
						else
						{
							selectedCategoriesIds.add(categoryId);
							((TextView)view).setTextColor(0xFFFFFFFF);
								
							// Checked after the addition, so "All" turns white when this tap
							// completes the set of categories.
							if (categories.size() == selectedCategoriesCount())
							{
								TextView allTextView = (TextView)contentLayout.getChildAt(0);
								if (allTextView != null)
									allTextView.setTextColor(0xFFFFFFFF);
							}
						}
						
						if (selectedCategoriesIds.size() == 0)
						{
							if (!enablingPending)
								((MainActivity)getActivity()).navigationFragment.setIconButtonEnabledAnimated(false);
						}
						else if (enablingPending)
							((MainActivity)getActivity()).navigationFragment.setIconButtonEnabledAnimated(true);
					}
				});
				contentLayout.addView(categoryTextView);
			}
			
			TextView favTextView = new TextView(getActivity());
			LayoutParams favTextViewParameters = new LayoutParams(LayoutParams.MATCH_PARENT, textViewsHeight);
			favTextView.setLayoutParams(favTextViewParameters);
			favTextView.setGravity(Gravity.CENTER);
			favTextView.setText(getResources().getString(R.string.only_favs));
			if (selectedCategoriesIds.contains("-1"))
				favTextView.setTextColor(0xFFFFFFFF);
			else favTextView.setTextColor(getResources().getColor(R.color.title_row));
			favTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			favTextView.setTypeface(typeface);
			favTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view)
				{
					boolean enablingPending = false;
					if (selectedCategoriesIds.size() == 0)
						enablingPending = true;
						
					// Adding or removing "-1" leaves selectedCategoriesCount unchanged, so the
					// category rows are not recoloured here.
					if (selectedCategoriesIds.contains("-1"))
					{
						if (categories.size() == selectedCategoriesCount())
						{
							TextView allTextView = (TextView)contentLayout.getChildAt(0);
							if (allTextView != null)
								allTextView.setTextColor(0xFFFFFFFF);
						}						
						selectedCategoriesIds.remove("-1");
							
						((TextView)view).setTextColor(getResources().getColor(R.color.title_row));
					}
					else
					{
						selectedCategoriesIds.add("-1");
						((TextView)view).setTextColor(0xFFFFFFFF);
							
						if (categories.size() == selectedCategoriesIds.size())
						{
							TextView allTextView = (TextView)contentLayout.getChildAt(0);
							if (allTextView != null)
								allTextView.setTextColor(getResources().getColor(R.color.title_row));
						}
					}
					
					if (selectedCategoriesIds.size() == 0)
					{
						if (!enablingPending)
							((MainActivity)getActivity()).navigationFragment.setIconButtonEnabledAnimated(false);
					}
					else if (enablingPending)
						((MainActivity)getActivity()).navigationFragment.setIconButtonEnabledAnimated(true);
				}
			});
			contentLayout.addView(favTextView);
		}
		
		return scrollView;
	}
	
	/**
	 * Counts selected categories only, dropping the favourites marker. For example, {"4", "7",
	 * "-1"} gives 3 - 1 = 2, which the "All" checks compare with categories.size().
	 */
	private int selectedCategoriesCount()
	{
		int count = selectedCategoriesIds.size();
		if (selectedCategoriesIds.contains("-1"))
			count--;
		return count;
	}
	
	/**
	 * Recolours "All" and each category row from the current selection, using the same index
	 * mapping as the click handlers. The favourites row is not recoloured here.
	 */
	private void refreshViews()
	{
		TextView allTextView = (TextView)contentLayout.getChildAt(0);
		if (allTextView != null)
		{
			if (selectedCategoriesCount() == categories.size())
				allTextView.setTextColor(0xFFFFFFFF);
			else allTextView.setTextColor(getResources().getColor(R.color.title_row));	
		}
				
		for (int i = 0 ; i < categories.size() ; i++)
		{
			TextView categoryTextView = (TextView)contentLayout.getChildAt(i + 1);
			if (categoryTextView != null)
			{
				if (selectedCategoriesIds.contains(String.valueOf(categories.get(i).getId())))
					categoryTextView.setTextColor(0xFFFFFFFF);
				else categoryTextView.setTextColor(getResources().getColor(R.color.title_row));								
			}
		}
	}
}
