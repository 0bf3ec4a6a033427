package com.brivalix;

import android.widget.EditText;

import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.PasswordResetActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import retrofit2.HttpException;

import static org.junit.Assert.*;

public class AccountTest extends AppTest {

    @Test
    public void passwordResetAnswersKnownAddressAndRefusesUnknown() {
        MainActivity main = start(MainActivity.class, null).get();
        dialogWith(R.id.emailBtnDG).findViewById(R.id.emailBtnDG).performClick();
        dialogWith(R.id.navigateToPasswordResetSF).findViewById(R.id.navigateToPasswordResetSF).performClick();
        PasswordResetActivity reset = next(main, PasswordResetActivity.class).get();
        EditText email = reset.findViewById(R.id.emailET);
        reset.findViewById(R.id.sendPasswordResetEmail).performClick();
        assertNotNull(email.getError());
        email.setText("nobody@example.com");
        reset.findViewById(R.id.sendPasswordResetEmail).performClick();
        waitUntil(() -> ShadowToast.showedToast(reset.getString(R.string.password_reset_failed)));
        assertFalse(reset.isFinishing());
        email.setText("sara@example.com");
        reset.findViewById(R.id.sendPasswordResetEmail).performClick();
        waitUntil(reset::isFinishing);
        assertEquals(reset.getString(R.string.password_reset_successed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestSucceeds() {
        loginAs("sara@example.com", "secret123");
        String access = RegistrationUtils.INSTANCE.getAccessToken(), refresh = RegistrationUtils.INSTANCE.getRefreshToken();
        server.expireTokens();
        SplashActivity splash = start(SplashActivity.class, null).get();
        next(splash, MainActivity.class);
        assertEquals(500000L, splash.userRepository.getUserCredit());
        assertNotEquals(access, RegistrationUtils.INSTANCE.getAccessToken());
        assertNotEquals(refresh, RegistrationUtils.INSTANCE.getRefreshToken());
    }

    @Test
    public void refusedRefreshGivesUpWithThe401() {
        loginAs("sara@example.com", "secret123");
        server.reset();
        MainActivity main = start(MainActivity.class, null).get();
        try {
            main.baseRestApi.getCurrentUser().blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
    }
}
