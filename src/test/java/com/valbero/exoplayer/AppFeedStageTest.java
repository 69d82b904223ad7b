/*
 * Drives the full-screen feed only through ExoStage.command, as the page would, and checks the
 * views it leaves in the activity's content and the JSON events that feedPoll drains. Swipes are
 * built from raw MotionEvents dispatched to the feed, and the main looper is idled so that each
 * snap animation runs out. The feed's private snap animator, page list and players are read by
 * reflection. Each test opens its feed with open(), which takes the topmost child of content as
 * the feed.
 */
package com.valbero.exoplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.valbero.exoplayer.probe.NativeFeedView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** The full-screen feed, through the feed ops and the events that feedPoll hands the page. */
public class AppFeedStageTest extends PageTestBase {
    /**
     * Three videos, only the first with an account (u1, named under accounts) and a likes count of
     * 5; the object is left open so that callers can append index or loggedIn before closing it.
     */
    private static final String FEED = "{\"op\":\"feedOpen\",\"videos\":["
            + "{\"title\":\"one\",\"account\":\"u1\",\"likes\":5},{\"title\":\"two\"},"
            + "{\"title\":\"three\"}],\"accounts\":{\"u1\":{\"name\":\"Ann\"}}";

    @Test
    public void theFeedOpensOverThePageSwipesAroundTheRingAndCloses() throws Exception {
        // Nothing is queued before a feed opens, so the first poll is an empty array.
        assertEquals("[]", command("{\"op\":\"feedPoll\"}"));
        NativeFeedView feed = open(FEED + "}");
        // The feed is the last, topmost child of content, laid over the page at its full height.
        assertEquals(content.getChildCount() - 1, content.indexOfChild(feed));
        assertTrue(feed.isShown());
        assertEquals(content.getHeight(), feed.getHeight());

        // Three swipes up on three videos go round the ring: 0 to 1, 1 to 2, then 2 wraps to 0,
        // each reported as one settled event.
        for (int i = 0; i < 3; i++) swipeUp(feed);
        assertEquals("[{\"event\":\"settled\",\"index\":1},{\"event\":\"settled\",\"index\":2},"
                + "{\"event\":\"settled\",\"index\":0}]", command("{\"op\":\"feedPoll\"}"));
        // A poll drains the queue, so the next one is empty.
        assertEquals("[]", command("{\"op\":\"feedPoll\"}"));

        command("{\"op\":\"feedClose\"}");
        assertEquals(-1, content.indexOfChild(feed));
    }

