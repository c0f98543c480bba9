/*
 * Turns a library catalog entry into an Android screen launch. openCatalog decides whether a PDF
 * from a single-issue library must first pass a server availability check. doOpenCatalog then
 * starts whatever intent getOpenCatalogIntent builds: the in-app viewer, the in-app browser, the
 * video player, or an external ACTION_VIEW handler, chosen by catalog type and web type. When a
 * notification intent is passed in, putExtraInfoInIntent moves its notification extras onto the
 * new intent and records an open timestamp on the Parse installation. Other helpers show error
 * dialogs, start QR scans, clear notification extras and store launch credentials.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.video.VideoActivity;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.CatalogWebType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.webservice.checkavailability.ICOICheckAvailabilityListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.parse.ParseInstallation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no fields, so each helper depends only on its arguments and the application and cache
 * singletons it reads.
 */
public class LibraryOpenUtils {


    /**
     * Only a PDF catalog of a single-issue library waits for the asynchronous availability check.
     * Every other catalog opens at once. The new Handler binds to the calling thread's Looper, so
     * this must run on a thread that has one, and the check's callbacks are posted back to that
     * thread.
     */
    public static void openCatalog(Activity context, final LibraryCatalog libraryCatalog, final boolean finishParentActivity, final Intent notificationBaseIntent){
        if(libraryCatalog.getCatalogType().equals(CatalogType.PDF)){
            if(libraryCatalog.getLibrary().isSingleIssueApp()){
                checkPDFAvailability(new Handler(), context, libraryCatalog, finishParentActivity, notificationBaseIntent);
            }
            else{
                doOpenCatalog(context, libraryCatalog, finishParentActivity, notificationBaseIntent);
            }

        }
        else{
            doOpenCatalog(context, libraryCatalog, finishParentActivity, notificationBaseIntent);
        }
    }

    /**
     * Folder types and unmatched types give a null intent. For them this method only finishes the
     * parent, if asked, and starts nothing.
     */
    private static void doOpenCatalog(Activity context, LibraryCatalog libraryCatalog, boolean finishParentActivity, Intent notificationBaseIntent){
        if(finishParentActivity)
            context.finish();

        Intent intent = getOpenCatalogIntent(context, libraryCatalog, notificationBaseIntent);
        if(intent != null) {
            // Request code 1030 is what the caller's onActivityResult receives for this launch.
            context.startActivityForResult(intent, 1030);
        }
    }

