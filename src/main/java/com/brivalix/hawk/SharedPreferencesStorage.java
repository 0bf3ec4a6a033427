/*
 * Persists key-value pairs in a private SharedPreferences file. Every value is stored as its
 * String form, and each edit is committed synchronously, with the boolean reporting whether the
 * write succeeded.
 */
package com.brivalix.hawk;

import android.content.Context;
import android.content.SharedPreferences;

final class SharedPreferencesStorage implements Storage {

    private final SharedPreferences preferences;

    SharedPreferencesStorage(Context context, String preferencesKey) {
        preferences = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
    }

    @Override
    public <T> boolean put(String key, T value) {
        HawkUtils.checkNull("key", key);

        // String.valueOf turns a null value into the text "null". Commit blocks until the write
        // finishes.
        return getEditor().putString(key, String.valueOf(value)).commit();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // Yields the String that put stored, or null when the key is absent; the cast to T is
        // unchecked.
        return (T) preferences.getString(key, null);
    }

    @Override public boolean delete(String key) {
        return getEditor().remove(key).commit();
    }

    @Override public boolean deleteAll() {
        return getEditor().clear().commit();
    }

    private SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }
}
