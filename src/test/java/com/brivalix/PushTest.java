/*
 * Feeds BrivalixFirebaseMessagingService hand-built Firebase messages and tokens under
 * Robolectric. It checks what the service posts to the notification manager and which token it
 * stores and sends to the server. In both tests nothing visible happens until a user is logged in.
 */
package com.brivalix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivalix.service.BrivalixFirebaseMessagingService;
import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Builds a message data bundle from alternating keys and values. An odd count throws when it
     * reads the missing last value.
     */
    private static Bundle message(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }

    @Test
    public void messageShowsANotificationOpeningItsUrlOrTheApp() throws IOException {
        BrivalixFirebaseMessagingService push = Robolectric.setupService(BrivalixFirebaseMessagingService.class);
        ShadowNotificationManager shown = shadowOf((NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE));
        // Before any login the service posts no notification.
        push.onMessageReceived(new RemoteMessage(message("gcm.notification.title", "Hello", "gcm.notification.body", "Hi")));
        assertEquals(0, shown.size());

        loginAs("sara@example.com", "secret123");
        // This message uses notification-style keys plus a url. The notification carries the body
        // as big text and opens the url with a view intent.
        push.onMessageReceived(new RemoteMessage(message("gcm.notification.title", "New book", "gcm.notification.body",
                "Listen now", "url", "https://www.bookshop.example/book/3/")));
        Notification n = shown.getAllNotifications().get(0);
        assertEquals("New book", shadowOf(n).getContentTitle());
        assertEquals("Listen now", shadowOf(n).getBigText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.bookshop.example/book/3/", open.getDataString());

        // A real 40×20 PNG written to a temp file serves as the image, and its path goes under the
        // image key.
        File image = File.createTempFile("push", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        // Data-style keys title, message and image give a picture notification with the message as
        // summary text. With no url, it opens SplashActivity.
        push.onMessageReceived(new RemoteMessage(message("title", "Sale", "message", "Half price", "image", image.getPath())));
        waitUntil(() -> shown.size() == 2);
        n = shown.getAllNotifications().get(1);
        assertEquals("Sale", shadowOf(n).getContentTitle());
        assertEquals("Half price", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newTokenIsStoredAndSentWhenLoggedIn() {
        BrivalixFirebaseMessagingService push = Robolectric.setupService(BrivalixFirebaseMessagingService.class);
        // Before login the new token is not kept, and the stored token stays empty.
        push.onNewToken("token-a");
        assertEquals("", RegistrationUtils.INSTANCE.getFireBaseToken());

        loginAs("sara@example.com", "secret123");
        push.onNewToken("token-b");
        assertEquals("token-b", RegistrationUtils.INSTANCE.getFireBaseToken());
        waitUntil(RegistrationUtils.INSTANCE::isFireBaseTokenSent);
        // The first seeded user gets server id 1, because ids count up from 1, so the sent token
        // must land there.
        assertEquals("token-b", server.firebaseToken(1));
    }
}
