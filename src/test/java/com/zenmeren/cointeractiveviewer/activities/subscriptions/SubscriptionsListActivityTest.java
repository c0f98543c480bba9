/*
 * Checks how the subscriptions list renders rows and answers taps, using a local library file
 * whose three subscriptions carry less and less detail. Year has a price and both URLs, Month has
 * only a usage-terms URL, and Week has neither. populateItems makes the ListView build its rows so
 * each row's views can be looked up by position. The test then taps a link and a row, and checks
 * the launched intent and the activity result.
 */
package com.zenmeren.cointeractiveviewer.activities.subscriptions;

import static com.zenmeren.cointeractiveviewer.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtilsTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubscriptionsListActivityTest extends TestSupport {

    @Test
    public void listsSubscriptionsAndReturnsTheChosenOne() throws Exception {
        // writeLibrary gets the id, an empty second argument and the subscription elements; the
        // returned path becomes a local library load info under id s.
        LibraryLoadInfo info = LibraryLoadInfo.localLibraryWithPath(LibraryOpenUtilsTest.writeLibrary("s", "",
                "<subscription id='s1' name='Year' price='9 €' description='D' usageTermsUrl='http://h/t' privacyPolicyUrl='http://h/p'/>"
                + "<subscription id='s2' name='Month' usageTermsUrl='http://h/t'/><subscription id='s3' name='Week'/>"), "s");
        SubscriptionsListActivity a = Robolectric.buildActivity(SubscriptionsListActivity.class,
                new Intent().putExtra("EXTRA_LIBRARY_LOAD_INFO", info)).setup().get();
        ListView list = (ListView) a.findViewById(subscriptions_listview);
        shadowOf(list).populateItems();
        View year = list.getChildAt(0), month = list.getChildAt(1), week = list.getChildAt(2);
        assertEquals("Year", ((TextView) year.findViewById(menu_item_suscription_title)).getText().toString());
        assertEquals("9 €", ((TextView) year.findViewById(menu_item_suscription_price)).getText().toString());
        // A missing privacy-policy URL hides its link with INVISIBLE, which keeps its space, while
        // a missing usage-terms URL uses GONE, as the Week row shows.
        assertEquals(View.VISIBLE, year.findViewById(menu_item_privacy_policy_url).getVisibility());
        assertEquals(View.INVISIBLE, month.findViewById(menu_item_privacy_policy_url).getVisibility());
        assertEquals(View.VISIBLE, month.findViewById(menu_item_usage_terms_url).getVisibility());
        assertEquals(View.GONE, week.findViewById(menu_item_usage_terms_url).getVisibility());

        year.findViewById(menu_item_privacy_policy_url).performClick();
        // Tapping a link opens another activity with the URL in EXTRA_URL instead of choosing the
        // subscription.
        assertEquals("http://h/p", shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_URL"));
        month.findViewById(menu_item_suscription_price).performClick();
        // Tapping elsewhere on a row, here the price, returns result code 3022 with that row's id
        // and finishes the list.
        assertEquals(3022, shadowOf(a).getResultCode());
        assertEquals("s2", shadowOf(a).getResultIntent().getStringExtra("RESULT_EXTRA_SUBSCRIPTION_ID"));
        assertTrue(a.isFinishing());
    }
}
