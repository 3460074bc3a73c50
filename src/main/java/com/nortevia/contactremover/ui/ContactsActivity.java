/*
 * Shows the device's phone book contacts in an expandable list and lets the user filter, select
 * and delete them. A background task reads contacts and another sorts them. Then setList attaches
 * the adapter, and the account filter, filter option list and promotion dialogs are prepared.
 * Every search or filter change rebuilds filteredContacts from allContacts in
 * findFilteredContacts, and updateList then rebuilds the letter map, sorts, updates the title
 * count and redraws. The letter map is cellPositions, sectionIndexes and alphabets, which both the
 * adapter and the side letter bar read. Checked contacts gather in selectedContacts, which
 * DeleteContactsTask removes from the phone book and from both lists.
 */
package com.nortevia.contactremover.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import application.ContactRemover;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nortevia.contactremover.R;
import com.nortevia.contactremover.custom.ActivityAdMobInterface;
import com.nortevia.contactremover.custom.ActivityInterface;
import com.nortevia.contactremover.custom.AppDebugLog;
import com.nortevia.contactremover.custom.CustomAdListener;
import com.nortevia.contactremover.customviews.ContactImageView;
import com.nortevia.contactremover.customviews.CustomTextView;
import com.nortevia.contactremover.customviews.DownloadableView;
import com.nortevia.contactremover.data.AppConstant;
import com.nortevia.contactremover.data.AppConstant.HTTPResponseCode;
import com.nortevia.contactremover.data.AppConstant.HttpRequestType;
import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.data.Contact;
import com.nortevia.contactremover.data.ContactAccount;
import com.nortevia.contactremover.data.LatestApplication;
import com.nortevia.contactremover.network.ImageLoaderInterface;
import com.nortevia.contactremover.network.ImageLoaderLatest;
import com.nortevia.contactremover.network.RequestTask;
import com.nortevia.contactremover.network.RequestTaskDelegate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for view clicks, list item clicks, touches and dialog buttons.
 * As RequestTaskDelegate it receives the promotion request result in backgroundActivityComp, and
 * as ImageLoaderInterface it receives downloaded images in imageDownloaded.
 */
