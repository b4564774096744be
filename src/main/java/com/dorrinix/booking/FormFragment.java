/*
 * Collects the booking contact details and hands them to BookingActivity.validateData. Name, email
 * and phone are pre-filled from the app's private preferences. When the finish button is tapped,
 * the fields are checked in a fixed order, and the phone number gets a country calling code if the
 * device's country matches the app's configured country. The button disables itself on a valid
 * tap. It is enabled again each time the fragment resumes or when enableFinishBookingButton is
 * called, so each enable allows at most one submission. deviceIsLocal also caches the last
 * non-empty locale country in the same preferences file.
 */
package com.dorrinix.booking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrinix.R;

import java.util.Locale;

public class FormFragment extends Fragment {

	private EditText nameEditText;
	private EditText emailEditText;
	private EditText phoneEditText;
	private EditText requestEditText;
	private Button finishBookingButton;
	
	public static FormFragment newInstance() {
		return new FormFragment();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Inflated with attachToRoot false because the fragment framework attaches the returned
    	// view itself; every listener and typeface below depends on this inflation succeeding.
    	LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
    	
    	if (mainLayout != null) {
    		// References to main views
    		nameEditText = (EditText) mainLayout.findViewById(R.id.editTextName);
    		emailEditText = (EditText) mainLayout.findViewById(R.id.editTextEmail);
    		phoneEditText = (EditText) mainLayout.findViewById(R.id.editTextPhone);
    		requestEditText = (EditText) mainLayout.findViewById(R.id.editTextRequest);
    		LinearLayout legalLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutLegal);
    		TextView legalTextView = (TextView) mainLayout.findViewById(R.id.textViewLegal);
    		finishBookingButton = (Button) mainLayout.findViewById(R.id.buttonFinishBooking);
    		
    		// Typeface
    		Typeface fjallaTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FjallaOne-Regular.ttf");
    		
       		// Shared preferences
    		SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
    		
    		// Permanent fields
    		nameEditText.setTypeface(fjallaTypeface);
    		// Only name, email and phone are restored, each defaulting to an empty field when its
    		// key is absent; the request field is not pre-filled here.
    		nameEditText.setText(preferences.getString("bookingsName", ""));
    		emailEditText.setTypeface(fjallaTypeface);
    		emailEditText.setText(preferences.getString("bookingsEmail", ""));
    		phoneEditText.setTypeface(fjallaTypeface);
    		phoneEditText.setText(preferences.getString("bookingsPhone", ""));
    		requestEditText.setTypeface(fjallaTypeface);
    		
    		// Legal
    		legalLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String legalLink = "http://terms.example/condiciones-reservas.html";
					
                    Intent legalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(legalLink));
                    startActivity(legalIntent);
				}
			});
    		
    		legalTextView.setTypeface(fjallaTypeface);
    		// Built by joining the legal string and the app name with a space and a closing
    		// period.
    		legalTextView.setText(getResources().getString(R.string.legal) + " " + getResources().getString(R.string.app_name) + ".");
    		
    		finishBookingButton.setTypeface(fjallaTypeface);
    		finishBookingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A failed check has already shown its own toast, so a rejected tap leaves the
					// button enabled and sends nothing.
					if (areFieldsOk()) {
						// Do not allow double-click
						v.setEnabled(false);
						
						// Get current field values
						Editable nameEditable = nameEditText.getText();
						Editable emailEditable = emailEditText.getText();
						Editable phoneEditable = phoneEditText.getText();
						Editable requestEditable = requestEditText.getText();
						
						if (nameEditable == null || emailEditable == null || phoneEditable == null || requestEditable == null) {
							// Should never happen
							return;
						}
						
						// Get phone number and the country code for this device
						String number = phoneEditable.toString();
						// The prefix is added only on a local device and only for the ES or MX
						// configurations. For example, on an ES device "612345678" is sent as
						// "34612345678", while "34612345678" is kept as typed. Any other
						// configured country sends the number unchanged.
						if (deviceIsLocal()) {
							if (getResources().getString(R.string.country_code).equals("ES")) {
								// Set the country code prefix to Spain
								if (!number.startsWith("34"))
									number = "34" + number;
							} else if (getResources().getString(R.string.country_code).equals("MX")) {
								// Set the country code prefix to Mexico
								if (!number.startsWith("52"))
									number = "52" + number;
							}
						}
						
						((BookingActivity) getActivity()).validateData(nameEditable.toString(), emailEditable.toString(), number, requestEditable.toString());
					}
				}
			});
    	}
    	
    	return mainLayout;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Undoes the double-tap guard whenever the fragment comes back to the foreground, for
    	// example after the legal page opened by startActivity is closed.
    	enableFinishBookingButton();
    }
    
    public void enableFinishBookingButton() {
    	if (finishBookingButton != null)
    		finishBookingButton.setEnabled(true);
    }
    
	/**
	 * Checks name, then email, then phone, and stops at the first failure with a toast and false.
	 * It returns true only when all three pass. A name such as "Al" (2 characters) fails. An empty
	 * email gets the empty-email message, not the format message. A field whose Editable is null
	 * skips its check.
	 */
	private boolean areFieldsOk() {
		boolean areFieldsOk = false;
		
    	Editable nameEditable = nameEditText.getText();
    	if (nameEditable != null && nameEditable.length() < 3) {
    		Toast.makeText(getActivity(), getResources().getString(R.string.name_short), Toast.LENGTH_SHORT).show();
    		return areFieldsOk;
    	}
    	
    	Editable emailEditable = emailEditText.getText();
		if (emailEditable != null) {
			int emailLength = emailEditable.length();
			if (emailLength == 0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.email_empty), Toast.LENGTH_SHORT).show();
				return areFieldsOk;
			} else {
		        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditable.toString()).matches()) {
		        	Toast.makeText(getActivity(), getResources().getString(R.string.email_wrong), Toast.LENGTH_SHORT).show();
					return areFieldsOk;
		        }
			}
		}
		
		Editable phoneEditable = phoneEditText.getText();
		if (phoneEditable != null) {
			int phoneLength = phoneEditable.length();
			if ((phoneLength == 0)) {
				Toast.makeText(getActivity(), getResources().getString(R.string.phone_empty), Toast.LENGTH_SHORT).show();
				return areFieldsOk;
			} else {
		        if (!Patterns.PHONE.matcher(phoneEditable.toString()).matches()) {
		        	Toast.makeText(getActivity(), getResources().getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
					return areFieldsOk;
		        }
			}
		}
		
		areFieldsOk = true;
		return areFieldsOk;
	}
	
	private boolean deviceIsLocal() {
		boolean deviceIsLocal = false;
		
		Locale locale = getResources().getConfiguration().locale;
		if (locale != null) {
			String countryCode = locale.getCountry();
			
			// Update the last country code we got in the preferences
			SharedPreferences preferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			// A non-empty current country overwrites the cached value synchronously through
			// commit. An empty one falls back to the last cached country, so the local check still
			// works when the locale has no country.
			if (countryCode.length() > 0) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putString("countryCode", countryCode);
				prefsEditor.commit();
			} else {
				countryCode = preferences.getString("countryCode", "");
			}
			
			// The device counts as local only when its country equals the app's country_code
			// resource, which is the same resource the prefix step checks.
			if (countryCode.equals(getResources().getString(R.string.country_code)))
				deviceIsLocal = true;
		}
		
		return deviceIsLocal;
	}
}
