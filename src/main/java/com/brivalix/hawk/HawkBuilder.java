package com.brivalix.hawk;

import android.content.Context;

/**
 * Made by Hawk.init; build() opens the storage Hawk works on.
 */
public final class HawkBuilder {

    private final Context context;

    HawkBuilder(Context context) {
        this.context = context;
    }

    public void build() {
        Hawk.build(new SharedPreferencesStorage(context, "Hawk"));
    }
}
