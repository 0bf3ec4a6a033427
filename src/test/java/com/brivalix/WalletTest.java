/*
 * Tests the wallet: charging credit through the bank page and redeeming coupons, checked against
 * the in-memory server's orders and each user's credit. Server amounts are ten times what the
 * screens show, so a stored 10 appears as 1 and a server order of 350000 comes from typing 35000.
 */
package com.brivalix;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridLayout;

import com.brivalix.view.activity.ChargeActivity;
import com.brivalix.view.activity.CouponActivity;
import com.brivalix.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static com.brivalix.PurchaseTest.text;
import static com.brivalix.PurchaseTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTest {

    /** The bank link the screen opened: the server's order, for the amount the server was asked. */
    private static Intent bank(Activity from, int orderId, long amount) {
        // Waits for the click to start an activity and takes its intent. It then checks that the
        // intent is the bank URL for orderId and that the server's last order holds amount.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent bank = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertEquals(server.baseUrl() + "bank/?order_id=" + orderId, bank.getDataString());
        assertEquals(amount, server.lastOrder().amount);
        return bank;
    }

    @Test
    public void presetAndTypedAmountOpenBankAndReturnShowsServerCredit() {
        MainActivity main = enterAs("sara@example.com", "secret123");
        // Local credit is set to 10 so the screen shows 1. The later return from the bank has to
        // replace it with the server's figure.
        main.userRepository.updateCredit(10L);
        main.findViewById(R.id.chargeTV).performClick();
        ChargeActivity charge = next(main, ChargeActivity.class).get();
        assertEquals("1 تومان", text(charge, R.id.creditValue));

        ((GridLayout) charge.findViewById(R.id.buttonsGrid)).getChildAt(0).performClick();
        bank(charge, 1, 200000L);
        EditText typed = charge.findViewById(R.id.userEnteredChargeValue);
        // Zero is refused on the field without creating an order, so the typed amount below
        // becomes order 2.
        typed.setText("0");
        charge.findViewById(R.id.chargeCreditBtn).performClick();
        assertNotNull(typed.getError());
        typed.setText("35000");
        charge.findViewById(R.id.chargeCreditBtn).performClick();
        Intent bank = bank(charge, 2, 350000L);

        // Neither order was paid, so after the return the screen shows the server's unchanged
        // 500000 as 50000.
        shadowOf(charge).receiveResult(bank, Activity.RESULT_OK, null);
        waitUntil(() -> text(charge, R.id.creditValue).equals("50000 تومان"));
    }

    /**
     * Types the code, submits it, and returns the same activity so calls can be chained.
     */
    private static CouponActivity redeem(CouponActivity coupon, String code) {
        ((EditText) coupon.findViewById(R.id.couponText)).setText(code);
        coupon.findViewById(R.id.submitBtn).performClick();
        return coupon;
    }

    @Test
    public void couponRaisesCreditOnce() {
        MainActivity main = enterAs("sara@example.com", "secret123");
        main.findViewById(R.id.couponTV).performClick();
        // The server uppercases the code to WELCOME, worth 200000: 500000 + 200000 = 700000,
        // announced as 70000.
        CouponActivity coupon = redeem(next(main, CouponActivity.class).get(), "welcome");
        waitForToast(main.getString(R.string.update_credit_message, 70000));
        assertEquals(700000L, main.userRepository.getUserCredit());
        assertTrue(coupon.isFinishing());
    }

    @Test
    public void usedAndUnknownCouponsRefused() {
        MainActivity main = enterAs("sara@example.com", "secret123");
        redeem(start(CouponActivity.class, null).get(), "SPRING");
        // SPRING adds 100000 to 500000.
        waitUntil(() -> main.userRepository.getUserCredit() == 600000L);

        // The server records used coupons per code and user, so a second SPRING from the same user
        // gets 409. After the latest dialog closes, the credit is unchanged and the only toast so
        // far is the first redeem's.
        CouponActivity again = redeem(start(CouponActivity.class, null).get(), "SPRING");
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(600000L, main.userRepository.getUserCredit());
        assertEquals(1, ShadowToast.shownToastCount());
        // An unknown code gets the invalid-coupon toast, and the screen stays open for another
        // try.
        redeem(again, "NOSUCHCODE");
        waitForToast(main.getString(R.string.invalid_coupon));
        assertFalse(again.isFinishing());
    }
}
