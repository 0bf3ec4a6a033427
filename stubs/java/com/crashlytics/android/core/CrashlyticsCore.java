// Stand-in for Crashlytics' CrashlyticsCore (com.crashlytics.android.core): only lets the app's set-up call run.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
