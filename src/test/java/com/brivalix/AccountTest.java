/*
 * Robolectric tests of account flows, using the server field and helpers of AppTest. They cover a
 * password reset with empty, unknown, offline and known input, requests made with expired tokens,
 * and a refresh the server refuses.
 */
package com.brivalix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.PasswordResetActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.HttpException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void passwordResetAnswersKnownAddressAndRefusesUnknown() {
        MainActivity main = start(MainActivity.class, null).get();
        dialogWith(R.id.emailBtnDG).findViewById(R.id.emailBtnDG).performClick();
        dialogWith(R.id.navigateToPasswordResetSF).findViewById(R.id.navigateToPasswordResetSF).performClick();
        PasswordResetActivity reset = next(main, PasswordResetActivity.class).get();
        EditText email = reset.findViewById(R.id.emailET);
        reset.findViewById(R.id.sendPasswordResetEmail).performClick();
        // An empty address sets an error on the field.
        assertNotNull(email.getError());
        email.setText("nobody@example.com");
        reset.findViewById(R.id.sendPasswordResetEmail).performClick();
        waitUntil(() -> ShadowToast.showedToast(reset.getString(R.string.password_reset_failed)));
        // A refusal leaves the activity open.
        assertFalse(reset.isFinishing());
        ConnectivityManager cm = (ConnectivityManager) reset.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network puts the app offline; the old info is kept so it can be restored
        // below.
        shadowOf(cm).setActiveNetworkInfo(null);
        reset.findViewById(R.id.sendPasswordResetEmail).performClick();
        waitUntil(() -> ShadowToast.showedToast("اینترنت وصل نیست"));
        // The offline path must not leave the latest dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Restored before the success case; otherwise the request would stop again at the offline
        // check.
        shadowOf(cm).setActiveNetworkInfo(online);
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
        // The credit of 500000 can only arrive once the refresh has worked, and both stored tokens
        // must have been replaced.
        assertEquals(500000L, splash.userRepository.getUserCredit());
        assertNotEquals(access, RegistrationUtils.INSTANCE.getAccessToken());
        assertNotEquals(refresh, RegistrationUtils.INSTANCE.getRefreshToken());
        // Five rounds check that a refresh still works after an earlier one, each time the tokens
        // expire again.
        for (int i = 0; i < 5; i++) {
            server.expireTokens();
            assertEquals("sara@example.com", splash.baseRestApi.getCurrentUser().blockingFirst().getEmail());
        }
    }

    @Test
    public void refusedRefreshGivesUpWithThe401() {
        loginAs("sara@example.com", "secret123");
        // After reset, the stored tokens, the refresh token included, are expected to be refused.
        server.reset();
        MainActivity main = start(MainActivity.class, null).get();
        try {
            // This call must end in an HttpException with the original 401 instead of retrying;
            // fail() catches an unexpected success.
            main.baseRestApi.getCurrentUser().blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
    }
}
