package com.brivalix.hawk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Key-value cache over a Storage, usable between init(context).build() and destroy().
 * The Storage keeps text, so each value is kept as its type, '@', then its JSON:
 * "java.lang.Integer@5", "com.brivalix.entity.Bookmark@{...}"; a List keeps its element type
 * after a '/': "java.util.List/a.B@[...]". get gives back a value of the type that was put.
 */
public final class Hawk {

    private static final Gson gson = new Gson();

    private static Storage storage;

    private Hawk() {
    }

    public static HawkBuilder init(Context context) {
        return new HawkBuilder(context);
    }

    static void build(Storage built) {
        storage = built;
    }

    public static boolean isBuilt() {
        return storage != null;
    }

    /**
     * A null value removes the key, so get gives null for it.
     */
    public static <T> boolean put(String key, T value) {
        if (value == null) {
            return storage.delete(key);
        }
        Class<?> type = value.getClass();
        String name = type.getName();
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            type = List.class;
            name = type.getName();
            if (!list.isEmpty()) {
                name += "/" + list.get(0).getClass().getName();
            }
        }
        return storage.put(key, name + "@" + gson.toJson(value, type));
    }

    public static <T> T get(String key) {
        String text = storage.get(key);
        if (text == null) {
            return null;
        }
        int at = text.indexOf('@');
        String[] types = text.substring(0, at).split("/");
        try {
            Type type = Class.forName(types[0]);
            if (types.length > 1) {
                type = TypeToken.getParameterized(type, Class.forName(types[1])).getType();
            }
            return gson.fromJson(text.substring(at + 1), type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean delete(String key) {
        return storage.delete(key);
    }

    public static boolean deleteAll() {
        return storage.deleteAll();
    }

    public static void destroy() {
        storage = null;
    }
}
