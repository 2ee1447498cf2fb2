/*
 * Stands in for the app in tests: a Handler on its own HandlerThread keeps every message the SDK
 * posts, so a test can wait for one by its what code. It also checks that reader threads end and
 * converts between hex and char arrays. handleMessage and take share the got list under its lock,
 * linked by wait and notifyAll.
 */
package com.evsavex.cardsdk;

import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** The app's side in the tests: a Handler on its own looper that keeps every message it gets. */
class AppHandler extends Handler {
    private final List<Message> got = new ArrayList<>();

    AppHandler() {
        // The looper must exist before the super call, so a static method starts the thread.
        super(startLooper());
    }

    private static Looper startLooper() {
        HandlerThread thread = new HandlerThread("app");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized (got) {
            // Copies the message, since the looper recycles the original once handleMessage
            // returns.
            got.add(Message.obtain(msg));
            got.notifyAll();
        }
    }

    /** Takes the first message with this what, waiting up to 5 s for it. */
    Message take(int what) {
        long end = System.currentTimeMillis() + 5000;
        synchronized (got) {
            while (true) {
                for (Message m : got) {
                    if (m.what == what) {
                        // Removing it keeps the same message from being taken twice; later
                        // messages with the same what stay queued.
                        got.remove(m);
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    fail("no message 0x" + Integer.toHexString(what) + " in " + got);
                try {
                    // wait releases the lock so that handleMessage can add messages meanwhile.
                    got.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Unlike take, this leaves the message in place.
     */
    boolean has(int what) {
        synchronized (got) {
            return got.stream().anyMatch(m -> m.what == what);
        }
    }

    /** Waits up to 5 s for every thread of this class (name after the package) to end. */
    static void assertThreadEnds(String className) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Matches by runtime class name, so a nested class is given as "Outer$Inner".
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().equals("com.evsavex.cardsdk." + className))) {
            if (System.currentTimeMillis() > end)
                fail(className + " still runs");
            Thread.sleep(10);
        }
    }

    static String hex(char[] data) {
        StringBuilder sb = new StringBuilder();
        for (char c : data)
            sb.append(String.format("%02X", (int) c));
        return sb.toString();
    }

    /**
     * Two hex digits per char; a trailing odd digit is ignored.
     */
    static char[] bytes(String hex) {
        char[] data = new char[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
