/*
 * Shows the subscriptions of the library passed in the launching intent, and handles taps on them
 * through ISubscriptionClickListener. onCreate reads the LibraryLoadInfo and keeps its cached
 * library. Each onResume registers the activity as current and refills the list through a lazily
 * created SubscriptionsAdapter; onPause clears that registration. Tapping a price returns
 * RESULT_CODE_BUY_SUBSCRIPTION with the subscription id and closes the screen. The terms and
 * privacy links open BrowserActivity instead.
 */
package com.zenmeren.cointeractiveviewer.activities.subscriptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.menu.listeners.ISubscriptionClickListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.commons.i18n.I18nUtils;

/**
 * Actividad que presenta las suscripciones de la biblioteca.
 */
public class SubscriptionsListActivity extends ActionBarBaseActivity implements ISubscriptionClickListener {

    private ViewGroup m_vgRoot;

    private ListView m_ListView;

    private Library m_Library;

    public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscriptions_list);

        m_ListView = (ListView) findViewById(R.id.subscriptions_listview);
        m_vgRoot = (ViewGroup) findViewById(R.id.subscriptions_list_root);

        setUpButton(true);

        // Callers must supply this extra. Without it, getParcelableExtra gives null and the next
        // line throws.
        LibraryLoadInfo libraryLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);
        m_Library = libraryLoadInfo.getCachedLibrary();

        configureActionBarAppearance();

        setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCIONES));
    }


    @Override
    public void onResume() {
        super.onResume();

        COInteractiveViewerApplication.getInstance().setCurrentActivity(this);

        // Refreshing on every resume re-reads the library's subscriptions, so changes made while
        // another screen was on top show up on return.
        refreshData();

        // Color de la lista de catalogos.
        m_vgRoot.setBackgroundColor(getThemeListCatalogsBackgroundColor());

        COInteractiveViewerApplication.getInstance().getCoiTracker().getTrackerManager().trackScreen("SUBSCRIPTIONS");
    }

    @Override
    public void onPause() {
        super.onPause();

        COInteractiveViewerApplication.getInstance().setCurrentActivity(null);
    }

    /**
     * Only the first call creates the adapter and registers this activity as its listener. Later
     * calls reuse it and just repopulate and redraw.
     */
    private void refreshData() {
        // Actualización del listado de suscripciones.
        SubscriptionsAdapter adapter = (SubscriptionsAdapter) m_ListView.getAdapter();
        if (adapter == null) {
            adapter = new SubscriptionsAdapter(this, m_Library);
            m_ListView.setAdapter(adapter);
            adapter.setListener(this);
        }
        adapter.populateAdapter();
        adapter.notifyDataSetChanged();

    }

    @Override
    public Library getCurrentLibrary() {
        return m_Library;
    }

    /**
     * Callers launch the list with this request code. A buy tap answers with the custom
     * RESULT_CODE_BUY_SUBSCRIPTION instead of RESULT_OK, and the id travels under
     * RESULT_EXTRA_SUBSCRIPTION_ID.
     */
    public static final int REQUEST_CODE_OPEN_SUBSCRIPTIONS_LIST    = 3021;    //Petición de lanzamiento del listado de suscripciones.
    public static final int RESULT_CODE_BUY_SUBSCRIPTION            = 3022;    //Comprar suscripción
    public static final String RESULT_EXTRA_SUBSCRIPTION_ID         = "RESULT_EXTRA_SUBSCRIPTION_ID";

    @Override
    public void onSubscriptionMenuClickListener(LibrarySubscription item) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_EXTRA_SUBSCRIPTION_ID, item.getSubscriptionId());
        // The result is set before finish so that it reaches the caller when the activity closes.
        setResult(RESULT_CODE_BUY_SUBSCRIPTION, returnIntent);
        finish();
    }

    @Override
    public void onSubscriptionUsageTermsClickListener(LibrarySubscription item) {
        launchSubscriptionUrl(item.getUsageTermsUrl());
    }

    @Override
    public void onSubscriptionPrivacyPolicyClickListener(LibrarySubscription item) {
        launchSubscriptionUrl(item.getPrivacyPolicyUrl());
    }

    /**
     * From the adapter this is reached only for a visible link, whose url is non-null, because
     * INVISIBLE and GONE views receive no clicks. The flag extras go with the url to
     * BrowserActivity.
     */
    private void launchSubscriptionUrl(String url) {
        Intent i = new Intent(this, BrowserActivity.class);

        i.putExtra("EXTRA_URL", url);
        i.putExtra("EXTRA_ENABLE_BACK_BUTTON", false);
        i.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", true);
        i.putExtra("EXTRA_SHARE_TEXT", false);
        i.putExtra("EXTRA_SHARE_SCREENSHOT", false);
        startActivity(i);
    }
}
