package com.brivalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brivalix.entity.OldLoginBean;
import com.brivalix.net.RestApi;
import com.brivalix.server.ApiServer;
import com.brivalix.utils.RegistrationUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the API server from stubs/, which RestApi is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final ApiServer server = startServer();

    private static ApiServer startServer() {
        try {
            ApiServer server = ApiServer.start();
            System.setProperty("brivalix.api.url", server.baseUrl());
            System.setProperty("brivalix.image.url", server.baseUrl() + "image/");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** Lets the main looper and the app's background requests run until done holds. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Logs in through the token endpoint, as the email login dialog does, and stores the token. */
    protected static void loginAs(String email, String password) {
        RestApi api = new Retrofit.Builder().baseUrl(RestApi.Companion.getAPI_BASE_URL())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(RestApi.class);
        RegistrationUtils.INSTANCE.saveToken(api.oldlogin(new OldLoginBean(email, password)).blockingFirst());
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the next activity that the given one started, as Android would. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }
}
