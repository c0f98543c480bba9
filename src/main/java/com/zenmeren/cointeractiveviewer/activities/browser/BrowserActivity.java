package com.zenmeren.cointeractiveviewer.activities.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.UrlUtils;
import com.zenmeren.commons.i18n.I18nUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows EXTRA_URL in a WebView, with the title, navigation bar, zoom controls and share options
 * its extras ask for.
 */
public class BrowserActivity extends ActionBarBaseActivity {

    private WebView m_webView;

    private String m_url;

    private String m_shareText;

    private boolean m_shareScreenshot;

    private Library library;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        Intent intent = getIntent();
        m_url = intent.getStringExtra("EXTRA_URL");
        // SubscriptionsListActivity sends a boolean here, which reads as null: no share item.
        m_shareText = intent.getStringExtra("EXTRA_SHARE_TEXT");
        m_shareScreenshot = intent.getBooleanExtra("EXTRA_SHARE_SCREENSHOT", false);

        LibraryLoadInfo libraryLoadInfo = intent.getParcelableExtra("EXTRA_LIBRARY_LOAD_INFO");
        if (libraryLoadInfo != null) {
            library = libraryLoadInfo.getCachedLibrary();
            if (library != null) {
                configureActionBarAppearance();
            }
        }

        setUpButton(true);
        setActionBarTitle(intent.getBooleanExtra("EXTRA_SHOW_TITLE", false) ? intent.getStringExtra("EXTRA_TITLE") : "");

        m_webView = (WebView) findViewById(R.id.browser_webview);
        m_webView.setWebViewClient(new WebViewClient());
        WebSettings settings = m_webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Web zip catalogs are local index.html files.
        settings.setAllowFileAccess(true);
        boolean zoomControls = intent.getBooleanExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", false);
        settings.setBuiltInZoomControls(zoomControls);
        settings.setDisplayZoomControls(zoomControls);

        findViewById(R.id.browser_navigation_bar).setVisibility(intent.getBooleanExtra("EXTRA_SHOW_NAVIGATION_BAR", false) ? View.VISIBLE : View.GONE);
        configureButton(R.id.browser_back, intent.getBooleanExtra("EXTRA_ENABLE_BACK_BUTTON", false) ? View.VISIBLE : View.GONE);
        configureButton(R.id.browser_home, intent.getBooleanExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", false) ? View.VISIBLE : View.GONE);

        m_webView.loadUrl(m_url);
    }

    private void configureButton(final int id, int visibility) {
        View button = findViewById(id);
        button.setVisibility(visibility);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == R.id.browser_back && m_webView.canGoBack()) {
                    m_webView.goBack();
                } else if (id == R.id.browser_home) {
                    m_webView.loadUrl(m_url);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        menu.findItem(R.id.browser_action_share_text).setTitle(I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR)).setVisible(m_shareText != null);
        menu.findItem(R.id.browser_action_share_screenshot).setTitle(I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR_CAPTURA)).setVisible(m_shareScreenshot);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.browser_action_share_text) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, m_shareText);
            startActivity(sharingIntent);
            return true;
        } else if (item.getItemId() == R.id.browser_action_share_screenshot) {
            shareScreenshot();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareScreenshot() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(m_webView.getMeasuredWidth(), m_webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            m_webView.draw(new Canvas(bitmap));
            File file = new File(COInteractiveViewerApplication.getInstance().getTmpFilesDir(), String.format("screenshot-%d.png", System.currentTimeMillis()));
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/png");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, UrlUtils.openUriWithFileProvider(this, file));
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(sharingIntent);
        } catch (Exception e) {
            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_CAPTURAR_LA_PANTALLA));
        }
    }

    @Override
    public Library getCurrentLibrary() {
        return library;
    }
}
