/*
 * Holds the app's fixed values as static fields of an abstract class that cannot be instantiated
 * directly: server endpoints, XML request bodies with %s placeholders for String.format, storage
 * keys with their defaults, account type strings, thresholds and date formatters. Two nested enums
 * give request types and response codes explicit int values through getValue instead of relying on
 * ordinals. The only mutable state is the two SimpleDateFormat instances, which every caller
 * shares.
 */
package com.nortevia.contactremover.data;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class AppConstant {
	
	public static final boolean PRODUCTION_DEBUG = true;
	public static final boolean FILE_DEBUG = true;
	
	/**
	 * Ends with a slash, while LATEST_APPLICATION_URL below is a bare script name with no leading
	 * slash.
	 */
	public static final String SERVER_MAIN_URL = "http://crossad.example/crossappad/webservices/";
	public static final String SERVER_IMG_URL = "http://crossad.example/crossappad";
	public static final String APP_LIST_URL = "http://www.studio.example/QuickContact/webservices/getapplist.php";
	public static final String APP_LIST_IMG_URL = "http://www.studio.example/QuickContact/";
	public static final String LATEST_APPLICATION_URL = "getlatestapp.php";
	
	public static final int ALL_CONTACTS_ACCOUNT_ID = 9999;
	
	/**
	 * With String.format, an argument of "42" yields "contact_img_42".
	 */
	public static final String CONTACT_IMAGE_NAME = "contact_img_%s";
	public static final String CONTACT_CIRCLE_FIRST_LETTER_NO_NAME = "#";

	public static final String DEFAULT_LANGUAGE = "en";
	
	public static final int CELL_TYPE_ALPHABET_SECTION=0;
	public static final int CELL_TYPE_GROUP=1;

	public static final int DB_VERSION = 1;
	public static final String dBVersion = "dbVersion";
	/**
	 * -1 differs from DB_VERSION (1), so this default can never equal the current version.
	 */
	public static final int defaultDBVersion = -1;
	
	public static final String SIM_CARD_URI = "content://icc/adn/";
	
	/**
	 * SPECIAL_CHARACTER, SEPERATOR and ACCOUNTS_SEPERATOR all hold the same "~", so changing one
	 * alone makes them differ.
	 */
	public static final String SPECIAL_CHARACTER = "~";
	public static final String EXTRA_CHARACTER = "#";
	public static final String NULL_STRING = "";
	public static final String SPACE_CHARACTER = " ";
	public static final String SEPERATOR = "~";
	
	public static final int SHOW_DIALOG_NEVER = -1;
	
	/**
	 * getValue returns the explicit number, not the ordinal: LatestApplicationRequest has ordinal
	 * 0 but value 1.
	 */
	public enum HttpRequestType
	{
		LatestApplicationRequest(1),HTTPAppListRequest(2);
		private final int value;

		private HttpRequestType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Here the values equal the ordinals (ServerError 0, Success 1, NoLatestApplication 2), yet
	 * reordering the constants would change only the ordinals.
	 */
	public enum HTTPResponseCode
	{
		ServerError(0),Success(1),NoLatestApplication(2);
		private final int value;

		private HTTPResponseCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Placeholders fill in order, package name then language: format(..., "a.b", "en") gives
	 * <data><appPkgName>a.b</appPkgName><lang>en</lang></data>.
	 */
	public static final String POST_LATEST_APPLICATION_REQ = "<data><appPkgName>%s</appPkgName><lang>%s</lang></data>";
	/**
	 * Takes only the language; device and type are fixed in the text.
	 */
	public static final String POST_APP_LIST = "<data><device>2</device><lang>%s</lang><type>json</type></data>";
	
	public static final int NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG = 5;
	public static final int NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG = 3;

	/**
	 * 999 is SQLite's long-standing default cap on bound parameters per statement; 2500 values
	 * would take three batches of 999, 999 and 502.
	 */
	public static final int SQL_MAX_PARM_LIMIT = 999;
	
	//Date/Time Formats
	public static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a",Locale.getDefault());
	/**
	 * Like datetimeFormat, built once at class load with the locale then in effect; hh is the
	 * 12-hour clock, paired with the a marker for AM or PM.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
	
	public static final String IMAGE_DIR_NAME = "Images";
	public static final String DIR_NAME = "ContactRemover";
	public static final String NO_DATA = "N/A";
	
	public static final int DEVICE_TABLETS = 1;
	public static final int DEVICE_PHONES = 2;
	public static final int DEVICE_ALL = 3;
	
	/**
	 * Three account type strings, with the display labels PHONE, SIM1 and SIM2 declared below.
	 */
	public static final String ACCOUNT_TYPE_PHONE = "vnd.sec.contact.phone";
	public static final String ACCOUNT_TYPE_SIM1 = "vnd.sec.contact.sim";
	public static final String ACCOUNT_TYPE_SIM2 = "vnd.sec.contact.sim2";
	public static final String ACCOUNTS_SEPERATOR = "~";

	public static final String ACCOUNT_NAME_PHONE = "PHONE";
	public static final String ACCOUNT_NAME_SIM1 = "SIM1";
	public static final String ACCOUNT_NAME_SIM2 = "SIM2";
	  
	public static final String CONTACT_GROUP_PHONE = "Phone";
	public static final String CONTACT_GROUP_EMAIL = "Email";
	public static final String CONTACT_GROUP_IM = "IM";
	public static final String CONTACT_GROUP_ADDRESS = "Address";
	public static final String CONTACT_GROUP_WEBSITE = "Website";
	
	public static final String DEFAULT_LATEST_APP_CONTENT = "";
	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED = 0;
	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP = 0;
	/**
	 * KEY_LANGUAGE and KEY_APP_LANG are separate keys; the only language default here is
	 * DEFAULT_LANGUAGE.
	 */
	public static final String KEY_LANGUAGE = "defaultLanguage";
	public static final String KEY_APP_LANG = "appLanguage";
	public static final String KEY_APP_VERSION_CONTENT = "appVersionContent";
	public static final String KEY_LATEST_APP_CONTENT = "latestAppContent";
	public static final String KEY_NO_OF_TIMES_APP_OPENED = "noOfTimesAppOpened";
	public static final String KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP = "noOfTimesAppOpenedForLatestApp";
	public static final boolean DEFAULT_PRO_VERSION = false;
	public static final String KEY_PRO_VERSION = "isProVersion";
	public static final boolean DEFAULT_SHOW_PRO_VERSION_PURCHASE_DIALOG = true;
	public static final String KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG = "shouldProVersionDialogShow";

	public static final boolean DEFAULT_UNUSED_CONTACTS_NEW_ICON_SHOWN = false;
	public static final String KEY_UNUSED_CONTACTS_NEW_ICON_SHOWN = "unUsedContactsNewIconShown";

	public static final long SPLASH_SCREEN_TIMEOUT = 1500;
}
