/*
 * Shows a download screen for the library in the intent's load info, downloads that library's
 * first direct valid catalog, and opens the catalog when the download finishes. The activity
 * registers as the downloader's listener before starting, so progress, finish and error callbacks
 * return to it; the other callbacks do nothing. After an error, dismissing the message closes the
 * screen.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;

/**
 * Downloads the only catalog of a single-issue library, with the app's download icon and a
 * progress bar, then opens it in its place.
 */
public class SingleIssueAppCatalogDownloaderActivity extends ActionBarBaseActivity implements ILibraryDownloaderListener {

    private Library library;

    private LibraryCatalog catalog;

    private ProgressBar m_progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_issue_downloader);

        LibraryLoadInfo libraryLoadInfo = getIntent().getParcelableExtra("EXTRA_LIBRARY_LOAD_INFO");
        // The load info must already hold a cached library with at least one direct valid catalog,
        // because get(0) is taken with no check.
        library = libraryLoadInfo.getCachedLibrary();
        catalog = library.getDirectValidCatalogs().get(0);

        configureActionBarAppearance();
        setActionBarTitle(library.getTitle());

        ((ImageView) findViewById(R.id.single_issue_download_icon)).setImageResource(COInteractiveViewerApplication.getInstance().getSingleIssueAppDownloadIcon());
        ((TextView) findViewById(R.id.single_issue_download_text)).setText(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_PUBLICACION));
        m_progressBar = (ProgressBar) findViewById(R.id.single_issue_download_progress);
        // The bar counts in percent, matching the 0 to 100 value that
        // libraryDownloadProgressChanged computes.
        m_progressBar.setMax(100);

        BaseLibraryDownloader downloader = libraryLoadInfo.getLibraryDownloader();
        // The listener is set before the download starts so that no callback is lost. The Handler
        // is created in onCreate, which runs on the main thread, so it is tied to that thread's
        // looper.
        downloader.setDownloaderListener(this);
        downloader.startDownloadCatalog(catalog, new Handler());
    }

    @Override
    public Library getCurrentLibrary() {
        return library;
    }

    @Override
    public void libraryDownloadProgressChanged(long downloadedSize, long totalSize) {
        // The percent is computed in long arithmetic before the cast. For example, 512 of 2048
        // bytes gives 51200 / 2048 = 25. A zero or unknown total shows 0 instead of dividing by
        // zero.
        m_progressBar.setProgress(totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0);
    }

    @Override
    public void libraryDownloadFinished(Library library) {
        m_progressBar.setProgress(100);
        // Opens the catalog saved in onCreate, not the library passed in. The third argument is
        // true here, while LibraryMenuActivity passes false, and the original intent is forwarded.
        LibraryOpenUtils.openCatalog(this, catalog, true, getIntent());
    }

    @Override
    public void libraryDownloadError(String message) {
        LibraryOpenUtils.showErrorMessage(this, I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No retry is offered, so leaving the screen is the only way out after an error.
                finish();
            }
        });
    }

    /**
     * A single catalog download needs none of the callbacks below, so they are left empty.
     */
    @Override
    public void libraryNewInfoFound(Library library) {
    }

    @Override
    public void libraryNoNewInfoFound() {
    }

    @Override
    public void libraryErrorRetrievingNewInfo() {
    }

    @Override
    public void libraryDownloadStarted(int numItemsToDownload) {
    }

    @Override
    public void libraryDownloadProcessChanged(int numItemsDownloaded) {
    }

    @Override
    public void libraryDownloadProgressStarted(long totalSize) {
    }

    @Override
    public void libraryDownloadStopped() {
    }

    @Override
    public void libraryAppUpdateNeeded(Library library) {
    }
}
