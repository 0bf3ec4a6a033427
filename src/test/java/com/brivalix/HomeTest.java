/*
 * Checks the main screen's book sliders and its back-to-exit behaviour for a signed-in user on a
 * wide screen. The slider test reads titles and captions, pulls to refresh, waits for new slider
 * views and then opens a book. The back test advances the main looper clock to get past the exit
 * window.
 */
package com.brivalix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w1280dp-h800dp")
public class HomeTest extends AppTest {

    @Test
    public void slidersShowTheirBooksRefreshAndOpenABook() {
        loginAs("sara@example.com", "secret123");
        MainActivity main = start(MainActivity.class, null).get();
        LinearLayout sliders = main.findViewById(R.id.sliderParentLayout);
        waitUntil(() -> sliders.getChildCount() == 2);
        ViewGroup first = (ViewGroup) sliders.getChildAt(0);
        assertEquals("New releases", ((TextView) first.findViewById(R.id.sliderTitle)).getText().toString());
        assertEquals("Best sellers", ((TextView) sliders.getChildAt(1).findViewById(R.id.sliderTitle)).getText().toString());
        RecyclerView books = first.findViewById(R.id.recyclerView);
        waitUntil(() -> books.getChildCount() == 3);
        // Captions are stored by adapter position, since the order of attached child views need
        // not match the adapter order.
        String[] captions = new String[3];
        for (int i = 0; i < 3; i++) {
            View card = books.getChildAt(i);
            captions[books.getChildAdapterPosition(card)] = ((TextView) card.findViewById(R.id.caption)).getText().toString();
        }
        assertEquals(Arrays.asList("Letters from the Coast", "Mountains Within", "A Short History of Stars"), Arrays.asList(captions));

        pull(main.findViewById(R.id.swipeRefreshLayout));
        // A different first child view shows that the refresh rebuilt the sliders rather than
        // reusing them.
        waitUntil(() -> sliders.getChildCount() == 2 && sliders.getChildAt(0) != first);

        RecyclerView again = sliders.getChildAt(0).findViewById(R.id.recyclerView);
        waitUntil(() -> again.getChildCount() == 3);
        // The card at adapter position 1 is expected to open the book with id 5.
        View card = again.findViewHolderForAdapterPosition(1).itemView;
        card.findViewById(R.id.bookItemLayout).performClick();
        BookActivity book = next(main, BookActivity.class).get();
        assertEquals(5, book.getIntent().getIntExtra("BOOK_ID", 0));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        loginAs("sara@example.com", "secret123");
        MainActivity main = start(MainActivity.class, null).get();
        String hint = main.getString(R.string.press_back_again_to_exit);
        // The first press only shows the hint.
        main.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        // 2.1 seconds is past the two-second window, so the next press counts as a first press
        // again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Clears recorded toasts so the next assertion sees a new hint, not the earlier one.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press within the window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
