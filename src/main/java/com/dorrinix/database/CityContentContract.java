package com.dorrinix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * The Class CityContentContract is a class contract for database objects.
 */
public final class CityContentContract {

	/**
	 * The leading space is needed because these pieces are joined straight onto column names.
	 * Without it the SQL would read "nameTEXT".
	 */
	private static final String TEXT_TYPE = " TEXT";
	private static final String UNIQUE = " UNIQUE";

	/**
	 * There is no space after the comma. SQLite does not need one, and every column name that
	 * follows is joined right after it.
	 */
	private static final String COMMA_SEP = ",";
	/**
	 * IF EXISTS lets the drop lists run on a database where some tables were never created,
	 * without raising an error.
	 */
	private static final String SQL_DELETE_LANGUAGES = "DROP TABLE IF EXISTS "
			+ CityContentContract.Language.TABLE_NAME;

	private static final String SQL_DELETE_CATEGORIES = "DROP TABLE IF EXISTS "
			+ CityContentContract.Category.TABLE_NAME;

	private static final String SQL_DELETE_POINTS_OF_INTEREST = "DROP TABLE IF EXISTS "
			+ CityContentContract.PointOfInterest.TABLE_NAME;

	private static final String SQL_DELETE_IMAGES = "DROP TABLE IF EXISTS "
			+ CityContentContract.Image.TABLE_NAME;

	private static final String SQL_DELETE_ROUTES = "DROP TABLE IF EXISTS "
			+ CityContentContract.Route.TABLE_NAME;

	private static final String SQL_DELETE_ROUTES_COORDINATES = "DROP TABLE IF EXISTS "
			+ CityContentContract.RouteCoordinates.TABLE_NAME;

	private static final String SQL_DELETE_ROUTES_POINTS = "DROP TABLE IF EXISTS "
			+ CityContentContract.RoutePoint.TABLE_NAME;

	private static final String SQL_DELETE_FAVORITES = "DROP TABLE IF EXISTS "
			+ CityContentContract.Favorite.TABLE_NAME;

	private static final String SQL_DELETE_ACTIONS = "DROP TABLE IF EXISTS "
			+ CityContentContract.Action.TABLE_NAME;

	private static final String SQL_DELETE_KEYWORDS = "DROP TABLE IF EXISTS "
			+ CityContentContract.Keyword.TABLE_NAME;

	private static final String SQL_DELETE_KEYWORDS_POINTS = "DROP TABLE IF EXISTS "
			+ CityContentContract.KeywordPoint.TABLE_NAME;

	private static final String SQL_DELETE_APPS = "DROP TABLE IF EXISTS "
			+ CityContentContract.App.TABLE_NAME;

	/**
	 * The UNIQUE id column makes a second insert with the same id fail with a constraint error,
	 * unless the insert asks for another conflict handling. The result reads like "CREATE TABLE
	 * language (_id INTEGER PRIMARY KEY,id TEXT UNIQUE,code TEXT,name TEXT )".
	 */
	private static final String SQL_CREATE_LANGUAGES = "CREATE TABLE "
			+ CityContentContract.Language.TABLE_NAME + " ("
			+ Language._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + Language.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE
			+ COMMA_SEP + Language.COLUMN_NAME_CODE + TEXT_TYPE
			+ COMMA_SEP + Language.COLUMN_NAME_NAME + TEXT_TYPE
			+ " )";

