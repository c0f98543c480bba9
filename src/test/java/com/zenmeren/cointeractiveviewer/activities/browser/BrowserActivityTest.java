/*
 * Starts BrowserActivity with a fixed URL and title plus per-case option extras, and checks what
 * each option switches on: the loaded URL, the action bar title, the navigation buttons, and the
 * share items with the intents they send. Every case goes through start, so only the option extras
 * vary between cases.
 */
package com.zenmeren.cointeractiveviewer.activities.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class BrowserActivityTest extends TestSupport {

    private BrowserActivity start(Intent i) {
        // putExtra returns the caller's intent, so the URL and title are added to it before setup
        // runs onCreate.
        return Robolectric.buildActivity(BrowserActivity.class, i.putExtra("EXTRA_URL", "http://h/a").putExtra("EXTRA_TITLE", "Tt")).setup().get();
    }

    @Test
    public void showsUrlTitleAndShareItemsAsAsked() {
        BrowserActivity a = start(new Intent().putExtra("EXTRA_SHOW_TITLE", true).putExtra("EXTRA_SHARE_TEXT", "hi")
                .putExtra("EXTRA_SHARE_SCREENSHOT", true).putExtra("EXTRA_SHOW_NAVIGATION_BAR", true).putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", true));
        assertEquals("http://h/a", shadowOf((WebView) a.findViewById(R.id.browser_webview)).getLastLoadedUrl());
        assertEquals("Tt", a.getSupportActionBar().getTitle().toString());
        // Home is visible with EXTRA_ENABLE_HOMEPAGE_BUTTON set, while back stays hidden on this
        // freshly loaded page.
        assertEquals(View.VISIBLE, a.findViewById(R.id.browser_home).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.browser_back).getVisibility());
        // A RoboMenu is filled directly by onCreateOptionsMenu, so items can be selected without
        // an inflated action bar menu.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(R.id.browser_action_share_text));
        assertEquals("hi", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        a.onOptionsItemSelected(menu.findItem(R.id.browser_action_share_screenshot));
        // The screenshot is shared as a content URI under the app's file provider authority and
        // its cache/screenshots path, which is why TestSupport clears FileProvider's cache between
        // tests.
        assertTrue(shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.cointeractive.demos.fileprovider/cache/screenshots/screenshot-"));

        // as SubscriptionsListActivity sends it
        a = start(new Intent().putExtra("EXTRA_SHARE_TEXT", false));
        // Without EXTRA_SHOW_TITLE the title is empty even though start still passes "Tt".
        assertEquals("", a.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.browser_navigation_bar).getVisibility());
        menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // EXTRA_SHARE_TEXT given as a boolean false rather than a string hides the text item, and
        // without EXTRA_SHARE_SCREENSHOT the screenshot item is hidden too.
        assertFalse(menu.findItem(R.id.browser_action_share_text).isVisible());
        assertFalse(menu.findItem(R.id.browser_action_share_screenshot).isVisible());
    }
}
