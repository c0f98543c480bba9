/*
 * Android application object that is shared through getInstance and holds configuration and
 * services for the viewer. In onCreate it reads manifest meta-data into configuration fields. It
 * then sets up the libraries list file and a URL-to-file cache under the external cache dir, Parse
 * push registration with a Firebase token, an analytics tracker, a local sync server and the image
 * loader, in that order. Other classes reach these through getters. The class also decodes whole
 * or partial bitmaps from cached files by URL, keeps one payment manager per library id, and turns
 * notification extras on the session's main activity into a dialog.
 */
package com.zenmeren.cointeractiveviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.analytics.COITracker;
import com.zenmeren.cointeractiveviewer.model.libraries.LibrariesInfo;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver;
import com.zenmeren.cointeractiveviewer.notifications.NotificationHelper;
import com.zenmeren.cointeractiveviewer.parser.IInfoLibraryParser;
import com.zenmeren.cointeractiveviewer.parser.IInteractiveCatalogParser;
import com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder.IIntelligentFolderParser;
import com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder.IntelligentFolderSAXParser;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.InteractiveCatalogSAXParser;
import com.zenmeren.cointeractiveviewer.parser.sax.library.InfoLibrarySAXParser;
import com.zenmeren.cointeractiveviewer.payment.COIPaymentManager;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.BaseApplication;
import com.zenmeren.commons.cache.GenericFileCache;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.SecurePreferences;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract: each subclass must name its start activity class and its single-issue download icon;
 * the lint suppression covers the whole class.
 */
@SuppressLint("NewApi")
public abstract class COInteractiveViewerApplication extends BaseApplication {
	public static final String EXTRA_NEW_NOTIFICATION_INTENT = "NOTIFICATION_INTENT";
	public static final String EXTRA_NEW_NOTIFICATION_MSG = "NOTIFICATION_MESSAGE";
	public static final String EXTRA_INCOMING_NOTIFICATION_MSG = "INCOMING_NOTIFICATION_MESSAGE";
	public static final int ACTIVITIES_DEFAULT_BOTTOM_MARGIN = 60;

	/**
	 * Static and shared by every activity, this flag holds only the result of the last
	 * activityResumed or activityPaused call; it does not count activities.
	 */
	private static boolean activityVisible;

	private GenericFileCache genericFileCache;
	private ImageLoader imageLoader;
	private boolean isEmulator;
	private File appDataDir;
	private String cdsBaseURL;
	private String cdsLibraryId;
	/**
	 * Stays false unless the manifest sets CDS_USES_DEFAULT_USERNAME to true.
	 */
	private boolean cdsUsesDefaultUsername;
	private LibrariesInfo librariesInfo;
	private COInteractiveSyncServer syncServer;
	private File tmpFilesDir;
	private COITracker coiTracker;
	/**
	 * Resolved on the first call to getSessionMainActivityClass and then reused.
	 */
	private Class sessionMainActivityClass;
	private boolean notificationsEnabled;
	private SecurePreferences securePreferences;
	/**
	 * Null when INITIAL_LIBRARIES is absent or empty.
	 */
	private String[] initialLibraries;

	private String facebookAppId;
	private String gmapsKey;
	private String emmaAppId;
	private String emmaSocialKey;
	private String notificationsAppKey;
	private String notificationsClientKey;
	private String notificationsServerUrl;
	private COInteractiveViewerStatus currentViewerStatus;
	private String launchMode;
	private String launchModeCustomViewClassName;
	private String legalInfoUrl;

	private Handler handler = new Handler();
	private boolean hasApplicationRemoteControl;
	private Activity currentActivity;

	/**
	 * Maps library id to its payment manager; entries are added on first request and never removed
	 * here.
	 */
	private HashMap<String, COIPaymentManager> paymentManagerLibraryHash = new HashMap<String, COIPaymentManager>();

	private boolean enableConsumePurchases = false;

