package com.brivalix;

import android.content.Intent;

import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void splashChecksVersionLoadsUserAndOpensHome() {
        loginAs("sara@example.com", "secret123");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brivalix");
        SplashActivity splash = start(SplashActivity.class, launch).get();
        MainActivity main = next(splash, MainActivity.class).get();
        waitUntil(() -> main.userRepository.getUserCredit() == 500000L);
        assertTrue(RegistrationUtils.INSTANCE.buyAccessGranted());
    }

    @Test
    public void refusedVersionHidesBuying() {
        server.minVersion = "99.0";
        try {
            SplashActivity splash = start(SplashActivity.class, null).get();
            next(splash, MainActivity.class);
            waitUntil(() -> !RegistrationUtils.INSTANCE.buyAccessGranted());
        } finally {
            server.minVersion = "1.0";
        }
        assertFalse(RegistrationUtils.INSTANCE.buyAccessGranted());
    }
}
