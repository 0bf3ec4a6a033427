/*
 * Checks that the billing SDK's initSdk refuses to start unless the app's metadata declares
 * version 502 and two numeric secrets are passed.
 */
package com.brivalix;

import android.app.Application;
import android.os.Bundle;

import net.melsafen.jhub.CharkhoneSdkApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BillingSdkTest extends AppTest {

    private static final String VERSION = "net.melsafen.jhub.charkhune.sdk.VERSION";

    @Test
    public void initSdkRefusesWithoutVersion502AndTwoNumericSecrets() {
        Application app = RuntimeEnvironment.getApplication();
        String[] words = {"not", "numbers"};
        assertThrows(IllegalArgumentException.class, () -> CharkhoneSdkApp.initSdk(app, words));
        Bundle meta = new Bundle();
        // Gives the app a metadata Bundle that later putInt calls edit in place; the first call
        // above ran with no metadata at all.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        meta.putInt(VERSION, 501);
        assertThrows(IllegalArgumentException.class, () -> CharkhoneSdkApp.initSdk(app, words));

        meta.putInt(VERSION, 502);
        assertThrows(IllegalArgumentException.class, () -> CharkhoneSdkApp.initSdk(app, new String[]{"not"}));
        assertThrows(IllegalArgumentException.class, () -> CharkhoneSdkApp.initSdk(app, null));
        // With version 502 and two entries, only the non-numeric words are left to fail, and no
        // private key may be set afterwards.
        RuntimeException e = assertThrows(RuntimeException.class, () -> CharkhoneSdkApp.initSdk(app, words));
        assertTrue(e.getMessage().startsWith("Could not parse secret keys"));
        assertNull(CharkhoneSdkApp.privateKey);
    }
}
