package com.nortevia.contactremover.inapp;

/**
 * A purchase the store reported, with the developer payload it was bought with.
 */
public class Purchase {
    String mDeveloperPayload;

    public String getDeveloperPayload() { return mDeveloperPayload; }
}
