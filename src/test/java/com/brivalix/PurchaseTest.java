/*
 * Drives the purchase screen against the in-memory server. Each test logs in, opens a book's
 * detail tab, taps buy or gift, and then checks prices, discount replies, the bank hand-off and
 * who owns what afterwards. The static helpers are shared with other tests; WalletTest imports
 * text and waitForToast. Figures on screen are one tenth of the server's, so book 2 at 200000
 * shows as 20000.
 */
package com.brivalix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.activity.GiftsActivity;
import com.brivalix.view.activity.PurchaseActivity;
import com.brivalix.view.fragment.book.BookDetailFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {

    /** Opens the book screen and taps the detail tab's buy or gift button. */
    static PurchaseActivity openPurchase(int bookId, int button) {
        BookActivity book = start(BookActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookActivity.class)
                .putExtra("BOOK_ID", bookId)).get();
        // The click needs the detail fragment's view, which may not exist right after start, so
        // the test polls detailView until it returns one.
        waitUntil(() -> detailView(book) != null);
        detailView(book).findViewById(button).performClick();
        return next(book, PurchaseActivity.class).get();
    }

    private static View detailView(BookActivity book) {
        // Returns the view of the first BookDetailFragment that has one, or null when none has a
        // view yet.
        for (Fragment f : book.getSupportFragmentManager().getFragments())
            if (f instanceof BookDetailFragment && f.getView() != null) return f.getView();
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Checks that from started the book screen for bookId, then waits until it reports the book
     * owned. getBook() can still be null here, so the null test comes before getOwned().
     */
    static BookActivity opensOwned(Activity from, int bookId) {
        BookActivity book = next(from, BookActivity.class).get();
        assertEquals(bookId, book.getIntent().getIntExtra("BOOK_ID", 0));
        waitUntil(() -> book.getBook() != null && book.getBook().getOwned());
        return book;
    }

    /**
     * Opens the discount field, types the code and sends it. The server uppercases codes, so
     * lowercase input still matches the seeded ones.
     */
    private static void sendDiscount(PurchaseActivity purchase, String code) {
        purchase.findViewById(R.id.discountCheckBtn).performClick();
        ((EditText) purchase.findViewById(R.id.userDiscount)).setText(code);
        purchase.findViewById(R.id.sendDiscountBtn).performClick();
    }

    @Test
    public void buyWithWalletCredit() {
        enterAs("sara@example.com", "secret123");
        PurchaseActivity purchase = openPurchase(2, R.id.buyBtn);
        // Book 2 costs 200000 on the server and the first seeded user holds 500000. Both show at
        // one tenth, and because the credit covers the price, nothing is left to pay.
        assertEquals("20000 تومان", text(purchase, R.id.bookPrice));
        assertEquals("50000 تومان", text(purchase, R.id.userCredit));
        assertEquals("0 تومان", text(purchase, R.id.priceToPay));
        purchase.findViewById(R.id.pay).performClick();
        opensOwned(purchase, 2);
        waitForToast(purchase.getString(R.string.book_purchased));
        // After paying from credit, 500000 − 200000 = 300000 is left.
        waitUntil(() -> purchase.userRepository.getUserCredit() == 300000L);
    }

    @Test
    public void tooLittleCreditGoesToBankAndChecksOrderOnReturn() {
        enterAs("reza@example.com", "secret456");
        PurchaseActivity purchase = openPurchase(3, R.id.buyBtn);
        // The second seeded user has 50000 against book 3's 120000. That leaves 70000 short, shown
        // as 7000.
        assertEquals("7000 تومان", text(purchase, R.id.priceToPay));
        purchase.findViewById(R.id.pay).performClick();
        waitUntil(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        Intent bank = shadowOf(purchase).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        // With too little credit the server records a bank order for the full price. Order ids
        // come from the order list's size plus one, so id 1 expects no earlier order on the
        // server.
        assertEquals(server.baseUrl() + "bank/?order_id=1", bank.getDataString());

        // A return from the bank while the order is still unpaid gives the failure toast and
        // starts nothing.
        shadowOf(purchase).receiveResult(bank, Activity.RESULT_OK, null);
        waitForToast(purchase.getString(R.string.unsuccessful_purchase));
        assertNull(shadowOf(purchase).peekNextStartedActivity());

        // Only a test sets paid. On the next return the server completes the order once, adds book
        // 3 to the owned set, and the book screen opens.
        server.lastOrder().paid = true;
        shadowOf(purchase).receiveResult(bank, Activity.RESULT_OK, null);
        opensOwned(purchase, 3);
    }

    @Test
    public void validDiscountCodeLowersPriceShown() {
        enterAs("sara@example.com", "secret123");
        PurchaseActivity purchase = openPurchase(2, R.id.buyBtn);
        // OFF30B2 takes 30% off book 2 for this user: 200000 × 70 / 100 = 140000 to pay and 60000
        // off, shown as 14000 and 6000.
        sendDiscount(purchase, "off30b2");
        waitUntil(() -> text(purchase, R.id.priceToPay).equals("14000 تومان"));
        assertEquals("6000 تومان", text(purchase, R.id.dicountMount));
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.discountMountRow).getVisibility());
    }

    @Test
    public void refusedDiscountCodesEachGetTheirMessage() {
        enterAs("sara@example.com", "secret123");
        PurchaseActivity purchase = openPurchase(2, R.id.buyBtn);
        // FREEB3 belongs to book 3, so on book 2 the server answers with that other book id and
        // applies nothing, and the app reports the mismatch. USEDB6 is seeded as already used
        // (409), and an unknown code gets 404.
        sendDiscount(purchase, "FREEB3");
        waitForToast("کد برای این کتاب نیست.");
        sendDiscount(purchase, "USEDB6");
        waitForToast(purchase.getString(R.string.gift_exists));
        sendDiscount(purchase, "NOSUCHCODE");
        waitForToast(purchase.getString(R.string.invalid_coupon));
        // None of the three codes changed the price, so the discount row stays hidden and no bank
        // page opens.
        assertEquals(View.GONE, purchase.findViewById(R.id.discountMountRow).getVisibility());
        assertNull(shadowOf(purchase).peekNextStartedActivity());
    }

    @Test
    public void discountToZeroBuysAtOnce() {
        enterAs("reza@example.com", "secret456");
        PurchaseActivity purchase = openPurchase(3, R.id.buyBtn);
        // FREEB3 is 100% off book 3, so the price becomes 120000 × 0 / 100 = 0. The credit covers
        // that, so the book is bought without any bank order.
        sendDiscount(purchase, "FREEB3");
        opensOwned(purchase, 3);
        assertNull(server.lastOrder());
    }

    @Test
    public void giftCodeOfSentBookAppearsInMyGifts() {
        enterAs("sara@example.com", "secret123");
        PurchaseActivity purchase = openPurchase(6, R.id.giftBtn);
        // The gift button switches the screen to gift mode. Paying with enough credit creates a
        // gift code rather than ownership, and then the gift list opens.
        assertEquals(purchase.getString(R.string.purchase_gift), text(purchase, R.id.purchaseTypeTV));
        purchase.findViewById(R.id.pay).performClick();
        GiftsActivity gifts = next(purchase, GiftsActivity.class).get();
        RecyclerView list = gifts.findViewById(R.id.giftList);
        // The server lists every gift code this buyer made: two seeded ones plus the new code for
        // book 6.
        waitUntil(() -> list.getChildCount() == 3);
        View row = null;
        // Looks for the row of book 6. That is the only code for that book, so row stays null, and
        // the next line throws, only if the row is missing.
        for (int i = 0; i < 3; i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals("Letters from the Coast"))
                row = list.getChildAt(i);
        // The new code has no receiver yet, and its row shows the share button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.share).getVisibility());
        // Paying for book 6 takes 250000 from 500000, leaving 250000.
        waitUntil(() -> purchase.userRepository.getUserCredit() == 250000L);
    }
}
