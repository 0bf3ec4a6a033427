/*
 * Checks that a search from the main screen opens nothing below three characters, then opens a
 * result list filled from the server.
 */
package com.brivalix;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.brivalix.view.activity.BookListActivity;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SearchActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    @Test
    public void longerThanTwoCharactersOpensResults() {
        loginAs("sara@example.com", "secret123");
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(R.id.searchButtonTop).performClick();
        SearchActivity search = next(main, SearchActivity.class).get();
        SearchView field = search.findViewById(R.id.searchView);
        // Submitting two characters starts no activity.
        field.setQuery("st", true);
        assertNull(shadowOf(search).getNextStartedActivity());
        // The server matches the lowercased query against title, compiler and voice actor
        // together. Of the six seeded books only book 3 contains "sta", so the list holds one row.
        field.setQuery("sta", true);
        BookListActivity results = next(search, BookListActivity.class).get();
        RecyclerView books = results.findViewById(R.id.recyclerView);
        waitUntil(() -> books.getChildCount() == 1);
        assertEquals("A Short History of Stars", ((TextView) books.getChildAt(0).findViewById(R.id.caption)).getText().toString());
    }
}