	/**
	 * Every column except _id is TEXT, including position, pointsOrder and the flags. With TEXT
	 * affinity, numbers are stored and compared as strings, so ORDER BY position puts "10" before
	 * "9".
	 */
	private static final String SQL_CREATE_CATEGORIES = "CREATE TABLE "
			+ CityContentContract.Category.TABLE_NAME + " ("
			+ Category._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + Category.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE
			+ COMMA_SEP + Category.COLUMN_NAME_SLUG + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_PARENT_ID + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_NAME + TEXT_TYPE
			+ COMMA_SEP
			+ Category.COLUMN_NAME_POSITION + TEXT_TYPE
			+ COMMA_SEP
			+ Category.COLUMN_NAME_POINTS_ORDER + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_IMAGE_NAME + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_ICON_NAME + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_HIGHLIGHTED + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_ENABLED + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_SHOW_GALLERY + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_HIDE_ALL + TEXT_TYPE
			+ COMMA_SEP + Category.COLUMN_NAME_HIDE_MAP + TEXT_TYPE
			+ " )";

	/**
	 * latitude and longitude are TEXT too, so any range filtering or sorting on them compares
	 * strings and not numbers.
	 */
	private static final String SQL_CREATE_POINTS_OF_INTEREST = "CREATE TABLE "
			+ CityContentContract.PointOfInterest.TABLE_NAME
			+ " ("
			+ PointOfInterest._ID + " INTEGER PRIMARY KEY" + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_SLUG + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_CATEGORY_ID
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_ORDER_NUMBER + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_DESCRIPTION
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_ADDRESS + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_PHONE + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_EMAIL
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_WEBSITE + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_FACEBOOK
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_TWITTER + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_SCHEDULE
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_PRICES + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_OTHERS + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_PROMO_TITLE
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_PROMO_TEXT + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_PROMO_IMAGE
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_LATITUDE + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_LONGITUDE
			+ TEXT_TYPE + COMMA_SEP
			+ PointOfInterest.COLUMN_NAME_ENABLED + TEXT_TYPE
			+ COMMA_SEP + PointOfInterest.COLUMN_NAME_BOOKABLE
			+ TEXT_TYPE + " )";

	/**
	 * is360 is stored as text, so readers must compare it in the same textual form the writers
	 * used.
	 */
	private static final String SQL_CREATE_IMAGES = "CREATE TABLE "
			+ CityContentContract.Image.TABLE_NAME + " ("
			+ Image._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + Image.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE
			+ COMMA_SEP + Image.COLUMN_NAME_POINT_OF_INTEREST_ID
			+ TEXT_TYPE + COMMA_SEP
			+ Image.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP
			+ Image.COLUMN_NAME_DESCRIPTION + TEXT_TYPE
			+ COMMA_SEP
			+ Image.COLUMN_NAME_ORDER_NUMBER + TEXT_TYPE
			+ COMMA_SEP + Image.COLUMN_NAME_IS_360 + TEXT_TYPE + " "
			+ ")";

	/**
	 * parentId is plain TEXT and nothing checks it against another route.
	 */
	private static final String SQL_CREATE_ROUTES = "CREATE TABLE "
			+ CityContentContract.Route.TABLE_NAME + " ("
			+ Route._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + Route.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE
			+ COMMA_SEP + Route.COLUMN_NAME_PARENT_ID + TEXT_TYPE
			+ COMMA_SEP + Route.COLUMN_NAME_NAME
			+ TEXT_TYPE + COMMA_SEP
			+ Route.COLUMN_NAME_POSITION + TEXT_TYPE + " )";

	/**
	 * This table has no UNIQUE column, so the same route and point pair can be stored more than
	 * once. The order comes only from the position text.
	 */
	private static final String SQL_CREATE_ROUTES_POINTS = "CREATE TABLE "
			+ CityContentContract.RoutePoint.TABLE_NAME
			+ " ("
			+ RoutePoint._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + RoutePoint.COLUMN_NAME_ROUTE_ID
			+ TEXT_TYPE + COMMA_SEP
			+ RoutePoint.COLUMN_NAME_POINT_OF_INTEREST_ID + TEXT_TYPE
			+ COMMA_SEP + RoutePoint.COLUMN_NAME_POSITION + TEXT_TYPE
			+ " )";