	static {
		// The static block runs when the class loads, before onCreate, so logging is on for every
		// later call in this class.
		LogUtils.LOG_ENABLED = true;
		LogUtils.LOG_TAG = "COInteractiveViewer";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The Parse log level is set before initPushNotifications calls Parse.initialize.
		Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		String networkOperator = tm.getNetworkOperatorName();

		// A network operator name equal to "Android", in any letter case, marks the device as an
		// emulator; any other name, including an empty one, leaves the flag false.
		isEmulator = "Android".equalsIgnoreCase(networkOperator);

		currentViewerStatus = new COInteractiveViewerStatus();

		// This is the first call to getAppDataDir, so the external cache dir and its .nomedia
		// marker exist before libraries.xml and fileCache are placed under it.
		File librariesInfoFile = new File(getAppDataDir(), "libraries.xml");
		librariesInfo = new LibrariesInfo(librariesInfoFile);

		File genericFileCacheDir = new File(getAppDataDir(), "fileCache");
		genericFileCache = new GenericFileCache(genericFileCacheDir);

		try {
			// GET_META_DATA is required for ai.metaData to be filled; a failed lookup of the app's
			// own package is rethrown and stops start-up.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			notificationsAppKey = bundle.getString("NOTIFICATIONS_APP_KEY");
			notificationsClientKey = bundle.getString("NOTIFICATIONS_CLIENT_KEY");
			notificationsServerUrl = bundle.getString("NOTIFICATIONS_SERVER_URL");
			// Push needs both keys to be non-empty, while the server URL is optional; for example,
			// an app key with no client key gives false, and initPushNotifications is then
			// skipped.
			notificationsEnabled = !StringUtils.isEmpty(notificationsAppKey) && !StringUtils.isEmpty(notificationsClientKey);

			cdsBaseURL = bundle.getString("CDS_BASE_URL");
			cdsLibraryId = bundle.getString("CDS_LIBRARY_ID");
			try {
				cdsUsesDefaultUsername = bundle.getBoolean("CDS_USES_DEFAULT_USERNAME");
			} catch (Exception e) {
			}
			facebookAppId = bundle.getString("FACEBOOK_APP_ID");

			emmaAppId = bundle.getString("EMMA_APP_ID");
			emmaSocialKey = bundle.getString("EMMA_SOCIAL_KEY");

			legalInfoUrl = bundle.getString("LEGAL_INFO_URL");

			launchMode = bundle.getString("LAUNCH_MODE");
			launchModeCustomViewClassName = bundle.getString("CUSTOM_VIEW_CLASS_NAME");

			String initialLibrariesString = bundle.getString("INITIAL_LIBRARIES");

			if (!StringUtils.isEmpty(initialLibrariesString)) {
				// The split does not trim, so "a, b" yields "a" and " b", and "a,,b" yields an
				// empty middle entry.
				initialLibraries = initialLibrariesString.split(",");
			}

			// Defaults to false when absent; when true, initSyncServer always starts the sync
			// server.
			hasApplicationRemoteControl = bundle.getBoolean("ENABLE_REMOTE_CONTROL");
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		// A Firebase failure is only logged. This must run before initPushNotifications, which
		// checks FirebaseApp.getApps to decide whether to fetch a token.
		try {
			FirebaseApp.initializeApp(this);
		} catch (Exception e) {
			LogUtils.e(e.getMessage());
		}
		if (notificationsEnabled) {
			initPushNotifications(notificationsAppKey, notificationsClientKey);
		}

		// An IOException from the tracker becomes a RuntimeException here and aborts start-up
		// before the sync server and image loader exist.
		initAnalytics();

		initSyncServer();

		initImageLoader();
	}

	private void initConversionTrackingFacebook() {
		if (getInstance().getFacebookAppId() != null) {
		}
	}

	public Intent getPDFIntentForFile(File file) {
		return null;
	}

	/**
	 * Resolved lazily and then reused; callers get the same directory each time.
	 */
	public File getAppDataDir() {
		if (appDataDir == null) {
			appDataDir = getExternalCacheDir();

			// A .nomedia file tells Android media scanners to skip the folder, so cached images do
			// not appear in galleries; a failure to create it is only printed.
			File noMediaFile = new File(appDataDir, ".nomedia");

			if (!noMediaFile.exists()) {
				try {
					noMediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return appDataDir;
	}

	private void initImageLoader() {
		// The image loader keeps its disk cache apart from genericFileCache, in coi_files, and
		// names files with COIImageLoaderFileNameGenerator.
		File cacheDir = new File(getAppDataDir(), "coi_files");

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		UnlimitedDiscCache discCache = new UnlimitedDiscCache(cacheDir, new COIImageLoaderFileNameGenerator());

		imageLoader = ImageLoader.getInstance();

		// IN_SAMPLE_POWER_OF_2 lets the loader shrink decoded images by factors of 2, 4, 8 and so
		// on; cacheOnDisc stores downloads in the disc cache set up above.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(
				ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		// At most six images load at once.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).discCache(
				discCache).threadPoolSize(6).defaultDisplayImageOptions(defaultOptions).build();
		imageLoader.init(config);
	}

	/**
	 * The sync server object is always created so getSyncServer never returns null after onCreate,
	 * but it is started only in some cases.
	 */
	private void initSyncServer() {
		syncServer = new COInteractiveSyncServer(this);

		// Starts when the cache asks for auto-start or remote control is enabled. Otherwise it
		// starts only on the first launch, for example the first run after install.
		if (COInteractiveViewerApplicationCache.getInstance().autoStartSyncServer() ||
				hasApplicationRemoteControl) {
			try {
				syncServer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			if (COInteractiveViewerApplicationCache.getInstance().isFirstStart()) {
				// The first-start flag is cleared before start is tried, so a failed start on that
				// launch is not retried on later launches.
				COInteractiveViewerApplicationCache.getInstance().setIsFirstStart(false);

				try {
					syncServer.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * Protected so a subclass can replace the tracker setup.
	 */
	protected void initAnalytics() {
		try {
			coiTracker = new COITracker(this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Push setup configures and initializes Parse, then saves the current installation. If
	 * Firebase has been initialized, it also fetches the instance token and stores it on the
	 * installation.
	 */
	protected void initPushNotifications(String notificationsAppKey, String notificationsClientKey) {
		LogUtils.e("[Notifications] initPushNotification");
		Parse.Configuration.Builder configBuilder = new Parse.Configuration.Builder(this)
				.applicationId(notificationsAppKey)
				.clientKey(notificationsClientKey);
		// The server is set only when NOTIFICATIONS_SERVER_URL is present; otherwise the builder's
		// default applies.
		if (notificationsServerUrl != null) {
			configBuilder.server(notificationsServerUrl);
		}
		Parse.initialize(configBuilder.build());

		// The outcome of this save is only logged; no step here waits for it.
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					LogUtils.e("[Notifications] saveInBackground error");
					LogUtils.e(e);
				} else {
					LogUtils.e("[Notifications] saveInBackground ok");
				}
			}
		});

		// With no Firebase app there is no token, so the installation keeps whatever device token
		// it had.
		if (!FirebaseApp.getApps(this).isEmpty()) {
			LogUtils.e("[Notifications] FirebaseInstanceId not empty");
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							String mToken = instanceIdResult.getToken();
							LogUtils.e("[Notifications] addOnSuccessListener");
							ParseInstallation installation = ParseInstallation.getCurrentInstallation();
							if (installation != null) {
								// The installation is written again only when the token differs
								// from the stored one, which avoids a save on each launch with an
								// unchanged token.
								if (!mToken.equals(installation.getDeviceToken())) {
									ParseInstallation.getCurrentInstallation().setDeviceToken(mToken);
									ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {

										}
									});
								}
							}
						}
					});
		} else {
			LogUtils.e("[Notifications] FirebaseInstanceId empty");
		}
	}


	/**
	 * Casts the INSTANCE inherited from BaseApplication.
	 */
	public static COInteractiveViewerApplication getInstance() {
		return (COInteractiveViewerApplication) INSTANCE;
	}

	/**
	 * The cache singleton is created here, before initTranslations runs.
	 */
	@Override
	public void init() {
		super.init();
		COInteractiveViewerApplicationCache.getInstance();

		initTranslations();
	}

	@Override
	protected int getXMLResourceId() {
		// Supplies the translations XML as this app's resource id for the base class.
		return R.xml.translations;
	}

	public boolean isEmulator() {
		return isEmulator;
	}

	public void setEmulator(boolean emulator) {
		isEmulator = emulator;
	}

	public String getGmapsKey() {
		return gmapsKey;
	}

	public Intent getIntentStartApp() {
		return new Intent(this, getStartActivityClass());
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Returns the manifest versionName, or null when the package lookup fails.
	 */
	@Override
	public String getApplicationVersion() {
		PackageManager manager = this.getPackageManager();
		String s = null;
		try {
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			s = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return s;
	}

	public void launchExternalBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public LibrariesInfo getLibrariesInfo() {
		return librariesInfo;
	}

	public void setLibrariesInfo(LibrariesInfo librariesInfo) {
		this.librariesInfo = librariesInfo;
	}

	public COInteractiveSyncServer getSyncServer() {
		return syncServer;
	}

	/**
	 * Builds a new list on every call, with one entry per load info in the same order; each entry
	 * is that info's cached library.
	 */
	public ArrayList<Library> getLibraries() {
		ArrayList<Library> libraries = new ArrayList<Library>();
		for (LibraryLoadInfo libraryLoadInfo : getLibrariesInfo().getLibrariesLoadInfo()) {
			libraries.add(libraryLoadInfo.getCachedLibrary());
		}

		return libraries;
	}

	public String getCDSBaseUrl() {
		return cdsBaseURL;
	}

	public GenericFileCache getGenericFileCache() {
		return genericFileCache;
	}

	/**
	 * A null URL returns null without touching the file cache.
	 */
	public Bitmap getImageForUrl(String imageUrl) {
		return imageUrl == null ? null : getImageWithContentsOfFile(getLocalFileForUrl(imageUrl));
	}

	/**
	 * A zero-length file counts as absent, just like a missing one.
	 */
	public boolean existsLocalFileForUrl(String imageUrl) {
		File file = getLocalFileForUrl(imageUrl);
		return file != null && file.exists() && file.length() != 0;
	}

	public Bitmap getImagePartForUrl(String imageUrl, int x, int y, int width, int height) {
		return getImagePartWithContentsOfFile(getLocalFileForUrl(imageUrl), x, y, width, height);
	}

	public Bitmap getImageWithContentsOfFile(File file) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// ARGB_8888 uses four bytes per pixel; decodeFile returns null when the file cannot be
		// decoded.
		bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
	}

	/**
	 * Decodes only the requested rectangle. For example, x=10, y=20, width=100, height=50 becomes
	 * Rect(10, 20, 110, 70).
	 */
	public Bitmap getImagePartWithContentsOfFile(File file, int x, int y, int width, int height) {
		Bitmap bitmap = null;

		FileInputStream fis = null;
		BitmapRegionDecoder regionDecoder = null;

		try {
			fis = new FileInputStream(file);

			regionDecoder = BitmapRegionDecoder.newInstance(fis, false);

			// A null options argument decodes with default settings.
			bitmap = regionDecoder.decodeRegion(new Rect(x, y, x + width, y + height), null);
		} catch (Exception e1) {
			e1.printStackTrace();

			try {
				// Region decoding failed: crop the fully decoded image instead
				Bitmap baseBitmap = getImageWithContentsOfFile(file);

				// The fallback decodes the whole file, then crops. If both paths fail, the method
				// returns null.
				bitmap = Bitmap.createBitmap(baseBitmap, x, y, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// The decoder and stream are released on every path, including after the fallback.
			if (regionDecoder != null) {
				regionDecoder.recycle();
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	/**
	 * Maps a URL to its file through genericFileCache.
	 */
	public File getLocalFileForUrl(String url) {
		return genericFileCache.getFileForUrl(url);
	}

	/**
	 * Copies each entry of one asset folder into dir under its own name; the loop does not descend
	 * into subfolders.
	 */
	protected void copyAssetsFolderToDir(String path, File dir) throws IOException {
		String[] list = getAssets().list(path);

		for (String relativePath : list) {
			String fullPath = String.format("%s/%s", path, relativePath);
			InputStream is = getAssets().open(fullPath);

			File resultFile = new File(dir, relativePath);
			IOUtils.copyStream(is, new FileOutputStream(resultFile));
		}
	}

	public abstract Class getStartActivityClass();

	public abstract int getSingleIssueAppDownloadIcon();

	/**
	 * A lazily created screenshots folder in the app's internal cache dir, reused after the first
	 * call.
	 */
	public File getTmpFilesDir() {
		if (tmpFilesDir == null) {
			tmpFilesDir = new File(getCacheDir(), "screenshots");

			if (!tmpFilesDir.exists()) {
				tmpFilesDir.mkdirs();
			}
		}
		return tmpFilesDir;
	}

	/**
	 * Keyed by library id, so two Library objects with the same id share one payment manager.
	 */
	public COIPaymentManager getPaymentManagerForLibrary(Library library) {
		if (!paymentManagerLibraryHash.containsKey(library.getLibraryId())) {
			COIPaymentManager paymentManager = new COIPaymentManager(this, library);

			paymentManagerLibraryHash.put(library.getLibraryId(), paymentManager);
		}

		return paymentManagerLibraryHash.get(library.getLibraryId());
	}

	public COITracker getCoiTracker() {
		return coiTracker;
	}

	/**
	 * CDS is used only when both the base URL and the library id are present in the manifest.
	 */
	public boolean useCDSForLibraryLoad() {
		return cdsBaseURL != null && cdsLibraryId != null;
	}

	public boolean usesCDSDefaultUsername() {
		return cdsUsesDefaultUsername;
	}

	/**
	 * Each parser getter returns a fresh instance, so callers never share parser state.
	 */
	public IInfoLibraryParser getInfoLibraryParser() {
		return new InfoLibrarySAXParser();
	}

	public IInteractiveCatalogParser getInteractiveCatalogParser() {
		return new InteractiveCatalogSAXParser();
	}

	public IIntelligentFolderParser getIntelligentFolderParser() {
		return new IntelligentFolderSAXParser();
	}

	/**
	 * Returns false here; a subclass may override it.
	 */
	public boolean showDownloadSizes() {
		return false;
	}

	public boolean isEnableConsumePurchases() {
		return enableConsumePurchases;
	}

	public void setEnableConsumePurchases(boolean enableConsumePurchases) {
		this.enableConsumePurchases = enableConsumePurchases;
	}

	/**
	 * Acts only when the activity is the session's main activity class and the intent carries
	 * EXTRA_NOTIFICATION_TYPE; every other call only logs.
	 */
	public void manageNotificationInOnCreate(Activity activity, Intent intent) {

		LogUtils.d("In manageNotificationInOnCreate "+activity);

		if (activity.getClass().equals(COInteractiveViewerApplication.getInstance().getSessionMainActivityClass())) {

			LogUtils.d("In manageNotificationInOnCreate " + activity + " Is main");

			if (intent.hasExtra("EXTRA_NOTIFICATION_TYPE")) {

				LogUtils.d("Has extras");

				// A receiver is created for this activity before the dialog is shown.
				new ActivitiyNotificationBroadcastMessageReceiver(activity, new Handler());

				String type = intent.getStringExtra("EXTRA_NOTIFICATION_TYPE");
				String url = intent.getStringExtra("EXTRA_NOTIFICATION_URL");
				String issueCloudId = intent.getStringExtra("EXTRA_NOTIFICATION_ISSUE_ID");
				String message = intent.getStringExtra("EXTRA_NOTIFICATION_MESSAGE");
				// The title is passed through getStringNullSafe; the url, issue id and message are
				// passed on as read, possibly null.
				String title = StringUtils.getStringNullSafe(intent.getStringExtra("EXTRA_NOTIFICATION_TITLE"));

				NotificationHelper.showNotificationDialog(activity, type, message, issueCloudId, title, url);

				// Clearing the extras means a later call with the same intent finds no type and
				// shows no second dialog.
				LibraryOpenUtils.clearNotificationIntentExtras(intent);
			}
		}
	}

	/**
	 * Reads LAUNCH_MODE again from meta-data instead of using the field. "LIBRARY" selects
	 * LibraryMenuActivity and "CATALOG" selects CatalogViewerActivity. Any other value, or none,
	 * selects LibrariesMenuActivity, and a failed lookup falls back to the subclass's start
	 * activity.
	 */
	@Override
	public Class getSessionMainActivityClass() {
		if (sessionMainActivityClass == null) {
			try {
				ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				String launchMode = bundle.getString("LAUNCH_MODE");

				if ("LIBRARY".equals(launchMode)) {
					sessionMainActivityClass = LibraryMenuActivity.class;
				} else {
					if ("CATALOG".equals(launchMode)) {
						sessionMainActivityClass = CatalogViewerActivity.class;
					} else {
						sessionMainActivityClass = LibrariesMenuActivity.class;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();

				sessionMainActivityClass = this.getStartActivityClass();
			}
		}

		return sessionMainActivityClass;
	}

	/**
	 * For a package named a.b this returns "a.b.UPDATE_STATUS".
	 */
	public String getNewNotificationIntentName() {
		return String.format("%s.UPDATE_STATUS", getPackageName());
	}

	public boolean areEnabledNotifications() {
		return notificationsEnabled;
	}

	public String[] getInitialLibraries() {
		return initialLibraries;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}

	public String getEmmaAppId() {
		return emmaAppId;
	}

	public void setEmmaAppId(String emmaAppId) {
		this.emmaAppId = emmaAppId;
	}

	public String getEmmaSocialKey() {
		return emmaSocialKey;
	}

	public void setEmmaSocialKey(String emmaSocialKey) {
		this.emmaSocialKey = emmaSocialKey;
	}

	/**
	 * Restarts only when the launch mode is LIBRARY_MENU, the cache asks for auto-start and the
	 * server is not running; the remote-control flag is not checked here.
	 */
	public void restartSyncServerIfNeeded() {
		if ("LIBRARY_MENU".equals(launchMode) && COInteractiveViewerApplicationCache.getInstance().autoStartSyncServer() && !syncServer.isAlive()) {
			try {
				LogUtils.d("Reiniciando servicio http desde application");
				syncServer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public COInteractiveViewerStatus getCurrentViewerStatus() {
		return currentViewerStatus;
	}

	public void setCurrentViewerStatus(COInteractiveViewerStatus currentViewerStatus) {
		this.currentViewerStatus = currentViewerStatus;
	}

	public String getLaunchMode() {
		return launchMode;
	}

	public String getLaunchModeCustomViewClassName() {
		return launchModeCustomViewClassName;
	}

	public String getAndroidId() {
		// Returns the device's ANDROID_ID from secure settings.
		return Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * True only for the LIBRARY_MENU launch mode, the same mode restartSyncServerIfNeeded
	 * requires.
	 */
	public boolean isDemoApplication() {
		return "LIBRARY_MENU".equals(this.launchMode);
	}

	/**
	 * Holds whatever activity was set last; nothing in this class clears it.
	 */
	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public String getLegalInfoUrl() {
		return legalInfoUrl;
	}

}