    /**
     * Returns null for FOLDER and INTELLIGENT_FOLDER, and for any type that no branch matches.
     * Every branch that builds its own intent forwards notification extras when
     * notificationBaseIntent is non-null.
     */
    public static Intent getOpenCatalogIntent(Context context, LibraryCatalog libraryCatalog, Intent notificationBaseIntent){
        Intent intent = null;
        // The viewer gets only the load info and catalog id and resolves the content itself.
        if(libraryCatalog.getCatalogType().equals(CatalogType.INTERACTIVE) || libraryCatalog.getCatalogType().equals(CatalogType.INTERACTIVE_PACKAGE)){
            intent = new Intent(context, CatalogViewerActivity.class);
            intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryCatalog.getLibrary().getLibraryLoadInfo());
            intent.putExtra("EXTRA_LIBRARY_CATALOG_ID", libraryCatalog.getCatalogId());

            if(notificationBaseIntent != null)
                putExtraInfoInIntent(notificationBaseIntent, intent);
        }
        else if(libraryCatalog.getCatalogType().equals(CatalogType.PDF)){
            File file = libraryCatalog.getLocalFile();
            // The catalog's local file wins. The last download path is used only when the local
            // file is missing and that path exists. If both are missing, the missing local file is
            // still passed on.
            if(!file.exists() && libraryCatalog.getLastDownloadPathAsLocalFile() != null && libraryCatalog.getLastDownloadPathAsLocalFile().exists())
                file = libraryCatalog.getLastDownloadPathAsLocalFile();
            // When the application supplies its own PDF intent, that intent is returned as is, and
            // notification extras are not forwarded onto it.
            intent = COInteractiveViewerApplication.getInstance().getPDFIntentForFile(file);
            if(intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = UrlUtils.openUriWithFileProvider(context, file);
                intent.setDataAndType(uri, "application/pdf");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                if(notificationBaseIntent != null)
                    putExtraInfoInIntent(notificationBaseIntent, intent);
            }
        }
        else if(libraryCatalog.getCatalogType().equals(CatalogType.FOLDER) || libraryCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)){
            // Las carpetas no se abren mediante un intent
        }
        else if(libraryCatalog.getCatalogType().equals(CatalogType.OTHER)){
            File file = libraryCatalog.getLocalFile();
            // getMimeTypeFromExtension returns null for an unknown extension. The intent then
            // carries no type, and the system matches handlers by URI alone.
            String extension = FileUtils.getExtension(file);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = UrlUtils.openUriWithFileProvider(context, file);
            intent.setDataAndType(uri, mime);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            if(notificationBaseIntent != null)
                putExtraInfoInIntent(notificationBaseIntent, intent);
        }
        else if(libraryCatalog.getCatalogType().equals(CatalogType.WEB)){
            // URL mode opens the catalog's remote address in the in-app browser with its display
            // options. Share text is added only when it is set.
            if(libraryCatalog.isUrlMode()){
                intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("EXTRA_URL", libraryCatalog.getUrl());
                intent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", libraryCatalog.isShowNavigationBar());
                intent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", libraryCatalog.isShowAndroidZoomControls());
                intent.putExtra("EXTRA_TITLE", libraryCatalog.getTitle());
                intent.putExtra("EXTRA_SHARE_SCREENSHOT", libraryCatalog.isEnableShare());
                intent.putExtra("EXTRA_SHOW_TITLE", libraryCatalog.isShowTitle());
                intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryCatalog.getLibrary().getLibraryLoadInfo());
                intent.putExtra("EXTRA_ENABLE_BACK_BUTTON", libraryCatalog.isShowBackButton());
                intent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", libraryCatalog.isShowReloadButton());
                if(libraryCatalog.getSocialShareText() != null)
                    intent.putExtra("EXTRA_SHARE_TEXT", libraryCatalog.getSocialShareText());

                if(notificationBaseIntent != null)
                    putExtraInfoInIntent(notificationBaseIntent, intent);
            }
            else{
                // These four web types ship an index.html start page inside the catalog folder.
                // The other web types load local files below.
                boolean opensIndexHtml = libraryCatalog.getCatalogWebType().equals(CatalogWebType.HTML) ||
                        libraryCatalog.getCatalogWebType().equals(CatalogWebType.GOOGLE_MAPS) || libraryCatalog.getCatalogWebType().equals(CatalogWebType.TWITTER) || libraryCatalog.getCatalogWebType().equals(CatalogWebType.FACEBOOK);
                if (opensIndexHtml) {
                    String startPage = "index.html";

                    // The relative path is catalogId/index.html. For example, catalog id 42 gives
                    // 42/index.html, which processCatalogPath then turns into the URL the browser
                    // loads.
                    String url = libraryCatalog.getLibrary().getLibraryLoadInfo()
                            .processCatalogPath(String.format("%s/%s", libraryCatalog.getCatalogId(), startPage));
                    intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("EXTRA_URL", url);
                    intent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", libraryCatalog.isShowNavigationBar());
                    intent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", libraryCatalog.isShowAndroidZoomControls());
                    intent.putExtra("EXTRA_TITLE", libraryCatalog.getTitle());
                    intent.putExtra("EXTRA_SHARE_SCREENSHOT", libraryCatalog.isEnableShare());
                    intent.putExtra("EXTRA_SHOW_TITLE", libraryCatalog.isShowTitle());
                    intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryCatalog.getLibrary().getLibraryLoadInfo());
                    // This put uses the same key as the one above and replaces its value. Zoom
                    // controls are therefore shown only for GOOGLE_MAPS and TWITTER, whatever
                    // isShowAndroidZoomControls returns.
                    intent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", libraryCatalog.getCatalogWebType().equals(CatalogWebType.GOOGLE_MAPS) || libraryCatalog.getCatalogWebType().equals(CatalogWebType.TWITTER));
                    intent.putExtra("EXTRA_ENABLE_BACK_BUTTON", libraryCatalog.isShowBackButton());
                    intent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", libraryCatalog.isShowReloadButton());
                    if(libraryCatalog.getSocialShareText() != null)
                        intent.putExtra("EXTRA_SHARE_TEXT", libraryCatalog.getSocialShareText());

                    if(notificationBaseIntent != null)
                        putExtraInfoInIntent(notificationBaseIntent, intent);
                }
                else if(libraryCatalog.getCatalogWebType().equals(CatalogWebType.WEBZIP)){
                    File localFile = libraryCatalog.getLocalFile();
                    File indexFile = new File(localFile, "index.html");
                    intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("EXTRA_URL", Uri.fromFile(indexFile).toString());
                    intent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", libraryCatalog.isShowNavigationBar());
                    intent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", libraryCatalog.isShowAndroidZoomControls());
                    intent.putExtra("EXTRA_TITLE", libraryCatalog.getTitle());
                    intent.putExtra("EXTRA_SHARE_SCREENSHOT", libraryCatalog.isEnableShare());
                    intent.putExtra("EXTRA_SHOW_TITLE", libraryCatalog.isShowTitle());
                    intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryCatalog.getLibrary().getLibraryLoadInfo());
                    intent.putExtra("EXTRA_ENABLE_BACK_BUTTON", libraryCatalog.isShowBackButton());
                    intent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", libraryCatalog.isShowReloadButton());
                    if(libraryCatalog.getSocialShareText() != null)
                        intent.putExtra("EXTRA_SHARE_TEXT", libraryCatalog.getSocialShareText());

                    if(notificationBaseIntent != null)
                        putExtraInfoInIntent(notificationBaseIntent, intent);
                }
                else{
                    // Any other web type is handed to an external viewer in the same way as OTHER
                    // catalogs, with the same API-dependent flags.
                    File file = libraryCatalog.getLocalFile();
                    String extension = FileUtils.getExtension(file);
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = UrlUtils.openUriWithFileProvider(context, file);
                    intent.setDataAndType(uri, mime);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    if(notificationBaseIntent != null)
                        putExtraInfoInIntent(notificationBaseIntent, intent);
                }
            }
        }
        else if(libraryCatalog.getCatalogType().equals(CatalogType.VIDEO)){
            // A video in URL mode opens in the in-app browser. Unlike the web branch, no zoom or
            // screenshot-share extras are set.
            if(libraryCatalog.isUrlMode()){
                intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("EXTRA_URL", libraryCatalog.getUrl());
                intent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", libraryCatalog.isShowNavigationBar());
                intent.putExtra("EXTRA_TITLE", libraryCatalog.getTitle());
                intent.putExtra("EXTRA_SHOW_TITLE", libraryCatalog.isShowTitle());
                intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryCatalog.getLibrary().getLibraryLoadInfo());
                intent.putExtra("EXTRA_ENABLE_BACK_BUTTON", libraryCatalog.isShowBackButton());
                intent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", libraryCatalog.isShowReloadButton());
                if(libraryCatalog.getSocialShareText() != null)
                    intent.putExtra("EXTRA_SHARE_TEXT", libraryCatalog.getSocialShareText());

                if(notificationBaseIntent != null)
                    putExtraInfoInIntent(notificationBaseIntent, intent);
            }
            else{
                File file = libraryCatalog.getLocalFile();
                intent = new Intent(context, VideoActivity.class);
                intent.putExtra("EXTRA_VIDEO_URI", Uri.fromFile(file));
                intent.putExtra("EXTRA_VIDEO_TITLE", libraryCatalog.getTitle());
                intent.putExtra("EXTRA_SHOW_TITLE", libraryCatalog.isShowTitle());
                intent.putExtra("EXTRA_SHARE_SCREENSHOT", libraryCatalog.isEnableShare());
                intent.putExtra("EXTRA_LIBRARY_LOAD_INFO", libraryCatalog.getLibrary().getLibraryLoadInfo());
                if(libraryCatalog.getBackgroundColor() != null)
                    intent.putExtra("EXTRA_BACKGROUND_COLOR", libraryCatalog.getBackgroundColor().intValue());

                if(notificationBaseIntent != null)
                    putExtraInfoInIntent(notificationBaseIntent, intent);
            }
        }
        return intent;
    }

    /**
     * Comprueba que la aplicación esta disponible.
     * Esto generalmente sucede cuando se lanza una edición en el caso de las aplicaciones de una sola edición
     */
    public static void checkPDFAvailability(final Handler handler, final Activity activity, final LibraryCatalog libraryCatalog, final boolean finishParentActivity, final Intent notificationBaseIntent) {
        LibraryLoadInfo libraryLoadInfo = libraryCatalog.getLibrary().getLibraryLoadInfo();
        CDSManager cdsManager = new CDSManager(activity);
        // Each listener callback posts its work to the handler, so the dialogs and the catalog
        // launch run on the handler's thread whichever thread calls the listener. Both blocked
        // outcomes show a dialog that cannot be cancelled, and pressing OK finishes the activity.
        // A null server message falls back to the translated TR_APPLICATION_BLOCKED text.
        cdsManager.checkAppAvailability(libraryLoadInfo, new ICOICheckAvailabilityListener() {
            @Override
            public void applicationCompletelyBlocked(final String errorMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage(activity, errorMessage != null? errorMessage : I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void applicationUpdatesBlocked(final String errorMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage(activity, errorMessage != null? errorMessage : I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void applicationAvailableWithLimitPublications(Integer limitPublications) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doOpenCatalog(activity, libraryCatalog, finishParentActivity, notificationBaseIntent);
                    }
                });
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so back and outside taps do nothing. It closes only through
     * OK, which runs onClickListener; a null listener just dismisses it. The activity must still
     * be showing when this is called.
     */
    public static void showErrorMessage(Activity activity, String message, DialogInterface.OnClickListener onClickListener){

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

        alertBuilder.setTitle(I18nUtils.getTranslatedResource(R.string.TR_ERROR));
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), onClickListener);

        alertBuilder.show();
    }

    /**
     * Does nothing when notifications are disabled. In that case the notification extras stay on
     * currentIntent and are not forwarded. When enabled, each call overwrites the stored open
     * timestamp, and saveEventually queues the save for when Parse can send it.
     */
    public static void putExtraInfoInIntent(Intent currentIntent, Intent newIntent) {
        if(COInteractiveViewerApplication.getInstance().areEnabledNotifications()) {
            //Guardar en la instalación de Parse la hora de apertura
            ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
            if (parseInstallation != null) {
                parseInstallation.put("TIMESTAMP_APERTURA_APLICACION", new Date());
                parseInstallation.saveEventually();
            }

            //Pasar los extras de la notificación al nuevo intent
            copyNotificationExtras(currentIntent, newIntent);
        }
    }

    /**
     * Starts a ZXing scan limited to QR codes, with a beep, a saved barcode image and free
     * orientation. The result comes back through the activity's onActivityResult.
     */
    public static void doLaunchQRActivityWithPermissions(Activity activity){
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setBarcodeImageEnabled(true);
        integrator.setBeepEnabled(true);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Each known notification key is copied as a String and then removed from the source intent. A
     * later call with the same intent therefore forwards nothing. A value of another type under
     * one of these keys reads as null through getString.
     */
    public static void copyNotificationExtras(Intent currentIntent, Intent newIntent){
        ArrayList<String> extras = getExtraNotificationNames();
        LogUtils.d("In copyNotificationExtras");
        for(String extra : extras){
            if(currentIntent.hasExtra(extra)){
                newIntent.putExtra(extra, currentIntent.getExtras().getString(extra));
                currentIntent.removeExtra(extra);
            }
        }
    }

    /**
     * Drops the same five notification keys as copyNotificationExtras without forwarding them
     * anywhere. Keys that are absent are skipped.
     */
    public static void clearNotificationIntentExtras(Intent currentIntent){
        ArrayList<String> extras = getExtraNotificationNames();
        LogUtils.d("In clearIntentExtras");
        for(String extra : extras){
            if(currentIntent.hasExtra(extra)){
                currentIntent.removeExtra(extra);
            }
        }
    }

    /**
     * Copying and clearing both use this list, so a key added here takes part in both. A fresh
     * list is built on each call, so callers cannot change a shared copy.
     */
    private static ArrayList<String> getExtraNotificationNames(){
        ArrayList<String> extras = new ArrayList<String>();
        extras.add("EXTRA_NOTIFICATION_MESSAGE");
        extras.add("EXTRA_NOTIFICATION_TITLE");
        extras.add("EXTRA_NOTIFICATION_TYPE");
        extras.add("EXTRA_NOTIFICATION_ISSUE_ID");
        extras.add("EXTRA_NOTIFICATION_URL");
        return extras;
    }

    /**
     * Credentials are stored only when a LibraryLoadInfo can be built from the launch extras and
     * both USERNAME and PASSWORD are present. They are stored under that library's id. For
     * example, a launch carrying only USERNAME stores nothing. Any exception is swallowed, and the
     * app simply starts without the credentials.
     */
    public static void processStartAppExtras(Activity context){
        try{
            LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(context);
            if(libraryLoadInfo != null) {
                if(context.getIntent().hasExtra("USERNAME") && context.getIntent().hasExtra("PASSWORD")) {
                    String user = context.getIntent().getStringExtra("USERNAME");
                    COInteractiveViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId(user, libraryLoadInfo.getLibraryId());
                    String password = context.getIntent().getStringExtra("PASSWORD");
                    COInteractiveViewerApplicationCache.getInstance().setCurrentPasswordForLibraryId(password, libraryLoadInfo.getLibraryId());
                }
            }
        }catch(Exception ex){
            //Los extras de arranque son opcionales; se ignoran los errores
        }
    }
}