	/**
	 * The coordinates of one route are rows that share routeId. Their order comes from position,
	 * which compares as text.
	 */
	private static final String SQL_CREATE_ROUTES_COORDINATES = "CREATE TABLE "
			+ CityContentContract.RouteCoordinates.TABLE_NAME
			+ " ("
			+ RouteCoordinates._ID
			+ " INTEGER PRIMARY KEY"
			+ COMMA_SEP
			+ RouteCoordinates.COLUMN_NAME_ROUTE_ID
			+ TEXT_TYPE
			+ COMMA_SEP
			+ RouteCoordinates.COLUMN_NAME_LATITUDE
			+ TEXT_TYPE
			+ COMMA_SEP
			+ RouteCoordinates.COLUMN_NAME_LONGITUDE
			+ TEXT_TYPE
			+ COMMA_SEP
			+ RouteCoordinates.COLUMN_NAME_POSITION
			+ TEXT_TYPE
			+ " " + ")";

	/**
	 * pointOfInterestId is not unique, so the same point can be a favorite more than once unless
	 * callers check first.
	 */
	private static final String SQL_CREATE_FAVORITES = "CREATE TABLE "
			+ CityContentContract.Favorite.TABLE_NAME + " ("
			+ Favorite._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + Favorite.COLUMN_NAME_POINT_OF_INTEREST_ID
			+ TEXT_TYPE + " )";

	/**
	 * Action rows carry a single TEXT data value and nothing else besides _id.
	 */
	private static final String SQL_CREATE_ACTIONS = "CREATE TABLE "
			+ CityContentContract.Action.TABLE_NAME + " ("
			+ Action._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + Action.COLUMN_NAME_DATA + TEXT_TYPE + " "
			+ ")";

	/**
	 * The app table has no id column of its own, so rows are known only by _id. They cannot be
	 * matched by an outside key when reloaded.
	 */
	private static final String SQL_CREATE_APPS = "CREATE TABLE "
			+ CityContentContract.App.TABLE_NAME + " (" + App._ID
			+ " INTEGER PRIMARY KEY" + COMMA_SEP + App.COLUMN_NAME_NAME
			+ TEXT_TYPE + COMMA_SEP + App.COLUMN_NAME_LINK + TEXT_TYPE
			+ COMMA_SEP + App.COLUMN_NAME_IMAGE + TEXT_TYPE + COMMA_SEP
			+ App.COLUMN_NAME_LATITUDE + TEXT_TYPE + COMMA_SEP
			+ App.COLUMN_NAME_LONGITUDE + TEXT_TYPE + COMMA_SEP
			+ App.COLUMN_NAME_POSITION + TEXT_TYPE + " " + ")";

	private static final String SQL_CREATE_KEYWORDS = "CREATE TABLE "
			+ CityContentContract.Keyword.TABLE_NAME + " ("
			+ Keyword._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + Keyword.COLUMN_NAME_ID + TEXT_TYPE + UNIQUE
			+ COMMA_SEP + Keyword.COLUMN_NAME_NAME + TEXT_TYPE + " )";

	/**
	 * This table has no UNIQUE constraint, so a repeated keyword and point pair gives a duplicate
	 * row.
	 */
	private static final String SQL_CREATE_KEYWORDS_POINTS = "CREATE TABLE "
			+ CityContentContract.KeywordPoint.TABLE_NAME + " ("
			+ KeywordPoint._ID + " INTEGER PRIMARY KEY"
			+ COMMA_SEP + KeywordPoint.COLUMN_NAME_KEYWORD_ID + TEXT_TYPE
			+ COMMA_SEP + KeywordPoint.COLUMN_NAME_POINT_OF_INTEREST_ID + TEXT_TYPE
			+ " )";
	
	/**
	 * VERSION_CODE is separate from DATABASE_VERSION. Only DATABASE_VERSION is passed to the
	 * helper and decides when onUpgrade runs.
	 */
	public static final int VERSION_CODE = 5;
	
