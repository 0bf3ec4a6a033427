/*
 * Drives the navigation drawer of MainActivity under Robolectric: what it shows with and without a
 * signed-in user, which screen each entry starts, what logging out clears, and how editing the
 * profile changes the name and picture. Most tests begin with home(), which signs in and follows
 * the splash screen to the main screen, returning once the profile name has been loaded. The
 * picture test serves a real JPEG through the Gallery provider, so the picker result resolves to a
 * file on disk.
 */
package com.brivalix;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;

import com.brivalix.db.entity.Gift;
import com.brivalix.hawk.Hawk;
import com.brivalix.utils.Constants;
import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.*;
import com.tonyodev.fetch.Fetch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    /** The gallery the picture picker reads from. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is built; every query returns it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Ignores projection, selection and sort: every query yields one row whose data column
            // holds path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static MainActivity home() {
        loginAs("sara@example.com", "secret123");
        MainActivity main = next(start(SplashActivity.class, null).get(), MainActivity.class).get();
        TextView name = main.findViewById(R.id.fullNameTV);
        // Waits until the drawer header shows the fixture user's full name, so callers start with
        // the profile loaded.
        waitUntil(() -> "Sara Ahmadi".contentEquals(name.getText()));
        return main;
    }

    /**
     * Returns the raw visibility constant (VISIBLE, INVISIBLE or GONE) of the view with that id.
     */
    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void drawerShowsUserAndEachEntryOpensItsScreen() {
        MainActivity main = home();
        // The expected text is the credit string resource formatted with 50000, the signed-in
        // fixture's credit.
        assertEquals(String.format(main.getString(R.string.credit_value), 50000L),
                ((TextView) main.findViewById(R.id.creditTV)).getText().toString());
        assertEquals(View.GONE, shown(main, R.id.loginTV));
        assertEquals(View.GONE, shown(main, R.id.registerTV));
        for (int id : new int[]{R.id.myBooksTV, R.id.chargeTV, R.id.couponTV, R.id.exitTV, R.id.creditTV})
            assertEquals(View.VISIBLE, shown(main, id));
        // Each row pairs a clickable view id with the activity its click should start. Login and
        // register are included even though they are hidden, because performClick runs a view's
        // listener whatever its visibility.
        Object[][] entries = {{R.id.homeTV, MainActivity.class}, {R.id.genresTV, GenreActivity.class},
                {R.id.myBooksTV, BookListActivity.class}, {R.id.favoritesTV, BookListActivity.class},
                {R.id.chargeTV, ChargeActivity.class}, {R.id.couponTV, CouponActivity.class},
                {R.id.giftsTV, GiftsActivity.class}, {R.id.activateGiftTV, GiftActivationActivity.class},
                {R.id.supportTV, SupportActivity.class}, {R.id.searchButtonTop, SearchActivity.class},
                {R.id.loginTV, LoginActivity.class}, {R.id.registerTV, RegisterActivity.class}};
        for (Object[] entry : entries) {
            main.findViewById((int) entry[0]).performClick();
            // getNextStartedActivity consumes the intent, so each iteration sees only the one its
            // own click started.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            // Both the owned list and the wished list open BookListActivity; the boolean extras
            // checked here tell them apart.
            if (entry[0].equals(R.id.myBooksTV)) assertTrue(intent.getBooleanExtra(Constants.INSTANCE.getOWNED(), false));
            if (entry[0].equals(R.id.favoritesTV)) assertTrue(intent.getBooleanExtra(Constants.INSTANCE.getWISHED(), false));
        }
        main.findViewById(R.id.telegramChannelTV).performClick();
        // This entry opens an external view intent, so only its action is checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerWithoutUserHidesAccountEntries() {
        // No sign-in first, so the drawer is built for a guest.
        MainActivity main = start(MainActivity.class, null).get();
        for (int id : new int[]{R.id.myBooksTV, R.id.couponTV, R.id.favoritesTV, R.id.exitTV, R.id.giftsTV,
                R.id.activateGiftTV, R.id.creditTV, R.id.chargeTV})
            assertEquals(View.GONE, shown(main, id));
        for (int id : new int[]{R.id.homeTV, R.id.genresTV, R.id.supportTV, R.id.telegramChannelTV, R.id.loginTV, R.id.registerTV})
            assertEquals(View.VISIBLE, shown(main, id));
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToSplash() {
        MainActivity main = home();
        // Seeds a gift row and a Hawk key so the test can show that logout wipes both.
        main.giftDao.insert(new Gift("GIFTB3", "3", 0L, false, "A Short History of Stars"));
        Hawk.init(main).build();
        Hawk.put("last_book", 1);
        // Taken before logout, because the check below is about this instance being invalidated.
        Fetch fetch = AndroidApplication.Companion.getApplication().getFetch();
        main.findViewById(R.id.exitTV).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout asks for confirmation; pressing the positive button carries it out.
        waitStarted(main, SplashActivity.class);
        assertFalse(RegistrationUtils.INSTANCE.accessTokenGranted());
        assertEquals("", RegistrationUtils.INSTANCE.getRefreshToken());
        assertEquals(0L, main.userRepository.getUserCredit());
        LiveData<List<Gift>> gifts = main.giftDao.getGifts();
        // Room LiveData runs its query only while it is observed, so an empty observer is attached
        // to get a value.
        gifts.observeForever(list -> { });
        waitUntil(() -> gifts.getValue() != null && gifts.getValue().isEmpty());
        assertFalse(fetch.isValid());
        // Hawk is initialised again before the read, so the value comes from a freshly built
        // instance.
        Hawk.init(main).build();
        assertNull(Hawk.get("last_book"));
    }

    @Test
    public void editProfileSendsNamesAndPictureAndDrawerShowsNewName() throws IOException {
        MainActivity main = home();
        File photo = new File(main.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 8x8 JPEG so the chosen picture decodes as an image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.path = photo.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.fullNameTV).performClick();
        // Runs pending main-looper work so the edit form fragment is committed before it is looked
        // up.
        shadowOf(main.getMainLooper()).idle();
        // The form is a child fragment of the fragment tagged drawer, so it is found through that
        // fragment's child manager.
        View form = main.getSupportFragmentManager().findFragmentByTag("drawer").getChildFragmentManager()
                .findFragmentByTag("fragment_edit_name").requireView();
        form.findViewById(R.id.changePicture).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivers the picker result as if a gallery item had been chosen; its authority matches
        // the provider built above.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ((EditText) form.findViewById(R.id.firstNameET)).setText("Sarah");
        ((EditText) form.findViewById(R.id.lastNameET)).setText("Ahmadi Rad");
        form.findViewById(R.id.submitBtn).performClick();
        TextView name = main.findViewById(R.id.fullNameTV);
        waitUntil(() -> "Sarah Ahmadi Rad".contentEquals(name.getText()));
        // Only the prefix is checked, so the rest of the stored picture name may vary.
        assertTrue(main.userRepository.getUser().getProfilePicture().startsWith("avatar-"));
    }
}
