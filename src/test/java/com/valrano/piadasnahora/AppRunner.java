/*
 * Starts the local API server from stubs/api/ApiServer.java as a child process, or reuses one
 * already listening. It writes that server's address into the piadasnahora.api property, which
 * Utils reads once when the class loads. The wait helpers drive Robolectric's paused main looper,
 * on which Volley and Picasso post their answers. The remaining helpers find the fragment on
 * screen, the live Volley threads and the share counts the server holds.
 */
package com.valrano.piadasnahora;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.volley.NetworkDispatcher;
import com.valrano.piadasnahora.lib.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the API stand-in the way the README does (java stubs/api/ApiServer.java PORT), once for the
 * whole test run, points Utils at it through the piadasnahora.api setting, and waits for the app.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** Starts the stand-in on a free port, before anything reads Utils. */
    public static void start() throws IOException {
        // A set property means an address was already chosen, by an earlier call or from outside,
        // and that address is kept.
        if (System.getProperty("piadasnahora.api") == null) {
            int port;
            // Port 0 lets the system pick a free port; the socket is closed before the server
            // binds that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            start(port);
        }
    }

    /** Starts the stand-in on the port, or uses the one that already listens there. */
    public static void start(int port) throws IOException {
        if (!listening(port)) {
            // The same java that runs the tests launches the server file directly as source, with
            // a path relative to the working directory.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            final Process server = new ProcessBuilder(java, "stubs/api/ApiServer.java", String.valueOf(port))
                    .inheritIO().start();
            // The hook ends the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            long end = System.currentTimeMillis() + 60000;
            // Polls every 20 ms for up to 60 seconds; a server process that exits early fails the
            // start at once instead of waiting out the time.
            while (!listening(port)) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new IOException("the API stand-in did not start on port " + port);
                }
                sleep();
            }
        }
        System.setProperty("piadasnahora.api", "http://localhost:" + port + "/");
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper, with its clock, until the condition holds: Volley and Picasso answer on
     * it from their own threads.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            sleep();
            // Advances the paused looper's clock by 20 ms, so that posted runnables and due
            // delayed messages run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Lets Volley's threads answer without running the main looper, so their answers wait on it:
     * until the first is posted, and a moment more for the others.
     */
    public static void letAnswersArrive() {
        long end = System.currentTimeMillis() + 30000;
        // Waits while nothing is queued on the main looper, for up to 30 seconds, then about 500
        // ms more (25 sleeps of 20 ms) for the remaining answers.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            sleep();
        }
        for (int i = 0; i < 25; i++) {
            sleep();
        }
    }

    /** Volley's network threads that are alive now. */
    public static Set<Thread> volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher).collect(Collectors.toSet());
    }

    /** The fragment of the type that the activity shows, once it is there. */
    public static <T> T fragment(FragmentActivity activity, Class<T> type) {
        waitUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        // Takes the first match in the fragment manager's order; after waitUntil a match exists,
        // so get() does not fail.
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The share count that the stand-in holds for a row of the first page of "mensagens" or "imagens". */
    public static int compartilhamentos(String lista, int id) {
        // Queries the server directly, outside the app, with the current Utils.token; only page 1
        // is searched, so the id must be on that page.
        try (InputStream in = new URL(Utils.urlApi + lista + "?pagina=1&token=" + Utils.token).openStream()) {
            JSONArray rows = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(lista);
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getInt("id") == id) {
                    return rows.getJSONObject(i).getInt("compartilhamentos");
                }
            }
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no row " + id + " in " + lista);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
