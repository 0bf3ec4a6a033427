// Stand-in for the billing SDK's MarketIntentFactorySDK: no market is opened here, so the flag changes nothing.
package com.android.billingclient.util;

public class MarketIntentFactorySDK {

    public static void setForceToUseSDK(boolean force) {
    }
}
