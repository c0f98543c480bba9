// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common): only the members the app and the
// FirebaseInstanceId stand-in call.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
	private static FirebaseApp defaultApp;

	private final Context applicationContext;

	private FirebaseApp(Context context) {
		this.applicationContext = context.getApplicationContext();
	}

	/**
	 * Every call makes the default app over the given context, so a new Application gets its own.
	 */
	public static synchronized FirebaseApp initializeApp(Context context) {
		defaultApp = new FirebaseApp(context);
		return defaultApp;
	}

	public static synchronized List<FirebaseApp> getApps(Context context) {
		List<FirebaseApp> apps = new ArrayList<FirebaseApp>();
		if (defaultApp != null) {
			apps.add(defaultApp);
		}
		return apps;
	}

	/**
	 * Gives null before initializeApp, where Firebase's getInstance throws IllegalStateException.
	 */
	public static synchronized FirebaseApp getInstance() {
		return defaultApp;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
