/*
 * Lists one library's catalogs, driven by the library downloader whose callbacks it implements.
 * onCreate takes the load info from the intent, or from the app's own extras in LIBRARY launch
 * mode. It then shows cached catalogs or a progress dialog, and starts the library download. A
 * stack of open folders decides what the grid lists, and back pops that stack before leaving. The
 * downloader serves both the library refresh and single catalog downloads, and downloadingCatalog
 * tells them apart in the shared callbacks.
 */
package com.zenmeren.cointeractiveviewer.activities.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.activities.subscriptions.SubscriptionsListActivity;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.menu.MenuManagerFragment;
import com.zenmeren.cointeractiveviewer.menu.listeners.IOnListItemSelected;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver;
import com.zenmeren.cointeractiveviewer.utils.COAppI18n;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalogs of one library. A cached copy is shown at once while the downloader looks for new
 * info; without one the library is downloaded first. Folders and intelligent folders open in
 * place, other catalogs are downloaded when needed and then opened.
 */
public class LibraryMenuActivity extends ActionBarBaseActivity implements ILibraryDownloaderListener, IOnListItemSelected {

	/**
	 * SingleIssueAppCatalogDownloaderActivity reads the same key as a literal string.
	 */
	public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";

	/**
	 * A scanned code starting with this prefix names a catalog id in the current library; see
	 * doManageQR.
	 */
	private static final String QR_CATALOG_PREFIX = "cointeractive://";

	private static final int MENU_ITEM_OPTIONS = 1;

	/**
	 * Created on the main thread along with the activity. The downloader receives it, and the
	 * login result is posted to it.
	 */
	private Handler handler = new Handler();

	private GridView m_gvCatalogs;

	private LibraryLoadInfo libraryLoadInfo;
	private Library library;
	private BaseLibraryDownloader libraryDownloader;

	/** Open folders, innermost last. */
	private ArrayList<LibraryCatalog> openFolders = new ArrayList<LibraryCatalog>();

	/** Catalog whose download is running, opened when it finishes. */
	private LibraryCatalog downloadingCatalog;

	private ActivitiyNotificationBroadcastMessageReceiver notificationMessageReceiver;
	private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		COAppI18n.configureLanguage();

		setContentView(R.layout.activity_library_menu);

