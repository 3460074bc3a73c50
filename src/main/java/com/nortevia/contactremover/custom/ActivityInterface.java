package com.nortevia.contactremover.custom;

/**
 * Lets ApplicationData report its progress to the screen that reads the contacts.
 */
public interface ActivityInterface {

	void setProgressBar(int maxValue, int progress);

	void updateList();
}
