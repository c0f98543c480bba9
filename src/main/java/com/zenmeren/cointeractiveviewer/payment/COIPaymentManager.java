/*
 * Forwards a subscription purchase to the billing call and returns its boolean outcome.
 */
package com.zenmeren.cointeractiveviewer.payment;

import android.content.Context;

import com.zenmeren.billingstandin.BillingStandIn;
import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * Buys and checks a library's subscriptions through the store's billing service.
 */
public class COIPaymentManager {

    private Context m_Context;

    public COIPaymentManager(Context context, Library library) {
        m_Context = context;
    }

    /**
     * True only when the billing service reports the subscription as bought.
     */
    public boolean purchaseSubscription(String subscriptionId) {
        // The context is used only for its package name, which is passed along with the
        // subscription id.
        return BillingStandIn.purchase(m_Context.getPackageName(), subscriptionId);
    }
}