		m_gvCatalogs = (GridView) findViewById(R.id.library_menu_gridview);
		// The adapter starts with an empty list. showCatalogs fills it, which may happen only
		// after the download finishes.
		m_gvCatalogs.setAdapter(new CatalogsAdapter());
		m_gvCatalogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openLibraryCatalog((LibraryCatalog) parent.getAdapter().getItem(position));
			}
		});

		libraryLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);
		// In LIBRARY launch mode this screen is the session main screen of the manifest's library.
		if (libraryLoadInfo == null && "LIBRARY".equals(COInteractiveViewerApplication.getInstance().getLaunchMode())) {
			try {
				libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(this);
			} catch (PackageManager.NameNotFoundException e) {
				// NameNotFoundException is checked, so it is rethrown unchecked and creation stops
				// here.
				throw new RuntimeException(e);
			}
			LibraryOpenUtils.processStartAppExtras(this);
			// In this mode the screen is the root, so there is no up button; opened from elsewhere
			// it gets one.
			setUpButton(false);
		} else {
			setUpButton(true);
		}

		COInteractiveViewerApplication.getInstance().manageNotificationInOnCreate(this, getIntent());

		notificationMessageReceiver = new ActivitiyNotificationBroadcastMessageReceiver(this, new Handler());
		deviceCommandActivityBroadcastReceiverHelper = new DeviceCommandActivityBroadcastReceiverHelper(this);

		// A cached library is shown at once. The download started below still runs and may replace
		// it through libraryDownloadFinished.
		library = libraryLoadInfo.getCachedLibrary();
		if (library != null) {
			showCatalogs();
		} else {
			// With nothing cached, the grid stays empty and the options menu is absent until a
			// downloader callback arrives.
			showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION));
		}

		libraryDownloader = libraryLoadInfo.getLibraryDownloader();
		// The listener is set before starting so the first callback reaches this activity.
		libraryDownloader.setDownloaderListener(this);
		libraryDownloader.startDownload(handler);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each registration here is undone in onPause, so they stay paired across resume and
		// pause.
		COInteractiveViewerApplication.getInstance().setCurrentActivity(this);

		deviceCommandActivityBroadcastReceiverHelper.registerForDeviceCommands();

		COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager()
				.trackScreen("LIBRARY_" + libraryLoadInfo.getLibraryId());

		if (COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
			// onPause reads the notifications flag again, so registering and unregistering match
			// only while the flag stays the same.
			LocalBroadcastManager.getInstance(this).registerReceiver(notificationMessageReceiver,
					new IntentFilter(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName()));
		}

		COInteractiveViewerApplication.getInstance().getCurrentViewerStatus().setOnLibrary(libraryLoadInfo.getLibraryId());
	}

	@Override
	public void onPause() {
		super.onPause();

		COInteractiveViewerApplication.getInstance().setCurrentActivity(null);

		deviceCommandActivityBroadcastReceiverHelper.unregisterForDeviceCommands();

		if (COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationMessageReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		// Every path through onCreate that returns normally starts this downloader, so the field
		// is set here.
		libraryDownloader.stopDownload();

		super.onDestroy();
	}

	@Override
	public Library getCurrentLibrary() {
		return library;
	}

	/**
	 * Lists the catalogs of the innermost open folder, or the library's direct valid catalogs.
	 */
	private void showCatalogs() {
		// Appearance is reapplied on every call because libraryDownloadFinished can replace the
		// library.
		configureActionBarAppearance();
		m_gvCatalogs.setBackgroundColor(getThemeListCatalogsBackgroundColor());

		List<LibraryCatalog> catalogs;
		if (openFolders.isEmpty()) {
			setActionBarTitle(library.getTitle());
			catalogs = library.getDirectValidCatalogs();
		} else {
			// The innermost folder is the last entry. For example, opening A and then B inside it
			// lists B's catalogs under the title B.
			LibraryCatalog folder = openFolders.get(openFolders.size() - 1);
			setActionBarTitle(folder.getTitle());
			catalogs = getFolderCatalogs(folder);
		}

		((CatalogsAdapter) m_gvCatalogs.getAdapter()).setCatalogs(catalogs);
		// Rebuilds the options menu, which adds its item only once library is non-null.
		supportInvalidateOptionsMenu();
	}

	private List<LibraryCatalog> getFolderCatalogs(LibraryCatalog folder) {
		// Plain folders list their children. Anything else arriving here is an intelligent folder,
		// and openLibraryCatalog pushes one only after it is downloaded.
		if (folder.getCatalogType().equals(CatalogType.FOLDER)) {
			return Library.getValidCatalogs(folder.getChildren());
		}

		// Intelligent folder: the catalogs named by its file.
		List<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
		try {
			// The folder's local file is parsed into catalog ids, and ids not found in the library
			// are skipped. A parse failure is logged and keeps whatever was collected before it.
			for (String catalogId : COInteractiveViewerApplication.getInstance().getIntelligentFolderParser()
					.parse(folder.getLocalFile())) {
				LibraryCatalog catalog = library.getCatalogWithId(catalogId);
				if (catalog != null) {
					catalogs.add(catalog);
				}
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage());
		}
		// Both kinds of folder go through the same validity filter as the top level.
		return Library.getValidCatalogs(catalogs);
	}

	private void openLibraryCatalog(LibraryCatalog catalog) {
		// Folders open in place. An intelligent folder's contents come from its local file, so
		// until it is downloaded it falls through to the branches below like any other catalog.
		if (catalog.getCatalogType().equals(CatalogType.FOLDER)
				|| (catalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) && catalog.isDownloaded())) {
			openFolders.add(catalog);
			showCatalogs();
		} else if (catalog.isDownloadedOrIsUrl()) {
			LibraryOpenUtils.openCatalog(this, catalog, false, getIntent());
		} else {
			// Saved so that libraryDownloadFinished can open it afterwards; the progress callbacks
			// update the percent dialog.
			downloadingCatalog = catalog;
			showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_PUBLICACION), 0, 100);
			libraryDownloader.startDownloadCatalog(catalog, handler);
		}
	}

	@Override
	public void onBackPressed() {
		// Each press climbs one folder level, and the screen is left only from the top level.
		if (openFolders.isEmpty()) {
			super.onBackPressed();
		} else {
			openFolders.remove(openFolders.size() - 1);
			showCatalogs();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// showMenu reads the library's flags, so the options item exists only once a library is
		// known.
		if (library != null) {
			menu.add(Menu.NONE, MENU_ITEM_OPTIONS, Menu.NONE, I18nUtils.getTranslatedResource(R.string.TR_OPCIONES))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_OPTIONS) {
			showMenu("MENU_TYPE_QUIOSCO");
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// Up behaves like back, so inside a folder it climbs one level.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showMenu(String listId) {
		// The list id also serves as the fragment tag.
		MenuManagerFragment menuFragment = MenuManagerFragment.newInstance(listId, library);
		menuFragment.setDisableLogin(library.isDisableLogin());
		menuFragment.setDisableLogout(library.isDisableLogout());
		menuFragment.setDisableChangeLanguage(library.isDisableChangeLanguage());
		menuFragment.setEnableQRInMenu(library.isEnableQRInMenu());
		menuFragment.setListener(this);
		menuFragment.show(getSupportFragmentManager(), listId);
	}

	@Override
	public void onListItemSelected(String listId, String option) {
		String libraryId = libraryLoadInfo.getLibraryId();

		// The list id is checked before the option names because options from the
		// MENU_TYPE_IDIOMAS list are language values. recreate rebuilds the screen in the new
		// language.
		if ("MENU_TYPE_IDIOMAS".equals(listId)) {
			COInteractiveViewerApplicationCache.getInstance().setLanguage(option);
			COAppI18n.configureLanguage();
			recreate();
		} else if ("TR_INICIAR_SESION".equals(option)) {
			showLoginDialog();
		} else if ("TR_CERRAR_SESION".equals(option)) {
			// Logout clears the stored credentials for this library id only.
			COInteractiveViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId(null, libraryId);
			COInteractiveViewerApplicationCache.getInstance().setCurrentPasswordForLibraryId(null, libraryId);
		} else if ("TR_IDIOMAS".equals(option)) {
			showMenu("MENU_TYPE_IDIOMAS");
		} else if ("TR_ESCANEAR_QR".equals(option)) {
			LibraryOpenUtils.doLaunchQRActivityWithPermissions(this);
		} else if ("TR_SUSCRIPCIONES".equals(option)) {
			Intent intent = new Intent(this, SubscriptionsListActivity.class);
			intent.putExtra(SubscriptionsListActivity.EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
			// The chosen subscription comes back in onActivityResult.
			startActivityForResult(intent, SubscriptionsListActivity.REQUEST_CODE_OPEN_SUBSCRIPTIONS_LIST);
		}
	}

	private void showLoginDialog() {
		new CDSManager(this).showLoginDialog(new CDSManager.ILoginDialogListener() {
			public void login(String username, String password) {
				LibraryMenuActivity.this.login(username, password);
			}

			public void cancelled() {
			}
		});
	}

	/**
	 * Checks the credentials against the CDS off the main thread; valid ones are kept for the library.
	 */
	private void login(final String username, final String password) {
		// The dialog stays until the posted runnable hides it, whatever the outcome.
		showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));

		new Thread() {
			@Override
			public void run() {
				boolean valid = false;
				try {
					// Any exception counts as invalid credentials, so a network failure also ends
					// in the login error message.
					valid = new CDSManager(LibraryMenuActivity.this).checkCredentials(libraryLoadInfo, username, password);
				} catch (Exception e) {
					LogUtils.e(e.getMessage());
				}

				final boolean loggedIn = valid;
				// Posting to handler moves the dialog and cache updates back onto the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
						if (loggedIn) {
							// Only credentials the server accepted are stored, keyed by this
							// library's id.
							COInteractiveViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId(username, libraryLoadInfo.getLibraryId());
							COInteractiveViewerApplicationCache.getInstance().setCurrentPasswordForLibraryId(password, libraryLoadInfo.getLibraryId());
						} else {
							showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_LOGIN_INCORRECTO));
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				// A cancelled or empty scan is ignored silently.
				if (scanResult != null && scanResult.getContents() != null) {
					doManageQR(scanResult.getContents());
				}
			}
		} else if (requestCode == SubscriptionsListActivity.REQUEST_CODE_OPEN_SUBSCRIPTIONS_LIST
				&& resultCode == SubscriptionsListActivity.RESULT_CODE_BUY_SUBSCRIPTION) {
			String subscriptionId = intent.getStringExtra(SubscriptionsListActivity.RESULT_EXTRA_SUBSCRIPTION_ID);
			// The returned subscription id is passed to the library's payment manager; a false
			// result shows the purchase error.
			if (!COInteractiveViewerApplication.getInstance().getPaymentManagerForLibrary(library)
					.purchaseSubscription(subscriptionId)) {
				showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_COMPRA_NO_REALIZADA));
			}
		}
	}

	/**
	 * A "cointeractive://<catalog id>" code opens that catalog of the library; any other content is
	 * handed to whatever app views it.
	 */
	private void doManageQR(String contents) {
		if (contents.startsWith(QR_CATALOG_PREFIX)) {
			LibraryCatalog catalog = library.getCatalogWithId(contents.substring(QR_CATALOG_PREFIX.length()));
			if (catalog != null) {
				openLibraryCatalog(catalog);
				return;
			}
		} else {
			try {
				// Content without the prefix is treated as a URI. If no activity can take it, the
				// exception is logged.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contents)));
				return;
			} catch (Exception ex) {
				LogUtils.e(ex.getMessage());
			}
		}
		// Reached for an unknown catalog id or for a URI that could not be opened.
		Toast.makeText(this, I18nUtils.getTranslatedResource(R.string.TR_QR_INCORRECTO), Toast.LENGTH_LONG).show();
	}

	@Override
	public void libraryNewInfoFound(Library library) {
		// New info starts the resource download, whose end arrives in libraryDownloadFinished with
		// the new library.
		libraryDownloader.startDownloadLibraryResources(library);
	}

	@Override
	public void libraryNoNewInfoFound() {
		// While a catalog download runs, its percent dialog stays open.
		if (downloadingCatalog == null) {
			hideProgressDialog();
		}
	}

	@Override
	public void libraryErrorRetrievingNewInfo() {
		if (downloadingCatalog == null) {
			hideProgressDialog();
		}
		// With no cached library there is nothing to show, so the error is reported; with one, the
		// cached catalogs stay on screen.
		if (library == null) {
			showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
		}
	}

	@Override
	public void libraryDownloadStarted(int numItemsToDownload) {
	}

	@Override
	public void libraryDownloadProcessChanged(int numItemsDownloaded) {
	}

	@Override
	public void libraryDownloadProgressStarted(long totalSize) {
		// Reuses the progress path at zero, so the dialog shows 0% as soon as the size is known.
		libraryDownloadProgressChanged(0, totalSize);
	}

	@Override
	public void libraryDownloadProgressChanged(long downloadedSize, long totalSize) {
		if (downloadingCatalog != null) {
			// For example, 3 of 4 MB gives 75, and a zero total gives 0. Progress is shown only
			// while a catalog is downloading; library progress is ignored.
			showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_PUBLICACION),
					totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0, 100);
		}
	}

	@Override
	public void libraryDownloadFinished(Library library) {
		// The dialog stays only when a catalog download is still running and this finish belongs
		// to a different library instance.
		if (downloadingCatalog == null || downloadingCatalog.getLibrary() == library) {
			hideProgressDialog();
		}

		// A catalog download reports the library on show; the library download a new one.
		if (downloadingCatalog != null && downloadingCatalog.getLibrary() == library) {
			LibraryCatalog catalog = downloadingCatalog;
			// Cleared first. The catalog then goes back through openLibraryCatalog, which chooses
			// the folder, open or download path from its current state.
			downloadingCatalog = null;
			openLibraryCatalog(catalog);
		} else {
			// A new library replaces the old one and the folder stack is reset, because the open
			// folders belong to the old instance.
			library.setIsCompletelyDownloaded(true);
			this.library = library;
			openFolders.clear();
			showCatalogs();
		}
	}

	@Override
	public void libraryDownloadError(String message) {
		hideProgressDialog();
		// Clearing the field makes any later finish callback count as a library update.
		downloadingCatalog = null;
		showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
	}

	@Override
	public void libraryDownloadStopped() {
		hideProgressDialog();
		downloadingCatalog = null;
	}

	@Override
	public void libraryAppUpdateNeeded(final Library library) {
		// Once updateAsked reports true, the dialog is not shown again.
		if (!library.updateAsked()) {
			library.markUpdateAskedIfCachedInfo();

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
			dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_LIBRARY));
			dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
			dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Opens the library's install URL in whatever app handles it.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(library.getInstallUrlAppVersion())));
						}
					});
			dialog.show();
		}
	}

	private class CatalogsAdapter extends BaseAdapter {

		private List<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();

		void setCatalogs(List<LibraryCatalog> catalogs) {
			// The list is kept, not copied, so callers must not change it afterwards.
			this.catalogs = catalogs;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return catalogs.size();
		}

		@Override
		public Object getItem(int position) {
			return catalogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LibraryMenuActivity.this).inflate(R.layout.item_library_catalog, parent, false);
			}
			LibraryCatalog catalog = catalogs.get(position);

			((TextView) convertView.findViewById(R.id.library_catalog_item_title)).setText(catalog.getTitle());

			ImageView cover = (ImageView) convertView.findViewById(R.id.library_catalog_item_cover);
			String coverUrl = catalog.getCoverUrl();
			COInteractiveViewerApplication app = COInteractiveViewerApplication.getInstance();
			// There are three cover sources: a null URL clears the recycled image, a locally
			// cached file is used directly, and anything else goes through the image loader.
			if (coverUrl == null) {
				cover.setImageDrawable(null);
			} else if (app.existsLocalFileForUrl(coverUrl)) {
				cover.setImageBitmap(app.getImageForUrl(coverUrl));
			} else {
				app.getImageLoader().displayImage(coverUrl, cover);
			}

			return convertView;
		}
	}
}
