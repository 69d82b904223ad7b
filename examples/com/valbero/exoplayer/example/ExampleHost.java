package com.valbero.exoplayer.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.valbero.exoplayer.ExoStage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the host's part under Robolectric, which stands in for Android: an Activity whose content
 * is the page WebView, ExoStage.bind(activity), then the page's messages, one JSON object a line
 * from the file named by -Dexample.file, each sent through ExoStage.command and printed with its
 * answer. Not part of the test run:
 * mvn -B -q test -Dtest=ExampleHost -Dexample.file=examples/messages.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * The host's page: a WebView that takes the size it is given. Robolectric's own WebView never
     * measures itself or takes its frame, so ExoStage would find no page.
     */
    public static final class PageWebView extends WebView {
        public PageWebView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        }

        @Override
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, this).setFrame(left, top, right, bottom);
        }
    }

    /** View's own setFrame, which WebView hands to its engine. */
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** Starts an Activity whose content is the page, lays it out and binds it to the stage. */
    public static Activity openPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new PageWebView(activity));
        shadowOf(getMainLooper()).idle();
        ExoStage.bind(activity);
        return activity;
    }

    /** Lets the main looper run for about a second of its clock while the players' threads work. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        openPage();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.file")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            System.out.println("< " + ExoStage.command(line));
            settle();
        }
    }
}
