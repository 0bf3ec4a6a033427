/*
 * Walks the sign-in flows of the login dialog on the main screen and of LoginActivity: phone
 * number with a one-time code, email with password, and switching between them. Phone tests type
 * the number with a leading zero and wait for the code field. They then read the code the test
 * server recorded for the number without that zero, and expect the splash or main screen to start
 * with an access token granted. Time-dependent parts, such as the resend link, are reached by
 * advancing the main looper clock.
 */
package com.brivalix;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.LoginActivity;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    /**
     * A mobile number without its leading zero: the fields receive "0" + SARA, while server codes
     * are looked up by SARA itself.
     */
    private static final String SARA = "9121234567";

    private static void countdownEnds() {
        // Advances the main looper 61 seconds so posted timers, such as the resend countdown, have
        // run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void dialogLogsInByPhoneAfterChangingNumberAndResendingCode() {
        MainActivity main = start(MainActivity.class, null).get();
        // A guest on the main screen sees the privacy notice first, then an acknowledgement, and
        // only then the login dialog.
        dialogWith(R.id.tvPrivacyPolicy).findViewById(R.id.tvPrivacyPolicy).performClick();
        dialogWith(R.id.btnIUnderstand).findViewById(R.id.btnIUnderstand).performClick();
        Dialog dialog = dialogWith(R.id.loginBtnDG);
        ((EditText) dialog.findViewById(R.id.emailDG)).setText("0" + SARA);
        dialog.findViewById(R.id.loginBtnDG).performClick();
        EditText code = dialog.findViewById(R.id.passwordDG);
        TextView resend = dialog.findViewById(R.id.resendCodeDG);
        waitUntil(() -> code.getVisibility() == View.VISIBLE);
        // Changing the number hides the code field and brings back the number field.
        dialog.findViewById(R.id.changePhoneNumberDG).performClick();
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.emailDG).getVisibility());
        dialog.findViewById(R.id.loginBtnDG).performClick();
        waitUntil(() -> code.getVisibility() == View.VISIBLE);
        assertNotNull(server.lastCode(SARA));
        countdownEnds();
        // Once the countdown has run out, the resend link must be visible.
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // The link hides again once a new code has been requested.
        waitUntil(() -> resend.getVisibility() == View.GONE);
        // Only the code is typed, with no button press; filling the field is expected to complete
        // the login.
        code.setText(server.lastCode(SARA));
        waitStarted(main, SplashActivity.class);
        assertTrue(RegistrationUtils.INSTANCE.accessTokenGranted());
        assertEquals("Sara", main.userRepository.getUser().getFirstName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void freshDialogAfterEmailLoginAsksForPhoneAgain() {
        start(MainActivity.class, null).get();
        Dialog dialog = dialogWith(R.id.loginBtnDG);
        ((EditText) dialog.findViewById(R.id.emailDG)).setText("0" + SARA);
        dialog.findViewById(R.id.loginBtnDG).performClick();
        waitUntil(() -> dialog.findViewById(R.id.passwordDG).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.emailBtnDG).performClick();
        dialogWith(R.id.mobileLoginBtnSF).findViewById(R.id.mobileLoginBtnSF).performClick();
        Dialog fresh = dialogWith(R.id.loginBtnDG);
        // The fresh dialog has not requested a code, so even after the countdown time the resend
        // link stays hidden.
        countdownEnds();
        assertEquals(View.GONE, fresh.findViewById(R.id.resendCodeDG).getVisibility());
        ((EditText) fresh.findViewById(R.id.emailDG)).setText("0" + SARA);
        fresh.findViewById(R.id.loginBtnDG).performClick();
        waitUntil(() -> fresh.findViewById(R.id.passwordDG).getVisibility() == View.VISIBLE);
    }

    @Test
    public void dialogSendsLandlineToEmailLoginWhichRefusesWrongPassword() {
        MainActivity main = start(MainActivity.class, null).get();
        Dialog dialog = dialogWith(R.id.loginBtnDG);
        EditText number = dialog.findViewById(R.id.emailDG);
        View button = dialog.findViewById(R.id.loginBtnDG);
        number.setText("91212345");
        button.performClick();
        // Eight digits are too few, so the field gets an error.
        assertNotNull(number.getError());
        // An eleven-digit number starting 02 rather than 09 is expected to move the user to the
        // email dialog.
        number.setText("02112345678");
        button.performClick();
        Dialog email = dialogWith(R.id.loginBtnSF);
        ((EditText) email.findViewById(R.id.emailSF)).setText("sara@example.com");
        EditText password = email.findViewById(R.id.passwordSF);
        password.setText("wrong-one");
        email.findViewById(R.id.loginBtnSF).performClick();
        // The toast is matched by its literal text rather than by a string resource.
        waitUntil(() -> ShadowToast.showedToast("کلمه عبور نادرست است"));
        assertFalse(RegistrationUtils.INSTANCE.accessTokenGranted());
        password.setText("secret123");
        email.findViewById(R.id.loginBtnSF).performClick();
        waitStarted(main, SplashActivity.class);
        assertTrue(RegistrationUtils.INSTANCE.accessTokenGranted());
        waitUntil(() -> "sara@example.com".equals(main.userRepository.getUser().getEmail()));
    }

    @Test
    public void loginActivityRefusesWrongCodeThenLogsInByPhone() {
        LoginActivity login = start(LoginActivity.class, null).get();
        EditText code = login.findViewById(R.id.passwordTV);
        View button = login.findViewById(R.id.loginBtn);
        ((EditText) login.findViewById(R.id.emailTV)).setText("0" + SARA);
        button.performClick();
        waitUntil(() -> code.getVisibility() == View.VISIBLE);
        // Picks a code that must differ from the real one: if the server sent 00000, 11111 is
        // typed; otherwise 00000 is typed.
        code.setText(server.lastCode(SARA).equals("00000") ? "11111" : "00000");
        button.performClick();
        waitUntil(() -> ShadowToast.showedToast(login.getString(R.string.invalid_credentials)));
        assertFalse(RegistrationUtils.INSTANCE.accessTokenGranted());
        countdownEnds();
        TextView resend = login.findViewById(R.id.resendCode);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        waitUntil(() -> resend.getVisibility() == View.GONE);
        code.setText(server.lastCode(SARA));
        button.performClick();
        waitStarted(login, MainActivity.class);
        assertTrue(RegistrationUtils.INSTANCE.accessTokenGranted());
        assertEquals("Sara", login.userRepository.getUser().getFirstName());
    }

    @Test
    public void loginActivityByEmailAsksUnconfirmedUserForPhone() {
        LoginActivity login = start(LoginActivity.class, null).get();
        EditText field = login.findViewById(R.id.emailTV), password = login.findViewById(R.id.passwordTV);
        View button = login.findViewById(R.id.loginBtn);
        field.setText("reza@example.com");
        button.performClick();
        // Entering an email makes the second field appear for a password.
        assertEquals(View.VISIBLE, password.getVisibility());
        password.setText("secret456");
        button.performClick();
        TextView title = login.findViewById(R.id.loginTitle);
        // After the password is accepted, this unconfirmed user is asked for a phone number: the
        // title changes and the password field is hidden.
        waitUntil(() -> login.getString(R.string.mobile_input_vavbook).contentEquals(title.getText()));
        assertEquals(View.GONE, password.getVisibility());
        field.setText("09131112222");
        button.performClick();
        waitUntil(() -> password.getVisibility() == View.VISIBLE);
        // The activity stays open because the phone number is not yet confirmed.
        assertFalse(login.isFinishing());
        // Server codes are keyed without the leading zero, so 09131112222 is looked up as
        // 9131112222.
        password.setText(server.lastCode("9131112222"));
        button.performClick();
        waitStarted(login, MainActivity.class);
        assertTrue(RegistrationUtils.INSTANCE.userIsConfirmed());
        assertEquals("reza@example.com", login.userRepository.getUser().getEmail());
    }
}
