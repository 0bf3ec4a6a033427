// Stand-in for MagicToast (com.mikelau.magictoast): shows the message as a plain Toast.
package com.mikelau.magictoast;

import android.content.Context;
import android.widget.Toast;

public class MagicToast {

    public static void showInfo(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(Context context, String message, int duration) {
        show(context, message, duration);
    }

    public static void showError(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showError(Context context, String message, int duration) {
        show(context, message, duration);
    }

    private static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