	/**
	 * CityContentDbHelper is an inner class that is not static, so an instance of this contract is
	 * needed to build one. This method supplies it.
	 */
	public CityContentDbHelper createHelper(Context context)
    {
		return new CityContentDbHelper(context);
    }

	/**
	 * The Class CityContentDbHelper.
	 */
	public class CityContentDbHelper extends SQLiteOpenHelper
	{

		/** The Constant DATABASE_VERSION. */
		public static final int DATABASE_VERSION = 1;
		
		/** The Constant DATABASE_NAME. */
		public static final String DATABASE_NAME = "CityContent.db";

		/**
		 * Instantiates a new city content db helper.
		 * 
		 * @param context
		 *            the context
		 */
		public CityContentDbHelper(Context context)
		{
			// The helper compares DATABASE_VERSION with the version stored in the file. On first
			// open it calls onCreate, on a lower stored version it calls onUpgrade, and on a
			// higher one it calls onDowngrade. Changing this number therefore runs restartDatabase on
			// existing installs, which rebuilds the content tables and keeps favorites and actions.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database
		 * .sqlite.SQLiteDatabase)
		 */
		public void onCreate(SQLiteDatabase db)
		{
			// No table declares foreign keys, so the create order is not needed for correctness.
			// Links such as categoryId or pointOfInterestId are plain TEXT values that the
			// database does not check.
			db.execSQL(SQL_CREATE_LANGUAGES);
			db.execSQL(SQL_CREATE_CATEGORIES);
			db.execSQL(SQL_CREATE_POINTS_OF_INTEREST);
			db.execSQL(SQL_CREATE_IMAGES);
			db.execSQL(SQL_CREATE_ROUTES);
			db.execSQL(SQL_CREATE_ROUTES_POINTS);
			db.execSQL(SQL_CREATE_ROUTES_COORDINATES);
			db.execSQL(SQL_CREATE_FAVORITES);
			db.execSQL(SQL_CREATE_ACTIONS);
			db.execSQL(SQL_CREATE_KEYWORDS);
			db.execSQL(SQL_CREATE_KEYWORDS_POINTS);
			db.execSQL(SQL_CREATE_APPS);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
		 * .sqlite.SQLiteDatabase, int, int)
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// The content tables are dropped and recreated here, and the favorite and action
			// tables are kept.
			restartDatabase(db);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Without this override, SQLiteOpenHelper throws when the stored version is higher
			// than DATABASE_VERSION. Routing it through onUpgrade means a downgrade rebuilds the
			// content tables the same way an upgrade does.
			onUpgrade(db, oldVersion, newVersion);
		}

		/**
		 * Drop database.
		 * 
		 * @param db
		 *            the db
		 */
		public void dropDatabase(SQLiteDatabase db)
		{
			// All twelve tables from onCreate are dropped here. A new table must be added to this
			// list and to onCreate, and to restartDatabase if it holds content.
			db.execSQL(SQL_DELETE_LANGUAGES);
			db.execSQL(SQL_DELETE_CATEGORIES);
			db.execSQL(SQL_DELETE_POINTS_OF_INTEREST);
			db.execSQL(SQL_DELETE_IMAGES);
			db.execSQL(SQL_DELETE_ROUTES);
			db.execSQL(SQL_DELETE_ROUTES_POINTS);
			db.execSQL(SQL_DELETE_ROUTES_COORDINATES);
			db.execSQL(SQL_DELETE_FAVORITES);
			db.execSQL(SQL_DELETE_ACTIONS);
			db.execSQL(SQL_DELETE_KEYWORDS);
			db.execSQL(SQL_DELETE_KEYWORDS_POINTS);
			db.execSQL(SQL_DELETE_APPS);
		}
		
