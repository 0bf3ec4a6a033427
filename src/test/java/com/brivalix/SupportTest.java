/*
 * Opens the support screen from the main screen and checks its version label and the intent each
 * contact button starts.
 */
package com.brivalix;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SupportActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportTest extends AppTest {

    @Test
    public void linksOpenTelegramWhatsAppAndMailAndVersionIsShown() throws PackageManager.NameNotFoundException {
        loginAs("sara@example.com", "secret123");
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(R.id.supportTV).performClick();
        SupportActivity support = next(main, SupportActivity.class).get();
        String version = support.getPackageManager().getPackageInfo("com.brivalix", 0).versionName;
        // The label must end with a space followed by the installed versionName.
        assertTrue(((TextView) support.findViewById(R.id.tvVersionNumber)).getText().toString().endsWith(" " + version));

        support.findViewById(R.id.telegramBtn).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the click
        // just made.
        Intent telegram = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("https://telegram.me/example_support", telegram.getDataString());

        support.findViewById(R.id.emailBtn).performClick();
        Intent mail = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@support.example", mail.getDataString());

        support.findViewById(R.id.whatsappBtn).performClick();
        // With no WhatsApp package installed, the button starts nothing.
        assertNull(shadowOf(support).getNextStartedActivity());
        ShadowPackageManager pm = shadowOf(support.getPackageManager());
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // Adding an activity with a MAIN/LAUNCHER filter makes the package resolvable as a
        // launchable app. The second click then starts exactly that component.
        pm.addActivityIfNotPresent(whatsapp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(whatsapp, launcher);
        support.findViewById(R.id.whatsappBtn).performClick();
        assertEquals(whatsapp, shadowOf(support).getNextStartedActivity().getComponent());
    }
}
