/*
 * Provides the fixtures the Robolectric tests share: a local HTTP server whose responses are
 * derived from the request path, a context that overrides one resource, recording of
 * LocalBroadcastManager traffic, and loops that drive the main looper and run started
 * IntentServices in line. resetBroadcasts has to come before record, because record registers on
 * whatever manager instance exists at that moment. body rebuilds exactly the bytes the server sent
 * for a path, so a test can compare downloaded content against it.
 */
package com.obnelix.rekamansuarahantu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Fixtures shared by the tests: a local HTTP server, a broadcast recorder and the service runner. */
final class TestSupport {
    static final String EXTRA = "com.obnelix.rekamansuarahantu.extra.";

    /** The body served for a path: the path repeated to the given length. */
    static byte[] body(String path, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps only the low 8 bits of each char; for path "/a" and length 5 the
            // result is the bytes of "/a/a/".
            bytes[i] = (byte) path.charAt(i % path.length());
        }
        return bytes;
    }

    /**
     * Serves on 127.0.0.1: /missing gives 404, *.html a text/html page, /slow/* 6 MiB of audio in
     * slow pieces, anything else 1000 bytes of audio. Returns the base URL.
     */
    static String startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the URL;
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            // 6 << 20 is 6,291,456 bytes.
            byte[] bytes = body(path, slow ? 6 << 20 : 1000);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is always fixed to the body size, so a 404 still carries the 1000-byte
            // body.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Pieces are 256 << 10 = 262,144 bytes; the 6 MiB slow body is 24 pieces with a
                // 100 ms pause after each, about 2.4 s in all.
                for (int offset = 0; offset < bytes.length; offset += 256 << 10) {
                    out.write(bytes, offset, Math.min(256 << 10, bytes.length - offset));
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The context, but for one boolean or string resource, which gives the value given. */
    static Context overriding(Context base, int resId, Object value) {
        Resources real = app().getResources();
        // Built from the app's own assets, metrics and configuration so every other id resolves as
        // usual; a value of the wrong type for the overridden call throws ClassCastException.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == resId ? (Boolean) value : super.getBoolean(id);
            }

            @Override
            public String getString(int id) {
                return id == resId ? (String) value : super.getString(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }

            // Returning the wrapper keeps the overridden resource in effect for code that switches
            // to the application context.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** Drops the process-wide LocalBroadcastManager, so no receiver of an earlier test hears this one. */
    static void resetBroadcasts() throws Exception {
        // Clearing the private static instance field makes the next getInstance build a fresh
        // manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry the default category be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, e.g. "a.b.DONE" gives "DONE"; an action with no
            // dot stays whole.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; it then returns even if the condition still
        // fails, and the last idle delivers anything posted after the final check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs, one after another, the intent services that were started, as the system would. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        // Idling first delivers posted work that may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one intent from the queue, so services started while another runs are
        // handled too, and the loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Started services that are not IntentServices are taken off the queue but never run.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
