/*
 * Models one contact in memory: ids and lookup key, name, image path, phone numbers, email
 * addresses, owning accounts, usage count and last-used text, plus a selection flag. The three
 * lists are created once and exposed only through getters that return the live instances, so
 * callers fill them by adding to what they get back. Sorting uses compareTo, which orders contacts
 * by name ignoring case.
 */
package com.nortevia.contactremover.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Contact implements Comparable<Contact> {

  /**
   * Stays -1 until setId is called.
   */
  private long id = -1;
  private String contactRowId = "";
  private String name = "";
  private String imagePath = "";
  private Bitmap contactImage = null;
  /**
   * Public with no accessors; read and written directly.
   */
  public boolean isChecked = false;
  private boolean hasPhoneNumber = false;
  private boolean hasEmail = false;
  /**
   * These flags are set on their own and are not derived from phoneNumbers or emailIDs.
   */
  private boolean isDetailAvailable = false;
  private ArrayList<String> phoneNumbers = new ArrayList<String>();
  private ArrayList<String> emailIDs = new ArrayList<String>();
  private ArrayList<ContactAccount> contactAccounts = new ArrayList<ContactAccount>();
  private int noOfTimesUsed = 0;
  private String lastUsedDateTimeStr = "";
  private int contactImgCircleColor = -1;
  private String lookupKey = "";
    
	public String getContactRowId() {
		return contactRowId;
	}

	public void setContactRowId(String contactRowId) {
		this.contactRowId = contactRowId;
	}

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    /**
     * A null argument leaves the previous value, so name is never null and starts as an empty
     * string.
     */
    public void setName(String name) {
      if (name != null) {
        this.name = name;
      }
    }

    public String getImage() {
      return imagePath;
    }

    public void setImage(String imagePath) {
      this.imagePath = imagePath;
    }

	/**
	 * Returns the live list, not a copy; additions show up in this contact.
	 */
	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public ArrayList<String> getEmailIDs() {
		return emailIDs;
	}

	public ArrayList<ContactAccount> getContactAccounts() {
		return contactAccounts;
	}

	public int getContactImgCircleColor() {
		return contactImgCircleColor;
	}

	public void setContactImgCircleColor(int contactImgCircleColor) {
		this.contactImgCircleColor = contactImgCircleColor;
	}
	
	public boolean isHasPhoneNumber() {
		return hasPhoneNumber;
	}

	public void setHasPhoneNumber(boolean hasPhoneNumber) {
		this.hasPhoneNumber = hasPhoneNumber;
	}
	
	public boolean isDetailAvailable() {
		return isDetailAvailable;
	}

	public void setDetailAvailable(boolean isDetailAvailable) {
		this.isDetailAvailable = isDetailAvailable;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}
	
	public int getNoOfTimesUsed() {
		return noOfTimesUsed;
	}

	public void setNoOfTimesUsed(int noOfTimesUsed) {
		this.noOfTimesUsed = noOfTimesUsed;
	}
	
	public String getLastUsedDateTimeStr() {
		return lastUsedDateTimeStr;
	}

	public void setLastUsedDateTimeStr(String lastUsedDateTimeStr) {
		this.lastUsedDateTimeStr = lastUsedDateTimeStr;
	}

    // Order by name ascending, ignoring case.
    @Override
    public int compareTo(Contact contact) {
      String name1 = this.getName();
      String name2 = contact.getName();

      // Same reference (or both null) means equal.
      if (name1 == name2)
        return 0;

      // A null name sorts after a non-null one.
      if (name1 == null)
        return 1;
      else if (name2 == null)
        return -1;

      // Equal text in different instances also lands here: "ANN" vs "ann" gives 0, so a TreeSet
      // would keep just one of them; "alice" vs "Bob" is negative.
      return name1.compareToIgnoreCase(name2);

    }
}
