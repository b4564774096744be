/*
 * Shows the entry screen for a three-character validation key and checks the key against the code
 * held by BookingActivity. The check runs as soon as the text reaches three characters. A match
 * hides the keyboard and sends the booking request. A mismatch shows the info message and an
 * animated wrong-key title, and the message is hidden again on the next edit. The cancel button
 * hands off to the activity's cancelBooking.
 */
package com.dorrinix.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrinix.R;

public class ValidationFragment extends Fragment {

	private TextView infoTextView;
	private EditText keyEditText;
	
	public static ValidationFragment newInstance() {
		return new ValidationFragment();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_validation, container, false);
    	
		// References to main views
		infoTextView = (TextView) mainLayout.findViewById(R.id.textViewInfo);
		keyEditText = (EditText) mainLayout.findViewById(R.id.editTextValidation);
		TextView instructionsTextView = (TextView) mainLayout.findViewById(R.id.textViewInstructions);
		Button cancelButton = (Button) mainLayout.findViewById(R.id.buttonCancelBooking);
		
		// Typeface
		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
		
		// Resize the generated view to cover exactly the useful area of the activity
		ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
		// The root's height is forced to the activity's content scroll view height, so this screen
		// fills exactly the area the activity reports.
		layoutParams.height = ((BookingActivity) getActivity()).getContentScrollViewHeight();
		mainLayout.setLayoutParams(layoutParams);
		
		infoTextView.setTypeface(fjallaTypeface);
		
		keyEditText.setTypeface(fjallaTypeface);
		keyEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Hiding the wrong-key info before any edit clears the error as soon as the user
				// starts correcting the key.
				if (infoTextView.getVisibility() == View.VISIBLE)
					// Dinamically hide the info
					infoTextView.setVisibility(View.GONE);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				String s = "";
				if (editable != null)
					s = editable.toString();
				
				// The check fires only when the length becomes exactly 3. Typing a fourth
				// character does not recheck, while deleting one and retyping it checks again.
				if (s.length() == 3)
					checkKey(s);
			}
		});
		
		instructionsTextView.setTypeface(fjallaTypeface);
		
		cancelButton.setTypeface(fjallaTypeface);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BookingActivity) getActivity()).cancelBooking();
			}
		});
    	
    	return mainLayout;
    }
    
    // Methods
	
	private void checkKey(String key) {
		// A direct string comparison, so the key must match the activity's code exactly, including
		// case.
		String code = ((BookingActivity) getActivity()).getValidationCode();
		
		if (key.equals(code)) {
			hideKeyboard();
			
			((BookingActivity) getActivity()).sendBookingRequest();
		} else {
			infoTextView.setVisibility(View.VISIBLE);
			
			((BookingActivity) getActivity()).changeTitleTextAnimated(getResources().getString(R.string.wrong_key_title), false);
		}
	}
	
	public void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses the key field's window token, so it relies on the view created in onCreateView
	    // still being attached.
	    imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
	}
}
