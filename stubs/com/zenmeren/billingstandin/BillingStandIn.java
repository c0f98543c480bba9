/*
 * Stands in for the store's billing service. It answers "not purchased": no purchase flow runs and
 * nothing is bought. Only a test's own call to setPurchasedForTest records a purchase.
 */
package com.zenmeren.billingstandin;

import java.util.HashSet;
import java.util.Set;

public class BillingStandIn {

    private static final Set<String> s_purchased = new HashSet<String>();

    public static synchronized boolean purchase(String packageName, String productId) {
        return isPurchased(packageName, productId);
    }

    public static synchronized boolean isPurchased(String packageName, String productId) {
        return s_purchased.contains(packageName + "/" + productId);
    }

    public static synchronized void setPurchasedForTest(String packageName, String productId) {
        s_purchased.add(packageName + "/" + productId);
    }
}
