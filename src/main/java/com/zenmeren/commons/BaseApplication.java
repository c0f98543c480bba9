/*
 * Base for the app's Application class. onCreate publishes the instance in INSTANCE, registers
 * lifecycle callbacks that count started activities, and calls init last. Subclasses overriding
 * init therefore find both already in place. Subclasses supply the translations resource, the
 * version and the main activity, and translations are loaded only if a subclass calls
 * initTranslations.
 */
package com.zenmeren.commons;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenmeren.commons.i18n.I18nUtils;

/**
 * Application base: keeps the running instance, loads the translations and tells whether any
 * activity of the app is started.
 */
public abstract class BaseApplication extends Application {

	/**
	 * Assigned in onCreate, so it is null before the application has been created.
	 */
	protected static BaseApplication INSTANCE;

	/**
	 * Activities between onStart and onStop. When one screen replaces another, the new one starts
	 * before the old one stops, so the count stays above zero.
	 */
	private int startedActivities;

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			@Override public void onActivityStarted(Activity activity) { startedActivities++; }
			@Override public void onActivityResumed(Activity activity) { }
			@Override public void onActivityPaused(Activity activity) { }
			@Override public void onActivityStopped(Activity activity) { startedActivities--; }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			@Override public void onActivityDestroyed(Activity activity) { }
		});

		init();
	}

	public void init() {
	}

	protected void initTranslations() {
		I18nUtils.loadTranslations(this, getXMLResourceId());
	}

	protected abstract int getXMLResourceId();

	public abstract String getApplicationVersion();

	public abstract Class getSessionMainActivityClass();

	public boolean isApplicationInForeground() {
		// True while any activity is started; it turns false only after the last one stops, e.g.
		// when the user leaves the app.
		return startedActivities > 0;
	}
}
