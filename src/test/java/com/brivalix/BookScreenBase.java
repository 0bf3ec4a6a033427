/*
 * Base for tests of the book screen: it opens BookActivity from a book link, switches to the
 * chapters page, reads chapter rows and fragments, and hands started service intents to a single
 * MediaService instance. Activities opened through track and the service built by runService are
 * remembered so closeAll can end them after each test. mountStorage clears the Hawk store and
 * mounts external storage before each test, so cached state and storage errors from one test don't
 * reach the next.
 */
package com.brivalix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivalix.entity.BookChapter;
import com.brivalix.hawk.Hawk;
import com.brivalix.service.MediaService;
import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.fragment.book.BookDetailFragment;
import com.brivalix.view.fragment.book.ChaptersFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Opens book screens by their link and runs the media service that the player starts. */
public abstract class BookScreenBase extends AppTest {
    /**
     * Controllers of the screens opened with track, ended by closeAll in the order they were
     * opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Built by runService from the first service intent it finds, then reused until a test
     * destroys it and sets it back to null.
     */
    protected ServiceController<MediaService> service;

    @Before
    public void mountStorage() {
        // Clears the Hawk store so cached books, bookmarks and the last_book entry from an earlier
        // test don't carry over.
        Hawk.destroy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Ends the screens and the service, so that their bus consumers miss the next test. */
    @After
    public void closeAll() {
        if (service != null) service.destroy();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    protected static void sara() {
        loginAs("sara@example.com", "secret123");
    }

    protected <T extends Activity> T track(ActivityController<T> c) {
        opened.add(c);
        return c.get();
    }

    protected BookActivity openLink(int bookId) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bookshop.example/book/" + bookId + "/"));
        BookActivity book = track(start(BookActivity.class, link));
        // Waits for either the detail fragment's view or the screen finishing, which is how a book
        // that can't be shown ends, such as one opened offline without a cached copy.
        waitUntil(() -> book.isFinishing() || fragment(book, BookDetailFragment.class) != null);
        return book;
    }

    protected BookActivity openChapters(int bookId) {
        BookActivity book = openLink(bookId);
        ((ViewPager) book.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Page 2 is the chapters page; it is ready when its list has laid out three rows, one per
        // chapter of the book these callers open.
        waitUntil(() -> fragment(book, ChaptersFragment.class) != null && list(book).getChildCount() == 3);
        return book;
    }

    protected static View chapters(BookActivity book) {
        return fragment(book, ChaptersFragment.class).getView();
    }

    private static RecyclerView list(BookActivity book) {
        return chapters(book).findViewById(R.id.chaptersRecyclerView);
    }

    protected static View row(BookActivity book, int index, int id) {
        // Only laid-out rows have a view holder; for any other index
        // findViewHolderForAdapterPosition returns null and this throws.
        return list(book).findViewHolderForAdapterPosition(index).itemView.findViewById(id);
    }

    protected static BookChapter chapter(BookActivity book, int index) {
        return book.getBook().getChapters().get(index);
    }

    protected static void downloadAll(BookActivity book) {
        chapters(book).findViewById(R.id.downloadAllBtn).performClick();
        // Done only when allMatch finds every chapter of the book reporting status 903.
        waitUntil(() -> book.getBook().getChapters().stream().allMatch(c -> c.getDownloadStatus() == 903));
    }

    protected static <F extends Fragment> F fragment(FragmentActivity a, Class<F> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    /** Delivers the intents sent to MediaService, as Android would. */
    protected void runService() {
        // getNextStartedService removes each intent it returns, so the loop drains the queue; the
        // first intent also creates the service, and the looper is idled after each command so the
        // work it posts runs before the next one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MediaService.class, i).create();
            service.withIntent(i).startCommand(0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void playable(String path, int ms) {
        // Registers a duration for this path so Robolectric's shadow media player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }
}
