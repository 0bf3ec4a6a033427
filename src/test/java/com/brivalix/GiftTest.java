/*
 * Covers gift codes from both sides: activating a code on the activation screen and listing the
 * user's own gifts. Activation types a code and presses the button, then expects either the gifted
 * book to open as owned or a specific refusal toast. The list tests wait for RecyclerView rows and
 * check each row's received mark, share button and share intent, as well as the empty state and
 * the failure state.
 */
package com.brivalix;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalix.view.activity.GiftActivationActivity;
import com.brivalix.view.activity.GiftsActivity;
import com.brivalix.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.brivalix.PurchaseTest.opensOwned;
import static com.brivalix.PurchaseTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GiftTest extends AppTest {

    private static void activate(GiftActivationActivity activation, String code) {
        ((EditText) activation.findViewById(R.id.giftCodeET)).setText(code);
        activation.findViewById(R.id.activate).performClick();
    }

    @Test
    public void activatedGiftCodeOpensBookOwned() {
        MainActivity main = enterAs("reza@example.com", "secret456");
        main.findViewById(R.id.activateGiftTV).performClick();
        GiftActivationActivity activation = next(main, GiftActivationActivity.class).get();
        // The code is typed in lower case; the test expects it to be accepted and book 3 to open
        // as owned.
        activate(activation, "giftb3");
        opensOwned(activation, 3);
    }

    @Test
    public void usedUnknownAndDiscountCodesRefused() {
        enterAs("reza@example.com", "secret456");
        GiftActivationActivity activation = start(GiftActivationActivity.class, null).get();
        // Three refusals in turn, each told apart by its own toast: an already used gift, an
        // unknown code, and a discount code entered as a gift.
        activate(activation, "GIFTB2");
        waitForToast(activation.getString(R.string.gift_exists));
        activate(activation, "NOSUCHCODE");
        waitForToast(activation.getString(R.string.invalid_coupon));
        activate(activation, "OFF30B2");
        waitForToast(activation.getString(R.string.cant_use_your_gift));
        // None of the refused codes may start another screen.
        assertNull(shadowOf(activation).peekNextStartedActivity());
    }

    @Test
    public void failedGiftListEndsProgressWithAMessage() {
        loginAs("sara@example.com", "secret123");
        // After the reset the gift list request is expected to fail, so the screen must show the
        // server error.
        server.reset();
        GiftsActivity gifts = start(GiftsActivity.class, null).get();
        waitForToast(gifts.getString(R.string.server_error));
        // The progress dialog must be dismissed even when loading fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Matches on the end of the code label and searches only the children currently attached;
     * returns null when none matches.
     */
    private static View row(RecyclerView list, String code) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.code)).getText().toString().endsWith(code)) return row;
        }
        return null;
    }

    @Test
    public void myGiftsListedUnusedSharedUsedReceived() {
        MainActivity main = enterAs("sara@example.com", "secret123");
        main.findViewById(R.id.giftsTV).performClick();
        GiftsActivity gifts = next(main, GiftsActivity.class).get();
        RecyclerView list = gifts.findViewById(R.id.giftList);
        // Two rows are expected for this user, one used and one unused.
        waitUntil(() -> list.getChildCount() == 2);

        View used = row(list, "GIFTB2");
        assertEquals(View.VISIBLE, used.findViewById(R.id.received).getVisibility());
        assertEquals(View.GONE, used.findViewById(R.id.share).getVisibility());
        View unused = row(list, "GIFTB3");
        assertEquals("A Short History of Stars", ((TextView) unused.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, unused.findViewById(R.id.received).getVisibility());
        unused.findViewById(R.id.share).performClick();
        // The share click starts a chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(gifts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(gifts.getString(R.string.gift_message, "A Short History of Stars", "GIFTB3"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noGiftsShowsEmptyView() {
        enterAs("reza@example.com", "secret456");
        GiftsActivity gifts = start(GiftsActivity.class, null).get();
        // With no gifts, the no-gift text is shown in place of the list.
        waitUntil(() -> gifts.findViewById(R.id.noGiftTV).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, gifts.findViewById(R.id.giftList).getVisibility());
    }
}
