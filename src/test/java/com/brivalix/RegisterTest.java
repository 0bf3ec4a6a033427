/*
 * Walks both sign-up paths against the in-memory server. One is the cellphone form, whose SMS code
 * the test reads back from the server; the other is the email form, reached through a chain of
 * dialogs on the main screen. Success is judged by the activity that opens next, the granted
 * access token and the saved user fields.
 */
package com.brivalix;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.RegisterActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class RegisterTest extends AppTest {

    /**
     * Fills the form and taps register. The phone number goes into the field with id emailET.
     */
    private static void fill(RegisterActivity register, String first, String last, String phone) {
        ((EditText) register.findViewById(R.id.firstNameET)).setText(first);
        ((EditText) register.findViewById(R.id.lastNameET)).setText(last);
        ((EditText) register.findViewById(R.id.emailET)).setText(phone);
        register.findViewById(R.id.registerBtn).performClick();
    }

    @Test
    public void registersByPhone() {
        RegisterActivity register = start(RegisterActivity.class, null).get();
        // The number is typed with a leading 0, but the server takes ten digits and files the code
        // under 9131234567, which is the key lastCode reads.
        fill(register, "Neda", "Moradi", "09131234567");
        EditText code = register.findViewById(R.id.passwordET);
        waitUntil(() -> code.getVisibility() == View.VISIBLE);
        code.setText(server.lastCode("9131234567"));
        // Once the code field is showing, the same button sends the code.
        register.findViewById(R.id.registerBtn).performClick();
        waitStarted(register, MainActivity.class);
        assertTrue(RegistrationUtils.INSTANCE.accessTokenGranted());
        assertEquals("Moradi", register.userRepository.getUser().getLastName());
    }

    @Test
    public void registerChecksFieldsAndRefusesTakenNumber() {
        RegisterActivity register = start(RegisterActivity.class, null).get();
        EditText first = register.findViewById(R.id.firstNameET), last = register.findViewById(R.id.lastNameET),
                phone = register.findViewById(R.id.emailET);
        // Each of the three entries is rejected with a field error.
        fill(register, "Al", "", "091312345");
        assertNotNull(first.getError());
        assertNotNull(last.getError());
        assertNotNull(phone.getError());
        // The errors are cleared by hand so the next asserts see only what the second submit sets.
        // The last-name error is left in place and not checked again.
        first.setError(null);
        phone.setError(null);
        // Nine digits without the leading 0 still fail the phone check, while the corrected names
        // pass.
        fill(register, "Neda", "Moradi", "913123456");
        assertNull(first.getError());
        assertNotNull(phone.getError());
        // This is a seeded user's number, 9121234567, so the server refuses it as taken and the
        // code field stays hidden.
        fill(register, "Neda", "Moradi", "09121234567");
        waitUntil(() -> ShadowToast.showedToast("شماره شما اشتباه است و یا قبلا در سییستم ثبت شده است."));
        assertEquals(View.GONE, register.findViewById(R.id.passwordET).getVisibility());
    }

    @Test
    public void dialogRegistersByEmail() {
        MainActivity main = start(MainActivity.class, null).get();
        // Email sign-up sits three dialogs deep: choose email, switch to the register form, then
        // fill that form in.
        dialogWith(R.id.emailBtnDG).findViewById(R.id.emailBtnDG).performClick();
        dialogWith(R.id.go_login_SF).findViewById(R.id.go_login_SF).performClick();
        Dialog dialog = dialogWith(R.id.loginBtnSD);
        EditText email = dialog.findViewById(R.id.emailSD);
        // Submitting with an empty email leaves an error on the email field.
        dialog.findViewById(R.id.loginBtnSD).performClick();
        assertNotNull(email.getError());
        email.setText("neda@example.com");
        ((EditText) dialog.findViewById(R.id.passwordSD)).setText("secret789");
        ((EditText) dialog.findViewById(R.id.firstNameSD)).setText("Neda");
        ((EditText) dialog.findViewById(R.id.lastNameSD)).setText("Moradi");
        // The server needs a well-formed email and a password of at least six characters, and both
        // hold here.
        dialog.findViewById(R.id.loginBtnSD).performClick();
        waitStarted(main, SplashActivity.class);
        assertTrue(RegistrationUtils.INSTANCE.accessTokenGranted());
        waitUntil(() -> "neda@example.com".equals(main.userRepository.getUser().getEmail()));
    }
}
