package com.brivalix.db;

import android.net.Uri;

/**
 * Base content Uri of the app's tables; Constants appends a table name to it.
 */
public final class DataProvider {

    public static final Uri ITEM_URI = Uri.parse("content://com.brivalix.provider/items");

    private DataProvider() {
    }
}
