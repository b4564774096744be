/*
 * Switches the app language. It keeps the current country and sets the process default locale and
 * resource configuration. It then stores the matching language id from the database in private
 * preferences under selectedLanguageId.
 */
package com.dorrinix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.dorrinix.R;
import com.dorrinix.database.CityContentManager;

import java.util.Locale;

public class LanguageManager {

	public static void changeLanguage(String languageCode, Context context) {
		
		try {
	    	
	    	String country = "";
	    	
	    	// With no current locale the country stays empty, giving a language-only locale.
	    	if (context.getResources().getConfiguration().locale != null) {
	    		
	    		country = context.getResources().getConfiguration().locale.getCountry();
	    	}
	    	
	    	Locale locale = new Locale(languageCode, country);

	        Locale.setDefault(locale);
	        
	        // Only the locale is set on this fresh Configuration before it is applied.
	        Configuration resourceConfiguration = new Configuration();
	        resourceConfiguration.locale = locale;
	        
	        context.getResources().updateConfiguration(resourceConfiguration, context.getResources().getDisplayMetrics());
	        
	        SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
	    	SharedPreferences.Editor preferencesEditor = preferences.edit();
	    	
	    	String selectedLanguageId = CityContentManager.getLanguageIdByCode(languageCode, context);
		        
	    	preferencesEditor.putString("selectedLanguageId", selectedLanguageId);
	    	preferencesEditor.commit();	
	    }
	    catch (Exception e) {
	    	
	    	e.printStackTrace();
	    }
	}
}
