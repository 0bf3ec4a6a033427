/*
 * Starts the app through the splash screen as a logged-in user and checks how the server's version
 * answer decides whether buying is offered. In both tests the splash goes on to MainActivity.
 */
package com.brivalix;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void splashChecksVersionLoadsUserAndOpensHome() {
        loginAs("sara@example.com", "secret123");
        // Uses the package's launch intent, so the splash is started the way a launcher would
        // start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brivalix");
        SplashActivity splash = start(SplashActivity.class, launch).get();
        MainActivity main = next(splash, MainActivity.class).get();
        // The first seeded user's credit on the server is 500000.
        waitUntil(() -> main.userRepository.getUserCredit() == 500000L);
        assertTrue(RegistrationUtils.INSTANCE.buyAccessGranted());
        assertEquals(View.VISIBLE, main.findViewById(R.id.chargeTV).getVisibility());
    }

    @Test
    public void refusedVersionHidesBuying() {
        loginAs("sara@example.com", "secret123");
        // check_version accepts only versions that compare at or above this minimum, so 99.0
        // refuses the app. The finally block restores 1.0 even when a step fails, so the raised
        // value does not stay on the server.
        server.minVersion = "99.0";
        MainActivity main;
        try {
            SplashActivity splash = start(SplashActivity.class, null).get();
            main = next(splash, MainActivity.class).get();
            waitUntil(() -> !RegistrationUtils.INSTANCE.buyAccessGranted());
        } finally {
            server.minVersion = "1.0";
        }
        assertFalse(RegistrationUtils.INSTANCE.buyAccessGranted());
        assertEquals(View.GONE, main.findViewById(R.id.chargeTV).getVisibility());
        BookActivity book = start(BookActivity.class, new Intent().putExtra("BOOK_ID", 2)).get();
        // Waits until book 2's title is shown, so the button checks run after the book has loaded.
        waitUntil(() -> book.findViewById(R.id.titleTV) != null
                && "Rivers of Memory".equals(((TextView) book.findViewById(R.id.titleTV)).getText().toString()));
        // With buying refused, neither the buy button nor the gift button is shown.
        assertEquals(View.GONE, book.findViewById(R.id.buyBtn).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.giftBtn).getVisibility());
    }
}
