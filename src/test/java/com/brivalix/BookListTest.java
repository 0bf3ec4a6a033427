/*
 * Drives the book list screen, reached from the home drawer, from the genre list or from an intent
 * extra for a genre or a search, against the stub server, and checks its paging, refresh, offline
 * copies and empty view. fromDrawer, shown and row turn taps and RecyclerView layout into plain
 * values: shown waits for loading to end, then scrolls to each row in turn to read its caption.
 * Tests that need a user log in first through loginAs. Network loss is simulated by clearing the
 * active network on the shadow ConnectivityManager.
 */
package com.brivalix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivalix.utils.Constants;
import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.activity.BookListActivity;
import com.brivalix.view.activity.GenreActivity;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookListTest extends AppTest {

    /**
     * Opens home, taps the drawer entry with this id and returns the BookListActivity it starts;
     * next fails if another activity starts instead.
     */
    private static BookListActivity fromDrawer(int entry) {
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(entry).performClick();
        return next(main, BookListActivity.class).get();
    }

    private static List<String> shown(BookListActivity list) {
        RecyclerView books = list.findViewById(R.id.recyclerView);
        SwipeRefreshLayout spinner = list.findViewById(R.id.swipeRefreshLayout);
        // Loading is over when the spinner stops and the laid-out rows equal the item count capped
        // at two: one book needs one row, 25 books need two, and an empty list needs none.
        waitUntil(() -> !spinner.isRefreshing() && books.getChildCount() == Math.min(books.getAdapter().getItemCount(), 2));
        List<String> titles = new ArrayList<>();
        // Each caption is read through row, which scrolls to it first, since rows outside the
        // laid-out window have no view holder.
        for (int i = 0; i < books.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(books, i).findViewById(R.id.caption)).getText().toString());
        return titles;
    }

    /** Scrolls the list to this position and gives its row once laid out. */
    private static View row(RecyclerView books, int position) {
        books.scrollToPosition(position);
        waitUntil(() -> books.findViewHolderForAdapterPosition(position) != null);
        return books.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void genresOpenTheirBooks() {
        loginAs("sara@example.com", "secret123");
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(R.id.genresTV).performClick();
        GenreActivity genres = next(main, GenreActivity.class).get();
        ListView list = genres.findViewById(R.id.genresList);
        // The genre list is ready once five rows exist; the row at position 1 is expected to read
        // Science.
        waitUntil(() -> list.getChildCount() == 5);
        assertEquals("Science", ((TextView) list.getChildAt(1)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        BookListActivity books = next(genres, BookListActivity.class).get();
        assertEquals("Science", ((TextView) books.findViewById(R.id.genre_title)).getText().toString());
        assertEquals(Arrays.asList("A Short History of Stars"), shown(books));
    }

    @Test
    public void pagesPastTheFirstPageAndRefreshStartsOver() {
        // Adds 25 Drama books with ids 100 to 124; the nine whose index is a multiple of three (0,
        // 3, ..., 24) get null in place of a name, and those are the rows expected to hide
        // voiceActor.
        for (int i = 0; i < 25; i++) server.addBook(100 + i, "Drama " + i, "Drama", "Nima Sadri", i % 3 == 0 ? null : "Sahar Nik", null, 1000, 1000, 0);
        loginAs("sara@example.com", "secret123");
        BookListActivity list = start(BookListActivity.class, new Intent().putExtra(Constants.INSTANCE.getGENRES(), "Drama")).get();
        RecyclerView books = list.findViewById(R.id.recyclerView);
        SwipeRefreshLayout spinner = list.findViewById(R.id.swipeRefreshLayout);
        // The first page holds 20 books; scrolling to the last of them loads the next page,
        // bringing the count to 25.
        waitUntil(() -> !spinner.isRefreshing() && books.getAdapter().getItemCount() == 20);
        books.scrollToPosition(19);
        waitUntil(() -> !spinner.isRefreshing() && books.getAdapter().getItemCount() == 25);
        for (int i = 0; i < 25; i++) {
            View row = row(books, i);
            assertEquals("Drama " + i, ((TextView) row.findViewById(R.id.caption)).getText().toString());
            assertEquals(i % 3 == 0 ? View.GONE : View.VISIBLE, row.findViewById(R.id.voiceActor).getVisibility());
        }
        // A pull only starts a refresh when the list can't scroll up, so it is scrolled back to
        // the top first.
        books.scrollToPosition(0);
        waitUntil(() -> !books.canScrollVertically(-1));
        pull(spinner);
        waitUntil(() -> !spinner.isRefreshing());
        // Refresh starts over: the 25 books shrink back to one page of 20, beginning again with
        // Drama 0.
        assertEquals(20, books.getAdapter().getItemCount());
        assertEquals("Drama 0", shown(list).get(0));
    }

    @Test
    public void wishListAndMyBooksKeptForOfflineUse() {
        loginAs("sara@example.com", "secret123");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With the active network cleared, a pull on My Books is expected to raise the toast
        // asking to be online once.
        shadowOf(cm).setActiveNetworkInfo(null);
        BookListActivity offline = fromDrawer(R.id.myBooksTV);
        pull(offline.findViewById(R.id.swipeRefreshLayout));
        assertEquals(offline.getString(R.string.be_online_for_one_time), ShadowToast.getTextOfLatestToast());

        // The saved NetworkInfo is restored so both lists load from the server; the offline checks
        // below then expect the same My Books title without a network.
        shadowOf(cm).setActiveNetworkInfo(online);
        BookListActivity mine = fromDrawer(R.id.myBooksTV);
        assertEquals(Arrays.asList("The Quiet Orchard"), shown(mine));
        assertEquals(Arrays.asList("Rivers of Memory"), shown(fromDrawer(R.id.favoritesTV)));

        // A book opened from the list and closed again leaves the list's offline copy usable.
        ((RecyclerView) mine.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.bookItemLayout).performClick();
        // The opened BookActivity is taken through pause, stop and destroy at once, as leaving it
        // would.
        next(mine, BookActivity.class).pause().stop().destroy();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline again: both the refreshed list and a newly opened one must still show the title
        // loaded earlier.
        pull(mine.findViewById(R.id.swipeRefreshLayout));
        assertEquals(Arrays.asList("The Quiet Orchard"), shown(mine));
        assertEquals(Arrays.asList("The Quiet Orchard"), shown(fromDrawer(R.id.myBooksTV)));
    }

    @Test
    public void emptyResultsShowTheEmptyView() {
        loginAs("reza@example.com", "secret456");
        BookListActivity wishes = fromDrawer(R.id.favoritesTV);
        // This user's wish list is empty, so the list is hidden while the empty view and the email
        // prompt show.
        waitUntil(() -> wishes.findViewById(R.id.emptyResults).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, wishes.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, wishes.findViewById(R.id.emailMessage).getVisibility());
        // The email prompt opens the email login dialog; a successful login is expected to start
        // SplashActivity and set the email status.
        wishes.findViewById(R.id.getEmailBtn).performClick();
        Dialog email = dialogWith(R.id.loginBtnBDG);
        ((EditText) email.findViewById(R.id.emailBDG)).setText("reza@example.com");
        ((EditText) email.findViewById(R.id.passwordBDG)).setText("secret456");
        email.findViewById(R.id.loginBtnBDG).performClick();
        waitStarted(wishes, SplashActivity.class);
        assertTrue(RegistrationUtils.INSTANCE.getEmailStatus());

        // A search with no hits shows the empty view but not the email prompt.
        BookListActivity search = start(BookListActivity.class, new Intent().putExtra(Constants.INSTANCE.getSEARCH(), "no such book")).get();
        waitUntil(() -> search.findViewById(R.id.emptyResults).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.emailMessage).getVisibility());
    }
}
