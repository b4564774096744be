/*
 * Lets the user pick a party size. A grid shows 50 cells numbered 1 to 50, and tapping a cell
 * passes that number to BookingActivity.selectDiners. The adapter computes the cell size from the
 * screen width once, in its constructor. onCreateView then uses the adapter's cell height to give
 * the grid a fixed height for 13 rows.
 */
package com.dorrinix.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrinix.R;

public class DinersFragment extends Fragment {

	/**
	 * This inner adapter calls the fragment's getResources() and getActivity(), so it must be
	 * created while the fragment is attached.
	 */
	private class GridViewAdapter extends BaseAdapter {
		
		private int cellWidth, cellHeight;
		
		public GridViewAdapter() {
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			
			int columnDpSpacing = 12;
			int columnSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnDpSpacing, metrics);
			
			// The width is split into four columns separated by 12dp spacing, and each cell has a
			// 1.6:1 shape. For example, 1080px at density 3 gives a spacing of 36px and a width of
			// (1080 − 36)/4 − 36 = 225px, so the height is 225/1.6 = 140px.
			cellWidth = (metrics.widthPixels - columnSpacing) / 4 - columnSpacing;
			cellHeight = (int)(cellWidth / 1.6);
		}
		
		public int getCellHeight() {
			return cellHeight;
		}
		
		@Override
		public int getCount() {
			// The count is fixed, so the grid always offers party sizes 1 to 50.
			return 50;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View cellView = convertView;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cellView = inflater.inflate(R.layout.cell_time, parent, false);
			}			
			
			if (cellView != null) {
				
				// The existing layout params are changed in place, so every reused cell is resized
				// to the computed size.
				ViewGroup.LayoutParams cellViewLayoutParams = cellView.getLayoutParams();
				if (cellViewLayoutParams != null) {
					cellViewLayoutParams.width = cellWidth;
					cellViewLayoutParams.height = cellHeight;
				}
				
				TextView textViewTime = (TextView)cellView.findViewById(R.id.textViewTime);
				Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
				textViewTime.setTypeface(typeface);
				// The label is position + 1, so position 0 shows 1.
				textViewTime.setText(String.valueOf(position + 1));
			}
			
			return cellView;
		}
	}
	
	public static DinersFragment newInstance() {

		return new DinersFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		LinearLayout mainLayout = (LinearLayout)inflater.inflate(R.layout.fragment_diners, container, false);
		
		if (mainLayout != null) {
			
			TextView textViewDiners = (TextView)mainLayout.findViewById(R.id.textViewDiners);
			
			GridView gridViewDiners = (GridView)mainLayout.findViewById(R.id.gridViewDiners);

			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
			textViewDiners.setTypeface(typeface);
		
			GridViewAdapter gridViewAdapter = new GridViewAdapter();
			
			gridViewDiners.setAdapter(gridViewAdapter);
			gridViewDiners.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Adding 1 converts the 0-based position into the diner count shown on the
					// tapped cell.
					view.setSelected(true);
					((BookingActivity)getActivity()).selectDiners(position + 1);
				}
			});
			
			int columnsDpHeight = 12;
			int columnsHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnsDpHeight, getResources().getDisplayMetrics());

			ViewGroup.LayoutParams dinersGridViewLayoutParams = gridViewDiners.getLayoutParams();
			if (dinersGridViewLayoutParams != null) {
				// 50 cells in four columns need 13 rows (50/4 rounded up). Each row is a cell
				// height plus 12dp of spacing, so at 140px cells and density 3 the grid is 13×(140
				// + 36) = 2288px tall.
				dinersGridViewLayoutParams.height = (gridViewAdapter.getCellHeight() * 13) + (columnsHeight * 13);
			}
		}
		
		return mainLayout;
	}	
}
