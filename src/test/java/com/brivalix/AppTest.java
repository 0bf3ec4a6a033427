package com.brivalix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivalix.entity.OldLoginBean;
import com.brivalix.net.RestApi;
import com.brivalix.server.ApiServer;
import com.brivalix.utils.RegistrationUtils;
import com.brivalix.view.activity.MainActivity;
import com.brivalix.view.activity.SplashActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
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
        RegistrationUtils.INSTANCE.saveToken(api.oldLogin(new OldLoginBean(email, password)).blockingFirst());
    }

    /** Logs in, then starts the app as the launcher does: the splash stores the user in Room and opens home. */
    protected static MainActivity enterAs(String email, String password) {
        loginAs(email, password);
        MainActivity main = next(start(SplashActivity.class, null).get(), MainActivity.class).get();
        waitUntil(() -> email.equals(main.userRepository.getUser().getEmail()));
        return main;
    }

    /**
     * Pulls a SwipeRefreshLayout down with a finger, as a user asks for a refresh. Its spinner then animates and calls
     * its listener when the animation ends; Robolectric doesn't run that animation, so the listener is called here.
     */
    protected static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}};
        for (int[] m : moves) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 50, m[1], 0));
        assertTrue("pull refused", layout.isRefreshing());
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** The last shown dialog that holds a view with this id. */
    protected static Dialog dialogWith(int id) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) found = d;
        return found;
    }

    /** Waits until the given activity (or one after it) has started an activity of this type. */
    protected static void waitStarted(Activity from, Class<? extends Activity> type) {
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return true;
            return false;
        });
    }
}
