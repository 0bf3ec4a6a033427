/*
 * Checks the book screen opened from a link: details, sharing, similar books, wish toggling, the
 * login prompt on the chapters page, the cached offline copy, the sample player, comments, the
 * name prompt, author profiles and ratings. Helpers read text from the detail and review
 * fragments, and the RecyclerView form of text binds a row into a fresh holder so rows off screen
 * can be read as well. Failure paths come from calling server.reset() mid-test, after which each
 * test asserts that the screen rolls back what the user had just changed.
 */
package com.brivalix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivalix.entity.BookItem;
import com.brivalix.entity.CommentItem;
import com.brivalix.entity.CommentRequestBean;
import com.brivalix.entity.UserBean;
import com.brivalix.hawk.Hawk;
import com.brivalix.utils.SolarDate;
import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.activity.LoginActivity;
import com.brivalix.view.activity.ProfileActivity;
import com.brivalix.view.fragment.book.BookDetailFragment;
import com.brivalix.view.fragment.book.ReviewFragment;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore.PlaybackState;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The book screen, its comments and ratings. */
public class BookTest extends BookScreenBase {

    private static View detail(BookActivity book) {
        return fragment(book, BookDetailFragment.class).getView();
    }

    private ReviewFragment reviews(BookActivity book) {
        waitUntil(() -> fragment(book, ReviewFragment.class) != null);
        return fragment(book, ReviewFragment.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(RecyclerView list, int row, int id) {
        // Binds the row into a fresh holder of view type 0 instead of reading a laid-out child, so
        // rows outside the visible window can be read; this relies on type 0 suiting every row.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, row);
        return text(holder.itemView, id);
    }

    private static BookItem cached() {
        // Book 1's copy, under the same key BookActivity uses for its cache.
        return Hawk.get(BookActivity.Companion.getBookCacheKey(1));
    }

    @Test
    public void linkShowsBookShareAndSimilarCard() {
        BookActivity book = openLink(3);
        View detail = detail(book);
        assertEquals("A Short History of Stars", text(detail, R.id.titleTV));
        // The price text is the price_value string for 15000 followed by toman_value for "12000",
        // joined by one space.
        assertEquals(book.getString(R.string.price_value, 15000) + " " + book.getString(R.string.toman_value, "12000"),
                text(detail, R.id.priceTV));
        assertEquals(3, ((TabLayout) book.findViewById(R.id.tabs)).getTabCount());

        detail.findViewById(R.id.shareBtn).performClick();
        // Sharing is seen as a started activity intent whose text is the book link and whose
        // subject names the title.
        Intent share = shadowOf(book).getNextStartedActivity();
        assertEquals("https://www.bookshop.example/book/3/", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(book.getString(R.string.buy_this_book, "A Short History of Stars"), share.getStringExtra(Intent.EXTRA_SUBJECT));

        RecyclerView similar = detail.findViewById(R.id.layout).findViewById(R.id.recyclerView);
        // The similar-books card is read once two items exist; either of them may come first, so
        // the title is checked against both and then against the screen it opens.
        waitUntil(() -> similar.getChildCount() == 2);
        String title = text(similar.getChildAt(0), R.id.caption);
        similar.getChildAt(0).findViewById(R.id.bookItemLayout).performClick();
        BookActivity other = track(next(book, BookActivity.class));
        waitUntil(() -> fragment(other, BookDetailFragment.class) != null);
        assertTrue(title.equals("Rivers of Memory") || title.equals("Mountains Within"));
        assertEquals(title, text(detail(other), R.id.titleTV));
    }

    @Test
    public void wishAddRemoveAndRefusedFlipsBack() {
        sara();
        BookActivity book = openLink(3);
        ToggleButton wish = detail(book).findViewById(R.id.wishToggle);
        wish.performClick();
        // Each click is checked on the server, reading book 3 through the activity's own RestApi
        // until its wished flag flips.
        waitUntil(() -> book.restApi.getBook(3).blockingFirst().getWished());
        wish.performClick();
        waitUntil(() -> !book.restApi.getBook(3).blockingFirst().getWished());
        // After the reset the third click, which checks the toggle, is expected to fail, and the
        // toggle has to return to unchecked.
        server.reset();
        wish.performClick();
        waitUntil(() -> !wish.isChecked());
    }

    @Test
    public void chaptersTabAsksLoginWithoutToken() {
        // No one logs in here, so opening page 2, the chapters page, is expected to start
        // LoginActivity.
        BookActivity book = openLink(1);
        ((ViewPager) book.findViewById(R.id.viewPager)).setCurrentItem(2);
        next(book, LoginActivity.class);
    }

    @Test
    public void offlineShowsCachedCopyElseCloses() {
        sara();
        // This first, online visit to book 1 is what leaves a copy for the offline visit below.
        openLink(1);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        synchronized (server) {
            // Offline, book 1 still shows its title from that copy, while book 3, never opened
            // before, finishes its screen.
            assertEquals("The Quiet Orchard", text(detail(openLink(1)), R.id.titleTV));
        }
        assertTrue(openLink(3).isFinishing());
    }

    @Test
    public void samplePlaysAndPauses() {
        BookActivity book = openLink(3);
        // The sample URI gets a 2 s duration so the shadow player can prepare it once the click
        // sends it to the service.
        playable(BookItem.Companion.buildSampleURI(3), 2000);
        ToggleButton sample = detail(book).findViewById(R.id.playSampleToggle);
        sample.performClick();
        // The toggle's request reaches MediaService only when runService delivers it; the shared
        // playlist manager must then report playing.
        runService();
        waitUntil(() -> AndroidApplication.Companion.getPlaylistManager().getCurrentPlaybackState() == PlaybackState.PLAYING);
        assertTrue(sample.isChecked());
        sample.performClick();
        runService();
        assertEquals(PlaybackState.PAUSED, AndroidApplication.Companion.getPlaylistManager().getCurrentPlaybackState());
        assertFalse(sample.isChecked());
    }

    @Test
    public void commentsNewestFirstWithMore() {
        sara();
        BookActivity first = openLink(1);
        CommentItem last = null;
        // Ten comments are posted straight through the API; the last one is kept for the date
        // check.
        for (int i = 1; i <= 10; i++) last = first.restApi.addComment(new CommentRequestBean(1, "Comment " + i)).blockingFirst();
        View view = reviews(openLink(1)).getView();
        RecyclerView list = view.findViewById(R.id.commentsRecyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        // Newest first: Comment 10 tops the first page of ten.
        assertEquals("Comment 10", text(list, 0, R.id.body));
        // The timestamp is shown as the solar calendar's year, month and day of that comment,
        // separated by single spaces.
        SolarDate.SolarCalendar day = new SolarDate.SolarCalendar(new Date(last.getTimestamp()));
        assertEquals(day.getYear() + " " + day.getMonth() + " " + day.getDate(), text(list, 0, R.id.timestamp));

        view.findViewById(R.id.moreCommentsBtn).performClick();
        // The more button loads the book's two older comments, 12 in all, after which it hides.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("The narrator's voice is wonderful.", text(list, 10, R.id.body));
        assertEquals("A calm and beautiful reading.", text(list, 11, R.id.body));
        assertEquals(View.GONE, view.findViewById(R.id.moreCommentsBtn).getVisibility());
    }

    @Test
    public void nameAskedBeforeFirstCommentEmptyRefused() {
        loginAs("reza@example.com", "secret456");
        BookActivity book = openLink(2);
        ReviewFragment review = reviews(book);
        // The stored user is replaced by one built from empty strings, so submitting the comment
        // is expected to bring up the name dialog first.
        review.userRepository.setUser(new UserBean("2", "reza@example.com", 0, "", "", null));
        View view = review.getView();
        EditText field = view.findViewById(R.id.commentField);
        field.setText("Lovely narration");
        view.findViewById(R.id.commentSubmitBtn).performClick();
        Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.nameNDG)).setText("Sarah");
        ((EditText) names.findViewById(R.id.lastnameNDG)).setText("Noor");
        // Submitting the names is expected to post the comment too: one row, the no-comments hint
        // hidden, the local user renamed, and the server showing the full name on that comment.
        names.findViewById(R.id.loginBtnNDG).performClick();
        RecyclerView list = view.findViewById(R.id.commentsRecyclerView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Lovely narration", text(list, 0, R.id.body));
        assertEquals(View.GONE, view.findViewById(R.id.noCommentsTV).getVisibility());
        assertEquals("Sarah", review.userRepository.getUser().getFirstName());
        assertEquals("Sarah Noor", book.restApi.comments(2, 10, 0).blockingFirst().getResults().get(0).getUser().getFullName());

        // A single letter padded with spaces is refused with the enter_comment error and never
        // reaches the server, whose count stays at 1.
        field.setText(" a ");
        view.findViewById(R.id.commentSubmitBtn).performClick();
        assertEquals(book.getString(R.string.enter_comment), field.getError().toString());
        assertEquals(1, book.restApi.comments(2, 10, 0).blockingFirst().getCount());
    }

    @Test
    public void authorOpensProfileWithReviews() {
        BookActivity book = openLink(1);
        RecyclerView list = reviews(book).getView().findViewById(R.id.commentsRecyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        // Tapping the first review opens its author's profile.
        list.getChildAt(0).performClick();
        ProfileActivity profile = track(next(book, ProfileActivity.class));
        assertEquals("Ali Rahimi", text(profile.findViewById(android.R.id.content), R.id.fullNameTV));
        ImageView picture = profile.findViewById(R.id.profilePictureImageView);
        waitUntil(() -> picture.getDrawable() != null);
        // The profile picture is expected to be the avatar drawable resource.
        assertEquals(R.drawable.avatar, shadowOf(picture.getDrawable()).getCreatedFromResId());
        RecyclerView books = profile.findViewById(R.id.recyclerView);
        waitUntil(() -> books.getChildCount() == 2);
        assertEquals("The Quiet Orchard", text(books.getChildAt(0), R.id.title));
        // The profile lists two reviewed books; the second carries a voice rating of 4.
        assertEquals(4f, ((MaterialRatingBar) books.getChildAt(1).findViewById(R.id.voiceRateBar)).getRating(), 0);
    }

    @Test
    public void rateBookAndVoiceKeptWithCache() {
        sara();
        BookActivity book = openLink(1);
        View view = reviews(book).getView();
        MaterialRatingBar bookRate = view.findViewById(R.id.bookRateBar);
        bookRate.setRating(2);
        ((MaterialRatingBar) view.findViewById(R.id.voiceRateBar)).setRating(3);
        view.findViewById(R.id.rateSubmitBtn).performClick();
        // Success is seen in book 1's cache, which must hold a book rate of 2 and a voice rate of
        // 3.
        waitUntil(() -> cached().getMyRate().getBook() == 2f && cached().getMyRate().getVoice() == 3f);
        assertEquals(3.5, book.restApi.getBook(1).blockingFirst().getAverageRate(), 0.001);
        assertEquals(book.getString(R.string.rate_submitted), ShadowToast.getTextOfLatestToast());

        // After the reset the next rating is expected to fail: the bar clears to 0, the failure
        // toast shows, and the cache keeps the earlier book rate of 2.
        server.reset();
        bookRate.setRating(1);
        view.findViewById(R.id.rateSubmitBtn).performClick();
        waitUntil(() -> bookRate.getRating() == 0f);
        assertEquals(book.getString(R.string.rate_not_submitted), ShadowToast.getTextOfLatestToast());
        assertEquals(2f, cached().getMyRate().getBook(), 0);
    }
}
