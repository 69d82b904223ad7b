package com.valbero.exoplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.valbero.exoplayer.example.ExampleHost;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A bound activity whose content is the page WebView, and a loopback HTTP server that serves a
 * one-second WAV file at any path and counts the requests per path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {
    protected Activity activity;
    protected ViewGroup content;
    protected WebView page;
    private HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void openPage() throws IOException {
        activity = ExampleHost.openPage();
        content = activity.findViewById(android.R.id.content);
        page = (WebView) content.getChildAt(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger())
                    .incrementAndGet();
            byte[] body = wav();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * The plug-in's state is static and outlives the test's main looper: each test ends with
     * nothing on the stage and the stage's ticker run out.
     */
    @After
    public void closePage() {
        command("{\"op\":\"releaseAll\"}");
        command("{\"op\":\"postRelease\"}");
        command("{\"op\":\"feedClose\"}");
        command("{\"op\":\"feedPoll\"}");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        server.stop(0);
    }

    protected static String command(String json) {
        return ExoStage.command(json);
    }

    /** The slot's snapshot, as the page reads it. */
    protected static JSONObject state(String id) {
        try {
            return new JSONObject(command("{\"op\":\"state\",\"id\":\"" + id + "\"}"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    protected String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    protected int hits(String name) {
        AtomicInteger count = hits.get("/" + name);
        return count == null ? 0 : count.get();
    }

    /** Runs the main looper in small steps while the players' threads work, until done. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** A private field of owner, or of type when owner is null. */
    protected static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The stage view, found by its tag, or null when it is not mounted. */
    protected View stage() {
        return content.findViewWithTag("sx-exo-stage");
    }

    /** One second of 8 kHz 16-bit mono silence. */
    private static byte[] wav() {
        int samples = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples);
        return b.array();
    }
}
