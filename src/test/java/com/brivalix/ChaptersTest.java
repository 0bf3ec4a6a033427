/*
 * Exercises an owned book's chapter list and player: download, pause, resume, delete and error
 * states, then playback of the deciphered files through MediaService and the
 * PlaybackControlFragment bar. downloaded prepares book 1 and stores the application's
 * PlaylistManager in manager, which the position, await and timer checks read. Player actions take
 * effect only once runService delivers the service intents, so click and await both call it.
 * elapse advances the main looper's clock to stand for listening time.
 */
package com.brivalix;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivalix.entity.BookChapter;
import com.brivalix.entity.Bookmark;
import com.brivalix.hawk.Hawk;
import com.brivalix.media.PlaylistManager;
import com.brivalix.view.activity.BookActivity;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.fragment.PlaybackControlFragment;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore.PlaybackState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chapter downloads of an owned book, their playback, the player bar and bookmarks. */
public class ChaptersTest extends BookScreenBase {
    /**
     * Set by downloaded and read by the playback helpers; it stays null in tests that don't call
     * downloaded.
     */
    private PlaylistManager manager;

    @Test
    public void downloadPauseResumeAndNextVisitShowsIt() {
        sara();
        BookActivity book = openChapters(1);
        BookChapter first = chapter(book, 0);
        synchronized (server) {
            row(book, 0, R.id.download).performClick();
            // The first chapter reaches 901 after the download click and 902 after pause; the
            // row's progress bar stays visible while paused.
            waitUntil(() -> first.getDownloadStatus() == 901);
            row(book, 0, R.id.pause).performClick();
            waitUntil(() -> first.getDownloadStatus() == 902);
        }
        assertEquals(View.VISIBLE, row(book, 0, R.id.progressBar).getVisibility());
        // A second download click resumes the paused download, which then reaches 903 with
        // progress 100.
        row(book, 0, R.id.download).performClick();
        waitUntil(() -> first.getDownloadStatus() == 903);
        assertEquals(100, first.getProgress());
        // 16 + 44 + 2 * 8000 * 3 = 48060 bytes; the deciphered file checked in the playback test
        // is 48044, 16 bytes shorter.
        assertEquals(16 + 44 + 2 * 8000 * 3, first.getEncryptedFile().length());
        assertEquals(View.VISIBLE, row(book, 0, R.id.play).getVisibility());
        // A fresh screen for the same book still reports 903, so the status outlives the activity.
        assertEquals(903, chapter(openChapters(1), 0).getDownloadStatus());
    }

    @Test
    public void downloadAllDeleteOneRemoveAllConfirmed() {
        sara();
        BookActivity book = openChapters(1);
        downloadAll(book);
        row(book, 1, R.id.delete).performClick();
        // Deleting one chapter sets it to -900 and removes its encrypted file.
        waitUntil(() -> chapter(book, 1).getDownloadStatus() == -900);
        assertFalse(chapter(book, 1).getEncryptedFile().exists());

        chapters(book).findViewById(R.id.removeAllBtn).performClick();
        // Remove all asks first: until the positive button is pressed, the files stay on disk.
        assertTrue(chapter(book, 0).getEncryptedFile().exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> book.getBook().getChapters().stream().allMatch(c -> c.getDownloadStatus() == -900 && !c.getEncryptedFile().exists()));
        assertEquals(View.VISIBLE, row(book, 2, R.id.download).getVisibility());
    }

