/*
 * Shows the user's registered libraries in a grid and lets them add, open or delete entries. On
 * creation it downloads any initial libraries the application lists that are not cached yet. The
 * inner listener counts the final callback of each downloader, and once every downloader has
 * reported it hides the progress dialog and reloads the grid. New libraries arrive by several
 * routes: sync server broadcasts carrying a library id, a share code resolved through CDSManager,
 * a scanned library XML URL, or files in the app data directory. Most routes end in
 * addLibraryLoadInfo, which adds to the shared application list only for an unknown id and then
 * saves; work from other threads is posted to a main-thread handler before it touches the UI.
 */
package com.zenmeren.cointeractiveviewer.activities.libraries;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.activities.catalog.SingleIssueAppCatalogDownloaderActivity;
import com.zenmeren.cointeractiveviewer.activities.libraries.adapter.ProjectListAdapter;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.settings.SettingsActivity;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication.ICDSResolveApplicationListener;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver;
import com.zenmeren.cointeractiveviewer.parser.dom.CDSConfigParser;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.cointeractiveviewer.utils.COAppI18n;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.cointeractiveviewer.webservice.adddevice.AddDeviceService;
import com.zenmeren.cointeractiveviewer.webservice.adddevice.IAddDeviceResultListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibrariesMenuActivity extends ActionBarBaseActivity implements ILibraryListListener {

	/**
	 * Grid of LibraryLoadInfo items. A null item is treated as the "add library" cell and opens
	 * addNewLibrary instead of a library.
	 */
	private GridView m_gvProject;

	/**
	 * Created while the activity is constructed, so it is bound to the main looper. Every post
	 * from download, CDS, QR and sync callbacks therefore runs on the UI thread.
	 */
	private Handler handler = new Handler();

	public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";

	/**
	 * Library passed in the starting intent under EXTRA_LIBRARY_LOAD_INFO. It is registered in
	 * onCreate only when it carries initial XML, has no cached library yet, and its package
	 * processes successfully.
	 */
	private LibraryLoadInfo initialLoadLibraryLoadInfo;
	private ActivitiyNotificationBroadcastMessageReceiver notificationMessageReceiver;
	private BroadcastReceiver syncManagerBroadcastReceiver;

	/**
	 * Count of initial downloaders that have reached a final callback. It is compared against
	 * libraryDownloaders.size() and is read and written only while holding the libraryDownloaders
	 * lock.
	 */
	private int numLibraryDownloadsFinished;

	/**
	 * Synchronized list of downloaders for initial libraries that had no cached copy. It also
	 * serves as the monitor for every listener callback, and it stays null when the application
	 * defines no initial libraries.
	 */
	private List<BaseLibraryDownloader> libraryDownloaders;

	private LibrariesMenuInitialLibraryDownloaderListener libraryDownloadersListener;

	private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this call precedes
		// super.onCreate and setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		COAppI18n.configureLanguage();

		setContentView(R.layout.activity_project_list);

		setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_PROYECTOS));

		m_gvProject = (GridView) this.findViewById(R.id.project_list_gridview);

		m_gvProject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is set lazily by refreshData in onResume, so a click before that
				// finds no adapter and is ignored.
				ListAdapter adapter = m_gvProject.getAdapter();

				if (adapter != null) {
					LibraryLoadInfo libraryLoadInfo = (LibraryLoadInfo) adapter.getItem(position);

					if (libraryLoadInfo != null) {
						openLibraryLoadInfo(libraryLoadInfo);
					} else {
						addNewLibrary();
					}
				}
			}
		});

		setUpButton(false);

		this.initialLoadLibraryLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);

		COInteractiveViewerApplication.getInstance().manageNotificationInOnCreate(this, getIntent());

		this.notificationMessageReceiver = new ActivitiyNotificationBroadcastMessageReceiver(this, new Handler());

		// Initial downloads are queued first, and the intent's own library is registered
		// afterwards. The grid itself is filled only later, by refreshData in onResume.
		manageInitialLibraries();

		if (this.initialLoadLibraryLoadInfo != null && this.initialLoadLibraryLoadInfo.getInitialLibraryXML() != null
				&& !this.initialLoadLibraryLoadInfo.hasCachedLibrary()) {
			if (this.initialLoadLibraryLoadInfo.processInitialLibraryPackage(this)) {
				addLibraryLoadInfo(this.initialLoadLibraryLoadInfo);
			}
		}

		this.deviceCommandActivityBroadcastReceiverHelper = new DeviceCommandActivityBroadcastReceiverHelper(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_one_item, menu);

		MenuItem item = menu.findItem(R.id.action_single);
		// The link icon is recolored to the toolbar tint on each menu creation so it matches the
		// current theme.
		Bitmap linkImage = GenericUtils.changeResourceColor(this, R.drawable.ic_link, getThemeToolbarTintColor());
		item.setIcon(new BitmapDrawable(getResources(), linkImage));

		return true;
	}

	/**
	 * Builds one downloader per initial library URL that has no cached copy. All of them are
	 * started from a single posted runnable after the progress dialog is shown.
	 */
	private void manageInitialLibraries() {
		String[] initialLibraries = COInteractiveViewerApplication.getInstance().getInitialLibraries();

		if (initialLibraries != null) {
			this.libraryDownloaders = Collections.synchronizedList(new ArrayList<BaseLibraryDownloader>());
			this.numLibraryDownloadsFinished = 0;
			this.libraryDownloadersListener = new LibrariesMenuInitialLibraryDownloaderListener();

			for (String initialLibraryUrl : initialLibraries) {
				// The library id is the last path segment without its "-library.xml" suffix. For
				// example "…/files/abc-library.xml" splits into segments whose last is
				// "abc-library.xml", giving the id "abc".
				String[] tokens = initialLibraryUrl.split("/");
				String libraryId = tokens[tokens.length - 1].replace("-library.xml", "");

				LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.remoteLibraryWithPath(
						initialLibraryUrl, libraryId);

				if (!libraryLoadInfo.hasCachedLibrary()) {
					BaseLibraryDownloader libraryDownloader = libraryLoadInfo.getLibraryDownloader();
					
					libraryDownloader.setDownloaderListener(this.libraryDownloadersListener);
					
					this.libraryDownloaders.add(libraryDownloader);
				}
			}

			// When every initial library is already cached the list is empty, so no progress
			// dialog is shown and no download starts.
			if (this.libraryDownloaders.size() > 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failure while showing the dialog is swallowed so that the downloads
						// below still start.
						try {
							showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION));
						} catch (Exception ex) {
							
						}

						for (BaseLibraryDownloader libraryDownloader : libraryDownloaders) {
							// Each downloader receives the main-thread handler; the shared
							// listener then counts their final callbacks.
							libraryDownloader.startDownload(handler);
						}
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The pairs of registrations made here are undone in onPause: current activity, device
		// commands, notification receiver and sync receiver.
		COInteractiveViewerApplication.getInstance().setCurrentActivity(this);

		this.deviceCommandActivityBroadcastReceiverHelper.registerForDeviceCommands();

		COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager()
		.trackScreen("LIST_APPLICATIONS");

		COAppI18n.configureLanguage();

		if (COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
			registerNotificationReceiver();
		}

		COInteractiveViewerApplication.getInstance().getCurrentViewerStatus().setOnLibrariesMenu();

		// A new sync receiver is created on every resume and unregistered in onPause, so only the
		// foreground instance reacts to sync updates.
		configureSyncManagerListener();

		// Reloads from persisted state on every resume, so changes made on other screens show up
		// when the user returns.
		refreshData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.action_single) {
			openSettings();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Settings is opened for a result because it can report a QR scan back, which onActivityResult
	 * passes to doManageQR.
	 */
	private static final int REQUEST_CODE_QR_SETTINGS = 1001;

	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		
		startActivityForResult(intent, REQUEST_CODE_QR_SETTINGS);
	}

	@Override
	public void onPause() {
		super.onPause();

		COInteractiveViewerApplication.getInstance().setCurrentActivity(null);

		this.deviceCommandActivityBroadcastReceiverHelper.unregisterForDeviceCommands();

		if (COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
			unregisterNotificationReceiver();
		}

		unconfigureSyncManagerListener();
	}

	/**
	 * Reloads the shared library info from storage, then reuses the grid adapter when one exists.
	 * The first call creates the adapter and registers this activity as its listener for open,
	 * delete and add actions.
	 */
	private void refreshData() {
		ProjectListAdapter adapter = (ProjectListAdapter) m_gvProject.getAdapter();
		COInteractiveViewerApplication.getInstance().getLibrariesInfo().reloadLibrariesInfo();

		ArrayList<LibraryLoadInfo> libraryLoadInfos = COInteractiveViewerApplication.getInstance()
				.getLibrariesInfo().getLibrariesLoadInfo();

		if (adapter == null) {
			adapter = new ProjectListAdapter(this, libraryLoadInfos);

			m_gvProject.setAdapter(adapter);

			adapter.setListener(this);
		} else {
			adapter.setLibraryLoadInfos(libraryLoadInfos);
		}

		// populateAdapter runs after the data is set and before notifyDataSetChanged, so the grid
		// redraws with the rebuilt items.
		adapter.populateAdapter();

		adapter.notifyDataSetChanged();
	}

	private void registerNotificationReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationMessageReceiver,
				new IntentFilter(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName()));
	}

	private void unregisterNotificationReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationMessageReceiver);
	}

	private void configureSyncManagerListener() {
		this.syncManagerBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without a LIBRARY_ID extra are ignored.
				final String libraryId = intent.getStringExtra("LIBRARY_ID");
				if (libraryId != null) {
					// Receipt is posted to the handler so the lookup, the registration and
					// refreshData run on the UI thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							LibraryLoadInfo libraryLoadInfo = COInteractiveViewerApplication.getInstance()
									.getLibrariesInfo().getLibraryLoadInfoForLibraryId(libraryId);

							// Register the synced library if it is not known yet
							if (libraryLoadInfo == null) {
								File syncDir = COInteractiveViewerApplication.getInstance().getAppDataDir();

								// A synced library lives in its own directory under app data. Id
								// "abc" resolves to "sync_abc/abc-library.xml".
								File syncLibraryFile = new File(syncDir, String.format("sync_%s/%s-library.xml",
										libraryId, libraryId));

								libraryLoadInfo = LibraryLoadInfo.localLibraryWithPath(syncLibraryFile, libraryId);

								addLibraryLoadInfo(libraryLoadInfo);
							}

							refreshData();
						}
					});
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(this.syncManagerBroadcastReceiver,
				new IntentFilter("NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID"));
	}

	private void unconfigureSyncManagerListener() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncManagerBroadcastReceiver);
	}

	@Override
	public void addNewLibrary() {
		// Only this package name gets the choice between the sync dialog and QR scanning; any
		// other package goes straight to the sync dialog.
		if (getApplicationContext().getPackageName().equals("com.cointeractive.demos")) {
			// Show alert with sync server or remote library via QR
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(null);

			ArrayAdapter<String> modeArrayAdapter = new ArrayAdapter<String>(this, R.layout.alert_dialog_items,
					new String[] { I18nUtils.getTranslatedResource(R.string.TR_MOSTRAR_SYNC_DIALOG),
							I18nUtils.getTranslatedResource(R.string.TR_ANADIR_LIBRERIA_QR) });

			alertDialogBuilder.setAdapter(modeArrayAdapter, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int option) {
					// Option indexes follow the order of the two strings in modeArrayAdapter: 0 is
					// sync, 1 is QR.
					switch (option) {
					case 0:
						// Show IP for sync
						showSyncDialog();
						break;
					case 1:
						// Add remote library using QR
						addRemoteLibraryWithQr();
						break;
					}
					dialog.dismiss();
				}
			});

			AlertDialog alert = alertDialogBuilder.create();
			alert.show();

		} else {
			showSyncDialog();
		}
	}

	/**
	 * Shows the device code the sync client needs, which is the last octet of the local IPv4
	 * address. The sync server must be running before the code is shown.
	 */
	private void showSyncDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(null);

		String ipAddress = NetworkUtils.getLocalIpAddress();
		// When no local address is found the code stays empty and the dialog shows only the
		// description.
		String deviceCode = "";

		if (ipAddress != null) {
			deviceCode = ipAddress.substring(ipAddress.lastIndexOf(".") + 1);
		}

		String codeMessage = String.format(
				"%s:\n\n%s",
				I18nUtils.getTranslatedResource(R.string.TR_DEVICE_CODE_DESCRIPTION),
				deviceCode);

		// Text manipulation: description at normal size, device code enlarged

		int firstStringSize = I18nUtils.getTranslatedResource(R.string.TR_DEVICE_CODE_DESCRIPTION)
				.length()
				+ 1;
		// The first span covers the description plus its colon, and the second span covers the
		// rest. With a 4-character description and code "37", the message "Code:\n\n37" has length
		// 9: the first span is 0 to 5, and the enlarged span is 5 to 9 ("\n\n37").
		int secondStringSize = codeMessage.length() - firstStringSize;

		SpannableStringBuilder sb = new SpannableStringBuilder(codeMessage);
		RelativeSizeSpan normalSizeText = new RelativeSizeSpan(1f);
		RelativeSizeSpan bigSizeText = new RelativeSizeSpan(1.8f);

		sb.setSpan(normalSizeText, 0, firstStringSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(bigSizeText, firstStringSize, firstStringSize + secondStringSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		COInteractiveSyncServer syncServer = COInteractiveViewerApplication.getInstance().getSyncServer();
		// The sync server is started only if not already running. A start failure shows an error
		// instead of the code dialog.
		if (!syncServer.isAlive()) {
			try {
				// Start sync server
				syncServer.start();
			} catch (Exception ex) {
				showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
				return;
			}
		}

		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_ACEPTAR),
				new DialogInterface.OnClickListener() {
			// The button has no action of its own; pressing it only dismisses the dialog, which is
			// otherwise not cancelable.
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		// set dialog message
		alertDialogBuilder.setMessage(sb);
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private final static int MY_CAMERA_REQUEST_CODE = 100;

	/**
	 * Offers the library files on disk that are not registered yet, as a dialog of titles. The
	 * picked entry is registered and opened.
	 */
	private void addLocalLibrary() {
		final ArrayList<LibraryLoadInfo> localNewLibraries = getLocalNewLibraries();

		if (localNewLibraries.size() == 0) {
			showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_NO_SE_HA_ENCONTRADO_NINGUNA_LIBRERIA));
		} else {
			// Titles are kept parallel to localNewLibraries, so the clicked index maps straight
			// back to the matching LibraryLoadInfo.
			String[] stringTitles = new String[localNewLibraries.size()];

			for (int index = 0; index < localNewLibraries.size(); index++) {
				if (localNewLibraries.get(index).getLibraryTitle() != null) {
					stringTitles[index] = localNewLibraries.get(index).getLibraryTitle();
				}
			}

			// Show alert with the local libraries found
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(null);

			if (stringTitles.length == 0) {
				showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_NO_SE_HA_ENCONTRADO_NINGUNA_LIBRERIA));
			} else {
				ArrayAdapter<String> modeArrayAdapter = new ArrayAdapter<String>(this, R.layout.alert_dialog_items,
						stringTitles);

				alertDialogBuilder.setAdapter(modeArrayAdapter, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int option) {
						LibraryLoadInfo libraryLoadInfo = localNewLibraries.get(option);

						addLibraryLoadInfoAndOpenLibrary(libraryLoadInfo);

						dialog.dismiss();
					}
				});

				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
		}
	}

	/**
	 * Turns each library XML file on disk into a new LibraryLoadInfo, skipping files already
	 * registered as FILE_SHARING or LOCAL_CDS entries.
	 */
	private ArrayList<LibraryLoadInfo> getLocalNewLibraries() {
		ArrayList<File> localLibraryFiles = getLocalLibraryFiles();
		ArrayList<LibraryLoadInfo> localNewLibraries = new ArrayList<LibraryLoadInfo>();

		for (File libraryFile : localLibraryFiles) {
			LibraryLoadInfo libraryLoadInfo = getLoadedLocalLibraryWithFile(libraryFile);

			if (libraryLoadInfo == null) {
				// Check if we have cds-config.xml
				File cdsConfigFile = new File(libraryFile.getParentFile(),
						libraryFile.getName().replace("-library.xml", "-cds-config.xml"));

				if (cdsConfigFile.exists()) {
					libraryLoadInfo = LibraryLoadInfo.localCdsLibraryWithFile(libraryFile, cdsConfigFile,
							libraryFile.getName().replace("-library.xml", ""));

					try {
						// If the CDS config fails to parse, the library is left out of the result
						// and only the stack trace is printed.
						CDSConfigParser.fillLibraryLoadInfoWithCDSConfig(cdsConfigFile, libraryLoadInfo);

						localNewLibraries.add(libraryLoadInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Plain local libraries get a null library id here.
					libraryLoadInfo = LibraryLoadInfo.localLibraryWithPath(libraryFile, null);

					localNewLibraries.add(libraryLoadInfo);
				}
			}
		}

		return localNewLibraries;
	}

	/**
	 * Returns the first registered local or local-CDS entry whose file equals the given one, or
	 * null. File.equals compares path names, so the same file reached by a different path does not
	 * match.
	 */
	private LibraryLoadInfo getLoadedLocalLibraryWithFile(File libraryFile) {
		for (LibraryLoadInfo libraryLoadInfo : COInteractiveViewerApplication.getInstance().getLibrariesInfo()
				.getLibrariesLoadInfo()) {
			if (libraryLoadInfo.getType().equals(LibraryLoadInfoType.FILE_SHARING)
					|| libraryLoadInfo.getType().equals(LibraryLoadInfoType.LOCAL_CDS)) {
				// Only FILE_SHARING and LOCAL_CDS entries reach this check; other entry types are
				// skipped.
				if (libraryLoadInfo.getLocalFile().equals(libraryFile)) {
					return libraryLoadInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Collects "-library.xml" files from each "sync_" subdirectory of app data first, then from
	 * app data itself. Deeper subdirectories are not searched.
	 */
	private ArrayList<File> getLocalLibraryFiles() {
		ArrayList<File> localLibraryFiles = new ArrayList<File>();

		File f = COInteractiveViewerApplication.getInstance().getAppDataDir();

		File[] matchingSyncDirFiles = f.listFiles(new SyncDirFilter());

		for (File syncDirFile : matchingSyncDirFiles) {
			File[] matchingLibraryFiles = syncDirFile.listFiles(new LibraryXMLFileFilter());

			for (File libraryFile : matchingLibraryFiles) {
				localLibraryFiles.add(libraryFile);
			}
		}

		File[] matchingLibraryFiles = f.listFiles(new LibraryXMLFileFilter());

		for (File libraryFile : matchingLibraryFiles) {
			localLibraryFiles.add(libraryFile);
		}

		return localLibraryFiles;
	}

	/**
	 * Prompts for a share code in a non-cancelable dialog. OK passes the raw text to
	 * doAddRemoteLibraryWithId.
	 */
	private void addRemoteLibraryWithId() {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.list_libraries_prompt_remote_id, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setTitle(I18nUtils.getTranslatedResource(R.string.TR_ABRIR_LIBRERIA_REMOTA));

		final EditText userInput = (EditText) promptsView.findViewById(R.id.list_libraries_prompt_remote_id_edit_text);
		TextView textView = (TextView) promptsView.findViewById(R.id.list_libraries_prompt_remote_id_title_textview);
		textView.setText(I18nUtils.getTranslatedResource(R.string.TR_INTRODUCE_EL_CODIGO_DE_LA_LIBRERIA));

		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				doAddRemoteLibraryWithId(userInput.getText().toString());
			}
		})
		.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		// The soft keyboard is requested once the dialog is showing, because the EditText must be
		// attached to a window before showSoftInput can act on it.
		alertDialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		alertDialog.show();
	}

	@SuppressLint("NewApi")
	private void addRemoteLibraryWithQr() {
		// From Android M on, camera access is a runtime permission. If it is missing, the scan
		// starts from onRequestPermissionsResult instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasCameraPermission = checkCallingPermission(Manifest.permission.CAMERA);

			if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.CAMERA }, MY_CAMERA_REQUEST_CODE);
			} else {
				doScanQR();
			}
		} else {
			doScanQR();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The request code is not checked: a grant of the first permission in any request starts a
		// scan, and a denial does nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			doScanQR();
		}
	}

	private void doScanQR() {
		LibraryOpenUtils.doLaunchQRActivityWithPermissions(this);
	}

	/**
	 * Resolves a share code through CDSManager while a progress dialog is shown. Every outcome
	 * hides the dialog on the UI thread, and only applicationResolved adds and opens a library.
	 */
	protected void doAddRemoteLibraryWithId(String shareToken) {
		// Resolve CDS library if necessary
		showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION));
		CDSManager cdsManager = new CDSManager(this);

		cdsManager.resolveApplication(shareToken, new ICDSResolveApplicationListener() {

			@Override
			public void applicationResolvedWithError(final String errorMessage) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						hideProgressDialog();
						showErrorMessage(errorMessage);
					}
				});
			}

			@Override
			public void applicationResolvedCancelledLogin() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						hideProgressDialog();
						showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
					}
				});
			}

			@Override
			public void applicationResolved(final String applicationId, final String applicationManagerUrl,
					final String cdsConfigUrl) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						hideProgressDialog();
						// A non-null CDS config URL selects the remote CDS variant, which also
						// gets the application's CDS base URL. Otherwise the library is a plain
						// remote one.
						if (cdsConfigUrl != null) {
							LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.remoteCdsLibraryWithPath(applicationManagerUrl, 
									cdsConfigUrl, 
									COInteractiveViewerApplication.getInstance().getCDSBaseUrl(), 
									applicationId);
							addLibraryLoadInfoAndOpenLibrary(libraryLoadInfo);	
						} else {
							LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.remoteLibraryWithPath(applicationManagerUrl, 
									applicationId);
							addLibraryLoadInfoAndOpenLibrary(libraryLoadInfo);
						}

					}
				});
			}

		});
	}

	/**
	 * Registration is keyed by library id: an id already present leaves the list and the saved
	 * state unchanged. Saving happens only when an entry was actually added.
	 */
	private void addLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
		// Add to library manager
		if (COInteractiveViewerApplication.getInstance().getLibrariesInfo()
				.getLibraryLoadInfoForLibraryId(libraryLoadInfo.getLibraryId()) == null) {
			COInteractiveViewerApplication.getInstance().getLibrariesInfo().getLibrariesLoadInfo()
			.add(libraryLoadInfo);

			COInteractiveViewerApplication.getInstance().getLibrariesInfo().save();
		}
	}

	private void addLibraryLoadInfoAndOpenLibrary(LibraryLoadInfo libraryLoadInfo) {
		addLibraryLoadInfo(libraryLoadInfo);

		openLibraryLoadInfo(libraryLoadInfo);
	}

	@Override
	public void openLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
		// Single-issue apps skip the library menu and go to their first valid catalog. This relies
		// on getDirectValidCatalogs having at least one entry.
		Library library = libraryLoadInfo.getCachedLibrary();
		
		if (library != null && library.isSingleIssueApp()) {

			// The catalog opens directly when the library is completely downloaded and the catalog
			// is downloaded, or when the catalog is downloaded or is a URL. Otherwise the catalog
			// downloader screen takes the load info.
			if (library.isCompletelyDownloaded()
					&& library.getDirectValidCatalogs().get(0).isDownloaded()) {
				LibraryOpenUtils.openCatalog(LibrariesMenuActivity.this,
						library.getDirectValidCatalogs().get(0), 
						false,
						getIntent());

			} else if (library.getDirectValidCatalogs().get(0).isDownloadedOrIsUrl()) {

				LibraryOpenUtils.openCatalog(LibrariesMenuActivity.this, library
						.getDirectValidCatalogs().get(0), false, getIntent());

			} else {
				Intent intent = new Intent(this, SingleIssueAppCatalogDownloaderActivity.class);
				intent.putExtra(EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
				startActivity(intent);
			}

		} else {
			// Libraries that are not cached, and those that are not single-issue apps, open in the
			// library menu.
			Intent intent = new Intent(this, LibraryMenuActivity.class);
			intent.putExtra(EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
			startActivity(intent);
		}
	}

	@Override
	public void deleteLibraryLoadInfo(final LibraryLoadInfo item) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder
		.setMessage(I18nUtils
				.getTranslatedResource(R.string.TR_ESTA_SEGURO_DE_ELIMINARLO_SE_PODRA_VOLVER_A_DESCARGAR_MAS_ADELANTE))
				.setCancelable(false)
				.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doDeleteLibraryLoadInfo(item);
					}
				})
				.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private void doDeleteLibraryLoadInfo(LibraryLoadInfo item) {
		COInteractiveViewerApplication.getInstance().getLibrariesInfo().deleteLibraryInfo(item);

		refreshData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful scan is handled. Settings reports a scan with RESULT_CODE_QR_SCANNED and the
		// contents in EXTRA_QR_SCANNED_CONTENTS.
		if (requestCode == IntentIntegrator.REQUEST_CODE) {

			if (resultCode == RESULT_OK) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanResult != null) {
					String url = scanResult.getContents();
					doManageQR(url);
				}
			}

		} else if (requestCode == REQUEST_CODE_QR_SETTINGS && resultCode == SettingsActivity.RESULT_CODE_QR_SCANNED) {
			// Settings returns the scanned text under this extra key.
			String url = intent.getStringExtra("EXTRA_QR_SCANNED_CONTENTS");
			doManageQR(url);
		}
	}

	/**
	 * Routes scanned text by its form, checked in this order: an add-application link, a library
	 * XML URL, anything containing "add-device", and finally any other URI opened with
	 * ACTION_VIEW.
	 */
	private void doManageQR(final String url) {
		if (url.startsWith("cointeractive://add-application/")) {
			String libraryId = url.replace("cointeractive://add-application/", "");
			doAddRemoteLibraryWithId(libraryId);
		} else if (url.endsWith("-library.xml")) {
			final String libraryId = FileUtils.getFileName(url).replace("-library.xml", "");

			showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));

			// The config is fetched off the main thread; every branch posts back to the handler to
			// hide the progress dialog.
			Thread tDownloadCDS = new Thread() {

				@Override
				public void run() {
					try {
						// The candidate config sits beside the library XML: "…/abc-library.xml"
						// becomes "…/abc-cds-config.xml".
						String cdsPath = url.replace("-library.xml", "-cds-config.xml");
						String contentsCDS = com.zenmeren.cointeractiveviewer.utils.NetworkUtils
								.getResponseFromUrl(cdsPath);
						// Check if it's CDS
						if (contentsCDS != null && contentsCDS.contains("<CDSConfig")) {
							final LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.remoteCdsLibraryWithPath(url, 
									cdsPath, 
									COInteractiveViewerApplication.getInstance().getCDSBaseUrl(), 
									libraryId);

							// If parsing fails, the progress dialog is hidden and no library is
							// added.
							try {
								CDSConfigParser.fillLibraryLoadInfoWithCDSConfig(
										new ByteArrayInputStream(contentsCDS.getBytes()), libraryLoadInfo);

								handler.post(new Runnable() {
									@Override
									public void run() {
										hideProgressDialog();
										addLibraryLoadInfoAndOpenLibrary(libraryLoadInfo);
									}
								});
							} catch (Exception ex) {
								ex.printStackTrace();
								handler.post(new Runnable() {
									@Override
									public void run() {
										hideProgressDialog();
									}
								});
							}
						} else {
							final LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.remoteLibraryWithPath(url, libraryId);
							handler.post(new Runnable() {
								@Override
								public void run() {
									hideProgressDialog();
									addLibraryLoadInfoAndOpenLibrary(libraryLoadInfo);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
							}
						});
					}
				}

			};

			tDownloadCDS.start();
		} else if (url.contains("add-device")) {
			showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_LINKING_DEVICE));

			AddDeviceService service = new AddDeviceService();

			// The whole scanned URL goes to AddDeviceService. Both results return on the handler,
			// as an error dialog or a confirmation toast.
			service.addDevice(url, new IAddDeviceResultListener() {

				@Override
				public void errorAddingDevice() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							hideProgressDialog();

							showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_LINKING_DEVICE));
						}
					});
				}

				@Override
				public void deviceAdded() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							hideProgressDialog();

							Toast.makeText(LibrariesMenuActivity.this, 
									I18nUtils.getTranslatedResource(R.string.TR_DEVICE_LINKED), 
									Toast.LENGTH_LONG).show();
						}
					});
				}
			});
		} else {
			// Text that matches none of the forms above is opened with ACTION_VIEW. If that fails,
			// for example because no app can handle the URI, an incorrect-QR toast is shown.
			try {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			} catch (Exception ex) {
				Toast.makeText(this, I18nUtils.getTranslatedResource(R.string.TR_QR_INCORRECTO), 
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public Library getCurrentLibrary() {
		// Returns null: this list screen holds no current library.
		return null;
	}

	/**
	 * Shared by all initial downloaders. Each downloader is counted once when it reaches
	 * no-new-info, a retrieval error, finished, error or stopped; when the count equals the number
	 * of downloaders the dialog closes and the grid reloads.
	 */
	class LibrariesMenuInitialLibraryDownloaderListener implements ILibraryDownloaderListener {

		@Override
		public void libraryNewInfoFound(Library library) {
			// New info does not count as finished. Resource download starts on the downloader
			// whose load info has the same library id, and its later finished, error or stopped
			// callback is what gets counted.
			synchronized (libraryDownloaders) {
				// Start downloading the initial library resources
				for (BaseLibraryDownloader libraryDownloader : libraryDownloaders) {
					if (libraryDownloader.getLibraryLoadInfo().getLibraryId().equals(library.getLibraryId())) {
						libraryDownloader.startDownloadLibraryResources(library);
					}
				}
			}
		}

		@Override
		public void libraryNoNewInfoFound() {
			synchronized (libraryDownloaders) {
				// Nothing new to fetch for this downloader counts as done.
				numLibraryDownloadsFinished++;

				checkDownloadsFinished();
			}
		}

		@Override
		public void libraryErrorRetrievingNewInfo() {
			synchronized (libraryDownloaders) {
				numLibraryDownloadsFinished++;

				checkDownloadsFinished();
			}
		}

		@Override
		public void libraryDownloadStarted(int numItemsToDownload) {
			// Ignore
		}

		@Override
		public void libraryDownloadProcessChanged(int numItemsDownloaded) {
			// Ignore

		}

		@Override
		public void libraryDownloadProgressStarted(long totalSize) {
			// Ignore

		}

		@Override
		public void libraryDownloadProgressChanged(long downloadedSize,
				long totalSize) {
			// Ignore

		}

		@Override
		public void libraryDownloadFinished(Library library) {
			synchronized (libraryDownloaders) {
				// The finished library is marked complete, appended to the shared list and saved
				// before it is counted. The append is not checked against ids already in the list.
				library.setIsCompletelyDownloaded(true);
				COInteractiveViewerApplication.getInstance().getLibrariesInfo().getLibrariesLoadInfo().add(library.getLibraryLoadInfo());
				COInteractiveViewerApplication.getInstance().getLibrariesInfo().save();

				numLibraryDownloadsFinished++;

				checkDownloadsFinished();
			}
		}

		@Override
		public void libraryDownloadError(String message) {
			synchronized (libraryDownloaders) {
				numLibraryDownloadsFinished++;

				checkDownloadsFinished();
			}
		}

		@Override
		public void libraryDownloadStopped() {
			synchronized (libraryDownloaders) {
				numLibraryDownloadsFinished++;

				checkDownloadsFinished();
			}
		}

		/**
		 * Uses equality rather than greater-or-equal, so the UI is refreshed only on the callback
		 * that brings the count to the size. With 3 downloaders, the third final callback posts
		 * the refresh.
		 */
		public void checkDownloadsFinished() {
			synchronized (libraryDownloaders) {
				// Check if we've finished downloading all the initial libraries
				if (libraryDownloaders.size() == numLibraryDownloadsFinished) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							hideProgressDialog();

							refreshData();
						}
					});

				}
			}

		}

		@Override
		public void libraryAppUpdateNeeded(final Library library) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The prompt appears only if this library has not been asked about yet, and it
					// is marked before the dialog is shown so later callbacks skip it.
					if (!library.updateAsked()) {
						library.markUpdateAskedIfCachedInfo();

						AlertDialog.Builder dialog = new AlertDialog.Builder(LibrariesMenuActivity.this);

						dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
						dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_LIBRARY));
						dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
						dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								// The positive button opens the library's install URL for the
								// required app version.
								Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(library
										.getInstallUrlAppVersion()));
								startActivity(viewIntent);
							}
						});

						dialog.show();

					}
				}
			});
		}
	}

	class SyncDirFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			// Accepts directories whose name starts with "sync_" when listing a directory.
			return new File(dir, name).isDirectory() && name.startsWith("sync_");
		}
	}

	/**
	 * Accepts any name ending in "-library.xml"; directories are not excluded.
	 */
	class LibraryXMLFileFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			return name.endsWith("-library.xml");
		}
	}
}
