/*
 * Keeps app-wide state behind one lazily created instance: the contacts and accounts read from the
 * contacts provider, settings in private shared preferences, the last web-service data, and
 * helpers for dialogs, dates, ads and device checks. A screen calls readPhoneBookContacts, which
 * first rebuilds the account list through readContactAccounts. It then links each contact to those
 * same account objects and copies contact photos into app files. getContacts and
 * getPhoneBookContactAccounts hand out the live lists, so anyone holding them sees the contents of
 * the next read. The setting setters use apply: writes reach disk in the background, while reads
 * see the new value at once.
 */
package com.nortevia.contactremover.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.ContextCompat;
import android.view.View;

import application.ContactRemover;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactremover.R;
import com.nortevia.contactremover.custom.ActivityInterface;
import com.nortevia.contactremover.custom.AppDebugLog;
import com.nortevia.contactremover.network.ConnectionDetector;
import com.nortevia.contactremover.network.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's shared state: the phone's contacts and accounts, the stored settings, the last
 * replies of the web services, and the dialogs every screen uses.
 */
public class ApplicationData {

	private static final String PREFERENCES_NAME = "ContactRemover";

	/**
	 * Six avatar colours. setContactImgCircleColors picks one by contact id modulo the array
	 * length.
	 */
	private static final int[] CIRCLE_COLORS = { Color.rgb(229, 57, 53), Color.rgb(30, 136, 229),
			Color.rgb(67, 160, 71), Color.rgb(251, 140, 0), Color.rgb(142, 36, 170),
			Color.rgb(0, 137, 123) };

	/**
	 * Created on the first getSharedInstance call unless setSharedInstance has put one here first.
	 */
	private static ApplicationData sharedInstance;

	public String latestAppContent;
	public String appVersionContent;

	/**
	 * The application context passed in by getSharedInstance. Methods that take no context of
	 * their own use it.
	 */
	private final Context context;
	private final SharedPreferences preferences;
	private final ConnectionDetector connectionDetector;
	/**
	 * Refilled in place by readPhoneBookContacts, so callers keep the same list object across
	 * reads.
	 */
	private final ArrayList<Contact> contacts = new ArrayList<Contact>();
	private final ArrayList<ContactAccount> phoneBookContactAccounts = new ArrayList<ContactAccount>();
	private final ArrayList<LPSApplication> lpsApplications = new ArrayList<LPSApplication>();
	/**
	 * Starts empty, so getLatestApplication returns a non-null object even before
	 * setLatestApplication runs.
	 */
	private LatestApplication latestApplication = new LatestApplication();
	/**
	 * Null until setResponseCode is first called.
	 */
	private AppConstant.HTTPResponseCode responseCode;

	private ApplicationData(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		connectionDetector = new ConnectionDetector(context);
	}

