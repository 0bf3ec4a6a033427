// Stand-in for the billing SDK's MarketIntentFactorySDK: keeps the force-SDK flag only.
package com.android.billingclient.util;

public class MarketIntentFactorySDK {

    private static boolean forceToUseSDK;

    public static void setForceToUseSDK(boolean force) {
        forceToUseSDK = force;
    }
}
