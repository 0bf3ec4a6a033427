/*
 * Checks the app's default uncaught-exception handler: it must log the throwable and its cause
 * under a fixed tag, end the process with status 1, and after onCreate runs again hand the crash
 * to the handler that was the default before. NoExit intercepts System.exit so the status can be
 * read.
 */
package com.brivalix;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashHandlerTest extends AppTest {

    /** Allows everything but System.exit, whose status it keeps and refuses, so the test JVM stays up. */
    private static class NoExit extends SecurityManager {
        Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    private static Integer exitStatus(Throwable e) {
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            // Calls the handler directly on the current thread, so the log and exit status can be
            // checked straight away.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        } catch (SecurityException refused) {
        } finally {
            // Removes the manager even when the handler throws something other than
            // SecurityException, so later tests run without it.
            System.setSecurityManager(null);
        }
        // Null here means the handler never asked to exit.
        return noExit.status;
    }

    @Test
    public void uncaughtExceptionIsLoggedThenTheProcessEndsWithStatusOne() {
        // The prefix match accepts nested or anonymous classes of AndroidApplication, whose names
        // start with the outer class name.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(AndroidApplication.class.getName()));
        assertEquals(Integer.valueOf(1), exitStatus(new IllegalStateException("outer", new ArithmeticException("inner"))));
        String log = ShadowLog.getLogsForTag("VHB_UncaughtException").get(0).msg;
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: outer\n\tat com.brivalix.CrashHandlerTest."));
        // Pins the exact separator, carriage return and blank line included, that the handler
        // writes before the cause.
        assertTrue(log, log.contains("Caused by:\r\n\njava.lang.ArithmeticException: inner\n"));
        assertEquals(Integer.valueOf(1), exitStatus(null));

        List<Throwable> earlierHandler = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> earlierHandler.add(e));
        // Running onCreate again makes the app install its handler on top of the recording one,
        // which it must then call with the same crash.
        RuntimeEnvironment.getApplication().onCreate();
        IllegalStateException crash = new IllegalStateException("again");
        assertEquals(Integer.valueOf(1), exitStatus(crash));
        assertEquals(Collections.singletonList(crash), earlierHandler);
    }
}
