package com.zenmeren.cointeractiveviewer.menu.listeners;

import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;

/**
 * Callbacks from the subscription menu. Each receives the subscription the user picked.
 */
public interface ISubscriptionClickListener {

    void onSubscriptionMenuClickListener(LibrarySubscription selectedSignType);

    void onSubscriptionPrivacyPolicyClickListener(LibrarySubscription selectedSignType);

    void onSubscriptionUsageTermsClickListener(LibrarySubscription selectedSignType);
}