    @Test
    public void aTouchDuringTheSnapLeavesTheStripOnAPage() throws Exception {
        NativeFeedView feed = open(FEED + ",\"index\":2}");
        View track = feed.getChildAt(0);
        // A slow 30 px drag caught near the end of the wrap from the last page to the first.
        drag(feed, 0.7f, 0.2f, 16);
        // At 200 of the snap's 260 ms the strip is near page 0; the drag that follows moves only
        // 30 px over 500 ms and must still leave the strip at rest on page 0, with translation 0.
        snapAt(feed, 200);
        drag(feed, 0.5f, 0.5f - 30f / feed.getHeight(), 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0f, track.getTranslationY(), 0f);

        // A tap while the strip slides on to the second page.
        drag(feed, 0.7f, 0.2f, 16);
        // The tap lands 100 ms into the snap toward page 1; the strip must still come to rest one
        // full height up, on page 1.
        snapAt(feed, 100);
        long down = SystemClock.uptimeMillis();
        touch(feed, down, down, MotionEvent.ACTION_DOWN, 10, 10);
        touch(feed, down, down + 50, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(-feed.getHeight(), track.getTranslationY(), 0f);
        // The wrap and the slow drag each settle on 0, then the interrupted snap settles on 1.
        assertEquals("[{\"event\":\"settled\",\"index\":0},{\"event\":\"settled\",\"index\":0},"
                + "{\"event\":\"settled\",\"index\":1}]", command("{\"op\":\"feedPoll\"}"));
    }

    @Test
    public void aNullUrlFallsBackToTheFile() throws Exception {
        // A video whose url is JSON null but which has a file plays from the file.
        NativeFeedView feed = open("{\"op\":\"feedOpen\",\"videos\":[{\"url\":null,\"file\":\""
                + url("feed.wav") + "\"}]}");
        assertEquals(url("feed.wav"),
                player(feed, 0).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void wipingTheCacheKeepsTheCurrentPagePlaying() throws Exception {
        NativeFeedView feed = open("{\"op\":\"feedOpen\",\"videos\":[{\"url\":\""
                + url("feed.wav") + "\"}]}");
        ExoPlayer before = player(feed, 0);
        assertTrue(before.getPlayWhenReady());

        // wipeCache is private, so it is reached by reflection; the page gets a new player, and
        // that player must still be set to play.
        Method wipe = NativeFeedView.class.getDeclaredMethod("wipeCache");
        wipe.setAccessible(true);
        wipe.invoke(feed);
        assertNotSame(before, player(feed, 0));
        assertTrue(player(feed, 0).getPlayWhenReady());
    }

    @Test
    public void backClosesTheFeedAndIsReported() throws Exception {
        NativeFeedView feed = open(FEED + ",\"index\":1}");
        // The page's hint label is found by its text; the first child of its grandparent is the
        // control clicked as back.
        View hint = find(page(feed, 1), "上滑切换更多视频");
        ((ViewGroup) hint.getParent().getParent()).getChildAt(0).performClick();
        // Back removes the feed from content and queues one back event carrying the index the feed
        // was on, 1.
        assertEquals(-1, content.indexOfChild(feed));
        assertEquals("[{\"event\":\"back\",\"index\":1}]", command("{\"op\":\"feedPoll\"}"));
    }

    @Test
    public void loggedOutTheLikeButtonOffersTheLoginSheet() throws Exception {
        NativeFeedView feed = open(FEED + ",\"loggedIn\":false}");
        TextView likes = find(page(feed, 0), "喜欢 5");
        ViewGroup rail = (ViewGroup) likes.getParent();
        // The control just before the likes label in the rail is clicked; logged out, the count
        // stays at 5 and the login sheet is shown instead.
        rail.getChildAt(rail.indexOfChild(likes) - 1).performClick();
        assertEquals("喜欢 5", likes.getText().toString());
        TextView login = find(feed, "去登录");
        assertTrue(login.isShown());

        login.performClick();
        // The sheet's button queues a login event for page 0.
        assertEquals("[{\"event\":\"login\",\"index\":0}]", command("{\"op\":\"feedPoll\"}"));
    }

    @Test
    public void feedMetaShowsTheLevelAndHidesFollow() throws Exception {
        NativeFeedView feed = open(FEED + "}");
        ViewGroup rail = (ViewGroup) find(page(feed, 0), "喜欢 5").getParent();
        // The follow control is the second child of the rail's first child, and it is visible
        // until an account record hides it.
        View follow = ((ViewGroup) rail.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, follow.getVisibility());

        // The level is sent padded with spaces and is then found as Lv3; showFollow false hides
        // the follow control.
        command("{\"op\":\"feedMeta\",\"index\":0,\"level\":\" Lv3 \",\"followed\":true,"
                + "\"showFollow\":false}");
        assertTrue(find(page(feed, 0), "Lv3").isShown());
        assertEquals(View.GONE, follow.getVisibility());
    }

    private NativeFeedView open(String message) {
        command(message);
        // The main looper is run so that whatever the command queued there is done before the feed
        // is looked up.
        shadowOf(getMainLooper()).idle();
        return (NativeFeedView) content.getChildAt(content.getChildCount() - 1);
    }

    /** Moves the running snap to ms into its 260 ms. */
    private static void snapAt(NativeFeedView feed, long ms) throws Exception {
        ((ValueAnimator) field(NativeFeedView.class, feed, "snap")).setCurrentPlayTime(ms);
    }

    /** The player of the page at index, from the view's private state. */
    private static ExoPlayer player(NativeFeedView feed, int index) throws Exception {
        // pages and each page's player are private, so both are read by reflection.
        Object page = ((List<?>) field(NativeFeedView.class, feed, "pages")).get(index);
        return (ExoPlayer) field(page.getClass(), page, "player");
    }

    private static ViewGroup page(NativeFeedView feed, int index) {
        // The feed's first child is the strip, and its children are the pages, taken by index.
        return (ViewGroup) ((ViewGroup) feed.getChildAt(0)).getChildAt(index);
    }

    /** The first TextView under root, depth first, that shows text. */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger from 70% to 20% of the height, then the snap run out. */
    private static void swipeUp(NativeFeedView feed) {
        // A drag of half the height over 96 ms, then 400 ms of looper time, more than the 260 ms
        // snap.
        drag(feed, 0.7f, 0.2f, 16);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A finger from one fraction of the height to another in 5 moves, stepMs apart. */
    private static void drag(NativeFeedView feed, float fromPart, float toPart, long stepMs) {
        // For the 0.7 to 0.2 swipe at stepMs 16, the finger goes down at 70% of the height a third
        // of the way across, moves 10% of the height every 16 ms and lifts at 96 ms.
        float x = feed.getWidth() / 3f;
        float from = feed.getHeight() * fromPart;
        float to = feed.getHeight() * toPart;
        long down = SystemClock.uptimeMillis();
        touch(feed, down, down, MotionEvent.ACTION_DOWN, x, from);
        for (int step = 1; step <= 5; step++) {
            touch(feed, down, down + step * stepMs, MotionEvent.ACTION_MOVE, x,
                    from + (to - from) * step / 5);
        }
        touch(feed, down, down + 6 * stepMs, MotionEvent.ACTION_UP, x, to);
    }

    private static void touch(View view, long down, long at, int action, float x, float y) {
        // All events share the down time, so they form one gesture; each is recycled once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
