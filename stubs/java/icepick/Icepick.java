// Stand-in for Icepick (icepick): no-ops, since no field in the app carries @State.
package icepick;

import android.os.Bundle;

public class Icepick {

    public static void restoreInstanceState(Object target, Bundle state) {
    }

    public static void saveInstanceState(Object target, Bundle state) {
    }
}