	/**
	 * ContactRemover.onCreate must have stored the application context first. Otherwise the
	 * constructor calls getSharedPreferences on a null context.
	 */
	public static ApplicationData getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ApplicationData(ContactRemover.getAppContext());
		}
		return sharedInstance;
	}

	/**
	 * Replaces the instance that every later getSharedInstance call returns.
	 */
	public static void setSharedInstance(ApplicationData instance) {
		sharedInstance = instance;
	}

	public Context getContext() {
		return context;
	}

	/********************************************************************************************
	 * Contacts
	 *******************************************************************************************/

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	/**
	 * "All" first, then one entry per account of the phone's contacts.
	 */
	public ArrayList<ContactAccount> getPhoneBookContactAccounts() {
		return phoneBookContactAccounts;
	}

	/**
	 * A linear search by id that returns null when no account matches. Added accounts have ids
	 * equal to their list position, and the "All" entry uses AppConstant.ALL_CONTACTS_ACCOUNT_ID.
	 */
	public ContactAccount getContactAccountById(int id) {
		for (ContactAccount account : phoneBookContactAccounts) {
			if (account.getId() == id) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Reads every contact of the phone into getContacts(), with its accounts (the same objects
	 * getPhoneBookContactAccounts() lists), and reports the progress contact by contact.
	 */
	public void readPhoneBookContacts(Context context, ActivityInterface activityInterface) {
		ContentResolver resolver = context.getContentResolver();
		// Accounts are read first because that step clears and rebuilds phoneBookContactAccounts
		// and returns the contact-id map used below.
		HashMap<Long, ArrayList<ContactAccount>> accountsOfContacts = readContactAccounts(context, resolver);

		ArrayList<Contact> contactList = new ArrayList<Contact>();
		// Columns are read by position, so the projection order must match indexes 0 to 5 in the
		// loop. Rows come sorted by display name.
		Cursor cursor = resolver.query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
						Contacts.HAS_PHONE_NUMBER, Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED },
				null, null, Contacts.DISPLAY_NAME + " ASC");

		if (cursor != null) {
			int total = cursor.getCount();
			// Photos go under the app's files dir; mkdirs does nothing when the folders already
			// exist.
			File imageDir = new File(new File(context.getFilesDir(), AppConstant.DIR_NAME), AppConstant.IMAGE_DIR_NAME);
			imageDir.mkdirs();

			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				long id = cursor.getLong(0);
				contact.setId(id);
				contact.setLookupKey(cursor.getString(1));
				contact.setName(cursor.getString(2));
				contact.setHasPhoneNumber(cursor.getInt(3) > 0);
				contact.setNoOfTimesUsed(cursor.getInt(4));

				// Zero means never contacted, so no date string is set and the contact keeps its
				// default.
				long lastUsed = cursor.getLong(5);
				if (lastUsed > 0) {
					contact.setLastUsedDateTimeStr(getDateStringFromDate(AppConstant.dateFormat, new Date(lastUsed)));
				}

				// Each contact has one file named after its id, and every read overwrites it.
				String imagePath = saveContactPhoto(resolver, id, imageDir);
				if (imagePath != null) {
					contact.setImage(imagePath);
				}

				ArrayList<ContactAccount> accounts = accountsOfContacts.get(id);
				if (accounts != null) {
					contact.getContactAccounts().addAll(accounts);
				}

				contactList.add(contact);
				// Progress is reported after each contact: with 250 rows the calls run from (250,
				// 1) to (250, 250). A null interface means the read runs without reporting.
				if (activityInterface != null) {
					activityInterface.setProgressBar(total, contactList.size());
				}
			}
			cursor.close();
		}

		// The shared list changes only after the whole read, so callers never see a partial list.
		// A null cursor leaves the list empty.
		contacts.clear();
		contacts.addAll(contactList);
		// Index 0 always exists, because readContactAccounts adds "All" before its early return
		// for a null cursor.
		phoneBookContactAccounts.get(0).setContactCount(contacts.size());

		AppDebugLog.println("contacts in readPhoneBookContacts : " + contacts.size());
	}

	/**
	 * Fills getPhoneBookContactAccounts() from the raw contacts and gives, for each contact id,
	 * the accounts that hold it.
	 */
	private HashMap<Long, ArrayList<ContactAccount>> readContactAccounts(Context context, ContentResolver resolver) {
		// Maps each contact id to the accounts holding it. One contact may have several raw
		// contacts.
		HashMap<Long, ArrayList<ContactAccount>> accountsOfContacts = new HashMap<Long, ArrayList<ContactAccount>>();
		// Maps the type, separator and name key to one shared account object, so all contacts of
		// an account point at the same instance.
		HashMap<String, ContactAccount> accounts = new HashMap<String, ContactAccount>();

		// Cleared here, so each read rebuilds the list with "All" at index 0.
		phoneBookContactAccounts.clear();
		ContactAccount allAccount = new ContactAccount();
		allAccount.setId(AppConstant.ALL_CONTACTS_ACCOUNT_ID);
		allAccount.setAccountName(context.getString(R.string.lbl_all));
		allAccount.setAccountDisplayName(allAccount.getAccountName());
		allAccount.setAccountIcon(ContextCompat.getDrawable(context, R.drawable.icon_all_acount));
		phoneBookContactAccounts.add(allAccount);

		Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
				new String[] { RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME },
				null, null, null);
		if (cursor == null) {
			return accountsOfContacts;
		}

		while (cursor.moveToNext()) {
			long contactId = cursor.getLong(0);
			String accountType = cursor.getString(1);
			String accountName = cursor.getString(2);
			// The key joins type and name, so the same account name under two types gives two
			// separate accounts.
			String key = accountType + AppConstant.ACCOUNTS_SEPERATOR + accountName;

			ContactAccount account = accounts.get(key);
			if (account == null) {
				account = new ContactAccount();
				// The id is the position the account takes in the list. "All" holds position 0, so
				// the first new account gets 1, the next 2, and so on.
				account.setId(phoneBookContactAccounts.size());
				account.setAccountType(accountType);
				account.setAccountName(getAccountShownName(accountType, accountName));
				account.setAccountDisplayName(account.getAccountName());
				account.setAccountIcon(ContextCompat.getDrawable(context, R.drawable.icon_all_acount));
				accounts.put(key, account);
				phoneBookContactAccounts.add(account);
			}

			ArrayList<ContactAccount> accountList = accountsOfContacts.get(contactId);
			if (accountList == null) {
				accountList = new ArrayList<ContactAccount>();
				accountsOfContacts.put(contactId, accountList);
			}
			// A contact with several raw contacts in the same account is listed and counted once
			// for that account.
			if (!accountList.contains(account)) {
				accountList.add(account);
				account.setContactCount(account.getContactCount() + 1);
			}
		}
		cursor.close();

		return accountsOfContacts;
	}

	/**
	 * The phone's own and the SIM cards' accounts show as PHONE, SIM1 and SIM2.
	 */
	private String getAccountShownName(String accountType, String accountName) {
		// The constant is the receiver of equals, so a null type falls through and the raw account
		// name is returned.
		if (AppConstant.ACCOUNT_TYPE_PHONE.equals(accountType)) {
			return AppConstant.ACCOUNT_NAME_PHONE;
		} else if (AppConstant.ACCOUNT_TYPE_SIM1.equals(accountType)) {
			return AppConstant.ACCOUNT_NAME_SIM1;
		} else if (AppConstant.ACCOUNT_TYPE_SIM2.equals(accountType)) {
			return AppConstant.ACCOUNT_NAME_SIM2;
		}
		return accountName;
	}

	/**
	 * Saves the contact's photo as a file and gives its path, or null when it has none.
	 */
	private String saveContactPhoto(ContentResolver resolver, long id, File imageDir) {
		// Returns null when the contact has no photo.
		InputStream in = Contacts.openContactPhotoInputStream(resolver,
				ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
		if (in == null) {
			return null;
		}

		// The file name comes from the CONTACT_IMAGE_NAME pattern, with the id as its single
		// string argument.
		File file = new File(imageDir, String.format(AppConstant.CONTACT_IMAGE_NAME, Long.toString(id)));
		try {
			// Any read or write error returns null, so the contact simply gets no image path.
			OutputStream out = new FileOutputStream(file);
			ImageLoader.copyStream(in, out);
			out.close();
			in.close();
		} catch (Exception e) {
			AppDebugLog.println("Exception in saveContactPhoto : " + e.getLocalizedMessage());
			return null;
		}
		return file.getPath();
	}

	/**
	 * Reads the contact's phone numbers and emails.
	 */
	public void readContactDetails(Contact contact) {
		ContentResolver resolver = context.getContentResolver();
		// Both queries bind the contact id as a string argument to the "= ?" filter.
		String[] args = new String[] { Long.toString(contact.getId()) };

		// Both lists are cleared before filling, so repeated calls don't add duplicates.
		contact.getPhoneNumbers().clear();
		Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + " = ?", args, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				contact.getPhoneNumbers().add(cursor.getString(0));
			}
			cursor.close();
		}

		contact.getEmailIDs().clear();
		cursor = resolver.query(Email.CONTENT_URI, new String[] { Email.ADDRESS },
				Email.CONTACT_ID + " = ?", args, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				contact.getEmailIDs().add(cursor.getString(0));
			}
			cursor.close();
		}

		// Set even when a cursor came back null, so an empty result still counts as read.
		contact.setDetailAvailable(true);
	}

	/**
	 * Gives each contact without one a circle colour, the same for the same contact every time.
	 */
	public void setContactImgCircleColors() {
		for (Contact contact : contacts) {
			// -1 marks "no colour yet", and a colour already set is kept. Example: id 14 gives 14
			// % 6 = 2, the third colour.
			if (contact.getContactImgCircleColor() == -1) {
				contact.setContactImgCircleColor(CIRCLE_COLORS[(int) (contact.getId() % CIRCLE_COLORS.length)]);
			}
		}
	}

	/**
	 * Deletes the contacts from the phone, at most AppConstant.SQL_MAX_PARM_LIMIT in one statement.
	 */
	public void deleteContactFromPhoneBook(Context context, ArrayList<Contact> contactList) {
		ContentResolver resolver = context.getContentResolver();

		// Chunks keep each IN list within the argument limit. With a limit of 500 and 1200
		// contacts, the ranges are 0-500, 500-1000 and 1000-1200. An empty list runs no statement.
		for (int start = 0; start < contactList.size(); start += AppConstant.SQL_MAX_PARM_LIMIT) {
			int end = Math.min(start + AppConstant.SQL_MAX_PARM_LIMIT, contactList.size());
			String[] args = new String[end - start];
			StringBuilder placeholders = new StringBuilder();

			for (int i = start; i < end; i++) {
				args[i - start] = Long.toString(contactList.get(i).getId());
				// Adds one placeholder per argument, so three ids give "?,?,?".
				placeholders.append(i == start ? "?" : ",?");
			}

			// The number of rows deleted is only logged, not returned.
			int count = resolver.delete(Contacts.CONTENT_URI, Contacts._ID + " IN (" + placeholders + ")", args);
			AppDebugLog.println("deleted in deleteContactFromPhoneBook : " + count);
		}
	}

	/********************************************************************************************
	 * Dates
	 *******************************************************************************************/

	public Date getDateFromdateString(SimpleDateFormat format, String dateString) {
		// Returns null when the string doesn't match the format.
		try {
			return format.parse(dateString);
		} catch (ParseException e) {
			AppDebugLog.println("Exception in getDateFromdateString : " + dateString);
			return null;
		}
	}

	public String getDateStringFromDate(SimpleDateFormat format, Date date) {
		return format.format(date);
	}

	/********************************************************************************************
	 * Stored settings
	 *******************************************************************************************/

	public int getNoOfTimesAppOpened() {
		// Each getter returns its AppConstant default when the key was never stored.
		return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED);
	}

	public void setNoOfTimesAppOpened(int count) {
		// apply writes in the background, and the new value can be read at once.
		preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, count).apply();
	}

	public int getNoOfTimesAppOpenedLatestApp() {
		return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP,
				AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
	}

	public void setNoOfTimesAppOpenedLatestApp(int count) {
		preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, count).apply();
	}

	/**
	 * The promoted-application content last shown.
	 */
	public String getLatestAppContent() {
		return preferences.getString(AppConstant.KEY_LATEST_APP_CONTENT, AppConstant.DEFAULT_LATEST_APP_CONTENT);
	}

	public void setLatestAppContent(String content) {
		preferences.edit().putString(AppConstant.KEY_LATEST_APP_CONTENT, content).apply();
	}

	/**
	 * The server version already offered as an update.
	 */
	public String getAppVersionContent() {
		// Returns AppConstant.NULL_STRING before any version has been stored.
		return preferences.getString(AppConstant.KEY_APP_VERSION_CONTENT, AppConstant.NULL_STRING);
	}

	public void setAppVersionContent(String content) {
		preferences.edit().putString(AppConstant.KEY_APP_VERSION_CONTENT, content).apply();
	}

	public boolean isProVersion() {
		return preferences.getBoolean(AppConstant.KEY_PRO_VERSION, AppConstant.DEFAULT_PRO_VERSION);
	}

	public void setProVersion(boolean isProVersion) {
		preferences.edit().putBoolean(AppConstant.KEY_PRO_VERSION, isProVersion).apply();
	}

	public boolean shouldShowProPurchaseDialog() {
		return preferences.getBoolean(AppConstant.KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG,
				AppConstant.DEFAULT_SHOW_PRO_VERSION_PURCHASE_DIALOG);
	}

	public boolean getUnUsedConatactsNewIconShown() {
		return preferences.getBoolean(AppConstant.KEY_UNUSED_CONTACTS_NEW_ICON_SHOWN,
				AppConstant.DEFAULT_UNUSED_CONTACTS_NEW_ICON_SHOWN);
	}

	public void setUnUsedConatactsNewIconShown(boolean isShown) {
		preferences.edit().putBoolean(AppConstant.KEY_UNUSED_CONTACTS_NEW_ICON_SHOWN, isShown).apply();
	}

	public String getAppLanguage() {
		return preferences.getString(AppConstant.KEY_APP_LANG, AppConstant.DEFAULT_LANGUAGE);
	}

	public void setAppLanguage(String languageCode) {
		preferences.edit().putString(AppConstant.KEY_APP_LANG, languageCode).apply();
	}

	/**
	 * Puts the language into the resources of the context and of the application.
	 */
	public void changeAppLanguage(Context context, String languageCode) {
		// setDefault also changes the JVM default locale, which any formatting without an explicit
		// locale uses.
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);

		// Updates both the given context and the application context, so screens and code using
		// getAppContext both resolve strings in the new language.
		for (Context target : new Context[] { context, context.getApplicationContext() }) {
			Resources resources = target.getResources();
			// Works on a copy of the current configuration, so only the locale changes.
			Configuration configuration = new Configuration(resources.getConfiguration());
			configuration.setLocale(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
	}

	/********************************************************************************************
	 * Web service replies
	 *******************************************************************************************/

	public AppConstant.HTTPResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(AppConstant.HTTPResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Takes the promoted application as "image url~package name~device type".
	 */
	public void setLatestApplication(String content) {
		// split treats SEPERATOR as a regular expression, and parts after the third are ignored.
		// Fewer than three parts leaves an empty LatestApplication. A non-numeric third part
		// throws NumberFormatException.
		String[] parts = content.split(AppConstant.SEPERATOR);
		LatestApplication application = new LatestApplication();
		if (parts.length >= 3) {
			application.setAppImgUrl(parts[0]);
			application.setAppPakageName(parts[1]);
			application.setType(Integer.parseInt(parts[2]));
		}
		// The field gets a new object instead of changing the old one, so a caller holding the
		// previous object keeps its values.
		latestApplication = application;
	}

	public LatestApplication getLatestApplication() {
		return latestApplication;
	}

	public ArrayList<LPSApplication> getLpsApplications() {
		return lpsApplications;
	}

	/********************************************************************************************
	 * Device
	 *******************************************************************************************/

	public ConnectionDetector getConnectionDetector() {
		return connectionDetector;
	}

	public String getAppVersionName() {
		try {
			// Any failure of the package lookup returns AppConstant.NULL_STRING.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			AppDebugLog.println("Exception in getAppVersionName : " + e.getLocalizedMessage());
			return AppConstant.NULL_STRING;
		}
	}

	public int getDeviceType() {
		// The mask keeps only the size bits. Large and larger screens count as tablets; small and
		// normal screens count as phones.
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? AppConstant.DEVICE_TABLETS
				: AppConstant.DEVICE_PHONES;
	}

	/**
	 * Phones stay in portrait; tablets turn freely.
	 */
	public void setActivityOrientation(Activity activity) {
		// Tablets keep whatever orientation the manifest or the system gives them.
		if (getDeviceType() == AppConstant.DEVICE_PHONES) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/********************************************************************************************
	 * UI
	 *******************************************************************************************/

	public void showUserAlert(Activity activity, String title, String message,
			DialogInterface.OnClickListener listener) {
		// Shows no dialog for a finishing activity, whose window may already be going away.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(activity.getString(R.string.btn_ok), listener).show();
	}

	public void showConfirmationAlert(Activity activity, String title, String message, String positive,
			String negative, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		// Same as getConfirmationAlert, but the returned dialog is dropped.
		getConfirmationAlert(activity, title, message, positive, negative, positiveListener, negativeListener);
	}

	/**
	 * Shows the confirmation and gives the dialog, which its listeners receive; null when the
	 * activity is finishing.
	 */
	public AlertDialog getConfirmationAlert(Activity activity, String title, String message, String positive,
			String negative, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		if (activity.isFinishing()) {
			return null;
		}
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(positive, positiveListener)
				.setNegativeButton(negative, negativeListener).show();
	}

	/**
	 * The text shared to recommend the app, with its store link.
	 */
	public String getShareApplicationMsg() {
		// Builds the store link from the package name and wraps it, after the app name, in an HTML
		// anchor.
		String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		return context.getString(R.string.app_name) + ": <a href=\"" + link + "\">" + link + "</a>";
	}

	/**
	 * The id of the resource of that name in the R class given, or -1 when there is none.
	 */
	public int getResId(String resName, Context context, Class<?> resClass) {
		try {
			// Reads the static int field by reflection. A missing name or a field that isn't an
			// int returns -1.
			return resClass.getDeclaredField(resName).getInt(null);
		} catch (Exception e) {
			AppDebugLog.println("Exception in getResId : " + resName);
			return -1;
		}
	}

	/**
	 * Loads a new ad into the banner, or hides it for the pro version.
	 */
	public void renewAd(AdView adView) {
		// A null banner is ignored. If the screen has set a CustomAdListener on the banner, the
		// load outcome reaches the screen through displayAd.
		if (adView == null) {
			return;
		}
		if (isProVersion()) {
			adView.setVisibility(View.GONE);
		} else {
			adView.loadAd(new AdRequest.Builder().build());
		}
	}
}
