package com.dorrinix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorrinix.R;
import com.dorrinix.data.App;
import com.dorrinix.data.Category;
import com.dorrinix.data.PointOfInterest;
import com.dorrinix.data.Route;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityContentManager {

    // ------------------------------- //
    // cityContent Database functions //
    // ----------------------------- //

    public static void insertFavorite(String pointOfInterestId, Context context) {

        // Each call builds its own helper and closes it before returning, so no connection stays
        // open between calls.
        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);

        // Gets the data repository
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("pointOfInterestId", pointOfInterestId);

        // Insert the new row
        if (db != null)
            db.insert("favorite", "nullable", values);

        mDbHelper.close();
    }

    public static void insertAction(String data, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);

        // Gets the data repository
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("data", data);

        // Insert the new row
        if (db != null)
            db.insert("action", "nullable", values);

        mDbHelper.close();
    }

    public static void insertApp(App app, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);

        // Gets the data repository
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("name", app.getName());
        values.put("link", app.getLink());
        values.put("image", app.getImage());
        values.put("latitude", app.getLatitude());
        values.put("longitude", app.getLongitude());
        values.put("position", app.getPosition());

        // Insert the new row
        if (db != null)
            db.insert("app", "nullable", values);

        mDbHelper.close();
    }

    /**
     * Returns "" when the database cannot be opened. The cursor is expected to hold a row for the
     * code.
     */
    public static String getLanguageIdByCode(String languageCode, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "code"
        };

        // Define 'where' part of query.
        String selection = "code=?";
        String[] selectionArgs = {languageCode};

        String languageId = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "language",         // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null            // The sort order
            );
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow("id");
            languageId = cursor.getString(columnIndex);
            cursor.close();
        }

        mDbHelper.close();

        return languageId;
    }

    /**
     * Returns null when no language has this id, and "" when the database cannot be opened.
     */
    public static String getLanguageCodeById(String languageId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "code"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {languageId};

        String languageCode = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "language",         // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null            // The sort order
            );

            // With no matching row, the cursor and helper are closed here, because the return
            // skips the closing at the end.
            if (cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }

            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow("code");
            languageCode = cursor.getString(columnIndex);
            cursor.close();
        }

        mDbHelper.close();

        return languageCode;
    }

    /**
     * Returns the language name for this id. The cursor is expected to hold a row.
     */
    public static String getLanguageNameById(String languageId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "name"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {languageId};

        String languageName = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "language",         // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null            // The sort order
            );
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow("name");
            languageName = cursor.getString(columnIndex);
            cursor.close();
        }

        mDbHelper.close();

        return languageName;
    }

    /**
     * Language codes ordered by id. The list is in the same order as getLanguageNames, so the two
     * can be matched by index.
     */
    public static ArrayList<String> getLanguageCodes(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "code"
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "id ASC";

        ArrayList<String> languageCodes = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "language",             // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    null,                   // The columns for the WHERE clause
                    null,                   // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder               // The sort order
            );

            cursor.moveToFirst();

            languageCodes = new ArrayList<>(cursor.getCount());

            // The loop runs getCount() times, so an empty cursor gives an empty list even though
            // moveToFirst() failed.
            for (int i = 0; i < cursor.getCount(); i++) {
                int columnIndex = cursor.getColumnIndexOrThrow("code");
                languageCodes.add(cursor.getString(columnIndex));
                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return languageCodes;
    }

    /**
     * Language names ordered by id, in the same order as getLanguageCodes.
     */
    public static ArrayList<String> getLanguageNames(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "name"
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "id ASC";

        ArrayList<String> languageNames = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "language",             // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    null,                   // The columns for the WHERE clause
                    null,                   // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder               // The sort order
            );

            cursor.moveToFirst();

            languageNames = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                int columnIndex = cursor.getColumnIndexOrThrow("name");
                languageNames.add(cursor.getString(columnIndex));
                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return languageNames;
    }

    /**
     * Maps the current cursor row to a Category, leaving the cursor where it is. The name column
     * holds a JSON object keyed by language id. The selected language's value is used, and the
     * name is "" when the JSON is bad, the key is missing, or the value is "null".
     */
    private static Category getCategoryFromCursor(Cursor cursor, Context context) {

        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = context.getSharedPreferences(resources.getString(R.string.app_preferences), Context.MODE_PRIVATE);

        // The language comes from the preferences on every call. Changing the selected language
        // affects the next read without any cache to reset.
        String languageId = sharedPreferences.getString("selectedLanguageId", "");
        String categoryName;

        try {
            JSONObject jsonName = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            categoryName = jsonName.getString(languageId);
            // getString on a JSON null returns the text "null", so it is mapped to an empty name
            // here.
            if (categoryName.equals("null"))
                categoryName = "";
        } catch (Exception e) {
            categoryName = "";
        }

        return new Category(
                cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("slug")),
                cursor.getInt(cursor.getColumnIndexOrThrow("parentId")),
                categoryName,
                cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                cursor.getInt(cursor.getColumnIndexOrThrow("pointsOrder")),
                cursor.getString(cursor.getColumnIndexOrThrow("imageName")),
                cursor.getString(cursor.getColumnIndexOrThrow("iconName")),
                cursor.getString(cursor.getColumnIndexOrThrow("highlighted")),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("showGallery"))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("hideAll"))),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("hideMap")))
        );
    }

    /**
     * Returns null when no category has this id.
     */
    public static Category getCategoryById(String categoryId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {

                BaseColumns._ID,
                "id",
                "slug",
                "parentId",
                "name",
                "position",
                "pointsOrder",
                "imageName",
                "iconName",
                "highlighted",
                "showGallery",
                "hideAll",
                "hideMap"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {categoryId};

        Category category = null;

        if (db != null) {
            Cursor cursor = db.query(
                    "category",             // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null        // The sort order
            );

            if (cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }

            cursor.moveToFirst();

            category = getCategoryFromCursor(cursor, context);
            cursor.close();
        }

        mDbHelper.close();

        return category;
    }

    /**
     * Only enabled categories, compared with the text "true", under the given parent, ordered by
     * position.
     */
    public static ArrayList<Category> getCategoriesByParentId(String parentId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {

                BaseColumns._ID,
                "id",
                "slug",
                "parentId",
                "name",
                "position",
                "pointsOrder",
                "imageName",
                "iconName",
                "highlighted",
                "showGallery",
                "hideAll",
                "hideMap"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "parentId=? AND enabled=?";
        String[] selectionArgs = {parentId, "true"};
        String sortOrder = "position ASC";

        ArrayList<Category> categories = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "category",             // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder        // The sort order
            );

            cursor.moveToFirst();

            categories = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                categories.add(getCategoryFromCursor(cursor, context));
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return categories;
    }

    /**
     * Ids only, with the same filter and order as getCategoriesByParentId.
     */
    public static ArrayList<String> getCategoriesIdsByParentId(String parentId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "parentId=? AND enabled=?";
        String[] selectionArgs = {parentId, "true"};
        String sortOrder = "position ASC";

        ArrayList<String> categoriesIds = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "category",             // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder        // The sort order
            );

            cursor.moveToFirst();

            categoriesIds = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                categoriesIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return categoriesIds;
    }

    /**
     * Returns the category name in the selected language, or "" on any parse failure or a "null"
     * value.
     */
    public static String getCategoryNameById(String categoryId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "name"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {categoryId};

        String categoryName = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "category",         // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null            // The sort order
            );
            cursor.moveToFirst();

            Resources resources = context.getResources();
            SharedPreferences sharedPreferences = context.getSharedPreferences(resources.getString(R.string.app_preferences), Context.MODE_PRIVATE);

            String languageId = sharedPreferences.getString("selectedLanguageId", "");

            try {
                JSONObject jsonName = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                categoryName = jsonName.getString(languageId);
                if (categoryName.equals("null"))
                    categoryName = "";
            } catch (Exception e) {
                categoryName = "";
            }

            cursor.close();
        }

        mDbHelper.close();

        return categoryName;
    }

    /**
     * Maps the current cursor row to a PointOfInterest. Name, description, email, website, others,
     * promoTitle and promoText are JSON objects keyed by language id, each reduced to the selected
     * language or "". The cursor must contain every column read here, or getColumnIndexOrThrow
     * throws.
     */
    private static PointOfInterest getPointOfInterestFromCursor(Cursor cursor, Context context) {

        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = context.getSharedPreferences(resources.getString(R.string.app_preferences), Context.MODE_PRIVATE);
        String languageId = sharedPreferences.getString("selectedLanguageId", "");
        String pointOfInterestName;
        String pointOfInterestDescription;
        String pointOfInterestEMail;
        String pointOfInterestWebsite;
        String pointOfInterestOthers;
        String pointOfInterestSchedule;
        String pointOfInterestPromoTitle;
        String pointOfInterestPromoText;
        String pointOfInterestPromoImage;

        try {
            JSONObject jsonName = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            pointOfInterestName = jsonName.getString(languageId);
            if (pointOfInterestName.equals("null"))
                pointOfInterestName = "";
        } catch (Exception e) {
            pointOfInterestName = "";
        }

        try {
            JSONObject jsonDescription = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            pointOfInterestDescription = jsonDescription.getString(languageId);
            if (pointOfInterestDescription.equals("null"))
                pointOfInterestDescription = "";
        } catch (Exception e) {
            pointOfInterestDescription = "";
        }

        try {
            JSONObject jsonEMail = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("email")));
            pointOfInterestEMail = jsonEMail.getString(languageId);
            if (pointOfInterestEMail.equals("null"))
                pointOfInterestEMail = "";
        } catch (Exception e) {
            pointOfInterestEMail = "";
        }

        try {
            JSONObject jsonWebsite = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("website")));
            pointOfInterestWebsite = jsonWebsite.getString(languageId);
            if (pointOfInterestWebsite.equals("null"))
                pointOfInterestWebsite = "";
        } catch (Exception e) {
            pointOfInterestWebsite = "";
        }

        try {
            JSONObject jsonOthers = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("others")));
            pointOfInterestOthers = jsonOthers.getString(languageId);
            if (pointOfInterestOthers.equals("null"))
                pointOfInterestOthers = "";
        } catch (Exception e) {
            pointOfInterestOthers = "";
        }

        // The schedule becomes display text here, which also runs a language query on its own
        // database helper for each row.
        pointOfInterestSchedule = getScheduleText(cursor.getString(cursor.getColumnIndexOrThrow("schedule")), languageId, context);

        try {
            JSONObject jsonPromoTitle = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("promoTitle")));
            pointOfInterestPromoTitle = jsonPromoTitle.getString(languageId);
            if (pointOfInterestPromoTitle.equals("null"))
                pointOfInterestPromoTitle = "";
        } catch (Exception e) {
            pointOfInterestPromoTitle = "";
        }

        try {
            JSONObject jsonPromoText = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("promoText")));
            pointOfInterestPromoText = jsonPromoText.getString(languageId);
            if (pointOfInterestPromoText.equals("null"))
                pointOfInterestPromoText = "";
        } catch (Exception e) {
            pointOfInterestPromoText = "";
        }

        // promoImage is plain text, not per language. A SQL null or the text "null" both become
        // "".
        pointOfInterestPromoImage = cursor.getString(cursor.getColumnIndexOrThrow("promoImage"));
        if (pointOfInterestPromoImage == null || pointOfInterestPromoImage.equals("null"))
            pointOfInterestPromoImage = "";

        return new PointOfInterest(

                cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("slug")),
                cursor.getInt(cursor.getColumnIndexOrThrow("categoryId")),
                pointOfInterestName,
                cursor.getInt(cursor.getColumnIndexOrThrow("orderNumber")),
                pointOfInterestDescription,
                cursor.getString(cursor.getColumnIndexOrThrow("address")),
                cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                pointOfInterestEMail,
                pointOfInterestWebsite,
                cursor.getString(cursor.getColumnIndexOrThrow("facebook")),
                cursor.getString(cursor.getColumnIndexOrThrow("twitter")),
                pointOfInterestSchedule,
                cursor.getString(cursor.getColumnIndexOrThrow("prices")),
                pointOfInterestOthers,
                pointOfInterestPromoTitle,
                pointOfInterestPromoText,
                pointOfInterestPromoImage,
                cursor.getFloat(cursor.getColumnIndexOrThrow("latitude")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("longitude")),
                Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("bookable")))
        );
    }

    /**
     * Builds the readable schedule from a JSON object whose keys are decimal day masks and whose
     * values are arrays of [start, end] minute pairs. Each key gives one line such as "Mon-Fri:
     * 9:00-14:00, 16:00-20:00", and lines are joined with "\n". If the JSON cannot be parsed,
     * whatever lines were built before the failure are returned, and an empty string if none were.
     */
    private static String getScheduleText(String timetables, String languageId, Context context) {

        String scheduleText = "";
        // Eight bit positions come from the key (128 down to 1). The days array gets one more slot
        // so a run of days that reaches Sunday is still closed by a zero.
        int daysWithoutInfinitive = 8;

        int day;
        String rangesText;

        // One extra position for the trailing unset day
        int[] days = new int[daysWithoutInfinitive + 1];
        int[] calendarDays = {0, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

        // Day and time names follow the language the user selected, not the device locale.
        String languageCode = CityContentManager.getLanguageCodeById(languageId, context);
        Locale currentLocal = new Locale(languageCode);

        // One Calendar is reused for every format call. Only DAY_OF_WEEK, HOUR_OF_DAY and MINUTE
        // are set, and only the formatted text is kept, so the rest of its date does not matter.
        Calendar dateCal = Calendar.getInstance();

        try {

            JSONObject jsonTimetables = new JSONObject(timetables);
            int daysIntCode;

            // For each set of timetables
            Iterator<String> iter = jsonTimetables.keys();
            while (iter.hasNext()) {

                // Set the key and the timetable text
                String key = iter.next();
                String timetableText = "";

                // Set the SimpleDateFormat object for the local of the app to show the day of week
                SimpleDateFormat sdf = new SimpleDateFormat("EEE", currentLocal);

                // ---- Decode the key to obtain the days that has de timetable -----

                // Bits from 128 down to 1, one per array position; positions 1 to 7 are Monday to Sunday
                int msb = 128;
                // The key is parsed as a decimal number. Example: "124" = 64+32+16+8+4 sets
                // positions 1 to 5 (Monday to Friday) and clears 0, 6 and 7. A key that is not a
                // number throws NumberFormatException, which the JSONException handler does not
                // catch.
                daysIntCode = Integer.parseInt(key); // Decimal to integer
                // Position 0 takes bit 128 and position 7 takes bit 1. Both decoding loops in this
                // class depend on this order.
                day = 0;
                while (msb > 0) {

                    // Subtracting the bit once it is set leaves only the lower bits for the next,
                    // smaller comparisons.
                    if (daysIntCode >= msb) {
                        daysIntCode = daysIntCode - msb;
                        days[day] = 1; // Set the day

                    } else
                        days[day] = 0; // Unset the day

                    // Next day
                    msb = msb / 2;
                    day += 1;
                }

                // Unset position after the last day, so the last run of days is closed
                days[day] = 0;

                // ----- Create the string timetable text with the days -----

                // Each run of consecutive set days is written as its first and last day
                for (day = 2; day < days.length; day++) {

                    // A run ends where a set day is followed by an unset one. With "124" this
                    // happens only at day 6, closing the run from 1 to 5. The loop starts at 2 so
                    // that day - 1 is never position 0, and a Monday run is found through days[1].
                    if (days[day] == 0 && days[day - 1] == 1) {

                        int numberOfDays = 0;
                        int aux = day - 1;

                        // Counting backwards stops at position 0, so a run never reaches the
                        // placeholder slot. The run's first day is day - numberOfDays. For "124":
                        // 6 - 5 = 1, Monday.
                        while (aux > 0 && days[aux] != 0) {
                            numberOfDays += 1;
                            aux -= 1;
                        }

                        if (timetableText.length() > 0) // Add a coma to separate days of the week
                            timetableText += ", ";

                        // Setting DAY_OF_WEEK moves the shared calendar within its current week.
                        // Only the weekday name is read from it.
                        dateCal.set(Calendar.DAY_OF_WEEK, calendarDays[day - numberOfDays]);
                        String text = sdf.format(dateCal.getTime());
                        // Upper-cases the first letter, because "EEE" gives lower-case
                        // abbreviations in some locales. The rest of the text is left as it is.
                        text = text.substring(0, 1).toUpperCase() + text.substring(1);

                        timetableText += text;

                        // Add the last day of this range
                        if (numberOfDays > 1) {

                            // Three or more days are written as "first-last", and exactly two as
                            // "first, last". Examples: Monday to Friday gives "Mon-Fri", and
                            // Saturday plus Sunday gives "Sat, Sun".
                            if (numberOfDays > 2)
                                timetableText += "-";
                            else
                                timetableText += ", ";

                            dateCal.set(Calendar.DAY_OF_WEEK, calendarDays[day - 1]);
                            text = sdf.format(dateCal.getTime());
                            text = text.substring(0, 1).toUpperCase() + text.substring(1);

                            timetableText += text;
                        }
                    }
                }

                // ----- Ranges text ------

                timetableText += ": ";
                rangesText = "";

                // Set the SimpleDateFormat object for the local of the app to show the time
                SimpleDateFormat sdfTime = new SimpleDateFormat("H:mm", currentLocal);

                // Decode the timetable, key NNN

                JSONArray jsonRanges = jsonTimetables.getJSONArray(key);

                for (int index = 0; index < jsonRanges.length(); index++) {

                    JSONArray range = jsonRanges.getJSONArray(index);
                    // Both range values are minutes from midnight. Example: 570 gives hours 9 and
                    // minutes 30, printed "9:30" with "H:mm".
                    int rangeStart = range.getInt(0);
                    int rangeEnd = range.getInt(1);

                    if (rangesText.length() > 0)
                        rangesText += ", ";

                    int hours = rangeStart / 60;
                    // This is the remainder of the minutes after the whole hours; it is the same
                    // as rangeStart % 60.
                    int minutes = rangeStart - (hours * 60);

                    dateCal.set(Calendar.HOUR_OF_DAY, hours);
                    dateCal.set(Calendar.MINUTE, minutes);

                    rangesText += sdfTime.format(dateCal.getTime()) + "-";

                    hours = rangeEnd / 60;
                    minutes = rangeEnd - (hours * 60);

                    dateCal.set(Calendar.HOUR_OF_DAY, hours);
                    dateCal.set(Calendar.MINUTE, minutes);

                    rangesText += sdfTime.format(dateCal.getTime());
                }

                timetableText += rangesText;

                // Add the new timetable
                if (scheduleText.length() > 0)
                    scheduleText += "\n";

                // Lines follow the iteration order of the JSON keys, not weekday order.
                scheduleText += timetableText;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scheduleText;
    }

    /**
     * Returns null when no point of interest has this id.
     */
    public static PointOfInterest getPointOfInterestById(String pointOfInterestId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "bookable"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {pointOfInterestId};

        PointOfInterest pointOfInterest = null;

        if (db != null) {
            Cursor cursor = db.query(
                    "pointOfInterest",      // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null        // The sort order
            );

            if (cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }

            cursor.moveToFirst();

            pointOfInterest = getPointOfInterestFromCursor(cursor, context);
            cursor.close();
        }

        mDbHelper.close();

        return pointOfInterest;
    }

    /**
     * Only enabled points in the category, ordered by orderNumber.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestByCategoryId(String categoryId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "bookable"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "categoryId=? AND enabled=?";
        String[] selectionArgs = {categoryId, "true"};
        String sortOrder = "orderNumber ASC";

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "pointOfInterest",      // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder        // The sort order
            );

            cursor.moveToFirst();

            pointsOfInterest = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterest;
    }

    public static ArrayList<PointOfInterest> getPointsOfInterestBySearch(String textToSearch, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Where to find the pointOfInterest: By name or keywords

        String query = "SELECT * FROM pointOfInterest WHERE enabled=? AND (name LIKE ? OR id IN (SELECT pointOfInterestId FROM keywordPoint WHERE keywordId IN (SELECT id FROM keyword WHERE name LIKE ?)))";
        // The search text is wrapped in % so it matches anywhere in the value. % or _ inside the
        // text act as wildcards too, because LIKE treats them that way.
        String[] selectionArgs = {"true", "%" + textToSearch + "%", "%" + textToSearch + "%"};

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();

        if (db != null) {

            Cursor cursor = db.rawQuery(query, selectionArgs);
            cursor.moveToFirst();

            pointsOfInterest = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterest;
    }

    /**
     * Ids of enabled points in the category. There is no sort order, so the order is whatever
     * SQLite returns.
     */
    public static ArrayList<String> getPointsOfInterestIdsByCategoryId(String categoryId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id"
        };

        // Define 'where' part of query.
        String selection = "categoryId=? AND enabled=?";
        String[] selectionArgs = {categoryId, "true"};

        ArrayList<String> pointsOfInterestIds = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "pointOfInterest",      // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null        // The sort order
            );

            cursor.moveToFirst();

            pointsOfInterestIds = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterestIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterestIds;
    }

    public static String getPointOfInterestNameById(String pointOfInterestId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "name"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {pointOfInterestId};

        String pointOfInterestName = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "pointOfInterest",      // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null        // The sort order
            );
            cursor.moveToFirst();

            Resources resources = context.getResources();
            SharedPreferences sharedPreferences = context.getSharedPreferences(resources.getString(R.string.app_preferences), Context.MODE_PRIVATE);
            String languageId = sharedPreferences.getString("selectedLanguageId", "");

            // Unlike the other name readers, this one keeps a "null" value as it is. On failure it
            // returns the starting "".
            try {
                JSONObject jsonName = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                pointOfInterestName = jsonName.getString(languageId);
            } catch (Exception e) {
                // Nothing
            }
            cursor.close();
        }

        mDbHelper.close();

        return pointOfInterestName;
    }

    public static ArrayList<PointOfInterest> getPointsOfInterestWithPromo(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "bookable"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "enabled=?";
        String[] selectionArgs = {"true"};
        String sortOrder = "orderNumber ASC";

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "pointOfInterest",      // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder        // The sort order
            );

            cursor.moveToFirst();

            pointsOfInterest = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {

                PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestFromCursor(cursor, context);

                // A point is kept only when both its promo title and its promo text are non-empty
                // in the selected language.
                if (pointOfInterest.getPromoTitle().length() > 0 && pointOfInterest.getPromoText().length() > 0)
                    pointsOfInterest.add(pointOfInterest);

                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterest;
    }

    public static ArrayList<PointOfInterest> getPointsOfInterestWithPromoByCategoryId(String categoryId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "slug",
                "categoryId",
                "name",
                "orderNumber",
                "description",
                "address",
                "phone",
                "email",
                "website",
                "facebook",
                "twitter",
                "schedule",
                "prices",
                "others",
                "promoTitle",
                "promoText",
                "promoImage",
                "latitude",
                "longitude",
                "bookable"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "enabled=? AND categoryId=?";
        String[] selectionArgs = {"true", categoryId};
        String sortOrder = "orderNumber ASC";

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "pointOfInterest",      // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder        // The sort order
            );

            cursor.moveToFirst();

            pointsOfInterest = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {

                PointOfInterest pointOfInterest = CityContentManager.getPointOfInterestFromCursor(cursor, context);

                // Both promo title and promo text must be non-empty in the selected language.
                if (pointOfInterest.getPromoTitle().length() > 0 && pointOfInterest.getPromoText().length() > 0)
                    pointsOfInterest.add(pointOfInterest);

                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterest;
    }

    /**
     * Reads the raw schedule JSON of one point of interest and decodes it with getScheduleDates.
     * The cursor is expected to hold a row for this id.
     */
    public static ArrayList<ArrayList<Date[]>> getPointsOfInterestScheduleDates(String pointOfInterestId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "schedule"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {pointOfInterestId};

        String timetables = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "pointOfInterest",      // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null        // The sort order
            );

            cursor.moveToFirst();

            timetables = cursor.getString(cursor.getColumnIndexOrThrow("schedule"));
            cursor.close();
        }

        mDbHelper.close();

        return getScheduleDates(timetables);
    }

    /**
     * Turns the same schedule JSON into seven lists, index 0 Monday to 6 Sunday. Each list holds
     * {start, end} Date pairs. On a parse failure, the ranges added before it stay in the lists.
     */
    private static ArrayList<ArrayList<Date[]>> getScheduleDates(String timetables) {

        ArrayList<ArrayList<Date[]>> scheduleDates;
        int daysWithoutInfinitive = 8;

        int day;

        // There is no extra slot here because runs are not detected; each set day is used on its
        // own.
        int[] days = new int[daysWithoutInfinitive];

        scheduleDates = new ArrayList<>();
        // Seven lists, daysWithoutInfinitive - 1, one per weekday. They always exist, even when
        // the schedule is empty or cannot be parsed.
        for (int i = 0; i < daysWithoutInfinitive - 1; i++)
            scheduleDates.add(new ArrayList<Date[]>());

        try {

            JSONObject jsonTimetables = new JSONObject(timetables);

            // For each set of timetables
            Iterator<String> iter = jsonTimetables.keys();
            JSONArray jsonRanges;

            while (iter.hasNext()) {

                // Set the key and the next timetable
                String key = iter.next();

                // ---- Decode the key to obtain the days that has de timetable -----

                // Bits from 128 down to 1, one per array position; positions 1 to 7 are Monday to Sunday
                int msb = 128;
                int daysIntCode = Integer.parseInt(key); // Decimal to integer
                day = 0;
                while (msb > 0) {

                    if (daysIntCode >= msb) {
                        daysIntCode = daysIntCode - msb;
                        days[day] = 1; // Set the day

                    } else
                        days[day] = 0; // Unset the day

                    // Next day
                    msb = msb / 2;
                    day += 1;
                }

                // ----- Decode the timetable, key NNN -----

                jsonRanges = jsonTimetables.getJSONArray(key);

                // Both calendars start at the current date and time. Only the hour and minute are
                // overwritten, so each Date falls on today, with the seconds and milliseconds of
                // the moment it was created.
                Calendar startCal = Calendar.getInstance();
                Calendar endCal = Calendar.getInstance();

                // For each range
                for (int index = 0; index < jsonRanges.length(); index++) {

                    JSONArray range = jsonRanges.getJSONArray(index);
                    int rangeStart = range.getInt(0);
                    int rangeEnd = range.getInt(1);

                    int hours = rangeStart / 60;
                    int minutes = rangeStart - (hours * 60);

                    startCal.set(Calendar.HOUR_OF_DAY, hours);
                    startCal.set(Calendar.MINUTE, minutes);

                    hours = rangeEnd / 60;
                    minutes = rangeEnd - (hours * 60);

                    endCal.set(Calendar.HOUR_OF_DAY, hours);
                    endCal.set(Calendar.MINUTE, minutes);

                    for (day = 0; day < days.length; day++) {

                        if (days[day] == 1) {

                            // getTime() creates a new Date, so changing the calendars for the next
                            // range does not change pairs already stored.
                            Date[] dates = {startCal.getTime(), endCal.getTime()};
                            // Array position 1 (Monday) is list 0, and position 7 (Sunday) is list
                            // 6.
                            scheduleDates.get(day - 1).add(dates);// -1 because it starts on Monday = 1
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scheduleDates;
    }

    /**
     * Returns null when no image has this id.
     */
    public static String getImageNameById(String imageId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "name"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {imageId};

        String imageName = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "image",                // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null        // The sort order
            );

            if (cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }

            cursor.moveToFirst();
            imageName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        }

        mDbHelper.close();

        return imageName;
    }

    /**
     * Image names of one point of interest, ordered by orderNumber.
     */
    public static ArrayList<String> getImagesByPointOfInterestId(String pointOfInterestId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "name"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "pointOfInterestId=?";
        String[] selectionArgs = {pointOfInterestId};
        String sortOrder = "orderNumber ASC";

        ArrayList<String> imagesNames = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "image",            // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    sortOrder           // The sort order
            );

            cursor.moveToFirst();

            imagesNames = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                imagesNames.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return imagesNames;
    }

    /**
     * Returns false when the flag cannot be read or is not the text "true". Only the first row
     * with this name is checked.
     */
    public static boolean isImage360(String imageName, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "is360"
        };

        // Define 'where' part of query.
        String selection = "name=?";
        String[] selectionArgs = {imageName};
        boolean image360 = false;

        if (db != null) {
            Cursor cursor = db.query(
                    "image",            // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null           // The sort order
            );

            cursor.moveToFirst();

            try {

                // Reading from a cursor with no row throws, and that lands in the catch, leaving
                // false.
                image360 = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("is360")));

            } catch (Exception e) {
                // Nothing
            }
            cursor.close();
        }

        mDbHelper.close();

        return image360;
    }

    // -------------------- //
    // Routes and keywords //
    // ------------------ //

    public static Route getRouteById(String routeId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "parentId",
                "name",
                "position"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {routeId};

        Route route = null;

        if (db != null) {
            Cursor cursor = db.query(
                    "route",        // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null            // The sort order
            );

            if (cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }

            cursor.moveToFirst();

            Resources resources = context.getResources();
            SharedPreferences sharedPreferences = context.getSharedPreferences(resources.getString(R.string.app_preferences), Context.MODE_PRIVATE);
            String languageId = sharedPreferences.getString("selectedLanguageId", "");
            String routeName;

            try {
                JSONObject jsonName = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                routeName = jsonName.getString(languageId);
                if (routeName.equals("null"))
                    routeName = "";
            } catch (Exception e) {
                routeName = "";
            }

            // The id is read as text to be passed to the lookups, and read again as an int for the
            // Route itself.
            String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));

            route = new Route(
                    cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("parentId")),
                    routeName,
                    cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                    getRoutePointsOfInterestIds(id, context),
                    getRoutePath(id, context)
            );

            cursor.close();
        }

        mDbHelper.close();

        return route;
    }

    /**
     * Routes whose parentId equals the category id, ordered by position. Each route runs two more
     * queries for its points and path.
     */
    public static ArrayList<Route> getRoutesByCategoryId(String categoryId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "parentId",
                "name",
                "position"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "parentId=?";
        String[] selectionArgs = {categoryId};
        String sortOrder = "position ASC";

        ArrayList<Route> routes = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "route",            // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    sortOrder           // The sort order
            );

            cursor.moveToFirst();

            routes = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {

                // Preferences are read again for every row, so the language stays the same unless
                // it is changed during the loop.
                Resources resources = context.getResources();
                SharedPreferences sharedPreferences = context.getSharedPreferences(resources.getString(R.string.app_preferences), Context.MODE_PRIVATE);
                String languageId = sharedPreferences.getString("selectedLanguageId", "");
                String routeName;

                try {
                    JSONObject jsonName = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    routeName = jsonName.getString(languageId);
                    if (routeName.equals("null"))
                        routeName = "";
                } catch (Exception e) {
                    routeName = "";
                }

                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));

                Route route = new Route(
                        cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("parentId")),
                        routeName,
                        cursor.getInt(cursor.getColumnIndexOrThrow("position")),
                        getRoutePointsOfInterestIds(id, context),
                        getRoutePath(id, context)
                );

                routes.add(route);
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return routes;
    }

    /**
     * Point ids of a route in position order. An unknown route gives an empty list.
     */
    public static ArrayList<String> getRoutePointsOfInterestIds(String routeId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "routeId",
                "pointOfInterestId",
                "position"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "routeId=?";
        String[] selectionArgs = {routeId};
        String sortOrder = "position ASC";

        ArrayList<String> pointsOfInterestIds = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "routePoint",       // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    sortOrder           // The sort order
            );

            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String pointOfInterestId = cursor.getString(cursor.getColumnIndexOrThrow("pointOfInterestId"));
                pointsOfInterestIds.add(pointOfInterestId);
                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterestIds;
    }

    /**
     * The route path as latitude/longitude maps in position order.
     */
    public static ArrayList<HashMap<String, Double>> getRoutePath(String routeId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "routeId",
                "latitude",
                "longitude",
                "position"
        };

        // How you want the results sorted in the resulting Cursor
        String selection = "routeId=?";
        String[] selectionArgs = {routeId};
        String sortOrder = "position ASC";

        ArrayList<HashMap<String, Double>> path = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "routeCoordinates",     // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder        // The sort order
            );

            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                HashMap<String, Double> coordinates = new HashMap<>(2);

                coordinates.put("latitude", cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                coordinates.put("longitude", cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
                path.add(coordinates);

                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return path;
    }

    // ---------------------------- //
    // Favorites and actions table //
    // -------------------------- //

    public static ArrayList<String> getFavoritesPointsOfInterestIds(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "pointOfInterestId"
        };

        ArrayList<String> favoritePointsOfInterestIds = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "favorite",     // The table to query
                    projection,     // The array of columns to return (pass null to get all)
                    null,   // The columns for the WHERE clause
                    null,   // The values for the WHERE clause
                    null,   // don't group the rows
                    null,    // don't filter by row groups
                    null    // The sort order
            );

            cursor.moveToFirst();

            favoritePointsOfInterestIds = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                favoritePointsOfInterestIds.add(cursor.getString(cursor.getColumnIndexOrThrow("pointOfInterestId")));
                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return favoritePointsOfInterestIds;
    }

    /**
     * Stored action strings with no sort order.
     */
    public static ArrayList<String> getActions(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "data"
        };

        ArrayList<String> actions = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "action",       // The table to query
                    projection,     // The array of columns to return (pass null to get all)
                    null,   // The columns for the WHERE clause
                    null,   // The values for the WHERE clause
                    null,   // don't group the rows
                    null,    // don't filter by row groups
                    null    // The sort order
            );

            cursor.moveToFirst();

            actions = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                actions.add(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return actions;
    }

    /**
     * Returns null when no keyword has this id.
     */
    public static String getKeywordById(String keywordId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "id",
                "name"
        };

        // Define 'where' part of query.
        String selection = "id=?";
        String[] selectionArgs = {keywordId};

        String keyword = "";

        if (db != null) {
            Cursor cursor = db.query(
                    "keyword",          // The table to query
                    projection,         // The array of columns to return (pass null to get all)
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,         // don't group the rows
                    null,          // don't filter by row groups
                    null            // The sort order
            );

            if (cursor.getCount() < 1) {
                cursor.close();
                mDbHelper.close();
                return null;
            }

            cursor.moveToFirst();

            keyword = cursor.getString(cursor.getColumnIndexOrThrow("name"));

            cursor.close();
        }

        mDbHelper.close();

        return keyword;
    }

    public static String getKeywordIdBySearch(String textToSearch, String pointOfInterestId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // The LIKE match is limited to keywords linked to the given point through keywordPoint.
        String query = "SELECT * FROM keyword WHERE name LIKE ? AND id IN (SELECT keywordId FROM keywordPoint WHERE pointOfInterestId =?)";
        String[] selectionArgs = {"%" + textToSearch + "%", pointOfInterestId};

        // "-1" is returned when no keyword attached to this point matches the text. If several
        // match, the first row returned is used.
        String keywordId = "-1";

        if (db != null) {
            Cursor cursor = db.rawQuery(query, selectionArgs);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                keywordId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            }
            cursor.close();
        }

        mDbHelper.close();

        return keywordId;
    }

    /**
     * All stored apps with no sort order. The position column is read but not used for ordering.
     */
    public static ArrayList<App> getApps(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                BaseColumns._ID,
                "name",
                "link",
                "image",
                "latitude",
                "longitude",
                "position"
        };

        ArrayList<App> apps = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.query(
                    "app",          // The table to query
                    projection,     // The array of columns to return (pass null to get all)
                    null,   // The columns for the WHERE clause
                    null,   // The values for the WHERE clause
                    null,   // don't group the rows
                    null,    // don't filter by row groups
                    null    // The sort order
            );

            cursor.moveToFirst();

            apps = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                App app = new App(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("link")),
                        cursor.getString(cursor.getColumnIndexOrThrow("image")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("position"))
                );
                apps.add(app);
                cursor.moveToNext();
            }
            cursor.close();
        }

        mDbHelper.close();

        return apps;
    }

    /**
     * Enabled points that have at least one image flagged is360 = "true".
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestWith360Photos(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String query = "SELECT * FROM pointOfInterest WHERE enabled=? AND id IN (SELECT pointOfInterestId FROM image WHERE is360=?)";
        String[] selectionArgs = {"true", "true"};

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();

        if (db != null) {

            Cursor cursor = db.rawQuery(query, selectionArgs);
            cursor.moveToFirst();

            pointsOfInterest = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterest;
    }

    /**
     * Same as getPointsOfInterestWith360Photos, limited to one category.
     */
    public static ArrayList<PointOfInterest> getPointsOfInterestWith360PhotosByCategoryId(String categoryId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String query = "SELECT * FROM pointOfInterest WHERE categoryId=? AND enabled=? AND id IN (SELECT pointOfInterestId FROM image WHERE is360=?)";
        String[] selectionArgs = {categoryId, "true", "true"};

        ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<>();

        if (db != null) {

            Cursor cursor = db.rawQuery(query, selectionArgs);
            cursor.moveToFirst();

            pointsOfInterest = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < cursor.getCount(); i++) {
                pointsOfInterest.add(getPointOfInterestFromCursor(cursor, context));
                cursor.moveToNext();
            }

            cursor.close();
        }

        mDbHelper.close();

        return pointsOfInterest;
    }

    // ------------------------------ //
    // Delete rows from all the table //
    // ------------------------------ //

    public static void deleteFavorite(String pointOfInterestId, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define 'where' part of query.
        String selection = "pointOfInterestId=?";
        String[] selectionArgs = {pointOfInterestId};

        // Specify what to be deleted
        if (db != null)
            db.delete("favorite", selection, selectionArgs);

        mDbHelper.close();
    }

    /**
     * Deletes every action row whose data equals the given string exactly.
     */
    public static void deleteAction(String data, Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define 'where' part of query.
        String selection = "data=?";
        String[] selectionArgs = {data};

        // Specify what to be deleted
        if (db != null)
            db.delete("action", selection, selectionArgs);

        mDbHelper.close();
    }

    public static void clearApps(Context context) {

        CityContentContract contentContract = new CityContentContract();
        CityContentContract.CityContentDbHelper mDbHelper = contentContract.createHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define 'where' part of query.
        String selection = "name LIKE ?";
        // "%%" matches any name that is not NULL, so every row is deleted except those with a NULL
        // name.
        String[] selectionArgs = {"%%"};

        // Specify what to be deleted
        if (db != null)
            db.delete("app", selection, selectionArgs);

        mDbHelper.close();
    }
}
