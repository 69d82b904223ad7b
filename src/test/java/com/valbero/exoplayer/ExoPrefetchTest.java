/*
 * Checks the prefetcher from outside the class: the loopback server's request count per path shows
 * whether a head was fetched, and the shared cache shows whether it arrived. A 300 ms sleep gives
 * a fetch that should not happen time enough to show up in the counts.
 */
package com.valbero.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** The prefetcher, through the prefetch, prefetchHold and clearCache ops. */
public class ExoPrefetchTest extends PageTestBase {

    /**
     * A fresh cache for this test's activity, and a running prefetcher that has fetched once, so
     * that a short wait is long enough to see a fetch that should not happen.
     */
    @Before
    public void freshPrefetcher() throws InterruptedException {
        command("{\"op\":\"clearCache\"}");
        command("{\"op\":\"prefetchHold\",\"hold\":false}");
        prefetch("warm.wav");
        waitFor("the first head in the cache", () -> cached("warm.wav"));
        // An empty list leaves the warm URL unwanted, so no test starts with it queued.
        command("{\"op\":\"prefetch\",\"urls\":[]}");
    }

    @Test
    public void aPrefetchedHeadIsFetchedOnceAndPlayedFromDisk() throws Exception {
        assertEquals("queued", prefetch("a.wav"));
        waitFor("the head in the cache", () -> cached("a.wav"));
        // Sent again once it is cached, a.wav costs no second request, and playing it in a slot
        // costs none either.
        prefetch("a.wav");
        Thread.sleep(300);
        assertEquals(1, hits("a.wav"));

        command("{\"op\":\"upsert\",\"id\":\"a\",\"url\":\"" + url("a.wav") + "\",\"active\":true}");
        waitFor("the duration", () -> state("a").optDouble("duration") > 0);
        assertEquals(1, hits("a.wav"));
    }

    @Test
    public void holdStopsFetchingAndAReplaceDropsWhatIsNoLongerWanted() throws Exception {
        assertEquals("ok", command("{\"op\":\"prefetchHold\",\"hold\":true}"));
        prefetch("a.wav");
        // Each prefetch replaces the scope's list, so b drops a; once the hold lifts, only b is
        // fetched.
        prefetch("b.wav");
        Thread.sleep(300);
        assertEquals(0, hits("a.wav") + hits("b.wav"));

        command("{\"op\":\"prefetchHold\",\"hold\":false}");
        waitFor("the head in the cache", () -> cached("b.wav"));
        Thread.sleep(300);
        assertEquals(0, hits("a.wav"));
    }

    @Test
    public void clearCacheDeletesTheCacheAndLeavesThePrefetcherHeld() throws Exception {
        prefetch("a.wav");
        waitFor("the head in the cache", () -> cached("a.wav"));

        assertEquals("cleared", command("{\"op\":\"clearCache\"}"));
        assertFalse(new File(activity.getCacheDir(), "sx-exo").exists());
        prefetch("c.wav");
        Thread.sleep(300);
        assertEquals(0, hits("c.wav"));
    }

    private String prefetch(String name) {
        // The page's list holds the URL padded with spaces and a non-HTTP URL; cached() looks up
        // the bare URL.
        return command("{\"op\":\"prefetch\",\"urls\":[\" " + url(name) + " \",\"ftp://x/y\"]}");
    }

    private boolean cached(String name) {
        // 16044 bytes is the whole served file: a 44-byte header and 16000 bytes of data.
        return ExoStage.sharedCacheFactory().getCache().isCached(url(name), 0, 16044);
    }
}
