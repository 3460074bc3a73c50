package application;

import android.app.Application;
import android.content.Context;

import com.nortevia.contactremover.data.ApplicationData;

/**
 * The application: keeps its context for the classes that have none, and applies the stored
 * language on every start.
 */
public class ContactRemover extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();

		ApplicationData appData = ApplicationData.getSharedInstance();
		appData.changeAppLanguage(this, appData.getAppLanguage());
	}

	public static Context getAppContext() {
		return appContext;
	}
}