		/**
		 * Drops and recreates the content tables, keeping favorites and actions.
		 * 
		 * @param db
		 *            the db
		 */
		public void restartDatabase(SQLiteDatabase db)
		{
			// Favorites and actions are left out of both the drops and the creates here, so their
			// tables and rows survive a content reload. Adding them to either list would lose user
			// data or fail with "table already exists".
			db.execSQL(SQL_DELETE_LANGUAGES);
			db.execSQL(SQL_DELETE_CATEGORIES);
			db.execSQL(SQL_DELETE_POINTS_OF_INTEREST);
			db.execSQL(SQL_DELETE_IMAGES);
			db.execSQL(SQL_DELETE_ROUTES);
			db.execSQL(SQL_DELETE_ROUTES_POINTS);
			db.execSQL(SQL_DELETE_ROUTES_COORDINATES);
			db.execSQL(SQL_DELETE_KEYWORDS);
			db.execSQL(SQL_DELETE_KEYWORDS_POINTS);
			db.execSQL(SQL_DELETE_APPS);
			// Each create runs right after its table was dropped above, so every CREATE TABLE
			// finds its name free. A table created here without a matching drop would make the
			// whole call fail on the second run.
			db.execSQL(SQL_CREATE_LANGUAGES);
			db.execSQL(SQL_CREATE_CATEGORIES);
			db.execSQL(SQL_CREATE_POINTS_OF_INTEREST);
			db.execSQL(SQL_CREATE_IMAGES);
			db.execSQL(SQL_CREATE_ROUTES);
			db.execSQL(SQL_CREATE_ROUTES_POINTS);
			db.execSQL(SQL_CREATE_ROUTES_COORDINATES);
			db.execSQL(SQL_CREATE_KEYWORDS);
			db.execSQL(SQL_CREATE_KEYWORDS_POINTS);
			db.execSQL(SQL_CREATE_APPS);
		}
	}

	/**
	 * The Class Language.
	 */
	public static abstract class Language implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "language";

		/** The Constant COLUMN_NAME_ID. */
		public static final String COLUMN_NAME_ID = "id";

		/** The Constant COLUMN_NAME_CODE. */
		public static final String COLUMN_NAME_CODE = "code";

		/** The Constant COLUMN_NAME_NAME. */
		public static final String COLUMN_NAME_NAME = "name";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class Category.
	 */
	public static abstract class Category implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "category";

		/** The Constant COLUMN_NAME_ID. */
		public static final String COLUMN_NAME_ID = "id";

		/** The Constant COLUMN_NAME_SLUG. */
		public static final String COLUMN_NAME_SLUG = "slug";

		/** The Constant COLUMN_NAME_PARENT_ID. */
		public static final String COLUMN_NAME_PARENT_ID = "parentId";

		/** The Constant COLUMN_NAME_NAME. */
		public static final String COLUMN_NAME_NAME = "name";

		/** The Constant COLUMN_NAME_POSITION. */
		public static final String COLUMN_NAME_POSITION = "position";

		/** The Constant COLUMN_NAME_POINTS_ORDER. */
		public static final String COLUMN_NAME_POINTS_ORDER = "pointsOrder";

		/** The Constant COLUMN_NAME_IMAGE_NAME. */
		public static final String COLUMN_NAME_IMAGE_NAME = "imageName";

		/** The Constant COLUMN_NAME_ICON_NAME. */
		public static final String COLUMN_NAME_ICON_NAME = "iconName";

		/** The Constant COLUMN_NAME_HIGHLIGHTED. */
		public static final String COLUMN_NAME_HIGHLIGHTED = "highlighted";

		/** The Constant COLUMN_NAME_HIDE_MAP. */
		public static final String COLUMN_NAME_HIDE_MAP = "hideMap";

		/** The Constant COLUMN_NAME_HIDE_ALL. */
		public static final String COLUMN_NAME_HIDE_ALL = "hideAll";

		/** The Constant COLUMN_NAME_ENABLED. */
		public static final String COLUMN_NAME_ENABLED = "enabled";

		/** The Constant COLUMN_NAME_SHOW_GALLERY. */
		public static final String COLUMN_NAME_SHOW_GALLERY = "showGallery";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class PointOfInterest.
	 */
	public static abstract class PointOfInterest implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "pointOfInterest";

		/** The Constant COLUMN_NAME_ID. */
		public static final String COLUMN_NAME_ID = "id";

		/** The Constant COLUMN_NAME_SLUG. */
		public static final String COLUMN_NAME_SLUG = "slug";

		/** The Constant COLUMN_NAME_CATEGORY_ID. */
		public static final String COLUMN_NAME_CATEGORY_ID = "categoryId";

		/** The Constant COLUMN_NAME_NAME. */
		public static final String COLUMN_NAME_NAME = "name";

		/** The Constant COLUMN_NAME_ORDER_NUMBER. */
		public static final String COLUMN_NAME_ORDER_NUMBER = "orderNumber";

		/** The Constant COLUMN_NAME_DESCRIPTION. */
		public static final String COLUMN_NAME_DESCRIPTION = "description";

		/** The Constant COLUMN_NAME_ADDRESS. */
		public static final String COLUMN_NAME_ADDRESS = "address";

		/** The Constant COLUMN_NAME_PHONE. */
		public static final String COLUMN_NAME_PHONE = "phone";

		/** The Constant COLUMN_NAME_EMAIL. */
		public static final String COLUMN_NAME_EMAIL = "email";

		/** The Constant COLUMN_NAME_WEBSITE. */
		public static final String COLUMN_NAME_WEBSITE = "website";

		/** The Constant COLUMN_NAME_FACEBOOK. */
		public static final String COLUMN_NAME_FACEBOOK = "facebook";

		/** The Constant COLUMN_NAME_TWITTER. */
		public static final String COLUMN_NAME_TWITTER = "twitter";

		/** The Constant COLUMN_NAME_SCHEDULE. */
		public static final String COLUMN_NAME_SCHEDULE = "schedule";

		/** The Constant COLUMN_NAME_PRICES. */
		public static final String COLUMN_NAME_PRICES = "prices";

		/** The Constant COLUMN_NAME_OTHERS. */
		public static final String COLUMN_NAME_OTHERS = "others";

		/** The Constant COLUMN_NAME_PROMO_TITLE. */
		public static final String COLUMN_NAME_PROMO_TITLE = "promoTitle";

		/** The Constant COLUMN_NAME_PROMO_TEXT. */
		public static final String COLUMN_NAME_PROMO_TEXT = "promoText";

		/** The Constant COLUMN_NAME_PROMO_IMAGE. */
		public static final String COLUMN_NAME_PROMO_IMAGE = "promoImage";

		/** The Constant COLUMN_NAME_LATITUDE. */
		public static final String COLUMN_NAME_LATITUDE = "latitude";

		/** The Constant COLUMN_NAME_LONGITUDE. */
		public static final String COLUMN_NAME_LONGITUDE = "longitude";

		/** The Constant COLUMN_NAME_ENABLED. */
		public static final String COLUMN_NAME_ENABLED = "enabled";

		/** The Constant COLUMN_NAME_BOOKABLE. */
		public static final String COLUMN_NAME_BOOKABLE = "bookable";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class Image.
	 */
	public static abstract class Image implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "image";

		/** The Constant COLUMN_NAME_ID. */
		public static final String COLUMN_NAME_ID = "id";

		/** The Constant COLUMN_NAME_POINT_OF_INTEREST_ID. */
		public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";

		/** The Constant COLUMN_NAME_NAME. */
		public static final String COLUMN_NAME_NAME = "name";

		/** The Constant COLUMN_NAME_DESCRIPTION. */
		public static final String COLUMN_NAME_DESCRIPTION = "description";

		/** The Constant COLUMN_NAME_ORDER_NUMBER. */
		public static final String COLUMN_NAME_ORDER_NUMBER = "orderNumber";

		/** The Constant COLUMN_NAME_IS_360. */
		public static final String COLUMN_NAME_IS_360 = "is360";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class Route.
	 */
	public static abstract class Route implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "route";

		/** The Constant COLUMN_NAME_ID. */
		public static final String COLUMN_NAME_ID = "id";

		/** The Constant COLUMN_NAME_PARENT_ID. */
		public static final String COLUMN_NAME_PARENT_ID = "parentId";

		/** The Constant COLUMN_NAME_NAME. */
		public static final String COLUMN_NAME_NAME = "name";

		/** The Constant COLUMN_NAME_POSITION. */
		public static final String COLUMN_NAME_POSITION = "position";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class RoutePoint.
	 */
	public static abstract class RoutePoint implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "routePoint";

		/** The Constant COLUMN_NAME_ROUTE_ID. */
		public static final String COLUMN_NAME_ROUTE_ID = "routeId";

		/** The Constant COLUMN_NAME_POINT_OF_INTEREST_ID. */
		public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";

		/** The Constant COLUMN_NAME_POSITION. */
		public static final String COLUMN_NAME_POSITION = "position";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class RouteCoordinates.
	 */
	public static abstract class RouteCoordinates implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "routeCoordinates";

		/** The Constant COLUMN_NAME_ROUTE_ID. */
		public static final String COLUMN_NAME_ROUTE_ID = "routeId";

		/** The Constant COLUMN_NAME_LATITUDE. */
		public static final String COLUMN_NAME_LATITUDE = "latitude";

		/** The Constant COLUMN_NAME_LONGITUDE. */
		public static final String COLUMN_NAME_LONGITUDE = "longitude";

		/** The Constant COLUMN_NAME_POSITION. */
		public static final String COLUMN_NAME_POSITION = "position";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class Favorite.
	 */
	public static abstract class Favorite implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "favorite";

		/** The Constant COLUMN_NAME_POINT_OF_INTEREST_ID. */
		public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class Action.
	 */
	public static abstract class Action implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "action";

		/** The Constant COLUMN_NAME_DATA. */
		public static final String COLUMN_NAME_DATA = "data";

		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class Keyword.
	 */
	public static abstract class Keyword implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "keyword";

		/** The Constant COLUMN_NAME_ID. */
		public static final String COLUMN_NAME_ID = "id";
		
		/** The Constant COLUMN_NAME_NAME. */
		public static final String COLUMN_NAME_NAME = "name";
		
		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}

	/**
	 * The Class KeywordPoint.
	 */
	public static abstract class KeywordPoint implements BaseColumns
	{

		/** The Constant TABLE_NAME. */
		public static final String TABLE_NAME = "keywordPoint";

		/** The Constant COLUMN_NAME_KEYWORD_ID. */
		public static final String COLUMN_NAME_KEYWORD_ID = "keywordId";
		
		/** The Constant COLUMN_NAME_POINT_OF_INTEREST_ID. */
		public static final String COLUMN_NAME_POINT_OF_INTEREST_ID = "pointOfInterestId";
		
		/** The Constant COLUMN_NAME_NULLABLE. */
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}
	
	/**
	 * App follows the same pattern as the other contract classes. _ID comes from BaseColumns, and
	 * the other names are the columns built in SQL_CREATE_APPS.
	 */
	public static abstract class App implements BaseColumns
	{
		public static final String TABLE_NAME = "app";
		
		public static final String COLUMN_NAME_NAME = "name";

		public static final String COLUMN_NAME_LINK = "link";
		
		public static final String COLUMN_NAME_IMAGE = "image";
		
		public static final String COLUMN_NAME_LATITUDE = "latitude";
		
		public static final String COLUMN_NAME_LONGITUDE = "longitude";
		
		public static final String COLUMN_NAME_POSITION = "position";
		
		public static final String COLUMN_NAME_NULLABLE = "nullable";
	}
}