public class ContactsActivity extends AppCompatActivity implements OnClickListener,
		OnItemClickListener, ActivityInterface, ActivityAdMobInterface,
		OnTouchListener, android.content.DialogInterface.OnClickListener,
		RequestTaskDelegate, ImageLoaderInterface {

	private Toolbar toolbar;
	private MenuItem btnSelection, btnDelete;

	private ExpandableListView contactListView;
	private ExpandableListAdapter adapter;
	private FilterOptionListAdapter filterOptionListAdapter;
	private AccountListAdapter accountListAdapter;
	private ApplicationData appData;
	/**
	 * allContacts is the list held by appData, reassigned after reading and sorting.
	 * findFilteredContacts hands filteredContacts itself to the adapter, so changing one changes
	 * what the list shows. selectedContacts holds the contacts whose checkbox is on.
	 */
	private ArrayList<Contact> allContacts, selectedContacts, filteredContacts;
	/**
	 * In the lettered view there is one entry per list row. A letter header row holds an index
	 * into alphabets, and a contact row holds an index into the adapter's contacts. For the names
	 * Ann, Bob, Bea it is 0,0,1,1,2.
	 */
	private ArrayList<Integer> cellPositions;
	/**
	 * Row numbers of the letter header rows, in the order their letters first appear. Entry i is
	 * the row of alphabets entry i, so for Ann, Bob, Bea it is 0,2.
	 */
	private ArrayList<Integer> sectionIndexes;
	/**
	 * Distinct upper-cased first letters of the shown contacts, with "#" for names that start with
	 * a non-letter.
	 */
	private ArrayList<String> alphabets;
	/**
	 * Accounts found in the phone book and the ones the account filter has selected. Position 0 of
	 * phoneBookContactAccounts is handled by filterOptionSelected as the entry that selects or
	 * clears every account.
	 */
	private ArrayList<ContactAccount> phoneBookContactAccounts,
			selectedContactAccounts;
	private LayoutInflater inflater;
	private ProgressDialog pdialog, mProgressDialog;
	private ImageLoaderLatest imageLoader;
	/**
	 * Setting isCheckedAll to true and then calling toolbarCheckBoxClicked is the idiom used
	 * throughout to clear every selection. isSearchList switches the adapter from lettered rows to
	 * rows that index contacts directly.
	 */
	private boolean isCheckedAll, isSearchList = false, isAllAccountSelected;
	private String[] accountNames, filterOptions, unUsedFilterOptions;
	private AlertDialog appRateDialog,  proVersionDialog;
	private AlertDialog.Builder dialogUnUsedOptions, dialogAccountSelection,
			dialogFilterOptions, dialogLanguageSelection;
	/**
	 * curAccountStr is a snapshot of the selected account ids joined by ACCOUNTS_SEPERATOR, taken
	 * when the account dialog is confirmed. Its Cancel button rebuilds the selection from this
	 * snapshot.
	 */
	private String curAccountStr, optionOfAll;
	private ListView accountDialogListView;

	private RelativeLayout bgr;
	private LinearLayout alphabetContainer;
	private CustomTextView txtFilter, txtAccountFilter;

	private EditText searchText;
	private Button	btnCancelSearch;
    private AdView mAdView;
	private InterstitialAd interstitialAd;

	/**
	 * These values are compared with the item index picked in the filter dialog, so they must
	 * follow the order of the filter_options string array.
	 */
	private final int FILTER_ALL_CONTACTS = 0, FILTER_NO_NAME_FILTER = 1,
			FILTER_NO_PHONE_FILTER = 2, FILTER_UNUSED_CONTACTS_FILTER = 3;
	/**
	 * Indexes of the current account, filter option and unused period choices; selectedFilterIndex
	 * also decides whether rows show a last-used label.
	 */
	private int selectedAccountIndex = 0, selectedFilterIndex = 0,
			selectedUnUsedOptionIndex = 0;
	/**
	 * These values are compared with the item picked from the filter_unused_contact_option array,
	 * so they must follow its order.
	 */
	private final int NOT_USED_LAST_3_MONTHS = 0,
			NOT_USED_LAST_6_MONTHS = 1, NOT_USED_LAST_12_MONTHS = 2,
			USED_NEVER = 3;

	/**
	 * The promotion overlay's buttons carry these values as tags, and latestAppDialogOptionClicked
	 * parses them.
	 */
	private final int OPTION_LATEST_APP_CLOSE = 1, OPTION_LATEST_APP_DOWNLOAD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		bgr = (RelativeLayout) findViewById(R.id.bgr);

		contactListView = (ExpandableListView) findViewById(R.id.phoneBookContacts);
		txtFilter = (CustomTextView) findViewById(R.id.filterTypeTxt);
		txtAccountFilter = (CustomTextView) findViewById(R.id.accountTypeTxt);
		alphabetContainer = (LinearLayout) findViewById(R.id.alphabets);

		btnCancelSearch = (Button) findViewById(R.id.btnCancel);
		searchText = (EditText) findViewById(R.id.searchText);

		mAdView = (AdView) findViewById(R.id.adView);

		// Views must be looked up first, because initialize wires listeners to them and starts
		// reading contacts.
		initialize();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * The adapter stays null until SortContactsTask finishes. Until then the text watcher and
	 * toolbarCheckBoxClicked return early, and setContactsCount reports zero.
	 */
	private void initialize() {

		setToolbar();

		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		inflater = LayoutInflater.from(this);

		// allContacts points at appData's list from here on; the read and sort tasks fetch it
		// again after filling it.
		allContacts = appData.getContacts();
		filteredContacts = new ArrayList<Contact>();
		selectedContacts = new ArrayList<Contact>();
		cellPositions = new ArrayList<Integer>();
		sectionIndexes = new ArrayList<Integer>();
		alphabets = new ArrayList<String>();

		imageLoader = new ImageLoaderLatest(this, this);
		isCheckedAll = false;

		// Stays empty until setFilterAtStartUp builds it from the accounts.
		curAccountStr = "";
		optionOfAll = getString(R.string.lbl_all);

		isAllAccountSelected = false;
		selectedContactAccounts = new ArrayList<ContactAccount>();

		setInitialUI();

		setListeners();

		// The banner stays hidden until displayAd(true) is called. Pro users never load it.
		mAdView.setVisibility(View.GONE);
		if (!appData.isProVersion()) {
			initializeAds();
		}

		// Reading starts only after the UI and listeners are ready; its tasks then chain into
		// sorting and then setList.
		readPhoneBookContacts();
	}

	private void setToolbar() {

		setSupportActionBar(toolbar);
		// The second title line is replaced at once by setContactsCount, which fills the count
		// into lbl_total_contacts.
		getSupportActionBar()
				.setTitle(
						getString(R.string.title_contacts)
								+ "\n"
								+ getString(R.string.lbl_total_contacts));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		Drawable drawable = ContextCompat.getDrawable(this,R.drawable.icon_setting);
		// SRC_IN keeps the icon's shape and paints it in the toolbar button color.
		drawable.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_menu_btn_color), Mode.SRC_IN);

		toolbar.setNavigationIcon(drawable);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The navigation icon opens the settings screen, and the slide animation comes
				// from overridePendingTransition.
				startActivity(new Intent(ContactsActivity.this,
						SettingActivity.class));

				overridePendingTransition(R.anim.anim_left_in,
						R.anim.anim_right_out);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_screen, menu);

		// These menu items are kept because toolbarCheckBoxClicked, checkBoxClicked and the delete
		// confirmation change their icons and visibility later.
		btnSelection = menu.findItem(R.id.action_selection);
		btnDelete = menu.findItem(R.id.action_delete);

			Drawable drawable = btnSelection.getIcon();
			drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), Mode.SRC_IN);
			btnSelection.setIcon(drawable);

			drawable = btnDelete.getIcon();
			drawable.setColorFilter(ContextCompat.getColor(this,
					R.color.toolbar_menu_btn_color), Mode.SRC_IN);
			btnDelete.setIcon(drawable);

		// Delete appears only while something is selected.
		btnDelete.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch returns false, so the event is not marked consumed even after it has been
		// handled.
		int id = item.getItemId();
		AppDebugLog.println("id :" + id );

		switch (id) {
		case R.id.action_selection:
			toolbarCheckBoxClicked();
			return false;
		case R.id.action_delete:
			deleteContactClicked();
			return false;
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hides the banner if the pro version is now reported, for example after returning from
		// another screen.
		if (appData.isProVersion() && mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}

	private void setInitialUI() {

		// The New badge on the filter bar stays hidden once the unused filter has been used.
		if (appData.getUnUsedConatactsNewIconShown()) {
			findViewById(R.id.iconNew).setVisibility(View.GONE);
		}

		bgr.setVisibility(View.GONE);
		btnCancelSearch.setVisibility(View.GONE);
		alphabetContainer.setVisibility(View.GONE);
		// With no adapter yet this sets the title count to 0.
		setContactsCount();
	}

	private void initializeAds() {
		if (mAdView != null) {
            AdRequest request = new AdRequest.Builder().build();

			mAdView.setAdListener(new CustomAdListener(this));
			// Start loading the ad.
			mAdView.loadAd(request);
		}
	}

	private void setListeners() {

		btnCancelSearch.setOnClickListener(this);
		contactListView.setOnTouchListener(this);

		// Each text change clears the selection, switches between search and lettered mode,
		// collapses groups and refilters from allContacts.
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Typing before the contacts finish loading has no effect on the list.
				if ( adapter == null ) {
					return;
				}
				// Forcing isCheckedAll true makes the toggle take its clearing branch, so a search
				// never keeps hidden contacts selected.
				isCheckedAll = true;
				toolbarCheckBoxClicked();

				String searchString = searchText.getText().toString();
				AppDebugLog.println("searchString in onTextChanged : "
						+ searchString);

				if (searchString.length() > 0) {
					isSearchList = true;
					btnCancelSearch.setVisibility(View.VISIBLE);

				} else {
					isSearchList = false;
					btnCancelSearch.setVisibility(View.GONE);
				}

				// Group positions mean different rows in search and lettered mode, so open groups
				// are closed before the list changes shape.
				collapseAllGroup();

				findFilteredContacts();
				updateList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * The keyboard is hidden after the search field is cleared.
	 */
	private void cancelButtonPressed() {
		clearSearchResult();
		hideSoftKeyBoard();
	}

	private void clearSearchResult() {
		isSearchList = false;
		// Setting empty text fires the text watcher, which itself refilters and leaves search
		// mode; the updateList below then runs a second time.
		searchText.setText("");
		searchText.setHint(getString(R.string.searchHint));

		collapseAllGroup();
		updateList();
	}

	/**
	 * Toggles select-all for the rows currently in the adapter. Selecting copies the adapter's
	 * list into selectedContacts and marks each non-null contact; clearing unmarks them and
	 * empties selectedContacts.
	 */
	private void toolbarCheckBoxClicked() {

		if ( adapter == null ) {
			return;
		}

		if (!isCheckedAll) {

			isCheckedAll = true;
			btnDelete.setVisible(true);
			btnSelection.setIcon(R.drawable.checked);
			selectedContacts.clear();
			// Only the filtered contacts in the adapter are selected, so a delete touches just
			// what the user can see.
			selectedContacts.addAll(0, adapter.getContacts());

			for (Contact contact : adapter.getContacts()) {

				if (contact == null) {
					continue;
				}
				contact.isChecked = true;
			}

			adapter.notifyDataSetChanged();

		} else {

			btnDelete.setVisible(false);
			isCheckedAll = false;

			btnSelection.setIcon(R.drawable.unchecked);

			for (Contact contact : adapter.getContacts()) {
				if (contact == null) {
					continue;
				}
				contact.isChecked = false;
			}

			adapter.notifyDataSetChanged();
			selectedContacts.clear();
		}

			// setIcon above replaced the drawable, so the toolbar tint is applied again to the new
			// icon.
			Drawable drawable = btnSelection.getIcon();
			drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), Mode.SRC_IN);
	}

	/**
	 * The checkbox's tag is the Contact bound in getGroupCell. Unchecking any contact also clears
	 * the toolbar all-checked state. Checking the last one, for example the third of 3 shown
	 * contacts, gives sizes 3 == 3 and marks all checked.
	 */
	private void checkBoxClicked(View view) {

		ImageView checkbox = (ImageView) view;
		Contact contact = (Contact) checkbox.getTag();

		if (contact.isChecked) {
			contact.isChecked = false;
			isCheckedAll = false;
			checkbox.setImageResource(R.drawable.unchecked);
			btnSelection.setIcon(R.drawable.unchecked);
			selectedContacts.remove(contact);

			// Delete is hidden only when nothing stays selected.
			if ( selectedContacts.size() <= 0 ) {
				btnDelete.setVisible(false);
			}

		} else {

			btnDelete.setVisible(true);

			contact.isChecked = true;
			checkbox.setImageResource(R.drawable.checked);
			selectedContacts.add(contact);

			if (selectedContacts.size() == adapter.getContacts().size()) {
				isCheckedAll = true;
				btnSelection.setVisible(true);
				btnSelection.setIcon(R.drawable.checked);
			}
		}

	}

	/**
	 * The dialog uses the activity as its button listener. Since it is neither appRateDialog nor
	 * proVersionDialog, its buttons reach the last branch of onClick(DialogInterface, int).
	 */
	private void deleteContactClicked() {

		if (selectedContacts.size() > 0 && !isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_title_confirmation)
					.setMessage(R.string.alert_body_phonebook_contacts_delete)
					.setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this);

			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	private void deleteContacts() {

		DeleteContactsTask deleteContactsTask = new DeleteContactsTask();

		// On HONEYCOMB and later, AsyncTask runs tasks one at a time by default, so the thread
		// pool lets this run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			deleteContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			deleteContactsTask.execute();
		}
	}

	/**
	 * Deletes the selected contacts from the phone book in the background, then removes them from
	 * allContacts and the adapter list on the main thread and clears the selection.
	 */
	private class DeleteContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The progress dialog cannot be cancelled, which keeps the user from changing
			// selectedContacts while the worker thread reads it.
			showProgressDialog(getResources().getString(
					R.string.msg_deleting_contacts));
		}

		@Override
		protected Void doInBackground(Void... params) {

			appData.deleteContactFromPhoneBook(ContactsActivity.this,
					selectedContacts);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The lists are changed here, on the thread that the list view reads them on.
			ArrayList<Contact> tmpList = adapter.getContacts();

			// Each deleted contact is dropped from the master list and the shown list; these are
			// the same object until the first filter runs.
			for (int i = 0; i < selectedContacts.size(); i++) {

				Contact contact = selectedContacts.get(i);
				if ( allContacts.contains(contact) ) {
					allContacts.remove(contact);
				}
				if ( tmpList.contains(contact) ) {
					tmpList.remove(contact);
				}
			}

			// Clears all checkmarks and empties selectedContacts before the list is rebuilt
			// without the deleted contacts.
			isCheckedAll = true;
			toolbarCheckBoxClicked();
			findFilteredContacts();
			updateList();

			cancelProgressDialog();
		}

	}

	/**
	 * First step of the start-up chain: reading, then sorting, then setList and setting up the
	 * filters.
	 */
	private void readPhoneBookContacts() {

		ReadPhoneBookContactsTask readContacts = new ReadPhoneBookContactsTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readContacts.execute();
		}
	}

	private void sortContacts() {

		SortContactsTask sortContacts = new SortContactsTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sortContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			sortContacts.execute();
		}
	}

	public void accountFilterClicked(View view) {
		// Needs accountNames and accountDialogListView, which exist only once SortContactsTask has
		// finished.
		showAccountSelectionDialog();
	}

	public void filterClicked(View view) {
		showFilterOptionDialog(filterOptions);
	}

	/**
	 * The adapter is created and attached only on the first call. Later calls keep the adapter's
	 * current list and just clear the selection and refresh. Each call also starts the
	 * rate/promotion dialog chain.
	 */
	private void setList(ArrayList<Contact> contactList) {

		if (adapter == null) {
			adapter = new ExpandableListAdapter();
			adapter.setContacts(contactList);

			// The noContacts view shows in place of the list whenever the adapter has no groups.
			contactListView.setEmptyView(findViewById(R.id.noContacts));
			contactListView.setAdapter(adapter);
		}

		selectedContacts.clear();

		updateList();

		checkForAppRateDialog();
	}

	private void setFilterOptionValues() {

		// accountNames is sized to the account list, so each account's name sits at that account's
		// position.
		accountNames = new String[phoneBookContactAccounts.size()];

		int index;
		for (ContactAccount account : phoneBookContactAccounts) {
			index = phoneBookContactAccounts.indexOf(account);
			accountNames[index] = account.getAccountName();
			AppDebugLog.println( "Account Name : " + index + " : " + accountNames[index]);
		}

		AppDebugLog.println("accountNames : " + accountNames.length );

		// Filter option labels come from resources. Their order must match the FILTER_ and
		// NOT_USED_ constants.
		filterOptions = getResources().getStringArray(R.array.filter_options);
		unUsedFilterOptions = getResources().getStringArray(R.array.filter_unused_contact_option);
	}

	/**
	 * Rebuilds the lettered row map from the adapter's current list and refills the side letter
	 * bar. A contact whose first letter is new adds a header row before its own row. Null contacts
	 * and empty names get a row but no header.
	 */
	private void generateContactMap() {

		int index = 0;
		String firstChar;
		alphabets.clear();
		cellPositions.clear();
		sectionIndexes.clear();

		for ( index = 0; index < adapter.getContacts().size(); index++ ) {

			Contact contact = adapter.getContacts().get(index);
			if ( contact != null && contact.getName().length() > 0 ) {

				firstChar = contact.getName().substring( 0, 1 );
				firstChar = firstChar.toUpperCase();

				// Digits, symbols and other non-letters share the single "#" section.
				if( !Character.isLetter(firstChar.charAt(0)) ) {
					firstChar = "#";
				}

				// The header row takes the next free row number, so it goes into sectionIndexes as
				// cellPositions' current size. Its own cellPositions entry stores the letter's
				// slot in alphabets.
				if ( alphabets.indexOf( firstChar ) == -1 ) {

					sectionIndexes.add(cellPositions.size());
					cellPositions.add(alphabets.size());
					alphabets.add( firstChar );
				}
			}

			cellPositions.add(index);
		}

		alphabetContainer.removeAllViews();
		View child;
		TextView txtAlphabet;

		for (String alphabet : alphabets) {

			// alphabets holds no duplicates, so indexOf gives this letter's slot and
			// sectionIndexes gives its header row.
			index = sectionIndexes.get(alphabets.indexOf(alphabet));

			child = inflater.inflate(R.layout.view_alphabet, alphabetContainer, false);
			txtAlphabet = (TextView)child;

			txtAlphabet.setText(alphabet);
			// The header row is stored under the txtAplhabet key. onClick dispatches on the view
			// id txtAplhabet, so the view_alphabet layout's root must carry that id for a tap to
			// scroll.
			txtAlphabet.setTag(R.id.txtAplhabet, index);
			txtAlphabet.setOnClickListener(this);
			alphabetContainer.addView(txtAlphabet);
		}

		AppDebugLog.println("cellPositions in generateContactMap : " + cellPositions.size() );
		AppDebugLog.println("contactList in generateContactMap : " + adapter.getContacts().size() );
	}

	private void alphabetClicked(View view) {

		TextView txtAlphabet = (TextView)view;
		// The tag holds the header row number set in generateContactMap.
		int sectionIndex = Integer.parseInt(txtAlphabet.getTag(R.id.txtAplhabet).toString());

		AppDebugLog.println( "sectionIndex In alphabetClicked : " + sectionIndex);
		contactListView.setSelection(sectionIndex);
	}

	private void collapseAllGroup() {
		// Requires a non-null adapter, because it asks it for the group count.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			contactListView.collapseGroup(i);
		}
	}

	/**
	 * The builder is created once, but its item listener is set again on each call. The dialog
	 * cannot be dismissed without choosing a period. For non-pro users, choosing one also loads an
	 * interstitial ad, then filtering runs.
	 */
	private void showUnusedContactOptionDialog() {
		if (dialogUnUsedOptions == null) {
			dialogUnUsedOptions = new AlertDialog.Builder(this);
			dialogUnUsedOptions.setTitle(getString(R.string.alert_title_select));
			dialogUnUsedOptions.setCancelable(false);
		}

		AppDebugLog.println("In showUnusedContactOptionDialog : "
				+ dialogUnUsedOptions + " : " + unUsedFilterOptions.length);
		dialogUnUsedOptions.setItems(unUsedFilterOptions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						selectedUnUsedOptionIndex = item;
						txtFilter.setText(unUsedFilterOptions[item]);

						if (!appData.isProVersion()) {
							loadInterstitialAd();
						}

						filterContacts();
					}
				});

		if (!this.isFinishing()) {
			dialogUnUsedOptions.create().show();
		}
	}

	/**
	 * Picking the unused-contacts option opens the period dialog and leaves filtering to it. Any
	 * other option filters at once.
	 */
	private void showFilterOptionDialog(final String[] array) {
		if (dialogFilterOptions == null) {
			dialogFilterOptions = new AlertDialog.Builder(this);
			dialogFilterOptions.setTitle(getString(R.string.alert_title_select));
			dialogFilterOptions.setNegativeButton(getString(R.string.btn_cancel), null);
			dialogFilterOptions.setCancelable(true);

			// The list adapter is built together with the builder, so it exists whenever the
			// dialog is shown.
			filterOptionListAdapter = new FilterOptionListAdapter();
		}

		dialogFilterOptions.setAdapter(filterOptionListAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedFilterIndex = item;
				txtFilter.setText(array[item]);

				if (item != FILTER_UNUSED_CONTACTS_FILTER) {
					filterContacts();

				} else {
					showUnusedContactOptionDialog();
				}
			}
		});

		if (!this.isFinishing()) {
			dialogFilterOptions.create().show();
		}
	}

	/**
	 * Runs FilterContactsTask in parallel on HONEYCOMB and later, like the other tasks here.
	 */
	private void filterContacts() {
		FilterContactsTask filterContactsTask = new FilterContactsTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			filterContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			filterContactsTask.execute();
		}
	}

	/**
	 * The background step does nothing. The loading dialog opens in onPreExecute, and the
	 * refilter, selection clear and refresh all run in onPostExecute on the main thread.
	 */
	private class FilterContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(getResources().getString(R.string.alert_title_msg),
					getResources().getString(R.string.loading));

			// The first use of the unused filter hides the New badge for good by recording that it
			// was shown.
			if (selectedFilterIndex == FILTER_UNUSED_CONTACTS_FILTER
					&& !appData.getUnUsedConatactsNewIconShown()) {
				findViewById(R.id.iconNew).setVisibility(View.GONE);
				appData.setUnUsedConatactsNewIconShown(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter's list is refilled here, on the thread that the list view reads it on.
			findFilteredContacts();
			// Groups are collapsed after the adapter gets the new list, since open positions would
			// point at other contacts.
			collapseAllGroup();

			AppDebugLog.println("contactList in PostExecute Of FilterContactsTask : "
					+ adapter.getContacts().size());

			// Forces the clearing branch so no contact left out by the new filter stays selected.
			isCheckedAll = true;
			toolbarCheckBoxClicked();
			updateList();

			cancelDialog();
		}

	}

	/**
	 * Builds a cutoff by going back 3, 6 or 12 months from now and counts a contact as unused when
	 * it has no last-used date or was last used on or before the cutoff. For a six-month option, a
	 * last use seven months ago is not after the cutoff, so the method returns true. USED_NEVER is
	 * true only for an empty date.
	 */
	private boolean isUnUsedContact(Contact contact) {
		String lastUsedDate = contact.getLastUsedDateTimeStr();

		Calendar calendar = Calendar.getInstance();

		switch (selectedUnUsedOptionIndex) {

		case NOT_USED_LAST_3_MONTHS:
			calendar.add(Calendar.MONTH, -3);
			break;
		case NOT_USED_LAST_6_MONTHS:
			calendar.add(Calendar.MONTH, -6);
			break;
		case NOT_USED_LAST_12_MONTHS:
			calendar.add(Calendar.MONTH, -12);
			break;
		case USED_NEVER:
			return lastUsedDate.length() > 0 ? false : true;
		}

		if (lastUsedDate.length() > 0) {

			Date lastUsedDateObj = appData.getDateFromdateString(
					AppConstant.dateFormat, lastUsedDate);
			// Formatting the cutoff with dateFormat and parsing it back drops whatever precision
			// the format lacks, so both dates compare at the same precision.
			Date dateCalc = appData.getDateFromdateString(
					AppConstant.dateFormat,
					appData.getDateStringFromDate(AppConstant.dateFormat,
							calendar.getTime()));

			AppDebugLog.println("selectedUnUsedOptionIndex in isUnUsedContact : "
					+ selectedUnUsedOptionIndex
					+ " : "
					+ lastUsedDateObj.after(dateCalc)
					+ " : "
					+ lastUsedDateObj
					+ " : "
					+ dateCalc
					+ " : "
					+ contact.getName());

			return lastUsedDateObj.after(dateCalc) ? false : true;
		}

		return true;

	}

	/**
	 * A contact must pass three checks in turn: the search text, the account selection, then the
	 * chosen filter option. Null contacts never match.
	 */
	private boolean isMatchedContact(Contact contact) {
		if (contact == null) {
			return false;
		}

		String contactName;
		boolean isHas;

		if (isSearchList) {

				String searchString = searchText.getText().toString();
				contactName = contact.getName();

				if (contactName != null && contactName.length() > 0) {
					// Pattern.quote turns the search text into a literal, so "a.b" matches only
					// those three characters, and CASE_INSENSITIVE lets "ann" match "Ann". A
					// contact with no name never matches a search.
					Pattern p = Pattern.compile(
							Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);

					Matcher m = p.matcher(contactName);
					if (!m.find()) {
						return false;
					}


				} else {
					return false;
				}

		}

		// Unless the "All" account is among the selected accounts, the contact must belong to at
		// least one selected account.
		if ( !selectedContactAccounts.contains( appData.getContactAccountById(AppConstant.ALL_CONTACTS_ACCOUNT_ID) ) ) {
			ArrayList<ContactAccount> accountList = contact.getContactAccounts();

			isHas = false;
			// One shared account is enough for the contact to pass.
			for ( ContactAccount contactAccount : selectedContactAccounts ) {
				if ( accountList.contains( contactAccount ) ) {
					isHas = true;
				}
			}

			if ( !isHas ) {
				return false;
			}
		}

		// The no-name option keeps only contacts with an empty name, and the no-phone option keeps
		// only those without a phone number. The unused option returns isUnUsedContact's answer
		// directly.
		switch (selectedFilterIndex) {
		case FILTER_ALL_CONTACTS:
			break;

		case FILTER_NO_NAME_FILTER:
			if (contact.getName().length() > 0) {
				return false;
			}
			break;

		case FILTER_NO_PHONE_FILTER:
			if (contact.isHasPhoneNumber()) {
				return false;
			}
			break;

		case FILTER_UNUSED_CONTACTS_FILTER:
			return isUnUsedContact(contact);
		}

		return true;
	}

	/**
	 * Rebuilds the shown list from allContacts in its current order, skipping contacts already
	 * added. It then gives this very list to the adapter, and sorting happens later in updateList.
	 */
	private void findFilteredContacts() {

		filteredContacts.clear();

		AppDebugLog.println("allContacts in findFilteredContacts :"
				+ allContacts.size());
		Contact contact;

		for (int i = 0; i < allContacts.size(); i++) {

			contact = allContacts.get(i);
			if (isMatchedContact(contact) && !filteredContacts.contains(contact)) {
				filteredContacts.add(contact);
			}

		}

		AppDebugLog.println("filteredContacts in findFilteredContacts :"
				+ filteredContacts.size());

		adapter.setContacts(filteredContacts);
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id: letter bar entries, row checkboxes, toolbar-like buttons and
		// the search cancel button.
		switch (v.getId()) {

		case R.id.txtAplhabet:
			alphabetClicked(v);
			return;
		case R.id.contactListCheckBox:
			checkBoxClicked(v);
			return;

		case R.id.btnDelete:
			deleteContactClicked();
			return;

		case R.id.btnSelection:
			toolbarCheckBoxClicked();
			return;

		case R.id.btnCancel:
			cancelButtonPressed();
			break;

		}
	}

	/**
	 * Adapter over the shown contacts. In lettered mode each row is looked up through
	 * cellPositions, and sectionIndexes marks the header rows. In search mode row n is contact n.
	 * Each contact row has at most one child, which holds its accounts, numbers and emails.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter implements SectionIndexer {
		private HashMap<String, Integer> alphaIndexer;
		private ArrayList<Contact> contacts;

		private String[] sections;

		public ExpandableListAdapter() {
			
		}

		public ArrayList<Contact> getContacts() {
			return contacts;
		}

		/**
		 * The list is kept by reference, so later changes to it show up after
		 * notifyDataSetChanged.
		 */
		public void setContacts(ArrayList<Contact> contacts) {
			this.contacts = contacts;
		}

		/**
		 * A row is a letter header or a contact. While searching there are no headers, because rows
		 * then index contacts directly.
		 */
		@Override
		public int getGroupType(int index) {

			if ( isSearchList ) {
				return AppConstant.CELL_TYPE_GROUP;
			}

			// A row is a header exactly when its number appears in sectionIndexes.
			if ( sectionIndexes.indexOf( index ) != -1 ) {
				return AppConstant.CELL_TYPE_ALPHABET_SECTION;
			}

			return AppConstant.CELL_TYPE_GROUP;
		}

		@Override
		public int getGroupTypeCount() {

			// getGroupType must return values from 0 to getGroupTypeCount() - 1 for view recycling
			// to work, so the two CELL_TYPE constants have to fit that range.
			return 2;
		}

		@Override
		public int getGroupCount() {

			int count = 0;
			if ( isSearchList) {
				count = contacts.size();
			} else {
				// Lettered mode counts header rows plus contact rows; with Ann, Bob, Bea that is
				// 5.
				count = cellPositions.size();
			}
			return count;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Headers have no child. A contact row has one child only if it has at least one phone
			// number, email or account. Indexes are range-checked, so a stale map gives 0 instead
			// of an exception.
			int type = getGroupType(groupPosition);
			int result = 0;

			if ( type != AppConstant.CELL_TYPE_ALPHABET_SECTION ) {

				Contact contact = null;

				if ( isSearchList && groupPosition < contacts.size() ) {
					contact = contacts.get(groupPosition);

				} else if ( groupPosition < cellPositions.size() ) {

					int index = cellPositions.get(groupPosition);
					if ( index < contacts.size() ) {
						contact = contacts.get( cellPositions.get( groupPosition ) );
					}
				}

				if (contact != null) {

					// Contact details are read lazily the first time the group is needed
					if ( !contact.isDetailAvailable() ||
							( contact.getPhoneNumbers().size() <= 0 &&
									contact.getEmailIDs().size() <= 0 &&
									contact.getContactAccounts().size() <= 0 ) ) {

						// showDialog skips this when a loading dialog is already up, and the
						// details are read on the main thread while the list asks for counts.
						showDialog( getString(R.string.alert_body_wait), getString(R.string.loading));

						appData.readContactDetails(contact);
						if (contact.getPhoneNumbers().size() > 0 ||
								contact.getEmailIDs().size() > 0 ||
								contact.getContactAccounts().size() > 0) {
							result = 1;
						}

						cancelDialog();
					} else {
						result = 1;
					}
				}
			}

			return result;
		}

		@Override
		public Object getGroup(int groupPosition) {

			if ( sectionIndexes.indexOf( groupPosition ) != -1 ) {
				// A header's cellPositions entry is its slot in alphabets, so the group object is
				// the letter itself.
				return alphabets.get(cellPositions.get( groupPosition ));
			}

			return contacts.get(cellPositions.get( groupPosition ) );
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			// The child object is just its position; getChildView reads the contact's data itself.
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, which change meaning whenever the list is refiltered.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			int type = getGroupType(groupPosition);

			switch ( type ) {

			case AppConstant.CELL_TYPE_ALPHABET_SECTION:
				convertView = getAlphabetSectionCell( groupPosition, isExpanded, convertView, parent );

				// Header rows are disabled and have no click listener, so tapping one neither
				// expands nor selects anything.
				convertView.setEnabled(false);
				convertView.setOnClickListener(null);

				break;

			case AppConstant.CELL_TYPE_GROUP:
				convertView = getGroupCell(groupPosition, isExpanded, convertView, parent);
				break;
			}

			return convertView;
		}

		/**
		 * Reuses a recycled header view through its holder, then sets the letter that the row's
		 * cellPositions entry points to.
		 */
		private View getAlphabetSectionCell(int groupPosition,
				boolean isExpanded, View convertView, ViewGroup parent) {

			AlphabetSectionHolder holder = null;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.cell_alphabet_section, parent, false);

				holder = new AlphabetSectionHolder();
				holder.alphabet = (CustomTextView) convertView.findViewById(R.id.txtTitle);

				convertView.setTag(holder);
			} else {
				holder = (AlphabetSectionHolder) convertView.getTag();
			}

			holder.alphabet.setText(alphabets.get( cellPositions.get( groupPosition ) ));
			return convertView;
		}

		/**
		 * Binds a contact row: name, photo or letter circle, checkbox state and, under the unused
		 * filter, a last-used label. In search mode the row number is the contact index; otherwise
		 * it comes from cellPositions.
		 */
		private View getGroupCell(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			GroupHolder holder = null;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.cell_contact_list_group, parent, false);

				holder = new GroupHolder();
				holder.name = (CustomTextView) convertView.findViewById(R.id.name);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.contactListCheckBox);
				holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
				holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
				holder.txtLastUsed = (TextView) convertView.findViewById(R.id.txtLastUsed);

				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			int cellPosition;
			if ( isSearchList ) {
				cellPosition = groupPosition;
			} else {
				cellPosition = cellPositions.get(groupPosition);
			}

			Contact contact = null;
			if ( cellPosition != -1 && cellPosition < contacts.size()) {
				contact = contacts.get(cellPosition);
			}

			if (contact == null) {
				return convertView;
			}

			holder.name.setVisibility(View.VISIBLE);
			holder.name.setText(contact.getName());

			// Nameless contacts hide the name view entirely, and the row then shows only the photo
			// or circle and the checkbox.
			if (contact.getName().length() <= 0) {
				holder.name.setVisibility(View.GONE);
			}

			// When no bitmap can be decoded from the stored image path, the colored first-letter
			// circle is shown instead of a photo.
			Bitmap bitmap = BitmapFactory.decodeFile(contact.getImage());

			holder.contactImage.setVisibility(View.GONE);
			holder.contactCircle.setVisibility(View.GONE);

			if (bitmap == null) {

				holder.contactCircle.setVisibility(View.VISIBLE);

				String name = contact.getName();
				if (name.length() <= 0) {
					// substring(0, 1) needs at least one character, so a nameless contact gets the
					// placeholder letter instead.
					name = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
				}
				String firstLetter = name.substring(0, 1);
				holder.contactCircle.setFirstLetter(firstLetter);
				holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
				holder.contactCircle.setTag(groupPosition);

			} else {
				holder.contactImage.setVisibility(View.VISIBLE);
				holder.contactImage.setImageBitmap(bitmap);
				holder.contactImage.setTag(groupPosition);
			}

			// Both branches apply the same tint; only the checked or unchecked image differs.
			if (contact.isChecked) {
				holder.checkBox.setColorFilter(ContextCompat.getColor(ContactsActivity.this, R.color.statusbar_bgr_color), Mode.SRC_IN);
				holder.checkBox.setImageResource(R.drawable.checked);
			} else {
				holder.checkBox.setColorFilter(ContextCompat.getColor(ContactsActivity.this, R.color.statusbar_bgr_color), Mode.SRC_IN);
				holder.checkBox.setImageResource(R.drawable.unchecked);
			}

			// The tag lets checkBoxClicked find the contact, and onClick dispatches it through the
			// contactListCheckBox id.
			holder.checkBox.setTag(contact);
			holder.checkBox.setOnClickListener(ContactsActivity.this);

			// The last-used label is hidden first because recycled rows may still show it from
			// another filter.
			holder.txtLastUsed.setVisibility(View.GONE);

			if ( selectedFilterIndex == FILTER_UNUSED_CONTACTS_FILTER ) {
				holder.txtLastUsed.setVisibility(View.VISIBLE);

				String lastUsedDate = contact.getLastUsedDateTimeStr();

				if ( lastUsedDate.length() <= 0 ) {
					holder.txtLastUsed.setText(getString(R.string.lbl_contact_never_used));

				} else {
					Date dateObj = appData.getDateFromdateString(AppConstant.dateFormat, lastUsedDate);

					Date todayDate = appData.getDateFromdateString( AppConstant.dateFormat,
																			  appData.getDateStringFromDate( AppConstant.dateFormat, new Date() ) );

					// Both dates have the format's precision, so dividing by the 86,400,000
					// milliseconds in a day counts whole days. For example, 259,200,000 ms gives
					// 3, and any part of a day is cut off.
					long daysDiff = ( ( todayDate.getTime() - dateObj.getTime() ) / (24 * 60 * 60 * 1000) );

					AppDebugLog.println("In getChildView : " + todayDate +" : " + dateObj +
											" : " + daysDiff);

					if (daysDiff == 0) {
						holder.txtLastUsed.setText(getString(R.string.lbl_used_today));
					} else {
						holder.txtLastUsed.setText(String.format(Locale.getDefault(),
									getString(R.string.lbl_used_days_ago),
									Long.toString(daysDiff)));
					}
				}
			}

			return convertView;
		}

		/**
		 * Recycled child views keep their old rows, so all three containers are emptied and hidden
		 * before the contact's accounts, phone numbers and emails are added again.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildHolder holder = null;

			if (convertView == null) {

				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.cell_contact_list_child, parent, false);

				holder.groupContainer = (LinearLayout) convertView.findViewById(R.id.groupContainer);
				holder.mailContainer = (LinearLayout) convertView.findViewById(R.id.mailContainer);
				holder.phoneContainer = (LinearLayout) convertView.findViewById(R.id.phoneContainer);

				convertView.setTag(holder);

			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			int cellPosition;

			if ( isSearchList ) {
				cellPosition = groupPosition;
			} else {

				// A stale group position past the map gives -1, and the child is then left empty.
				if ( cellPositions.size() > groupPosition ) {
					cellPosition = cellPositions.get( groupPosition );
				} else {
					cellPosition = -1;
				}
			}

			holder.groupContainer.removeAllViews();
			holder.phoneContainer.removeAllViews();
			holder.mailContainer.removeAllViews();

			holder.groupContainer.setVisibility(View.GONE);
			holder.mailContainer.setVisibility(View.GONE);
			holder.phoneContainer.setVisibility(View.GONE);

			Contact contact = null;
			if ( cellPosition != -1 && contacts.size() > cellPosition ) {
				contact = contacts.get( cellPosition );
			}
			AppDebugLog.println( "In getChildView : " + cellPosition + " : " + contact );

			if ( contact != null ) {
				View child;
				ImageView icon;
				CustomTextView lbl;

				if ( contact.getContactAccounts().size() > 0 ) {
					holder.groupContainer.setVisibility(View.VISIBLE);

					for ( ContactAccount account : contact.getContactAccounts()) {

						child = inflater.inflate(R.layout.cell_icon_lbl, holder.groupContainer, false);
						icon = (ImageView) child.findViewById(R.id.icon);
						lbl = (CustomTextView) child.findViewById(R.id.lbl);

							icon.setImageResource(R.drawable.icon_all_acount);

						lbl.setText(account.getAccountName());
						AppDebugLog.println( "In GetChildView  : " + account.getAccountName() +
								" : " + account.getAccountType() );

						// The account's own icon replaces the default set just above.
						icon.setImageDrawable(account.getAccountIcon());
						holder.groupContainer.addView(child);
					}
				}

				if ( contact.getPhoneNumbers().size() > 0 ) {
					holder.phoneContainer.setVisibility(View.VISIBLE);

					for ( String phoneNum : contact.getPhoneNumbers() ) {

						child = inflater.inflate(R.layout.cell_icon_lbl, holder.phoneContainer, false);
						icon = (ImageView) child.findViewById(R.id.icon);
						lbl = (CustomTextView) child.findViewById(R.id.lbl);

						icon.setImageResource(R.drawable.phone);
						lbl.setText(phoneNum);

						holder.phoneContainer.addView(child);

						RelativeLayout.LayoutParams params =
								(RelativeLayout.LayoutParams) holder.phoneContainer.getLayoutParams();

						// The phone block sits flush at the top when no accounts are shown above
						// it, and keeps the standard margin otherwise.
						if ( contact.getContactAccounts().size() == 0 ) {
							params.topMargin = 0;
						} else {
							params.topMargin = (int) getResources().getDimension(R.dimen.contact_list_child_view_margin);
						}

						holder.phoneContainer.setLayoutParams(params);
					}
				}

				if ( contact.getEmailIDs().size() > 0 ) {
					holder.mailContainer.setVisibility(View.VISIBLE);

					for ( String emailID : contact.getEmailIDs()) {

						child = inflater.inflate(R.layout.cell_icon_lbl, holder.mailContainer, false);
						icon = (ImageView) child.findViewById(R.id.icon);
						lbl = (CustomTextView) child.findViewById(R.id.lbl);

						icon.setImageResource(R.drawable.email);
						lbl.setText( emailID );

						holder.mailContainer.addView(child);
					}

					RelativeLayout.LayoutParams params =
							(RelativeLayout.LayoutParams) holder.mailContainer.getLayoutParams();

					// The email block is flush only when neither phone numbers nor accounts are
					// shown above it.
					if ( !contact.isHasPhoneNumber() &&
							contact.getContactAccounts().size() == 0 ) {
						params.topMargin = 0;
					} else {
						params.topMargin = (int) getResources().getDimension(R.dimen.contact_list_child_view_margin);
					}

					holder.mailContainer.setLayoutParams(params);
				}
			}

			return convertView;
		}

	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows only display details and never take selection.
			return false;
		}

		private class GroupHolder {

			CustomTextView name;
			ImageView checkBox, contactImage;
			ContactImageView contactCircle;
			TextView txtLastUsed;
		}

		private class AlphabetSectionHolder {

			CustomTextView alphabet;
		}

		private class ChildHolder {

			LinearLayout groupContainer, mailContainer, phoneContainer;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			String sectionName = sections[sectionIndex];
			return alphaIndexer.get(sectionName);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}

	/**
	 * Reuses or creates the horizontal 0–100 progress dialog. It cannot be cancelled, and
	 * setProgressBar updates it while contacts are read.
	 */
	private void showProgressDialog(String message) {

		AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : "
				+ message);
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		mProgressDialog.setMessage(message);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);

		if (!isFinishing() && mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	/**
	 * Dropping the reference after dismissing makes the next showProgressDialog build a new
	 * dialog.
	 */
	private void cancelProgressDialog() {

		AppDebugLog.println("In cancelProgressDialog : ");
		if ( !isFinishing() && mProgressDialog != null && mProgressDialog.isShowing() ) {

			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Open dialogs are closed before the window goes away.
		cancelDialog();
		cancelProgressDialog();
		super.onDestroy();
	}

	@Override
	public void codeError(int code) {
	}
	
	@Override
	public void setProgressBar(int maxValue, int progress) {

		// Progress reported while no dialog is open is ignored.
		if (mProgressDialog == null) {
			return;
		}

		mProgressDialog.setMax(maxValue);
		mProgressDialog.setProgress(progress);
	}

	/**
	 * Refreshes the list: rebuilds the letter map outside search mode, sorts the adapter's list in
	 * place by Contact's ordering, updates the title count and redraws. Any exception is logged
	 * and swallowed, so the previous display stays.
	 */
	@Override
	public void updateList() {

		try {

			if (adapter != null) {

				if ( !isSearchList ) {
					generateContactMap();
				}

				Collections.sort(adapter.getContacts());
				setContactsCount();

				adapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception In updateList : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Title count is the size of the adapter's list, 0 before it exists. The letter bar is shown
	 * only in lettered mode with at least one contact. With 42 shown contacts, lbl_total_contacts
	 * is formatted with "42".
	 */
	private void setContactsCount() {

		int count = 0;
		if ( adapter != null ) {
			count = adapter.getContacts().size();

			if ( isSearchList ) {

				alphabetContainer.setVisibility(View.GONE);
			} else {

				alphabetContainer.setVisibility(View.VISIBLE);

				if ( adapter.getContacts().size() <= 0 ) {
					alphabetContainer.setVisibility(View.GONE);
				}
			}
		}

		AppDebugLog.println("In setContactsCount : " + count);

		getSupportActionBar().setTitle(getString(R.string.title_contacts) + "\n" +
									String.format(	getString(R.string.lbl_total_contacts),
										  Integer.toString(count)));
	}

	@Override
	public void timeOut() {
	}

	private void hideSoftKeyBoard() {

		// hideSoftInputFromWindow needs a window token, so the search field stands in when no view
		// has focus.
		View view = getCurrentFocus();

		if (view == null) {
			view = searchText;
		}

		InputMethodManager inputManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );

		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_MASK strips pointer bits, so every first touch on the list hides the keyboard.
		// Returning false lets the list still scroll and handle taps.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			hideSoftKeyBoard();
			break;
		}

		return false;
	}

	/**
	 * Only one loading dialog exists at a time; a call while pdialog is set does nothing.
	 */
	private void showDialog(String title, String message) {
		if (!isFinishing() && pdialog == null) {
			pdialog = ProgressDialog.show(this, title, message);
		}
	}

	private void cancelDialog() {

		if (!isFinishing() && pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
			pdialog = null;
		}

		// cancelDialog also closes the rate dialog, so callers that close the loading dialog close
		// that one too.
		if (!isFinishing() && appRateDialog != null && appRateDialog.isShowing()) {
			appRateDialog.dismiss();
			appRateDialog = null;
		}
	}

	/**
	 * Sorts allContacts off the main thread. It then assigns circle colors, attaches the list,
	 * selects all accounts, prepares the account names and builds the account dialog list, in that
	 * order. The screen stays on from the start of reading until this finishes.
	 */
	private class SortContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getResources().getString(
					R.string.msg_reading_contacts));

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Collections.sort(allContacts);

			} catch (Exception e) {
				e.printStackTrace();
				AppDebugLog.println("Exception In SortContactsTask : " + e.getLocalizedMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			appData.setContactImgCircleColors();

			// Contacts are fetched from appData again before the list is attached.
			allContacts = appData.getContacts();
			setList(allContacts);
			// setFilterAtStartUp must run before setFilterOptionValues and setFilterList, which
			// read phoneBookContactAccounts.
			setFilterAtStartUp();
			setFilterOptionValues();
			setFilterList();

			cancelProgressDialog();

			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Reads the phone book through appData in the background, then starts SortContactsTask. The
	 * keep-screen-on flag it sets is cleared only by the sort task.
	 */
	private class ReadPhoneBookContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog(getResources().getString(
					R.string.msg_reading_contacts));

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The application context is used for the read, so it does not depend on this window;
			// progress appears in the dialog opened in onPreExecute.
			appData.readPhoneBookContacts(ContactRemover.getAppContext(), ContactsActivity.this);
			allContacts = appData.getContacts();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			sortContacts();
		}
	}

	@Override
	public void displayAd(boolean request) {
		// Shows the banner when true and hides it when false.
		if (request) {
			if (mAdView != null) {
				mAdView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * At start every phone book account is selected, and curAccountStr is built from that
	 * selection. It adds without clearing, so it expects an empty selection.
	 */
	private void setFilterAtStartUp() {
		phoneBookContactAccounts = appData.getPhoneBookContactAccounts();

		isAllAccountSelected = true;
		selectedContactAccounts.addAll( phoneBookContactAccounts );
		setCurAccountStr();

		AppDebugLog.println("In setFilterAtStartUp :" +	curAccountStr + " : " + phoneBookContactAccounts.size() +
							 " : " + selectedContactAccounts.size() );
	}

	/**
	 * An empty selection is first reset to every account. The ids are then joined in selection
	 * order, so ids 1, 4 and 7 give "1", then separator and "4", then separator and "7".
	 */
	private void setCurAccountStr() {
		curAccountStr = "";
		if ( selectedContactAccounts.size() <= 0 ) {
			isAllAccountSelected = true;
			selectedContactAccounts.addAll( phoneBookContactAccounts );
		}

		for ( ContactAccount contactAccount : selectedContactAccounts ) {

			if ( selectedContactAccounts.indexOf( contactAccount ) == 0) {
				curAccountStr += Integer.toString( contactAccount.getId()  );

			} else {
				curAccountStr += AppConstant.ACCOUNTS_SEPERATOR + Integer.toString( contactAccount.getId()  );
			}
		}

		AppDebugLog.println( "curAccountStr In setCurAccountStr :" + curAccountStr );
	}

	/**
	 * Builds the list view that the account dialog embeds. The adapter and the item listener are
	 * attached on the first call, and later calls only refresh the adapter.
	 */
	private void setFilterList() {

		accountDialogListView = (ListView) inflater.inflate( R.layout.view_filter_dialog, null );

		if (accountListAdapter == null) {
			accountListAdapter = new AccountListAdapter();
			accountDialogListView.setAdapter( accountListAdapter );
			accountDialogListView.setOnItemClickListener(this);
		}

		accountListAdapter.notifyDataSetChanged();
	}

	/**
	 * One row per phone book account, checked when the account is in selectedContactAccounts. The
	 * checkbox's Integer tag, 1 or 0, tells filterOptionSelected the state it showed.
	 */
	private class AccountListAdapter extends BaseAdapter {

		public AccountListAdapter() {
		}

		private class cellHolder {

			TextView accountNameTxt;
			ImageView checkbox, accountIcon;
		}

		@Override
		public int getCount() {
			return phoneBookContactAccounts.size();
		}

		@Override
		public Object getItem(int position) {
			return phoneBookContactAccounts.get( position );
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			cellHolder filterCell = null;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.cell_filter_item, null);
				filterCell = new cellHolder();

				filterCell.accountNameTxt = (TextView) convertView.findViewById(R.id.accountNameTxt);
				filterCell.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
				filterCell.accountIcon = (ImageView) convertView.findViewById(R.id.accountIcon);

				convertView.setTag(filterCell);

			} else {
				filterCell = (cellHolder) convertView.getTag();
			}

			ContactAccount contactAccount = phoneBookContactAccounts.get( position );

				filterCell.accountNameTxt.setText(contactAccount.getAccountName());
				filterCell.accountIcon.setImageDrawable( contactAccount.getAccountIcon() );

			if (selectedContactAccounts.contains( contactAccount ) ) {
				filterCell.checkbox.setImageResource(R.drawable.checkbox_checked);
				filterCell.checkbox.setTag(1);

			} else {
				filterCell.checkbox.setImageResource(R.drawable.checkbox_unchecked);
				filterCell.checkbox.setTag(0);
			}

			return convertView;
		}
	}

	/**
	 * Builds a new account dialog each time. OK snapshots the selection into curAccountStr and
	 * refilters. Cancel restores the selection from the last snapshot, or selects every account
	 * when the selection was emptied.
	 */
	private void showAccountSelectionDialog() {

		for (String accountName : accountNames) {

			AppDebugLog.println("accountName In showAccountSelectionDialog : "
					+ accountName);
		}

		for (ContactAccount contactAccount : selectedContactAccounts) {
			AppDebugLog
					.println("selectedAccountName In showAccountSelectionDialog : "
							+ contactAccount.getId() + " : "
							+ contactAccount.getAccountName());
		}

		// A view can have only one parent, so the shared list view is removed from the last dialog
		// before it is embedded again.
		if (accountDialogListView.getParent() != null) {
			((ViewGroup) accountDialogListView.getParent())
					.removeView(accountDialogListView);
		}

		dialogAccountSelection = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.alert_title_select))
				.setCancelable(false);



		dialogAccountSelection.setView(accountDialogListView)
		.setPositiveButton(getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

						setCurAccountStr();
						filterContacts();

						dialogAccountSelection = null;
					}
				})
		.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {

						AppDebugLog.println( "curAccountStr In Cancel click : " + curAccountStr +
								" : " + selectedContactAccounts.size() + " : " + phoneBookContactAccounts.size());

						if ( selectedContactAccounts.size() == 0 ) {
							selectedContactAccounts.clear();
							selectedContactAccounts.addAll( phoneBookContactAccounts );
							isAllAccountSelected = true;

						} else {

							selectedContactAccounts.clear();

							// The ids in the snapshot are looked up again, and ids with no
							// matching account are dropped.
							String[] accounts = curAccountStr.split(AppConstant.ACCOUNTS_SEPERATOR);

							ContactAccount account;
							for ( String acId : accounts ) {
								account = appData.getContactAccountById( Integer.parseInt( acId ) );
								AppDebugLog.println( "selectedAccount in loop In cancel clicked : " + acId + " : " + account );

								if (account != null) {
									selectedContactAccounts.add(account);
								}
							}
						}

						for (ContactAccount contactAccount : selectedContactAccounts) {
							AppDebugLog
									.println("selectedAccountName In cancel clicked : "
											+ contactAccount.getId()
											+ " : "
											+ contactAccount
													.getAccountName());
						}

						dialogAccountSelection = null;

					}
				});

		if (!this.isFinishing()) {
			dialogAccountSelection.create().show();
		}
	}

	/**
	 * Rows for the filter option dialog. The unused-contacts row shows a New badge until that
	 * filter has been used once.
	 */
	private class FilterOptionListAdapter extends BaseAdapter {

		public FilterOptionListAdapter() {

		}

		private class CellHolder {

			TextView txtOption;
			View newIcon;
		}

		@Override
		public int getCount() {
			return filterOptions.length;
		}

		@Override
		public Object getItem(int position) {
			return filterOptions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CellHolder cell = null;
			View cellView;

			if (convertView == null) {

				cell = new CellHolder();
				cellView = inflater.inflate(R.layout.cell_filter_dialog, null);

				cell.newIcon = cellView.findViewById(R.id.iconNew);
				cell.txtOption = (TextView) cellView.findViewById(R.id.txtOption);

				cellView.setTag(cell);

			} else {

				cell = (CellHolder) convertView.getTag();
				cellView = convertView;
			}

			// The badge is hidden first because recycled rows may have shown it at another
			// position.
			cell.newIcon.setVisibility(View.GONE);
			cell.txtOption.setText(filterOptions[position]);

			if ( !appData.getUnUsedConatactsNewIconShown() &&
					position == FILTER_UNUSED_CONTACTS_FILTER) {
				cell.newIcon.setVisibility(View.VISIBLE);
			}

			return cellView;
		}
	}

	/**
	 * Position 0 turns every account on or off together. Another row toggles its own account:
	 * removing one also removes entry 0, and adding one that brings the count to size - 1 also
	 * adds entry 0. With All plus 3 accounts, picking the third of them gives 3 == 4 - 1, so All
	 * gets checked.
	 */
	private void filterOptionSelected(View view, int position) {
		String accountName = ( (TextView) view.findViewById(R.id.accountNameTxt)).getText().toString();

		ContactAccount contactAccount = phoneBookContactAccounts.get(position);

		ImageView checkbox = (ImageView)view.findViewById(R.id.checkbox);
		// The tag read here is the Integer set by AccountListAdapter.getView.
		int selectedFlag = (Integer)checkbox.getTag();

		AppDebugLog.println( "In OnItemClick : " + position + " : " + selectedFlag +
							  " : " + accountName + " : " + contactAccount +
							  " : " + curAccountStr + " : " + selectedContactAccounts.size() );

		if ( position == 0) {

			selectedContactAccounts.clear();

			if (selectedFlag == 0) {

				isAllAccountSelected = true;
				selectedContactAccounts.clear();
				selectedContactAccounts.addAll( phoneBookContactAccounts );
				checkbox.setTag("1");
			} else {
				isAllAccountSelected = false;
				checkbox.setTag("0");
			}


		} else {

			if ( selectedContactAccounts.contains( contactAccount ) ) {
				selectedContactAccounts.remove( contactAccount );
				selectedContactAccounts.remove( phoneBookContactAccounts.get( 0 ) );
				isAllAccountSelected = false;

			} else {
				selectedContactAccounts.add( contactAccount );

				if ( selectedContactAccounts.size() ==
								 (phoneBookContactAccounts.size() - 1) ) {
					selectedContactAccounts.add( phoneBookContactAccounts.get( 0 ) );
					isAllAccountSelected = true;
				}
			}
		}

		accountListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Only the account dialog list is routed here.
		if ( parent == accountDialogListView ) {

			filterOptionSelected( view, position );
		}
	}

	/********************************************************************************************
	 * 
	 * App Rate Dialog
	 * 
	 *******************************************************************************************/

	private void checkForAppRateDialog() {
		// Starts the dialog chain after the list appears. SHOW_DIALOG_NEVER skips straight to the
		// promotion request. Otherwise the open count is incremented and stored, and the rate
		// dialog shows when online and the count is a multiple of
		// NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG. Every other case goes on to the promotion request.
		int noOfTimesAppOpened = appData.getNoOfTimesAppOpened();
		boolean isConnected = appData.getConnectionDetector()
				.isConnectingToInternet();

		AppDebugLog.println("noOfTimesAppOpened In checkForAppRateDialog : "
				+ isConnected + " : " + noOfTimesAppOpened);

		if (noOfTimesAppOpened == AppConstant.SHOW_DIALOG_NEVER) {
			sendLatestApplicationRequest();
			return;
		}

		noOfTimesAppOpened++;
		appData.setNoOfTimesAppOpened(noOfTimesAppOpened);

		String title, body, rate, later, never, appName;
		appName = getResources().getString(R.string.app_name);

		title = getString(R.string.alert_title_msg);
		body = getResources().getString(R.string.alert_body_app_rating_dialog);
		body = String.format(body, appName);
		rate = getString(R.string.btn_rate);
		later = getString(R.string.btn_later);
		never = getString(R.string.btn_never);

		if (isConnected && noOfTimesAppOpened % AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG == 0 && !isFinishing()) {
			appRateDialog = new AlertDialog.Builder(this).setCancelable(false)
					.setTitle(title).setMessage(body)
					.setPositiveButton(rate, this)
					.setNegativeButton(later, this)
					.setNeutralButton(never, this).show();

		} else {
			sendLatestApplicationRequest();
		}
	}

	/**
	 * Opens the store app through a market URI, and falls back to the store's web page in a
	 * browser when no app handles that scheme.
	 */
	private void openApplicationInPlayStore(String packageName) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ packageName)));
		}
	}

	/**
	 * Routes buttons by dialog. Rate: opening the store or choosing never stops future prompts,
	 * and later restarts the count at 0. Pro dialog: Check opens the purchase screen. Any other
	 * dialog is the delete confirmation.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (dialog.equals(appRateDialog)) {

			switch (which) {

			case DialogInterface.BUTTON_POSITIVE:

				appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);
				openApplicationInPlayStore(getPackageName());
				break;

			case DialogInterface.BUTTON_NEGATIVE:

				appData.setNoOfTimesAppOpened(0);
				break;

			default:

				appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);
				break;
			}

		} else if (dialog.equals(proVersionDialog)) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					startActivity(new Intent(this, ProVersionActivity.class));
					break;
				default:

					dialog.cancel();
					break;
			}
		} else {

			switch ( which ) {

				case DialogInterface.BUTTON_POSITIVE:
					// Groups are collapsed before deleting so no open child keeps pointing at a
					// removed contact.
					collapseAllGroup();

					btnDelete.setVisible(false);
					dialog.cancel();
					deleteContacts();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					// Declining the delete also clears every selection.
					isCheckedAll = true;
					toolbarCheckBoxClicked();
					break;
			}
		}
	}

	/********************************************************************************************
	 * 
	 * Show Latest Application
	 * 
	 *******************************************************************************************/

	public void latestAppDialogOptionClicked(View view) {
		// The tapped view's tag holds one of the OPTION_LATEST_APP_ values; close restarts the
		// promotion count, and download opens the promoted app's store page.
		switch (Integer.parseInt(view.getTag().toString())) {
		case OPTION_LATEST_APP_CLOSE:

			appData.setNoOfTimesAppOpenedLatestApp(0);
			break;

		case OPTION_LATEST_APP_DOWNLOAD:
			LatestApplication latestApplication = appData
					.getLatestApplication();
			String appPakageName = latestApplication.getAppPakageName();
			openApplicationInPlayStore(appPakageName);
			break;
		}

		bgr.setVisibility(View.GONE);
	}

	/**
	 * Asks the promotion service for the latest promoted app, sending the package name and app
	 * language formatted into POST_LATEST_APPLICATION_REQ. Offline it sends nothing. The result
	 * reaches backgroundActivityComp through the delegate.
	 */
	private void sendLatestApplicationRequest() {

		if (!appData.getConnectionDetector().isConnectingToInternet()) {
			return;
		}

		String postContent = String
				.format(Locale.getDefault(),
						AppConstant.POST_LATEST_APPLICATION_REQ,
						getPackageName(), appData.getAppLanguage());

		String requestURL = "http://ads.example/webservices/getlatestapp.php";
		AppDebugLog.println("requestURL in sendLatestApplicationRequest :" + requestURL);
		AppDebugLog.println("postContent in sendLatestApplicationRequest :" + postContent);

		RequestTask requestTask = new RequestTask(requestURL, AppConstant.HttpRequestType.LatestApplicationRequest);
		requestTask.delegate = ContactsActivity.this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { requestURL, postContent });
		} else {
			requestTask.execute(new String[] { requestURL, postContent });
		}
	}

	@Override
	public void backgroundActivityComp(String postContent, HttpRequestType requestType) {

		// The response code is read from appData. Null, ServerError and NoLatestApplication end
		// the chain here, and only Success for a promotion request opens the dialog.
		cancelDialog();

		if ( appData.getResponseCode() == null ) {
			return;
		}

		AppDebugLog.println("Response Code : " + appData.getResponseCode());

		if (appData.getResponseCode() == HTTPResponseCode.ServerError) {
			return;
		}

		switch (appData.getResponseCode()) {
		case ServerError:
			return;

		case NoLatestApplication:
			return;
		}

		switch (requestType) {
		case LatestApplicationRequest: {

			if (appData.getResponseCode() == HTTPResponseCode.Success) {
				showLatestApplicationDialog();
			}

			break;
		}
		}
	}

	/**
	 * Shows the promotion overlay for a newly received app. The promotion must target this device
	 * type or DEVICE_ALL, and must have an image URL and a package name. The received content must
	 * also differ, ignoring case, from the content recorded as shown. In any other case, or while
	 * the count is not due, it goes on to the update check.
	 */
	private void showLatestApplicationDialog() {
		LatestApplication latestApplication = appData.getLatestApplication();
		String appImgUrl = latestApplication.getAppImgUrl();
		String appPakageName = latestApplication.getAppPakageName();
		int latestAppDisplayType = latestApplication.getType();

		AppDebugLog.println("latestApplication In showLatestApplicationDialog : "
				+ latestAppDisplayType + " : " + appImgUrl + " : "
				+ appPakageName);

		// A promotion for all device types shows on every device
		if (latestAppDisplayType != AppConstant.DEVICE_ALL) {
			if ( latestAppDisplayType != appData.getDeviceType() ) {
				return;
			}
		}

		if (appImgUrl.length() <= 0 || appPakageName.length() <= 0) {
			return;
		}

		int noOfTimesAppOpened = appData.getNoOfTimesAppOpenedLatestApp();
		boolean isConnected = appData.getConnectionDetector()
				.isConnectingToInternet();

		AppDebugLog.println("noOfTimesAppOpened In showLatestApplicationDialog : "
				+ isConnected + " : " + noOfTimesAppOpened);
		AppDebugLog.println("latestAppContent In showLatestApplicationDialog : "
				+ appData.latestAppContent);
		AppDebugLog
				.println("appData.getLatestAppContent() In showLatestApplicationDialog : "
						+ appData.getLatestAppContent());

		if ( appData.latestAppContent != null &&
				 !appData.latestAppContent.equalsIgnoreCase( appData.getLatestAppContent() ) ){

			AppDebugLog
					.println("Before noOfTimesAppOpened In showLatestApplicationDialog : "
							+ noOfTimesAppOpened);

			// Offline, a count of zero or a count that is not a multiple of
			// NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG only increments the count. So with a fresh
			// count of 0 the overlay waits until the count reaches that constant.
			if (!isConnected || noOfTimesAppOpened <= 0
					|| noOfTimesAppOpened % AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG != 0 ) {
				noOfTimesAppOpened++;
				appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened);

				AppDebugLog
						.println("noOfTimesAppOpened In showLatestApplicationDialog : "
								+ noOfTimesAppOpened);
				checkForApplicationUpdate();
				return;
			}

			DownloadableView downloadableView = (DownloadableView) findViewById(R.id.imgLatestApplication);
			ImageView latesAppImg = downloadableView.getImgView();
			// A cached image shows the overlay at once and records the content as shown. Otherwise
			// a download starts and imageDownloaded finishes the job.
			Bitmap bitmap = imageLoader.getCachedImage(latesAppImg, appImgUrl);
			if (bitmap != null) {
				AppDebugLog.println("Image available : " + bitmap);

				bgr.setVisibility(View.VISIBLE);
				latesAppImg.setImageBitmap(bitmap);

				noOfTimesAppOpened++;
				appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened);
				appData.setLatestAppContent( appData.latestAppContent );

				AppDebugLog
						.println("noOfTimesAppOpened In showLatestApplicationDialog : "
								+ noOfTimesAppOpened);
			} else {
				AppDebugLog.println("Download Image : ");

				ProgressBar progressBar = downloadableView.getProgress();
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
				latesAppImg.setTag(appImgUrl);

				imageLoader.DisplayImage(appImgUrl, false, latesAppImg, progressBar);
			}

		} else {
			checkForApplicationUpdate();
		}
	}

	/**
	 * A failed download keeps the progress bar visible. A successful one increments the counter
	 * and shows the overlay when the count it was started at is a multiple of 3.
	 */
	@Override
	public void imageDownloaded(ImageView imgView, String url, Bitmap bitmap,
			ProgressBar progress) {

		AppDebugLog
				.println("In imageDownloaded of LPSApplicationsActivity : "
						+ bitmap + " : " + imgView + " : " + url);

		if (bitmap == null) {
			AppDebugLog.println("Re Download Image : ");

			imgView.setTag(url);

			progress.setVisibility(View.VISIBLE);
			progress.bringToFront();

		} else {
			// The multiple check below uses the count from before this increment.
			int noOfTimesAppOpened = appData.getNoOfTimesAppOpenedLatestApp();
			appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened + 1);

			AppDebugLog.println("noOfTimesAppOpened In imageDownloaded : "
					+ noOfTimesAppOpened);

			if (noOfTimesAppOpened % AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG == 0) {
				imageLoader.DisplayImage(url, false, imgView, progress);
				progress.setVisibility(View.GONE);

				imgView.setImageBitmap(bitmap);
				bgr.setVisibility(View.VISIBLE);
				appData.setLatestAppContent( appData.latestAppContent );
			}
		}
	}

	/**
	 * Compares the received version text with the app's own version name. No received version, or
	 * one the user already answered, goes straight to the pro dialog. Both texts are parsed as
	 * decimals, so "2.1" beats "2.0". Text that fails to parse throws and is caught, and the pro
	 * dialog is still offered.
	 */
	private void checkForApplicationUpdate() {
		try {

			AppDebugLog.println("In checkForApplicationUpdate : "
					+ appData.appVersionContent + " : "
					+ appData.getAppVersionContent());

			if ( appData.appVersionContent == null ||
					 ( appData.appVersionContent != null &&
					         appData.appVersionContent.equalsIgnoreCase( appData.getAppVersionContent() ) ) ) {
				showProVersionPurchaseDialog();
				return;
			}

			String appVersionName = appData.getAppVersionName();
			final String latestVersionName = appData.appVersionContent;

			AppDebugLog.println("In checkForApplicationUpdate : "
					+ appVersionName + " : " + latestVersionName);

			if (appVersionName.length() <= 0 || latestVersionName.length() <= 0) {
				showProVersionPurchaseDialog();
				return;
			}

			double appVersion = Double.parseDouble(appVersionName);
			double updateVersion = Double.parseDouble(latestVersionName);

			if (updateVersion > appVersion) {

				AppDebugLog.println("Application Update Available : "
						+ appVersion + " : " + latestVersionName);

				appData.showConfirmationAlert( this,
						getString(R.string.alert_title_msg),
						getString(R.string.alert_body_application_update_available),
						getString(R.string.btn_update),
						getString(R.string.btn_no_thanks),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Both buttons record the received version as answered, so the
								// same version does not prompt again.
								appData.setAppVersionContent(latestVersionName);
								openApplicationInPlayStore(getPackageName());

								dialog.cancel();
							}
						},
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.cancel();
								appData.setAppVersionContent(latestVersionName);
							}
						});
			}

			// The pro dialog is requested even after an update alert has been opened.
			showProVersionPurchaseDialog();

		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception In checkForApplicationUpdate : "
					+ e.getLocalizedMessage());
			showProVersionPurchaseDialog();
		}
	}

	@Override
	public void onBackPressed() {

		AppDebugLog.println("In onBackPressed : "	+ this.isFinishing());
		// While the promotion overlay is visible, Back closes it, restarts its count and does not
		// leave the screen.
		if (bgr.getVisibility() == View.VISIBLE) {
			bgr.setVisibility(View.GONE);
			appData.setNoOfTimesAppOpenedLatestApp(0);
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Skipped for pro users, or when appData says the dialog is not due. The activity is passed as
	 * both listeners, so its buttons reach the proVersionDialog branch of onClick(DialogInterface,
	 * int).
	 */
	private void showProVersionPurchaseDialog() {
		if ( appData.isProVersion() ) {
			return;
		}
		boolean shouldShow = appData.shouldShowProPurchaseDialog();
		AppDebugLog.println( "In showProVersionPurchaseDialog : " + shouldShow );
		if ( !shouldShow ) {
			return;
		}

		proVersionDialog = appData.getConfirmationAlert( this,
									getString( R.string.alert_title_msg ),
										getString( R.string.alert_body_buy_pro_version ),
										getString( R.string.btn_check ),
										getString( R.string.btn_no_thanks ),
										this, this );

		if( proVersionDialog != null ) {
			proVersionDialog.setCancelable( false );
		}

	}

	/**
	 * Loads an interstitial ad and shows it as soon as it has loaded.
	 */
	public void loadInterstitialAd() {

		AppDebugLog.println("In loadInterstitialAd : ");

		// Each call creates a new interstitial and drops the reference to the previous one.
		interstitialAd = new InterstitialAd(this);

		interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				AppDebugLog.println("InterstitialAd  AdLoaded : ");
				showInterstitialAd();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				AppDebugLog.println("InterstitialAd AdFailedToLoad : "+ getErrorReason(errorCode));
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				AppDebugLog.println("isCloseCase in InterstitialAd Closed : ");
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Turns an ad error code into a log label; unknown codes give an empty string.
	 */
	private String getErrorReason( int errorCode ) {
		String errorReason = "";
		switch( errorCode ) {

			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
		}

		return errorReason;
	}

	public void showInterstitialAd() {
		// Showing is skipped when no ad has loaded.
		if ( interstitialAd.isLoaded() ) {
			interstitialAd.show();
		}
	}

	@Override
	public void percentageDownloadCompleted(int percentage, Object filePath) {

	}
}