    @Test
    public void failedDownloadShowsErrorAndRetries() {
        sara();
        BookActivity book = openChapters(1);
        // With expired tokens the download ends at 904 with the server error toast; logging in
        // again lets the same row retry.
        server.expireTokens();
        row(book, 0, R.id.download).performClick();
        waitUntil(() -> chapter(book, 0).getDownloadStatus() == 904);
        assertEquals(book.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        sara();
        row(book, 0, R.id.download).performClick();
        waitUntil(() -> chapter(book, 0).getDownloadStatus() == 903 && chapter(book, 0).getEncryptedFile().exists());

        // With external storage removed, a download click only shows the unavailable toast, and
        // chapter 2 stays at status 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        row(book, 1, R.id.download).performClick();
        waitUntil(() -> book.getString(R.string.external_storage_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, chapter(book, 1).getDownloadStatus());
    }

    /** Book 1 downloaded: chapters of 60 s, or chapter 3 cut short. */
    private BookActivity downloaded(boolean broken) throws Exception {
        sara();
        BookActivity book = openChapters(1);
        downloadAll(book);
        manager = AndroidApplication.Companion.getPlaylistManager();
        // Truncating chapter 3's encrypted file to 8 bytes is what makes it fail to play in
        // undecipherableChapterShowsErrorAndClosesBar.
        if (broken) try (RandomAccessFile enc = new RandomAccessFile(chapter(book, 2).getEncryptedFile(), "rw")) {
            enc.setLength(8);
        }
        else for (BookChapter c : book.getBook().getChapters()) playable(c.getDecryptedFile().getPath(), 60000);
        return book;
    }

    private static View bar(BookActivity book) {
        PlaybackControlFragment bar = fragment(book, PlaybackControlFragment.class);
        // Null once the bar fragment or its view is gone, which the close and error tests check
        // for.
        return bar == null ? null : bar.getView();
    }

    private void await(PlaybackState state) {
        waitUntil(() -> {
            // State changes travel as service intents, so each poll delivers them before reading
            // the state.
            runService();
            return manager.getCurrentPlaybackState() == state;
        });
    }

    private void click(BookActivity book, int id) {
        bar(book).findViewById(id).performClick();
        runService();
    }

    private static void elapse(int seconds) {
        // Advances the main looper's clock, running its timers and posted updates as if that much
        // time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private long position() {
        return manager.getCurrentProgress().getPosition();
    }

    private static int icon(BookActivity book) {
        return shadowOf(((ImageButton) row(book, 0, R.id.play)).getDrawable()).getCreatedFromResId();
    }

    private static String title(BookActivity book) {
        return ((TextView) bar(book).findViewById(R.id.chapterTitle)).getText().toString();
    }

    @Test
    public void chapterIsDecipheredPlayedAndControlledFromTheBar() throws Exception {
        BookActivity book = downloaded(false);
        // Playing deciphers the chapter to its own file, starts the player and swaps the row icon
        // to pause.
        row(book, 0, R.id.play).performClick();
        await(PlaybackState.PLAYING);
        File dec = chapter(book, 0).getDecryptedFile();
        assertEquals(44 + 2 * 8000 * 3, dec.length());
        assertEquals("RIFF", new String(Files.readAllBytes(dec.toPath()), 0, 4, "US-ASCII"));
        assertEquals("The Quiet Orchard Chapter 1", title(book));
        assertEquals(R.drawable.playlistcore_ic_pause_black, icon(book));
        row(book, 0, R.id.play).performClick();
        await(PlaybackState.PAUSED);
        assertEquals(R.drawable.playlistcore_ic_play_arrow_black, icon(book));

        click(book, R.id.audioPlayerPlayPause);
        await(PlaybackState.PLAYING);
        // After 12 s of play, forward moves 20 s ahead and rewind 10 s back: from position p, p +
        // 20000 and then p + 10000.
        elapse(12);
        long at = position();
        click(book, R.id.audioPlayerForward);
        assertEquals(at + 20000, position());
        click(book, R.id.audioPlayerRewind);
        assertEquals(at + 10000, position());
        SeekBar seek = bar(book).findViewById(R.id.audioPlayerSeek);
        // The drag is replayed through the SeekBar's own listener, as a touch would, then
        // delivered to the service, so 45000 becomes the position.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        drag.onProgressChanged(seek, 45000, true);
        drag.onStopTrackingTouch(seek);
        runService();
        assertEquals(45000, position());

        click(book, R.id.audioPlayerNext);
        await(PlaybackState.PLAYING);
        assertEquals("The Quiet Orchard Chapter 2", title(book));
        // Moving on to chapter 2 deletes chapter 1's deciphered file.
        assertFalse(dec.exists());
        click(book, R.id.audioPlayerPrevious);
        await(PlaybackState.PLAYING);
        assertEquals("The Quiet Orchard Chapter 1", title(book));
        // Closing stops playback, removes the bar and clears the last_book entry.
        click(book, R.id.closeBtn);
        await(PlaybackState.STOPPED);
        assertNull(bar(book));
        assertNull(Hawk.get("last_book"));
    }

    private void sleep(BookActivity book, int choice) {
        bar(book).findViewById(R.id.sleepBtn).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks a row of the sleep dialog by creating its view from the adapter and clicking it at
        // that position.
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
    }

    @Test
    public void speedStepsAndSleepTimers() throws Exception {
        BookActivity book = downloaded(false);
        row(book, 0, R.id.play).performClick();
        await(PlaybackState.PLAYING);
        TextView speed = bar(book).findViewById(R.id.playSppedBtn);
        StringBuilder steps = new StringBuilder();
        // Five taps cycle the speed through 1.25x, 1.5x, 1.75x and 2.0x, then back to 1.0x.
        for (int i = 0; i < 5; i++) {
            speed.performClick();
            steps.append(speed.getText()).append(' ');
        }
        assertEquals("1.25x 1.5x 1.75x 2.0x 1.0x ", steps.toString());

        sleep(book, 1);
        elapse(5);
        TextView countdown = bar(book).findViewById(R.id.sleepTimer);
        // Choice 1 starts a 15-minute timer; 5 s later it reads 895000 ms within 100 ms, so the
        // countdown text begins 14:5.
        assertEquals(15 * 60000 - 5000, manager.getTimer(), 100);
        assertTrue(countdown.getText().toString().startsWith("14:5"));
        click(book, R.id.audioPlayerPlayPause);
        await(PlaybackState.PAUSED);
        // The timer holds still while paused, and choice 0 clears it and hides the countdown.
        long left = manager.getTimer();
        elapse(5);
        assertEquals(left, manager.getTimer());
        sleep(book, 0);
        assertFalse(manager.hasTimer());
        assertEquals(View.GONE, countdown.getVisibility());

        click(book, R.id.audioPlayerPlayPause);
        await(PlaybackState.PLAYING);
        elapse(20);
        // Choice 3 sets the timer to what is left of the 60 s chapter: after about 20 s, about
        // 40000 ms; elapsing left / 1000 + 1 seconds, 41 here, passes that end, so playback must
        // pause with no timer left.
        left = 60000 - position();
        sleep(book, 3);
        assertEquals(left, manager.getTimer(), 100);
        elapse((int) left / 1000 + 1);
        await(PlaybackState.PAUSED);
        assertFalse(manager.hasTimer());
    }

    @Test
    public void onlyDownloadedChaptersPlayAndNextStartResumesBookmark() throws Exception {
        BookActivity book = downloaded(false);
        row(book, 1, R.id.delete).performClick();
        waitUntil(() -> chapter(book, 1).getDownloadStatus() == -900);
        // Chapter 2 gets an empty file at its encrypted path while its status stays -900; playing
        // chapter 3 then offers previous but not next.
        assertTrue(chapter(book, 1).getEncryptedFile().createNewFile());
        row(book, 2, R.id.play).performClick();
        await(PlaybackState.PLAYING);
        assertTrue(manager.isPreviousAvailable() && !manager.isNextAvailable());
        elapse(4);
        // After 4 s of play, the bookmark for book 1 points at chapter 3, and last_book holds 1.
        Bookmark mark = Hawk.get(BookActivity.Companion.getLastPlaybackCacheKey(1));
        assertEquals(chapter(book, 2).getUuid(), mark.getUuid());
        assertEquals(1, (int) Hawk.get("last_book"));

        // The service is dropped so runService builds a new one; starting home is expected to
        // reload that bookmark, paused at the saved position, with the player fragment in place.
        service.destroy();
        service = null;
        MainActivity main = track(start(MainActivity.class, null));
        await(PlaybackState.PAUSED);
        assertEquals(chapter(book, 2).getUuid(), manager.getCurrentItem().getChapter().getUuid());
        assertEquals(mark.getSeekPosition(), position());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("player"));
    }

    @Test
    public void undecipherableChapterShowsErrorAndClosesBar() throws Exception {
        BookActivity book = downloaded(true);
        row(book, 2, R.id.play).performClick();
        waitUntil(() -> bar(book) != null);
        // The bar first appears, then closes once the service reports the failure; the error toast
        // shows and no deciphered file is left behind.
        waitUntil(() -> {
            runService();
            return bar(book) == null;
        });
        assertEquals(book.getString(R.string.something_went_wrong_during_playback), ShadowToast.getTextOfLatestToast());
        assertFalse(chapter(book, 2).getDecryptedFile().exists());
    }
}
