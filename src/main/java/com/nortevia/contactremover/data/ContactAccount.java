/*
 * Describes one contact account: id, name, type, display name, icon, a contact count and the
 * lookup keys of its contacts. Its ordering only puts accounts that have a display name ahead of
 * those whose display name is empty.
 */
package com.nortevia.contactremover.data;

import com.nortevia.contactremover.custom.AppDebugLog;

import java.util.ArrayList;

public class ContactAccount  implements Comparable<ContactAccount> {
    private int id = -1;
    private String accountName = "";
    /**
     * Unlike the other strings, starts null until setAccountType is called.
     */
    private String accountType;
    private String accountDisplayName = "";
    /**
     * Set separately, not computed from contactLookupKeys.
     */
    private int contactCount = 0;
    private ArrayList<String> contactLookupKeys = new ArrayList<String>();
    private android.graphics.drawable.Drawable accountIcon;
    
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public android.graphics.drawable.Drawable getAccountIcon() {
		return accountIcon;
	}
	public void setAccountIcon(android.graphics.drawable.Drawable accountIcon) {
		this.accountIcon = accountIcon;
	}
	public String getAccountDisplayName() {
		return accountDisplayName;
	}
	public void setAccountDisplayName(String accountDisplayName) {
		this.accountDisplayName = accountDisplayName;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getAccountType() {
		return accountType;
	}
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	public int getContactCount() {
		return contactCount;
	}
	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}
	
	public ArrayList<String> getContactLookupKeys() {
		return contactLookupKeys;
	}

    @Override
    public int compareTo(ContactAccount compareObject) {
    	final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;
    	
    	// Both display names must be non-null; setAccountDisplayName(null) on either makes
    	// length() throw NullPointerException below.
    	String secondAccountName = compareObject.getAccountDisplayName();
    	
    	// accounts with a display name come before those without one
    	if(this.accountDisplayName.length() > 0 && secondAccountName.length() <= 0)
		{
			return BEFORE;
		}
    	if(this.accountDisplayName.length() <= 0 && secondAccountName.length() > 0)
		{
			return AFTER;
		}
    	
		// otherwise the instances are treated as equal
		AppDebugLog.println("In compareTo : " + EQUAL + " : " + this.accountDisplayName + " : " + secondAccountName);
		// Two named or two unnamed accounts always tie, e.g. "Work" vs "Home" gives 0, so a stable
		// sort such as Collections.sort keeps their original relative order.
		return EQUAL;
        
	}
}
