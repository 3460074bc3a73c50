/*
 * Writes debug messages to the Android log under one tag, but only when
 * AppConstant.PRODUCTION_DEBUG is true.
 */
package com.nortevia.contactremover.custom;

import android.util.Log;

import com.nortevia.contactremover.data.AppConstant;

public final class AppDebugLog {

	private static final String TAG = "ContactRemover";

	public static void println(String message) {
		if (AppConstant.PRODUCTION_DEBUG) {
			Log.d(TAG, message);
		}
	}
}
