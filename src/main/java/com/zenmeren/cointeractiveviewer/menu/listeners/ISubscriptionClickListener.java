/*
 * Callback for the three actions offered for a library subscription: opening its menu entry, its
 * privacy policy, or its usage terms.
 */
package com.zenmeren.cointeractiveviewer.menu.listeners;

import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;

public interface ISubscriptionClickListener {

    void onSubscriptionMenuClickListener(LibrarySubscription subscription);

    void onSubscriptionPrivacyPolicyClickListener(LibrarySubscription subscription);

    void onSubscriptionUsageTermsClickListener(LibrarySubscription subscription);
}
