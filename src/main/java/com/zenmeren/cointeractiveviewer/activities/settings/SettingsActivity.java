/*
 * Runs the settings screen, which shows the editable device name, the local IP address with its
 * last part as a short device code, a switch that starts or stops the sync server, and a QR scan
 * button. Each edit to the device name is written to the application cache at once. While the
 * screen is resumed, it registers as the current activity, listens for device commands and listens
 * for local broadcasts naming a library the sync server updated; it adds a load entry for any
 * library id not yet listed and saves the list. A successful QR scan is passed back to the caller
 * through setResult, and the activity then finishes. The progress dialog methods share the
 * currentDialog field, and each show call replaces any dialog already open.
 */
package com.zenmeren.cointeractiveviewer.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.customviews.COIEditTextSettings;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.syncserver.COInteractiveSyncServer;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends ActionBarBaseActivity {

    /**
     * Extra key under which the scanned QR text is returned to the calling activity.
     */
    public static final String EXTRA_QR_SCANNED_CONTENTS = "EXTRA_QR_SCANNED_CONTENTS";
    /**
     * Result code set after a successful scan, used in place of RESULT_OK so the caller can tell
     * this outcome apart.
     */
    public static final int RESULT_CODE_QR_SCANNED = 1010;
    /**
     * At most one progress dialog is held here; show methods dismiss the previous one first, and
     * hideProgressDialog sets this back to null.
     */
    private ProgressDialog currentDialog;

    private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;

    private COIEditTextSettings deviceNameEditText;

    /**
     * A new receiver is created in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver syncManagerBroadcastReceiver;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * posted runnables run on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_manager);

        final COInteractiveSyncServer syncServer = COInteractiveViewerApplication.getInstance().getSyncServer();

        hideActionBar();

        TextView label = (TextView) findViewById(R.id.settings_manager_title);
        label.setText(I18nUtils.getTranslatedResource(R.string.TR_SERVIDOR_SINCRONIZACION_TITLE));

        TextView deviceNameLabel = (TextView) findViewById(R.id.settings_manager_device_name_title);
        deviceNameLabel.setText(I18nUtils.getTranslatedResource(R.string.TR_DEVICE_NAME));

        deviceNameEditText = (COIEditTextSettings) findViewById(R.id.settings_manager_device_name_edit_text);
        // The hint shows the device model whenever the field is empty.
        deviceNameEditText.setHint(Build.MODEL);
        deviceNameEditText.setText(COInteractiveViewerApplicationCache.getInstance().getDeviceName());

        deviceNameEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void afterTextChanged(Editable editable) {
                // The whole text is stored on every keystroke, so clearing the field also stores
                // an empty name.
                COInteractiveViewerApplicationCache.getInstance().setDeviceName(editable.toString());
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        label = (TextView) findViewById(R.id.settings_manager_description);
        // The subtitle is filled with the local IP and the server's default port; the IP is looked
        // up again below.
        label.setText(String.format(I18nUtils.getTranslatedResourceForFormat(R.string.TR_SERVIDOR_SINCRONIZACION_SUBTITLE),
                NetworkUtils.getLocalIpAddress(), syncServer.getDefaultPort()));

        String ip = NetworkUtils.getLocalIpAddress();

        label = (TextView) findViewById(R.id.settings_manager_code_label);
        label.setText(ip != null ? ip.substring(ip.lastIndexOf(".") + 1) : "");

        label = (TextView) findViewById(R.id.settings_manager_code_help_label);
        label.setText(I18nUtils.getTranslatedResourceForFormat(R.string.TR_DEVICE_CODE_DESCRIPTION));

        final SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.settings_manager_switch);
        // The switch shows whether the server is running when the screen is created.
        switchCompat.setChecked(syncServer.isAlive());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Auto-start is saved only if start succeeds. If it throws, unchecking the switch
                // fires this listener again with false, which stops the server and saves
                // auto-start as false.
                if (isChecked) {
                    try {
                        syncServer.start();
                        COInteractiveViewerApplicationCache.getInstance().setAutoStartSyncServer(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        switchCompat.setChecked(false);
                    }
                } else {
                    syncServer.stop();
                    COInteractiveViewerApplicationCache.getInstance().setAutoStartSyncServer(false);
                }
            }
        });

        TextView scanButton = (TextView) findViewById(R.id.settings_manager_scan_button);
        scanButton.setText(I18nUtils.getTranslatedResource(R.string.TR_ESCANEAR_QR));
        scanButton.setOnClickListener(new View.OnClickListener() {
            // The helper asks for permissions and starts the scanner; its result comes back in
            // onActivityResult.
            @Override public void onClick(View v) { LibraryOpenUtils.doLaunchQRActivityWithPermissions(SettingsActivity.this); }
        });

        // This helper is registered in onResume and unregistered in onPause.
        deviceCommandActivityBroadcastReceiverHelper = new DeviceCommandActivityBroadcastReceiverHelper(this);

        // Ocultar el teclado al cargar la activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner's request code is handled. A cancelled scan or a null parse result
        // leaves the screen open and sets no result.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (intentResult != null) {
                    String contents = intentResult.getContents();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(EXTRA_QR_SCANNED_CONTENTS, contents);
                    setResult(SettingsActivity.RESULT_CODE_QR_SCANNED, returnIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public Library getCurrentLibrary() {
        // This screen shows no library, so it reports none.
        return null;
    }

    @Override
    protected void showErrorMessage (String message)
    {
        // The positive button has a null listener, so tapping it just closes the alert.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_ERROR));
        dialog.setMessage(message);
        dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), null);
        dialog.show();
    }

    @Override
    protected void showProgressDialog (String message)
    {
        if (currentDialog != null) {
            hideProgressDialog();
        }

        // Shows an indeterminate spinner with an empty title, which the user can cancel by
        // default.
        currentDialog = ProgressDialog.show(this, "", message, true);
        currentDialog.setCancelable(true);
    }

    @Override
    protected void showProgressDialog (String message, boolean cancelable)
    {
        if (currentDialog != null) {
            hideProgressDialog();
        }

        // Same as the overload above, except the caller chooses whether the dialog can be
        // cancelled.
        currentDialog = ProgressDialog.show(this, "", message, true);
        currentDialog.setCancelable(cancelable);
    }

    protected void showProgressDialog (String message, float progress)
    {
        if (currentDialog != null) {
            hideProgressDialog();
        }

        // Determinate dialog: progress is a fraction from 0 to 1, scaled to a maximum of 100, so
        // 0.456 becomes 45.6 and rounds to 46.
        currentDialog = ProgressDialog.show(this, "", message, false);
        currentDialog.setCancelable(true);
        currentDialog.setMax(100);
        currentDialog.setProgress(Math.round(progress * 100));
    }

    /**
     * Updates an open dialog in place, or opens a determinate one if none is showing.
     */
    protected void changeProgressDialogProgress(String message, float progress)
    {
        if (currentDialog == null)
        {
            showProgressDialog(message, progress);
        }
        else {
            currentDialog.setMessage(message);
            currentDialog.setProgress(Math.round(progress * 100));
        }
    }

    @Override
    protected void hideProgressDialog ()
    {
        // Errors from dismiss are ignored, and the field is cleared in every case so the next show
        // call starts fresh.
        if (currentDialog != null)
        {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                /* Se ignora el fallo al cerrar el dialog */
            }

            currentDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks this screen as the current activity; onPause clears it again.
        COInteractiveViewerApplication.getInstance().setCurrentActivity(this);

        deviceCommandActivityBroadcastReceiverHelper.registerForDeviceCommands();
        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen("CONFIGURATION");
        // A fresh receiver is registered on every resume and paired with the unregister call in
        // onPause.
        configureSyncManagerListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        COInteractiveViewerApplication.getInstance().setCurrentActivity(null);

        deviceCommandActivityBroadcastReceiverHelper.unregisterForDeviceCommands();
        unconfigureSyncManagerListener();
    }

    private void configureSyncManagerListener() {
        // Handles broadcasts from the sync server that name an updated library by its id.
        syncManagerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                final String libraryId = intent.getStringExtra("LIBRARY_ID");

                //Se crea una tarea por cada biblioteca actualizada.
                if (libraryId != null) {
                    // The work is posted to the handler, so lookups and additions run one at a
                    // time on the main thread.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            //Si no se ha añadido la librería, lo hacemos en el listado
                            if (COInteractiveViewerApplication.getInstance().getLibrariesInfo().getLibraryLoadInfoForLibraryId(libraryId) == null) {
                                File rootDir = COInteractiveViewerApplication.getInstance().getAppDataDir();
                                File localFile = new File(rootDir, String.format("sync_%s/%s-library.xml", libraryId, libraryId));
                                LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.localLibraryWithPath(localFile, libraryId);
                                addLibraryLoadInfo(libraryLoadInfo);
                            }
                        }

                        private void addLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
                            //Se vuelve a comprobar para no añadir ni guardar la misma biblioteca dos veces.
                            if (COInteractiveViewerApplication.getInstance().getLibrariesInfo().getLibraryLoadInfoForLibraryId(libraryLoadInfo.getLibraryId()) == null) {
                                COInteractiveViewerApplication.getInstance().getLibrariesInfo().getLibrariesLoadInfo().add(libraryLoadInfo);

                                // The list is saved after each addition.
                                COInteractiveViewerApplication.getInstance().getLibrariesInfo().save();
                            }
                        }
                    });
                }
            }
        };

        // The action string must match the one the sync server broadcasts, or updates go
        // unnoticed.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncManagerBroadcastReceiver, new IntentFilter("NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID"));
    }
    private void unconfigureSyncManagerListener() {
        // Unregisters the receiver created by the most recent onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncManagerBroadcastReceiver);
    }
}
