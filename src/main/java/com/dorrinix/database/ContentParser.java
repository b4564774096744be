/*
 * Applies a JSON content sync to the app's local SQLite database, its SharedPreferences and its
 * private image files. parseFile reads a private file into a string and hands it to parseContent.
 * parseContent stores the content version and settings, then applies the "added", "updated" and
 * "deleted" lists for languages, keywords, categories, itineraries and points, in that order.
 * Categories and points also fetch their images, either from bundled drawables or by download. All
 * writes share the one writable database opened by the constructor, and most steps catch and print
 * their own exceptions, so one bad record does not stop the others.
 */
package com.dorrinix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrinix.R;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.data.Route;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContentParser {
	
	/**
	 * Used for preference files, resources, the private files directory and as the argument to
	 * every CityContentManager lookup.
	 */
	private Context context;
	/**
	 * Writable handle opened once in the constructor and shared by every insert, update and delete
	 * method below.
	 */
	private SQLiteDatabase database;
	
	/**
	 * When reset is true, the helper's restartDatabase runs on the freshly opened database before
	 * any content is parsed, so a later parseContent call works on whatever state that leaves.
	 */
	public ContentParser(Context context, boolean reset) {
		this.context = context;
		
		//Init database
		CityContentContract cityContentContract = new CityContentContract();
        // The helper is a local variable; only the database it opens is kept, in the field.
        CityContentContract.CityContentDbHelper mDbHelper = cityContentContract.createHelper(context);
    	this.database = mDbHelper.getWritableDatabase();
    	if (reset) {
    		mDbHelper.restartDatabase(database);
    	}
	}
	
	/**
	 * filePath names a file in the app's private storage, since obtainData opens it with
	 * openFileInput.
	 */
	public void parseFile(String filePath) {
		//Get the content from the JSON file
		String content = this.obtainData(filePath);
		
		//Parse content
		this.parseContent(content);
	}
	
	/**
	 * The unchecked casts below assume each JSON section has the shape the code reads. A missing
	 * or wrongly typed section throws, and the outer catch then skips every step that follows it.
	 */
	@SuppressWarnings("unchecked")
	public void parseContent(String content) {
		
		try {
			
			// A JSON object becomes a map keyed by field name, arrays become lists and nested
			// objects become maps, which is why every list below is read with casts.
			ObjectMapper mapper = new ObjectMapper();
			
			//Convert JSON content into a Java HashMap object
			HashMap<String, Object> map = mapper.readValue(content, java.util.HashMap.class); 
			ArrayList<HashMap<String, String>> settings = (ArrayList<HashMap<String, String>>) map.get("settings");
			
			// Each of these three maps is keyed by entity type ("languages", "keywords",
			// "categories", "itineraries", "points") and holds that type's records for the
			// matching operation.
			HashMap<String, ArrayList> added = (HashMap<String, ArrayList>) map.get("added");
			HashMap<String, ArrayList> updated = (HashMap<String, ArrayList>) map.get("updated");
			HashMap<String, ArrayList> deleted = (HashMap<String, ArrayList>) map.get("deleted");
			
			//Set last version
			try {
				// This preference file is also the one storeSettings writes. The app_preferences
				// file used for the language choice below is a separate file.
				SharedPreferences settingsPreferences = context.getSharedPreferences("DorriNixPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor settingsPreferencesEditor = settingsPreferences.edit();
				// lastVersion is expected as a numeric string such as "42". A missing or
				// non-numeric value throws here, but this inner catch keeps the rest of the sync
				// running.
				settingsPreferencesEditor.putInt("serverContentVersion", Integer.parseInt((String) map.get("lastVersion")));
				settingsPreferencesEditor.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			//Store settings
			this.storeSettings(settings);
			
			//Insert languages
			this.insertLanguages(added.get("languages"));

			//Update languages
			this.updateLanguages(updated.get("languages"));
						
			//Delete languages
			this.deleteLanguages(deleted.get("languages"));
					
			//Set first time language
			SharedPreferences appPreferences = this.context.getSharedPreferences(context.getResources().getString(R.string.app_preferences), Context.MODE_PRIVATE);
			// An empty string is the default when no language has been chosen yet, and that empty
			// value is what triggers the first-time selection below.
			String selectedLanguageId = appPreferences.getString("selectedLanguageId", "");
			
			
			//If there is no selected language...
			if (selectedLanguageId.length() == 0) {
				// A two-letter code such as "es". If it is among the valid codes, its id is stored
				// and the app's locale is left as it is.
				String languageCode = Locale.getDefault().getLanguage();
				ArrayList<String> validLanguageCodes = CityContentManager.getLanguageCodes(context);
				
				//Is device language one of the valid ones?
				if (validLanguageCodes.contains(languageCode)) {
					selectedLanguageId = CityContentManager.getLanguageIdByCode(languageCode, context);
				} else {
					//Use default city language
					selectedLanguageId = this.getDefaultLanguageId(settings);
					
					//Change locale language
				    Configuration conf = context.getResources().getConfiguration();
				    // The configuration's locale is replaced with the default language while
				    // keeping the current country. For example, device locale en_GB with default
				    // language "es" becomes es_GB.
				    languageCode = CityContentManager.getLanguageCodeById(selectedLanguageId, context);
				    String countryCode = "";
				    if (conf.locale != null) {
				    	countryCode = conf.locale.getCountry();
				    }
				    conf.locale = new Locale(languageCode, countryCode);
				    context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
				}
				
				//Set language in settings
				SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
				appPreferencesEditor.putString("selectedLanguageId", selectedLanguageId);
				appPreferencesEditor.commit();
			}
			
			//Insert keywords
			this.insertKeywords(added.get("keywords"));

			//Update keywords
			this.updateKeywords(updated.get("keywords"));
			
			//Delete keywords
			this.deleteKeywords(deleted.get("keywords"));
						
			//Insert categories
			this.insertCategories(added.get("categories"));

			//Update categories
			this.updateCategories(updated.get("categories"));
						
			//Delete categories
			this.deleteCategories(deleted.get("categories"));
			
			//Insert routes
			this.insertRoutes(added.get("itineraries"));

			//Update routes
			this.updateRoutes(updated.get("itineraries"));
			
			//Delete routes
			this.deleteRoutes(deleted.get("itineraries"));
			
			//Insert points of interest
			this.insertPointsOfInterest(added.get("points"));
			
			//Update points  of interest
			this.updatePointsOfInterest(updated.get("points"));
			
			//Delete points of interest
			this.deletePointsOfInterest(deleted.get("points"));
			
		} catch (Exception ex) {
			// Any exception not caught further down ends the sync at that step, leaving earlier
			// steps applied. An empty string from obtainData makes readValue throw, so nothing at
			// all is applied.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the whole file decoded as UTF-8. A missing file or a read error is printed and
	 * yields "" or only the text read so far, never null.
	 */
	private String obtainData(String filePath) {
		FileInputStream inputStream = null;
		try {
			inputStream = this.context.openFileInput(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    Writer writer = new StringWriter();
	    
	    // Reads in chunks of 1024 chars, appending only the n chars actually filled on each pass.
	    char[] buffer = new char[1024];
	    try {
	        if (inputStream != null) {
	        	
	        	try {
		        	Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		        	
		            int n;
		            while ((n = reader.read(buffer)) != -1) {
		                writer.write(buffer, 0, n);
		            }
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }
	    } finally {
	        // The stream is closed in the finally block so it is released even when decoding fails
	        // partway.
	        if ( inputStream != null ) {
	            try {
	            	inputStream.close();
	            }
	            catch ( IOException e ) {
	            	e.printStackTrace();
	            }
	        }
	    }
	    
	    //JSON text read from the file
	    return writer.toString();
	}
	
	/**
	 * Maps known setting names to typed preference entries and ignores unknown names. Each setting
	 * has its own try, so a missing name or an unparsable value skips just that entry. All changes
	 * are committed once at the end.
	 */
	private void storeSettings(ArrayList<HashMap<String, String>> settings) {
		//Get settings preferences object
		SharedPreferences settingsPreferences = this.context.getSharedPreferences("DorriNixPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsPreferencesEditor = settingsPreferences.edit();
		
		//For each setting...
		for (HashMap<String, String> setting : settings) {
			try {
				String name = setting.get("name"); 
				
				if (name.equals("INIT_LATITUDE")) {
					// The value must parse as a float, such as "40.4168". Otherwise a
					// NumberFormatException skips this setting and keeps any previously stored
					// coordinate.
					Float startingLatitude = Float.parseFloat(setting.get("value"));
					
					settingsPreferencesEditor.putFloat("startingPointLatitude", startingLatitude);
				}
				
				if (name.equals("INIT_LONGITUDE")) {
					Float startingLongitude = Float.parseFloat(setting.get("value"));
					
					settingsPreferencesEditor.putFloat("startingPointLongitude", startingLongitude);
				}
				
				if (name.equals("TIMEZONE")) {
					String timeZone = setting.get("value");
					settingsPreferencesEditor.putString("timeZone", timeZone);
				}
				
				if (name.equals("NEW_PROMOS")) {
					int newPromos = Integer.parseInt(setting.get("value"));
					
					// Only a value of exactly 1 writes true. Any other value leaves
					// areThereNewPromos as it was, so this method never clears the flag.
					if (newPromos == 1) {
						settingsPreferencesEditor.putBoolean("areThereNewPromos", true);
					}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//Store changes
		settingsPreferencesEditor.commit();
		
	}

	/**
	 * Returns the value of the first DEFAULT_LANGUAGE_ID setting, or "" when none is present. A
	 * setting without a name throws and is skipped rather than ending the search.
	 */
	private String getDefaultLanguageId(ArrayList<HashMap<String, String>> settings) {
		String language = "";
		
		//For each setting...
		for (HashMap<String, String> setting : settings) {
			try {
				String name = setting.get("name"); 
				
				//Language code
				if (name.equals("DEFAULT_LANGUAGE_ID")) {
					language = setting.get("value");
					break;
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return language;
	}

	/**
	 * Every insert method follows one pattern: build all rows first, catching per record, then
	 * insert them in a single transaction. A bad record is left out without discarding the others.
	 */
	private void insertLanguages(ArrayList<HashMap<String, String>> languages) {
		
		//Array with the rows to be added
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		//For each language...
		for (HashMap<String, String> language : languages) {
			try {
				
				ContentValues row = new ContentValues();
				// The JSON field shortName becomes the code column, which CityContentManager is
				// later asked about by code and id.
				row.put("id", language.get("id"));
				row.put("code", language.get("shortName"));
				row.put("name", language.get("name"));
				
				rows.add(row);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//Add all the rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rows) {
			try {
		    	// "nullable" is passed as SQLiteDatabase.insert's nullColumnHack argument.
		    	database.insert("language", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	}
	
	/**
	 * Same two-phase pattern as insertLanguages. The JSON field keyword becomes the name column.
	 */
	private void insertKeywords(ArrayList<HashMap<String, String>> keywords) {
		
		//Array with the rows to be added
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		//For each keyword...
		for (HashMap<String, String> keyword : keywords) {
			try {
				
				ContentValues row = new ContentValues();
				row.put("id", keyword.get("id"));
				row.put("name", keyword.get("keyword"));
				
				rows.add(row);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//Add all the rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rows) {
			try {
		    	database.insert("keyword", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
	}
	
	/**
	 * Builds one category row per record, ensuring its image and icon files exist locally first.
	 * The flag conversions throw on a missing field, which drops that category's row.
	 */
	private void insertCategories(ArrayList<HashMap<String, String>> categories) {
		
		//Array with the rows to be added
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		//For each category...
		for (HashMap<String, String> category : categories) {
			try {
				
				//Prepare parent category identifier
				String parentId = category.get("parent_id");
				// A missing parent_id is stored as "0", which the rest of the data treats as
				// having no parent.
				if (parentId == null) {
					parentId = "0";
				}
				
				//Prepare category image file
				String imageName = category.get("imageFile");
				if (imageName == null) {
					imageName = "";
				}
				if (imageName.length() > 0) {
					// Fetches the image before the row is written. A failed fetch is handled
					// inside ensureImageExistence and does not stop the row from being stored.
					ensureImageExistence(imageName, false);
				}
				
				//Prepare category icon file
				String iconName = category.get("iconFile");
				if (iconName == null) {
					iconName = "";
				}
				if (iconName.length() > 0) {
					ensureImageExistence(iconName, true);
				}
				
				//Prepare highlighted points of interest
				String highlighted = "";
				// Joins up to three ids from highlight_point_1 to highlight_point_3, skipping
				// absent values and the literal string "null". For example, 12, 7 and 30 become
				// "12,7,30".
				for (int i = 0; i < 3; i++) {
					
					try {
						String highlightName = "highlight_point_" + (i + 1);
						String highlightId = category.get(highlightName);
						
						//If it exists...
						if (highlightId != null && !highlightId.equals("null")) {
							
							if (i > 0) {
								//Separate with comma
								highlighted += ",";
							}
							
							highlighted += highlightId;
						}
						
					} catch (Exception ex) {
						ex.printStackTrace();
						break;
					}
				}
				
				//Prepare show gallery
				String showGallery = category.get("show_gallery");
				// "0" and "1" become "false" and "true". Any other value is stored unchanged, and
				// a missing field throws a NullPointerException that drops this category. The same
				// rule applies to the three flags below.
				if (showGallery.equals("0")) {
					showGallery = "false";
				} else if (showGallery.equals("1")) {
					showGallery = "true";
				}
				
				//Prepare hide all
				String hideAll = category.get("hide_default_all");
				if (hideAll.equals("0")) {
					hideAll = "false";
				} else if (hideAll.equals("1")) {
					hideAll = "true";
				}
				
				//Prepare hide map
				String hideMap = category.get("hide_map");
				if (hideMap.equals("0")) {
					hideMap = "false";
				} else if (hideMap.equals("1")) {
					hideMap = "true";
				}
				
				//Prepare enabled
				String enabled = category.get("enabled");
				if (enabled.equals("0")) {
					enabled = "false";
				} else if (enabled.equals("1")) {
					enabled = "true";
				}
				
				ContentValues row = new ContentValues();
				row.put("id", category.get("id"));
				row.put("slug", category.get("slug"));
				row.put("parentId", parentId);
				row.put("name", category.get("name"));
				row.put("position", category.get("position"));
				row.put("pointsOrder", category.get("point_order"));
				row.put("imageName", imageName);
				row.put("iconName", iconName);
				row.put("highlighted", highlighted);
				row.put("showGallery", showGallery);
				row.put("hideAll", hideAll);
				row.put("hideMap", hideMap);
				row.put("enabled", enabled);
				
				rows.add(row);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//Add all the rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rows) {
			try {
		    	database.insert("category", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
	}
	
	/**
	 * Each point yields one pointOfInterest row plus its image rows and keyword-link rows. The
	 * three kinds are inserted in separate transactions, points first. A point whose preparation
	 * throws contributes none of the three.
	 */
	private void insertPointsOfInterest(ArrayList<HashMap<String, Object>> pointsOfInterest) {
		
		//Array with the rows to be added
		ArrayList<ContentValues> rowsPoints = new ArrayList<ContentValues>();
		ArrayList<ContentValues> rowsImages = new ArrayList<ContentValues>();
		ArrayList<ContentValues> rowsPointKeywords = new ArrayList<ContentValues>();
		
		//For each point of interest...
		for (HashMap<String, Object> pointOfInterest : pointsOfInterest) {
			try {
				
				//Prepare schedule
				String schedule = pointOfInterest.get("timetables").toString();
				
				//Get key start and "=" positions
				ArrayList<Integer> positions = new ArrayList<Integer>();
				// For each '=' it records where the run of digits just before it starts, and the
				// '=' itself. In "{1=9-14, 2=closed}" the recorded positions are 1, 2, 9 and 10.
				for (int i = 0; i < schedule.length(); i++) {
					
					if (schedule.charAt(i) == '=') {
						
						for (int j = i - 1; j >= 0; j--) {
							if (!Character.isDigit(schedule.charAt(j))) {
								positions.add(j + 1);
								break;
							}
						}
						positions.add(i);
					}
				}
				
				//Insert "'" at those positions
				for (int i = positions.size() - 1; i >= 0; i--) {
					schedule = new StringBuilder(schedule).insert(positions.get(i), "'").toString();
				}
				
				//Prepare enabled
				String enabled = (String) pointOfInterest.get("enabled");
				// Same "0" and "1" to "false" and "true" conversion as for categories. A missing
				// enabled or reservable field throws and drops the whole point.
				if (enabled.equals("0")) {
					enabled = "false";
				} else if (enabled.equals("1")) {
					enabled = "true";
				}
				
				//Prepare bookable
				String bookable = (String) pointOfInterest.get("reservable");
				if (bookable.equals("0")) {
					bookable = "false";
				} else if (bookable.equals("1")) {
					bookable = "true";
				}
				
				//Prepare point values
				ContentValues rowPoint = new ContentValues();
				// Every value is cast to String. A field parsed as a number or another non-string
				// type throws a ClassCastException and drops the point.
				rowPoint.put("id", (String) pointOfInterest.get("id"));
				rowPoint.put("slug", (String) pointOfInterest.get("slug"));
				rowPoint.put("categoryId", (String) pointOfInterest.get("category_id"));
				rowPoint.put("name", (String) pointOfInterest.get("name"));
				rowPoint.put("orderNumber", (String) pointOfInterest.get("order_position"));
				rowPoint.put("description", (String) pointOfInterest.get("description"));
				rowPoint.put("address", (String) pointOfInterest.get("address"));
				rowPoint.put("phone", (String) pointOfInterest.get("tel"));
				rowPoint.put("email", (String) pointOfInterest.get("email"));
				rowPoint.put("website", (String) pointOfInterest.get("web_address"));
				rowPoint.put("facebook", (String) pointOfInterest.get("facebook"));
				rowPoint.put("twitter", (String) pointOfInterest.get("twitter"));
				rowPoint.put("schedule", schedule);
				rowPoint.put("prices", (String) pointOfInterest.get("price"));
				rowPoint.put("others", (String) pointOfInterest.get("otros"));
				rowPoint.put("promoTitle", (String) pointOfInterest.get("promo_title"));
				rowPoint.put("promoText", (String) pointOfInterest.get("promo_description"));
				rowPoint.put("promoImage", (String) pointOfInterest.get("imagePromo"));
				rowPoint.put("latitude", (String) pointOfInterest.get("latitude"));
				rowPoint.put("longitude", (String) pointOfInterest.get("longitude"));
				rowPoint.put("enabled", enabled);
				rowPoint.put("bookable", bookable);
				rowsPoints.add(rowPoint);
				
				//Prepare images values
				ArrayList<ContentValues> rowsAux = this.getImagesValues((String) pointOfInterest.get("id"), (ArrayList<HashMap<String, String>>) pointOfInterest.get("images"));
				rowsImages.addAll(rowsAux);
				
				//Prepare point keywords values
				rowsAux = this.getKeywordsValues((String) pointOfInterest.get("id"), (ArrayList<String>) pointOfInterest.get("keywords"));
				rowsPointKeywords.addAll(rowsAux);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//Add all the points rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rowsPoints) {
			try {
		    	database.insert("pointOfInterest", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
		//Add all the images rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rowsImages) {
			try {
		    	database.insert("image", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
	    //Add all the point keywords rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rowsPointKeywords) {
			try {
		    	database.insert("keywordPoint", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
	}
	
	/**
	 * Returns one keywordPoint link row per keyword id. A null list is caught and yields an empty
	 * list, so a point without keywords still gets stored.
	 */
	private ArrayList<ContentValues> getKeywordsValues(String pointOfInterestId, ArrayList<String> keywords) {
		
		//Rows to be added
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		try {
			
			for (String keyword : keywords) {
				
				ContentValues row = new ContentValues();
				row.put("keywordId", keyword);
				row.put("pointOfInterestId", pointOfInterestId);
				
				rows.add(row);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return rows;
	}
	
	/**
	 * Returns one image row per entry. A missing is360 counts as "false". A null images list
	 * throws outside the per-image try, so the whole point is dropped in insertPointsOfInterest.
	 */
	private ArrayList<ContentValues> getImagesValues(String pointOfInterestId, ArrayList<HashMap<String, String>> images) {
		
		//Rows to be added
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		//For each image...
		for (HashMap<String, String> image : images) {
			try {
				//Prepare 360
				String is360 = image.get("is360");
				if (is360 == null || is360.equals("0")) {
					is360 = "false";
				} else if (is360.equals("1")) {
					is360 = "true";
				}
				
				ContentValues row = new ContentValues();
				row.put("id", image.get("id"));
				row.put("pointOfInterestId",pointOfInterestId);
				row.put("name", image.get("file"));
				row.put("description", image.get("description"));
				row.put("orderNumber", image.get("position"));
				row.put("is360", is360);
				
				rows.add(row);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return rows;
	}

	/**
	 * Each itinerary yields a route row plus ordered routePoint and routeCoordinates rows. The
	 * three sets go into separate transactions in that order. The route's category_id is stored as
	 * parentId.
	 */
	private void insertRoutes(ArrayList<HashMap<String, Object>> routes) {
		//Array with the rows to be added
		ArrayList<ContentValues> rowsRoutes = new ArrayList<ContentValues>();
		ArrayList<ContentValues> rowsRoutePoints = new ArrayList<ContentValues>();
		ArrayList<ContentValues> rowsRouteCoordinates = new ArrayList<ContentValues>();
		
		//For each route...
		for (HashMap<String, Object> route : routes) {
			try {
				
				//Prepare routes values
				ContentValues rowRoute = new ContentValues();
				rowRoute.put("id", (String) route.get("id"));
				rowRoute.put("parentId", (String) route.get("category_id"));
				rowRoute.put("name", (String) route.get("name"));
				rowRoute.put("position", (String) route.get("position"));
				rowsRoutes.add(rowRoute);
				
				//Prepare points values
				ArrayList<ContentValues> rowsAux = this.getPointsValues((String) route.get("id"), (ArrayList<String>) route.get("points"));
				rowsRoutePoints.addAll(rowsAux);
				
				//Prepare coordinates values
				rowsAux = this.getCoordinatesValues((String) route.get("id"), (ArrayList<String>) route.get("path"));
				rowsRouteCoordinates.addAll(rowsAux);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//Add all the routes rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rowsRoutes) {
			try {
		    	database.insert("route", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
	    //Add all the points rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rowsRoutePoints) {
			try {
		    	database.insert("routePoint", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
	    //Add all the coordinates rows to the database
	    database.beginTransaction();
	    for (ContentValues row : rowsRouteCoordinates) {
			try {
		    	database.insert("routeCoordinates", "nullable", row);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	    database.setTransactionSuccessful();
	    database.endTransaction();
	    
	}
	
	/**
	 * Numbers the points from 1 in list order. For route 3 with points ["5","9"], the rows are (3,
	 * 5, 1) and (3, 9, 2).
	 */
	private ArrayList<ContentValues> getPointsValues(String routeId, ArrayList<String> points) {
		
		//Rows to be added
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		//For each route point...
		for (int i = 0; i < points.size(); i++) {
			try {
				ContentValues row = new ContentValues();
				row.put("routeId", routeId);
				row.put("pointOfInterestId", points.get(i));
				row.put("position", i + 1);
				
				rows.add(row);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return rows;
	}
	
	/**
	 * Each entry is "latitude,longitude", for example "40.41,-3.70", and both parts are stored as
	 * text. An entry without a comma throws and is skipped, while the entries after it keep their
	 * i + 1 position.
	 */
	private ArrayList<ContentValues> getCoordinatesValues(String routeId, ArrayList<String> coordinates) {
		
		//Rows to be added
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		//For each route point...
		for (int i = 0; i < coordinates.size(); i++) {
			try {
				//Get lat and long
				String[] pieces = coordinates.get(i).split(",");
				
				ContentValues row = new ContentValues();
				row.put("routeId", routeId);
				row.put("latitude", pieces[0]);
				row.put("longitude", pieces[1]);
				row.put("position", i + 1);
				
				rows.add(row);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return rows;
	}
	
	/**
	 * Only languages already stored are updated, and a null code from getLanguageCodeById is taken
	 * as not stored. Unknown ids are ignored here rather than inserted.
	 */
	private void updateLanguages(ArrayList<HashMap<String, String>> languages) {
		for (HashMap<String, String> language : languages) {
			try {
				
				//If it exists...
				String languageId = language.get("id");
				String languageCode = CityContentManager.getLanguageCodeById(languageId, context);
				if (languageCode != null) {
					
					//Update it
					ContentValues row = new ContentValues();
					row.put("code", language.get("shortName"));
					row.put("name", language.get("name"));
				    
					String selection = "id=?";
					String[] selectionArgs = { languageId };
					// The id is passed as a bound selection argument rather than concatenated into
					// the WHERE clause.
					database.update("language", row, selection, selectionArgs);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Same rule as updateLanguages: a null name from getKeywordById means the keyword is skipped,
	 * not inserted.
	 */
	private void updateKeywords(ArrayList<HashMap<String, String>> keywords) {
		for (HashMap<String, String> keyword : keywords) {
			try {
				
				//If it exists...
				String keywordId = keyword.get("id");
				String name = CityContentManager.getKeywordById(keywordId, context);
				if (name != null) {
					
					//Update it
					ContentValues row = new ContentValues();
					row.put("name", keyword.get("keyword"));
				    
					String selection = "id=?";
					String[] selectionArgs = { keywordId };
					database.update("keyword", row, selection, selectionArgs);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike languages and keywords, a category that is not stored yet is inserted. The existence
	 * check decides between insert and update inside updateCategory.
	 */
	private void updateCategories(ArrayList<HashMap<String, String>> categories) {
		for (HashMap<String, String> category : categories) {
			try {
				
				//If it exists...
				Category currentCategory = CityContentManager.getCategoryById(category.get("id"), context);
				if (currentCategory == null) {
					this.updateCategory(category, false);
				} else {
					this.updateCategory(category, true);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Update is implemented as delete then reinsert. deleteRoutes removes only routes that exist,
	 * and insertRoutes then inserts every record, so new ids are added as well.
	 */
	private void updateRoutes(ArrayList<HashMap<String, Object>> routes) {
		//Delete everything relative to all affected routes and insert all again
		this.deleteRoutes(routes);
		
		this.insertRoutes(routes);
	}
	
	/**
	 * Also delete then reinsert. Because deletePointsOfInterest removes favorites and local image
	 * files for each existing point, updating a point drops its favorites, and its image files are
	 * not re-fetched here.
	 */
	private void updatePointsOfInterest(ArrayList<HashMap<String, Object>> pointsOfInterest) {
		//Delete everything relative to all affected points of interest and insert all again
		this.deletePointsOfInterest(pointsOfInterest);
		
		this.insertPointsOfInterest(pointsOfInterest);
	}
	
	/**
	 * First replaces the stored image and icon files when the names differ, then rebuilds the full
	 * row exactly as insertCategories does. The exists flag picks update or insert.
	 */
	private void updateCategory(HashMap<String, String> category, boolean exists) {
		
		//Image file
		try {
			Category currentCategory = CityContentManager.getCategoryById(category.get("id"), this.context);
			
			// The old file is deleted only when a new imageFile is supplied and its name differs
			// from the stored one. getLocalFile rejects names that resolve outside the files
			// directory.
			if (category.get("imageFile") != null && !currentCategory.getImageName().equals(category.get("imageFile"))) {
				//Delete image from local storage
				File dir = this.context.getFilesDir();
				File file = this.getLocalFile(dir, currentCategory.getImageName());
				file.delete();
				
				//Update image
				this.ensureImageExistence(category.get("imageFile"), false);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		//Icon file
		try {
			Category currentCategory = CityContentManager.getCategoryById(category.get("id"), this.context);
			
			if (category.get("iconFile") != null && !currentCategory.getIconName().equals(category.get("iconFile"))) {
				//Delete icon from local storage
				File dir = this.context.getFilesDir();
				File file = this.getLocalFile(dir, currentCategory.getIconName());
				file.delete();

				//Update icon
				this.ensureImageExistence(category.get("iconFile"), true);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			
			//Prepare parent category identifier
			String parentId = category.get("parent_id");
			if (parentId == null) {
				parentId = "0";
			}
			
			//Prepare category image file
			String imageName = category.get("imageFile");
			if (imageName == null) {
				imageName = "";
			}
			// Calls ensureImageExistence again even when the file was just fetched above. It
			// returns immediately once the file exists, so this only matters when the name was
			// unchanged.
			if (imageName.length() > 0) {
				this.ensureImageExistence(imageName, false);
			}
			
			//Prepare category icon file
			String iconName = category.get("iconFile");
			if (iconName == null) {
				iconName = "";
			}
			if (iconName.length() > 0) {
				this.ensureImageExistence(iconName, true);
			}
			
			//Prepare highlighted points of interest
			String highlighted = "";
			for (int i = 0; i < 3; i++) {
				
				try {
					String highlightName = "highlight_point_" + (i + 1);
					String highlightId = category.get(highlightName);
					
					//If it exists...
					if (highlightId != null && !highlightId.equals("null")) {
						
						if (i > 0) {
							//Separate with comma
							highlighted += ",";
						}
						
						highlighted += highlightId;
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
			
			//Prepare show gallery
			String showGallery = category.get("show_gallery");
			if (showGallery.equals("0")) {
				showGallery = "false";
			} else if (showGallery.equals("1")) {
				showGallery = "true";
			}
			
			//Prepare hide all
			String hideAll = category.get("hide_default_all");
			if (hideAll.equals("0")) {
				hideAll = "false";
			} else if (hideAll.equals("1")) {
				hideAll = "true";
			}
			
			//Prepare hide map
			String hideMap = category.get("hide_map");
			if (hideMap.equals("0")) {
				hideMap = "false";
			} else if (hideMap.equals("1")) {
				hideMap = "true";
			}
			
			//Prepare enabled
			String enabled = category.get("enabled");
			if (enabled.equals("0")) {
				enabled = "false";
			} else if (enabled.equals("1")) {
				enabled = "true";
			}
			
			ContentValues row = new ContentValues();
			row.put("id", category.get("id"));
			row.put("slug", category.get("slug"));
			row.put("parentId", parentId);
			row.put("name", category.get("name"));
			row.put("position", category.get("position"));
			row.put("pointsOrder", category.get("point_order"));
			row.put("imageName", imageName);
			row.put("iconName", iconName);
			row.put("highlighted", highlighted);
			row.put("showGallery", showGallery);
			row.put("hideAll", hideAll);
			row.put("hideMap", hideMap);
			row.put("enabled", enabled);
			
			// The update rewrites every column, including the id, from the incoming record.
			if (exists) {
				//Update
				String selection = "id=?";
				String[] selectionArgs = { category.get("id") };
			    database.update("category", row, selection, selectionArgs);
			} else {
				//Insert
				database.insert("category", "nullable", row);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes by id only when the language is currently stored. Nothing else that refers to a
	 * language is removed here.
	 */
	private void deleteLanguages(ArrayList<HashMap<String, String>> languages) {
		for (HashMap<String, String> language : languages) {
			try {
				
				//If it exists...
				String languageId = language.get("id");
				String languageCode = CityContentManager.getLanguageCodeById(languageId, context);
				if (languageCode != null) {
					
				    //Delete the language
					String selection = "id=?";
					String[] selectionArgs = { languageId };
			    	database.delete("language", selection, selectionArgs);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The keywordPoint links that use this keyword are removed before the keyword itself, so no
	 * link row is left pointing at a missing keyword.
	 */
	private void deleteKeywords(ArrayList<HashMap<String, String>> keywords) {
		for (HashMap<String, String> keyword : keywords) {
			try {
				
				//If it exists...
				String keywordId = keyword.get("id");
				String keywordName = CityContentManager.getKeywordById(keywordId, context);
				if (keywordName != null) {
					
				    //Delete the keyword
					String selection = "id=?";
					String[] selectionArgs = { keywordId };
					
					//Delete points of interest keywords
					deleteKeywordPointsOfInterest(keywordId);
					
					//Delete keyword
			    	database.delete("keyword", selection, selectionArgs);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private void deleteKeywordPointsOfInterest(String keywordId) {
		
		try {
		    //Delete all point of interest keywords that dealt with that keyword
			String selection = "keywordId=?";
			String[] selectionArgs = { keywordId };
	    	database.delete("keywordPoint", selection, selectionArgs);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * For a stored category, removes its image and icon files, then its row. Each file deletion
	 * has its own try, so a failed file removal still lets the row be deleted.
	 */
	private void deleteCategories(ArrayList<HashMap<String, String>> categories) {
		for (HashMap<String, String> category : categories) {
			try {
				
				//If it exists...
				String categoryId = category.get("id");
				Category currentCategory = CityContentManager.getCategoryById(categoryId, context);
				if (currentCategory != null) {
					
					//Delete image from local storage
					try {
						File dir = this.context.getFilesDir();
						File file = this.getLocalFile(dir, currentCategory.getImageName());
						file.delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					//Delete icon from local storage
					try {
						File dir = this.context.getFilesDir();
						File file = this.getLocalFile(dir, currentCategory.getIconName());
						file.delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
				    //Delete category
					String selection = "id=?";
					String[] selectionArgs = { categoryId };
			    	database.delete("category", selection, selectionArgs);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * For each stored route, removes the route row and all its routePoint and routeCoordinates
	 * rows by route id.
	 */
	private void deleteRoutes(ArrayList<HashMap<String, Object>> routes) {
		for (HashMap<String, Object> route : routes) {
			try {
				
				//If it exists...
				Route currentRoute = CityContentManager.getRouteById((String) route.get("id"), context);
				if (currentRoute != null) {
					
				    //Delete the route
					this.deleteRoute(route);
				    
					//Delete the route points
					this.deleteRoutePoints(route);
					
					//Delete the route coordinates
					this.deleteRouteCoordinates(route);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private void deleteRoute(HashMap<String, Object> route) {
		try {
		    //Delete the route
			String selection = "id=?";
			String[] selectionArgs = { (String) route.get("id") };
	    	database.delete("route", selection, selectionArgs);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void deleteRoutePoints(HashMap<String, Object> route) {
		try {
		    //Delete all the route points
			String selection = "routeId=?";
			String[] selectionArgs = { (String) route.get("id") };
	    	database.delete("routePoint", selection, selectionArgs);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void deleteRouteCoordinates(HashMap<String, Object> route) {
		try {
		    //Delete all the route coordinates
			String selection = "routeId=?";
			String[] selectionArgs = { (String) route.get("id") };
	    	database.delete("routeCoordinates", selection, selectionArgs);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * For each stored point, removes the point row, its favorites, its keyword links and its
	 * images. Here the try wraps the whole loop, so an exception ends processing of the remaining
	 * points.
	 */
	private void deletePointsOfInterest(ArrayList<HashMap<String, Object>> pointsOfInterest) {
		try {
			for (HashMap<String, Object> pointOfInterest : pointsOfInterest) {
				
				//If it exists...
				String pointOfInterestId = (String) pointOfInterest.get("id");
				PointOfInterest currentPointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, context);
				if (currentPointOfInterest != null) {
					
				    //Delete the point of interest
					String selection = "id=?";
					String[] selectionArgs = { pointOfInterestId };
			    	database.delete("pointOfInterest", selection, selectionArgs);
			    	
			    	//Delete all favorites that dealt with this point
					String selectionIndex = "pointOfInterestId=?";
					// Reuses the same selectionArgs array, so the point's id is matched against
					// the favorite table's pointOfInterestId column.
					database.delete("favorite", selectionIndex, selectionArgs);

			    	//Delete point of interest keywords
			    	deletePointOfInterestKeywords(pointOfInterestId);
			    	
			    	//Delete point of interest images
			    	deleteImages(pointOfInterestId);
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void deletePointOfInterestKeywords(String pointOfInterestId) {
		try {
		    //Delete all point of interest keywords that dealt with that point
			String selection = "pointOfInterestId=?";
			String[] selectionArgs = { pointOfInterestId };
	    	database.delete("keywordPoint", selection, selectionArgs);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes each image file named by the stored image rows before deleting the rows, since the
	 * names come from those rows. File failures are caught per image, but the row deletion is not
	 * inside a try.
	 */
	private void deleteImages(String pointOfInterestId) {
		
		//For each image...
		ArrayList<String> currentImages = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, this.context);
		for (String currentImage : currentImages) {
			try {
				
				//Delete image from local storage
				File dir = this.context.getFilesDir();
				File file = this.getLocalFile(dir, currentImage);
				file.delete();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		//Delete images from database
		String selection = "pointOfInterestId=?";
		String[] selectionArgs = { pointOfInterestId };
    	database.delete("image", selection, selectionArgs);

	}
	
	/**
	 * Resolves name inside dir and throws an IOException unless its canonical path is dir itself
	 * or lies beneath it. For example, "../x.png" or an absolute path elsewhere is rejected.
	 */
	private File getLocalFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
	
	/**
	 * Does nothing if the file is already in private storage. Otherwise it writes the bundled
	 * drawable "image_" plus the base name, or downloads the file when no such drawable exists. On
	 * any failure the created file is deleted, so a later call tries again.
	 */
	private void ensureImageExistence(String imageName, boolean isIcon) {
		//Does the image file exists in the local storage?
		File file = this.context.getFileStreamPath(imageName);
		if (!file.exists()) {
			try {
				//Image stream from server, if downloaded
				InputStream inputStream = null;
				
				//Create output stream to write the image in the local storage
				OutputStream outputStream = context.openFileOutput(imageName, Context.MODE_PRIVATE);
				
				//Does the image exist in the bundled drawables?
				String[] fullName = imageName.split("\\.");
				// Splitting "museum.png" on the dot gives base "museum" and extension "png", and
				// the drawable looked up is image_museum. A name without a dot throws at
				// fullName[1] and ends in the catch.
				String name = fullName[0];
				name = "image_" + name;
				String extension = fullName[1];
				
				int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
				// getIdentifier returns 0 when the package has no drawable with that name.
				if (resId == 0) {
					//Download image from server
					String url = "http://" + this.context.getResources().getString(R.string.app_host) + "/images/points/";
					
					// Density picks the size folder: below 1.5, 1.5 up to 2, 2 up to 3, and 3 or
					// more. On a "normal" screen with density 2.0, an image uses 640x360/ and an
					// icon uses 76x76/.
					float scaleFactor = this.context.getResources().getDisplayMetrics().density;
					if (this.context.getResources().getString(R.string.screen_size).equals("normal")) {
						//Normal screen size
						
						if (scaleFactor < 1.5) {
							//Up to MDPI (160 dpi)
							
							if (isIcon) {
								url += "38x38/";
							} else {
								url += "320x180/";
							}
						} else if (scaleFactor >= 1.5 && scaleFactor < 2) {
							//HDPI (240 dpi)
							
							if (isIcon) {
								url += "57x57/";
							} else {
								url += "480x270/";
							}
						} else if (scaleFactor >= 2 && scaleFactor < 3) {
							//XHDPI (320 dpi)
							
							if (isIcon) {
								url += "76x76/";
							} else {
								url += "640x360/";
							}
						} else {
							//XXHDPI (480 dpi) and beyond
							
							if (isIcon) {
								url += "114x114/";
							} else {
								url += "960x540/";
							}
						}
						
					} else {
						//Larger screen size
						
						if (scaleFactor < 1.5) {
							//Up to MDPI (160 dpi)
							
							if (isIcon) {
								url += "63x63/";
							} else {
								url += "640x360/";
							}
						} else if (scaleFactor >= 1.5 && scaleFactor < 2) {
							//HDPI (240 dpi)
							
							if (isIcon) {
								url += "95x95/";
							} else {
								url += "960x540/";
							}
						} else if (scaleFactor >= 2 && scaleFactor < 3) {
							//XHDPI (320 dpi)
							
							if (isIcon) {
								url += "126x126/";
							} else {
								url += "1280x720/";
							}
						} else {
							//XXHDPI (480 dpi) and beyond
							
							if (isIcon) {
								url += "189x189/";
							} else {
								url += "1920x1080/";
							}
						}
						
					}
							
					url += imageName;
					
					URL urlToConnect = new URL(url);

					URLConnection conection = urlToConnect.openConnection();
					// Only the connect timeout is set, at 12000 ms. Reads use the connection's
					// default timeout.
					conection.setConnectTimeout(12000);
					conection.connect();
					
					//Get image stream
				    inputStream = new BufferedInputStream(conection.getInputStream());
					
				    byte data[] = new byte[1024];
				    int count;
				    // Copies the response to the file in 1024-byte chunks until end of stream.
				    while ((count = inputStream.read(data)) != -1) {
				        outputStream.write(data, 0, count);
				    }
				} else {
					//Get image from the bundled drawables
					Bitmap image;
					
					//Decode the bundled image
					image = BitmapFactory.decodeResource(context.getResources(), resId);
					
					// The bundled bitmap is re-encoded at quality 100: PNG when the extension is
					// png in any case, otherwise JPEG.
					if (extension.toLowerCase().equals("png")) {
						image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					} else {
						image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					}
				}
				
			    // Only reached when writing succeeded. Any exception skips these closes and goes
			    // straight to the catch.
			    outputStream.flush();
			    outputStream.close();
			    
			    if (inputStream != null) {
			        inputStream.close();
			    }
			} catch (Exception ex) {
				ex.printStackTrace();
				// Removes the file created at the start, so a missing drawable, bad name or failed
				// download leaves no file behind and the next call retries.
				file.delete();
			}
		}
		
	}
}
