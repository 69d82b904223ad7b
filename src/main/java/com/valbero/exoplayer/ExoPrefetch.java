package com.valbero.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Warms the shared disk cache with the head of each URL the page expects to play, so that a stage
 * player or the inline post panel starts it from disk.
 *
 * Each scope names its own wanted URLs. One background thread writes the waiting ones into the
 * cache of ExoStage.sharedCacheFactory(), one at a time and in order. Every field is guarded by
 * the class lock.
 */
final class ExoPrefetch {
    /**
     * 1 MiB of each URL: at the 2 to 4 Mbit/s of a short feed video that is two to four seconds,
     * more than the 1.5s that a stage player keeps buffered at the least, while a feed of dozens
     * of URLs still takes only a small part of the 256 MiB cache.
     */
    private static final long HEAD_BYTES = 1024 * 1024;
    /**
     * With no activity bound there is no cache; the worker asks again after this long.
     */
    private static final long UNBOUND_RETRY_MS = 500;

    /**
     * Wanted URLs per scope, in the order the page sent them.
     */
    private static final Map<String, List<String>> scopes = new LinkedHashMap<>();
    /**
     * Wanted URLs the worker has not taken since they were last sent.
     */
    private static final List<String> waiting = new ArrayList<>();
    private static boolean hold;
    private static Thread worker;
    /**
     * The URL the worker has taken, and its writer once the fetch starts; null otherwise.
     */
    private static String current;
    private static CacheWriter writer;

    private ExoPrefetch() {}

    /**
     * The scope's wanted URLs become exactly these; other scopes keep theirs. A URL that no scope
     * wants any more leaves the queue, and its fetch is cancelled if it is running.
     */
    static synchronized void replace(String scope, List<String> urls) {
        scopes.put(scope, new ArrayList<>(urls));
        waiting.removeIf(url -> !wanted(url));
        for (String url : urls) {
            if (!waiting.contains(url) && !url.equals(current)) waiting.add(url);
        }
        if (writer != null && !wanted(current)) writer.cancel();
        wake();
    }

    /**
     * Hold cancels the running fetch, which waits again, and starts none until it is lifted.
     */
    static synchronized void setHold(boolean value) {
        hold = value;
        if (hold && writer != null) writer.cancel();
        wake();
    }

    private static boolean wanted(String url) {
        for (List<String> urls : scopes.values()) {
            if (urls.contains(url)) return true;
        }
        return false;
    }

    /**
     * Starts the worker on first use; otherwise wakes it to look at the queue again.
     */
    private static void wake() {
        if (worker == null) {
            worker = new Thread(ExoPrefetch::work, "sx-exo-prefetch");
            worker.setDaemon(true);
            worker.start();
        }
        ExoPrefetch.class.notifyAll();
    }

    private static void work() {
        try {
            while (true) {
                String url;
                synchronized (ExoPrefetch.class) {
                    while (hold || waiting.isEmpty()) ExoPrefetch.class.wait();
                    url = waiting.remove(0);
                    current = url;
                }
                boolean noCache = false;
                try {
                    noCache = !fetch(url);
                } catch (Throwable ignored) {
                    // A cancelled or failed fetch; a failed URL is skipped and the rest go on.
                }
                synchronized (ExoPrefetch.class) {
                    current = null;
                    writer = null;
                    // A URL stopped by hold, or one that found no cache, waits at the front.
                    if ((hold || noCache) && wanted(url) && !waiting.contains(url))
                        waiting.add(0, url);
                    if (noCache) ExoPrefetch.class.wait(UNBOUND_RETRY_MS);
                }
            }
        } catch (InterruptedException e) {
            synchronized (ExoPrefetch.class) {
                worker = null;
            }
        }
    }

    /**
     * Writes the head of url into the shared cache, unless the prefetcher is held or no scope
     * wants url any more. Returns false when there is no cache yet.
     */
    private static boolean fetch(String url) throws Exception {
        CacheDataSource.Factory factory = ExoStage.sharedCacheFactory();
        if (factory == null) return false;
        DataSpec spec = new DataSpec.Builder()
                .setUri(Uri.parse(url))
                .setLength(HEAD_BYTES)
                .build();
        // CacheWriter asks the network only for what the cache lacks of the head, so a head that
        // is cached already, or a shorter resource cached whole, costs no request.
        CacheWriter task = new CacheWriter(factory.createDataSource(), spec, null, null);
        synchronized (ExoPrefetch.class) {
            // Held or dropped while the cache was being checked.
            if (hold || !wanted(url)) return true;
            writer = task;
        }
        task.cache();
        return true;
    }
}
