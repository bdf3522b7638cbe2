/*
 * Shared setup for the Robolectric tests: starting the local backend, writing the signed-in state
 * into the app's local preferences, plain HTTP calls with the token header, and a polling wait.
 * waitUntil is what the rest leans on. nextStarted uses it, and the tests use it for every answer
 * that comes back after a request, since such answers only show once the main looper has been
 * advanced.
 */
package com.brimenia.myaccount;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** What the tests share: the stub backend, the signed-in state, and waiting for answers. */
public final class TestSupport {

    /**
     * The tests expect the backend's data to have a user with this token, and they read and write
     * that user's devices with it.
     */
    public static final String ADA_TOKEN = "tok-ada-7c41e2";

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub backend and the Firebase init provider, which a phone creates at start. */
    public static void startBackend() {
        // ensureStarted returns at once when a server already runs in this JVM. A port that cannot
        // be bound surfaces here as UncheckedIOException.
        try {
            StubServer.ensureStarted();
        } catch (UncheckedIOException e) {
            // The README's own stub server already listens on that port.
        }
        // Set up again on every call, because each test runs with a new application.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.brimenia.myaccount.firebaseinitprovider");
        // FileProvider keeps the folders it resolved in a static cache, but each test has new ones.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Stores a token as sign-in does, past the first launch. */
    public static void signIn(String token) {
        // First launch is marked done along with the token, so the app treats the token as a
        // returning user's. commit() finishes the write before the next activity is built.
        app().getSharedPreferences(app().getString(R.string.local_only_prefs_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app().getString(R.string.isFirstLaunchKey), false)
                .putString(app().getString(R.string.accessTokenKey), token)
                .commit();
    }

    public static String storedToken(String key) {
        // Gives null when the key has never been stored.
        return app().getSharedPreferences(app().getString(R.string.local_only_prefs_key), Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (answers from the server, delays). */
    public static void waitUntil(BooleanSupplier condition) {
        // At most 500 rounds, each of 20 ms of looper time plus 20 ms of real sleep. That is about
        // 10 s on each clock before fail(). The condition is checked only after an advance, so
        // even a condition that is already true costs one 20 ms step.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for the app");
    }

    /** A call to the stub server with the token header, as the app's calls send it. */
    public static HttpURLConnection call(String method, String url, String token) throws IOException {
        // Only configured here: nothing is sent until the caller reads the answer, as body() does.
        // A null token sends no token header at all.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty(app().getString(R.string.membership_token_key), token);
        }
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException {
        // getInputStream throws IOException for error statuses such as 401 or 404, so body() only
        // ever returns the text of a successful answer.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The activity that the given one started last, or fails. */
    public static Intent nextStarted(Activity activity) {
        // Peeking while waiting leaves the intent queued, and getNextStartedActivity then takes it
        // off.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // The idle() after setup() runs the work the activity posted while starting, before the
        // activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
