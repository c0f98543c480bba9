package com.zenmeren.cointeractiveviewer;

import com.zenmeren.commons.utils.SecurePreferences;

/**
 * Settings and user choices kept across runs.
 */
public class COInteractiveViewerApplicationCache {

	private static COInteractiveViewerApplicationCache instance;

	private final COInteractiveViewerApplication application;
	private final SecurePreferences preferences;

	private COInteractiveViewerApplicationCache(COInteractiveViewerApplication application) {
		this.application = application;
		this.preferences = new SecurePreferences(application, "COInteractiveViewerApplicationCache");
	}

	public static synchronized COInteractiveViewerApplicationCache getInstance() {
		if (instance == null || instance.application != COInteractiveViewerApplication.getInstance()) {
			instance = new COInteractiveViewerApplicationCache(COInteractiveViewerApplication.getInstance());
		}
		return instance;
	}

	public boolean autoStartSyncServer() {
		return preferences.getBoolean("autoStartSyncServer", false);
	}

	public void setAutoStartSyncServer(boolean autoStart) {
		preferences.putBoolean("autoStartSyncServer", autoStart);
	}

	public boolean isFirstStart() {
		return preferences.getBoolean("firstStart", true);
	}

	public void setIsFirstStart(boolean firstStart) {
		preferences.putBoolean("firstStart", firstStart);
	}

	public String getDeviceName() {
		return preferences.getString("deviceName", null);
	}

	public void setDeviceName(String deviceName) {
		preferences.putString("deviceName", deviceName);
	}

	public String getCurrentUsernameForLibraryId(String libraryId) {
		return preferences.getString("username_" + libraryId, null);
	}

	public void setCurrentUsernameForLibraryId(String username, String libraryId) {
		preferences.putString("username_" + libraryId, username);
	}

	public void setCurrentPasswordForLibraryId(String password, String libraryId) {
		preferences.putString("password_" + libraryId, password);
	}

	public String getLanguage() {
		return preferences.getString("language", null);
	}

	public void setLanguage(String language) {
		preferences.putString("language", language);
	}

	public String getString(String key) {
		return preferences.getString("value_" + key, null);
	}

	public void setString(String key, String value) {
		preferences.putString("value_" + key, value);
	}
}
