/*
 * Runs at most three ExoPlayer video surfaces in a black layer mounted directly behind the page's
 * WebView, whose background is made transparent so each video shows through the element rectangle
 * the page reports. Page messages enter through command(): read-only and prefetch ops answer on
 * the calling thread, and the rest are queued to the main thread, where handle() and upsert()
 * create, place and steer slots. Each upsert, and a 200 ms main-thread tick, writes a JSON
 * snapshot per slot into a volatile field that state() can read from any thread; the tick also
 * tracks stalls and narrows the rendition range. All players read through one on-disk LRU cache
 * that the prefetcher shares, and releasing the last slot restores the page's backgrounds and
 * unmounts the stage.
 */
package com.valbero.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native video surfaces placed under the page WebView.
 *
 * The page sends element rectangles here and reads playback state back
 * as JSON snapshots.
 */
public final class ExoStage {
    private static final String STAGE_TAG = "sx-exo-stage";
    /**
     * makeRoom() evicts before a new slot is created, so a fourth id replaces an existing slot
     * instead of adding a player.
     */
    private static final int MAX_PLAYERS = 3;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Original WebView background colors, kept so restoreWebView() can put them back; only
     * main-thread paths touch this map and shellColors.
     */
    private static final Map<WebView, Integer> punchedColors = new LinkedHashMap<>();
    /**
     * Original colors of the views between the page shell and the WebView, filled by
     * clearBetween() on first sight of each view.
     */
    private static final Map<View, Integer> shellColors = new LinkedHashMap<>();
    /**
     * LRU eviction limit for the shared disk cache: 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    private static final long CACHE_BYTES = 256L * 1024 * 1024;

    private static Activity activity;
    private static SimpleCache cache;
    private static WebView punchedPage;
    private static View raisedShell;
    /**
     * Set while TICK is scheduled, so armTicker() never posts a second copy of the loop.
     */
    private static boolean tickerArmed;

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            // With no slots left the loop stops and clears the flag, so the next new slot rearms
            // it.
            if (slots.isEmpty()) {
                tickerArmed = false;
                return;
            }
            for (Slot slot : slots.values()) {
                // Paused slots that already showed a frame are skipped; their snapshot only
                // changes on the next upsert.
                if (slot.wantPlay || !slot.shownFrame) {
                    noteStall(slot);
                    tuneLadder(slot);
                    publish(slot);
                }
            }
            // Reposts itself every 200 ms on the main thread while any slot exists.
            MAIN.postDelayed(this, 200);
        }
    };

    /**
     * A TextureView that cannot become opaque: every setOpaque call, from this class or from the
     * player library, ends as setOpaque(false), so the stage behind stays visible where no video
     * pixel is drawn.
     */
    private static final class UnderlayTexture extends TextureView {
        /**
         * The constructor calls the superclass directly because the override below ignores its
         * argument anyway.
         */
        UnderlayTexture(Context context) { super(context); super.setOpaque(false); }
        @Override public void setOpaque(boolean value) { super.setOpaque(false); }
    }

    /**
     * One player, its view tree and its bookkeeping, keyed by the page's element id; fields are
     * written on the main thread, and only snapshot is read from other threads.
     */
    private static final class Slot {
        String id;
        ExoPlayer player;
        FrameLayout view;
        TextureView texture;
        AspectRatioFrameLayout ratio;
        /**
         * Volatile because state() reads it from the calling thread while publish() replaces it on
         * the main thread.
         */
        volatile String snapshot = "{\"pending\":true}";
        boolean active;
        boolean wantPlay;
        boolean failed;
        boolean shownFrame;
        /**
         * True once the texture rebind has been scheduled for the current source; reset with each
         * new URL.
         */
        boolean surfaceSettled;
        int settleTries;
        long lastUsed;
        /**
         * Wall-clock start of the current buffering or idle wait while playback is wanted; 0 means
         * no wait is being timed.
         */
        long bufferingSince;
        boolean dropped;
        boolean ladderReady;
        boolean ladderDropped;
        String ladderNote = "";
        String url = "";
        String failure = "";
        /**
         * Integer.MIN_VALUE marks "never placed", so the first place() call always lays the view
         * out and publish() reports these as 0.
         */
        int placedX = Integer.MIN_VALUE, placedY = Integer.MIN_VALUE;
        int placedW = Integer.MIN_VALUE, placedH = Integer.MIN_VALUE;
    }

    private static FrameLayout stage;
    /**
     * A concurrent map because state() looks slots up off the main thread while upsert() and
     * release() change it on the main thread.
     */
    private static final Map<String, Slot> slots = new ConcurrentHashMap<>();

    private ExoStage() {}

    public static void bind(Activity host) {
        // A null host is ignored and the previously bound activity stays in use.
        if (host == null) return;
        activity = host;
    }

    /**
     * Entry point for page messages. ping, state, feedPoll, prefetch, prefetchHold and clearCache
     * answer on the calling thread. Every other op is handed to the main thread, so its "ok" only
     * means the work was queued, unless the caller is already on the main thread. Any parse or
     * runtime failure returns the pending JSON, whatever the op.
     */
    public static String command(String json) {
        try {
            // A null message is parsed as an empty object, so op is empty and it falls through to
            // handle(), which drops it for lack of an id.
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            String op = o.optString("op");
            if ("ping".equals(op)) return activity == null ? "missing" : "ready";
            if ("state".equals(op)) return state(o.optString("id"));
            if ("feedPoll".equals(op)) return AppFeedStage.poll();
            if ("prefetch".equals(op)) {
                // Only http and https URLs from the "urls" array reach the prefetcher; the scope
                // defaults to "feed".
                ExoPrefetch.replace(o.optString("scope", "feed"), readUrls(o));
                return "queued";
            }
            if ("prefetchHold".equals(op)) {
                ExoPrefetch.setHold(o.optBoolean("hold"));
                return "ok";
            }
            if ("clearCache".equals(op)) return clearCache();
            if ("postPlace".equals(op)) {
                runOnMain(() -> InlinePostStage.place(activity, o));
                return "ok";
            }
            if ("postMute".equals(op)) {
                runOnMain(() -> InlinePostStage.setMuted(o.optBoolean("muted", true)));
                return "ok";
            }
            if ("postRelease".equals(op)) {
                runOnMain(InlinePostStage::release);
                return "ok";
            }
            if ("feedOpen".equals(op)) {
                // Clearing every stage slot also restores the WebView and unmounts the stage once
                // the map is empty, and the inline post player is released before the feed opens.
                runOnMain(() -> { releaseAll(); InlinePostStage.release();
                                   AppFeedStage.open(activity, o); });
                return "ok";
            }
            if ("feedPatch".equals(op)) {
                runOnMain(() -> AppFeedStage.patch(activity, o));
                return "ok";
            }
            if ("feedClose".equals(op)) {
                runOnMain(AppFeedStage::close);
                return "ok";
            }
            if ("feedPause".equals(op)) {
                runOnMain(AppFeedStage::pause);
                return "ok";
            }
            if ("feedResume".equals(op)) {
                runOnMain(AppFeedStage::resume);
                return "ok";
            }
            if ("feedShow".equals(op)) {
                runOnMain(() -> AppFeedStage.show(o.optInt("index")));
                return "ok";
            }
            if ("feedMeta".equals(op)) {
                runOnMain(() -> AppFeedStage.paintAccount(o));
                return "ok";
            }
            // Everything else, including unknown ops, goes to handle() on the main thread.
            runOnMain(() -> handle(o));
            return "ok";
        } catch (Throwable t) {
            return "{\"pending\":true}";
        }
    }

    private static void handle(JSONObject o) {
        String op = o.optString("op");
        // releaseAll needs no id; every other op needs a non-empty id and a bound activity.
        if ("releaseAll".equals(op)) { releaseAll(); return; }
        String id = o.optString("id");
        if (id.isEmpty() || activity == null) return;
        // Any op other than release, including an unknown one, creates or updates the slot.
        if ("release".equals(op)) release(id);
        else upsert(id, o);
    }

    /**
     * Creates the slot on first use, then applies the message: source, active, play, loop, fit and
     * preload flags, and the element rectangle. Runs on the main thread, ending with place(),
     * punchWebView() and publish() in that order, so the snapshot reflects the new layout and
     * flags.
     */
    private static void upsert(String id, JSONObject o) {
        ensureStage();
        if (stage == null) return;
        Slot slot = slots.get(id);
        if (slot == null) {
            // Room is made before the new slot exists, so the new slot can never pick itself as
            // the victim.
            makeRoom();
            slot = createSlot(id);
            if (slot == null) return;
            slots.put(id, slot);
            armTicker();
        }
        String source = o.optString("url");
        boolean active = o.optBoolean("active");
        boolean preload = o.optBoolean("preload");
        boolean play = o.optBoolean("play");
        // Looping is on unless the page sends loop false; any fit other than "cover" gives
        // letterboxed FIT.
        boolean repeat = o.optBoolean("loop", true);
        String fit = o.optString("fit", "contain");
        boolean wasActive = slot.active;
        boolean hold = o.optBoolean("hold");
        slot.active = active;
        // Play is wanted only for an active slot; an inactive slot with play true still stays
        // paused.
        slot.wantPlay = active && play;
        // Recency used by makeRoom() to pick which slot to evict.
        slot.lastUsed = System.currentTimeMillis();
        // Only a non-empty URL different from the current one restarts the pipeline; repeating the
        // same URL keeps the player, its position and its flags.
        if (!source.isEmpty() && !source.equals(slot.url)) {
            slot.url = source;
            slot.failed = false;
            slot.failure = "";
            slot.shownFrame = false;
            slot.surfaceSettled = false;
            slot.settleTries = 0;
            slot.dropped = false;
            slot.bufferingSince = 0;
            slot.ladderReady = false;
            // Pause before swapping the media item so the new source does not start on its own
            // before the play flag is reapplied below.
            slot.player.setPlayWhenReady(false);
            slot.player.setMediaItem(MediaItem.fromUri(source));
            // Start every new source on the highest supported rendition.
            slot.player.setTrackSelectionParameters(
                    slot.player.getTrackSelectionParameters().buildUpon()
                            .setForceHighestSupportedBitrate(true)
                            .build());
            // Bitrate forcing here is later relaxed or tightened by tuneLadder() once the track
            // list is known.
            slot.player.prepare();
        } else if (wasActive && !active && !hold) {
            // A slot that goes inactive rewinds to the start.
            // Slots handed off with hold keep their frame instead.
            slot.player.seekTo(0);
        }
        slot.player.setRepeatMode(repeat ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // Preloading or inactive slots are muted, so only the slot meant to play is audible.
        slot.player.setVolume(slot.wantPlay ? 1f : 0f);
        // A slot that already showed a frame rebinds its surface once
        // when it starts playing.
        if (slot.wantPlay && slot.shownFrame && !slot.surfaceSettled) {
            slot.surfaceSettled = true;
            // A final copy for the lambda, because slot is reassigned above and cannot be captured
            // directly.
            Slot settling = slot;
            MAIN.post(() -> resettle(settling));
        }
        slot.player.setPlayWhenReady(slot.wantPlay);
        if (slot.ratio != null)
            slot.ratio.setResizeMode("cover".equals(fit)
                    ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // A preloading slot stays visible while inactive, so its first frame is already on screen
        // when it becomes active.
        slot.view.setVisibility(active || preload ? View.VISIBLE : View.GONE);
        place(slot, o);
        punchWebView();
        publish(slot);
    }

    /**
     * Evicts until fewer than MAX_PLAYERS slots remain: first the least recently used slot that is
     * neither active nor wanting play, and only if every slot is busy, the least recently used of
     * all. Example: with three slots where two are active, the third is released even if it was
     * used most recently.
     */
    private static void makeRoom() {
        while (slots.size() >= MAX_PLAYERS) {
            String victim = null;
            long oldest = Long.MAX_VALUE;
            for (Map.Entry<String, Slot> e : slots.entrySet()) {
                Slot s = e.getValue();
                if (s.active || s.wantPlay) continue;
                if (s.lastUsed < oldest) {
                    oldest = s.lastUsed;
                    victim = e.getKey();
                }
            }
            if (victim == null) {
                // oldest is still Long.MAX_VALUE here, because the first pass found no candidate.
                for (Map.Entry<String, Slot> e : slots.entrySet()) {
                    if (e.getValue().lastUsed < oldest) {
                        oldest = e.getValue().lastUsed;
                        victim = e.getKey();
                    }
                }
            }
            if (victim == null) return;
            release(victim);
        }
    }

    private static Slot createSlot(String id) {
        // Returns null before a stage exists or after the activity is gone; upsert() then leaves
        // the id without a slot.
        if (activity == null || stage == null) return null;
        FrameLayout holder = new FrameLayout(activity);
        holder.setBackgroundColor(Color.TRANSPARENT);
        AspectRatioFrameLayout ratio = new AspectRatioFrameLayout(activity);
        ratio.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        TextureView texture = new UnderlayTexture(activity);
        // The surface takes no input; the WebView handles it.
        holder.setClickable(false);
        holder.setFocusable(false);
        holder.setClipChildren(true);
        ratio.setClipChildren(true);
        texture.setClickable(false);
        texture.setFocusable(false);
        ratio.addView(texture, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Tree per slot: holder FrameLayout, then AspectRatioFrameLayout for fit or zoom, then the
        // texture.
        holder.addView(ratio, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Parked at 1x1 until place() moves it onto the element rect.
        stage.addView(holder, new FrameLayout.LayoutParams(
                1, 1, Gravity.TOP | Gravity.START));
        // Small buffers for a quick start.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(1500, 8000, 250, 500)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(activity)
                .setLoadControl(loadControl);
        // When the cache cannot be opened this is null and the player falls back to its default
        // media source factory, which does not read the disk cache.
        CacheDataSource.Factory upstream = cacheUpstream();
        if (upstream != null) {
            // Read through the same disk cache the prefetcher fills.
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(upstream));
        }
        ExoPlayer player = builder.build();
        player.setPlayWhenReady(false);
        player.setVideoTextureView(texture);
        // Wrapping after setVideoTextureView means the listener the player just installed becomes
        // the inner listener, so the player still receives every surface callback.
        watchTexture(texture);
        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon()
                        .setForceHighestSupportedBitrate(true)
                        .build());
        Slot slot = new Slot();
        slot.id = id;
        slot.player = player;
        slot.view = holder;
        slot.texture = texture;
        slot.ratio = ratio;
        return slot;
    }

    /** The cache+http upstream shared by the stage players and the
     *  prefetcher, so only one SimpleCache lives on the cache
     *  directory. Null when no activity is bound. */
    static synchronized CacheDataSource.Factory sharedCacheFactory() {
        return cacheUpstream();
    }

    private static String clearCache() {
        // A one-element array so the lambda can report its outcome back to this method.
        final String[] result = new String[] { "cleared" };
        Runnable task = () -> {
            try {
                // Stop the prefetcher before the cache goes away.
                ExoPrefetch.setHold(true);
                releaseAll();
                // Same lock as cacheUpstream(), so a player or the prefetcher cannot open the
                // cache while it is being released and deleted.
                synchronized (ExoStage.class) {
                    if (cache != null) {
                        try { cache.release(); } catch (Throwable ignored) {}
                        cache = null;
                    }
                    if (activity != null)
                        deleteTree(new File(activity.getCacheDir(), "sx-exo"));
                }
            } catch (Throwable ignored) {
                result[0] = "failed";
            }
        };
        // On the main thread the task runs inline; posting and waiting there would block the very
        // loop that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return result[0];
        }
        CountDownLatch latch = new CountDownLatch(1);
        MAIN.post(() -> {
            try { task.run(); } finally { latch.countDown(); }
        });
        try {
            // "pending" means the task has not finished within 2 seconds; it may still complete
            // later on the main thread.
            if (!latch.await(2, TimeUnit.SECONDS)) return "pending";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "pending";
        }
        return result[0];
    }

    /**
     * Depth first: children are deleted before their directory, because File.delete only removes
     * empty directories; failed deletions are ignored.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    private static List<String> readUrls(JSONObject o) {
        List<String> urls = new ArrayList<>();
        JSONArray arr = o.optJSONArray("urls");
        if (arr == null) return urls;
        for (int i = 0; i < arr.length(); i++) {
            String url = arr.optString(i, "").trim();
            // Entries are trimmed first, and anything that is not http or https, including empty
            // or non-string items, is skipped; a missing array gives an empty list.
            if (url.startsWith("http://") || url.startsWith("https://"))
                urls.add(url);
        }
        return urls;
    }

    /**
     * Opens the SimpleCache lazily on first call and keeps it for every later caller, but builds a
     * fresh factory each time over that one cache. Cross-protocol redirects are followed with
     * 8-second connect and read timeouts, and a cache error falls back to reading from the
     * network. Any failure returns null instead of throwing.
     */
    private static synchronized CacheDataSource.Factory cacheUpstream() {
        if (activity == null) return null;
        try {
            if (cache == null) {
                File dir = new File(activity.getCacheDir(), "sx-exo");
                cache = new SimpleCache(dir,
                        new LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
                        new StandaloneDatabaseProvider(activity));
            }
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(8000);
            return new CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(http)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Converts the page's CSS rectangle to a stage-relative pixel rectangle. Example: scale 2.75,
     * WebView and stage both at screen (0, 80), x=10, y=20, w=100, h=50 gives left round(27.5)=28,
     * top 80+55−80=55, size 275×138. Width and height never fall below 1.
     */
    private static void place(Slot slot, JSONObject o) {
        WebView web = pageWebView();
        // The WebView's current scale maps CSS pixels to screen pixels.
        float scale = web == null ? activity.getResources().getDisplayMetrics().density
                : web.getScale();
        // A near-zero scale, as before the WebView has laid out, falls back to the display
        // density.
        if (scale < .05f) scale = activity.getResources().getDisplayMetrics().density;
        int[] webLoc = new int[2];
        if (web != null) web.getLocationOnScreen(webLoc);
        int[] stageLoc = new int[2];
        stage.getLocationOnScreen(stageLoc);
        // Offsets are taken in screen coordinates and then made relative to the stage, so the two
        // views may sit at different screen positions.
        int left = webLoc[0] + Math.round((float) o.optDouble("x") * scale) - stageLoc[0];
        int top = webLoc[1] + Math.round((float) o.optDouble("y") * scale) - stageLoc[1];
        int width = Math.max(1, Math.round((float) o.optDouble("w") * scale));
        int height = Math.max(1, Math.round((float) o.optDouble("h") * scale));
        // Skip the relayout when nothing moved.
        if (slot.placedX == left && slot.placedY == top
                && slot.placedW == width && slot.placedH == height) return;
        slot.placedX = left; slot.placedY = top;
        slot.placedW = width; slot.placedH = height;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, height, Gravity.TOP | Gravity.START);
        params.leftMargin = left;
        params.topMargin = top;
        slot.view.setLayoutParams(params);
    }

    private static String state(String id) {
        Slot slot = slots.get(id);
        if (slot == null) return "{\"missing\":true}";
        // Returns the last snapshot published on the main thread.
        String current = slot.snapshot;
        // A slot always carries a snapshot from creation, so the null branch only guards a cleared
        // field.
        return current == null ? "{\"pending\":true}" : current;
    }

    /** Marks a slot as dropped once it has waited too long while it
     *  should be playing: 4s before the first frame, 2.5s after it.
     *  A dropped slot stays dropped. */
    private static void noteStall(Slot slot) {
        // Called every 200 ms by TICK; the first tick of a wait only starts the timer, so a drop
        // is detected at most one tick late.
        if (slot == null || slot.player == null || slot.dropped) return;
        int state = slot.player.getPlaybackState();
        boolean held = slot.wantPlay
                && (state == Player.STATE_BUFFERING
                    || state == Player.STATE_IDLE);
        long now = System.currentTimeMillis();
        if (!held) { slot.bufferingSince = 0; return; }
        if (slot.bufferingSince == 0) { slot.bufferingSince = now; return; }
        long heldFor = now - slot.bufferingSince;
        // Example: no frame yet and buffering since t=0, so the slot is marked dropped on the
        // first tick at or after 4000 ms; after a frame the limit is 2500 ms.
        boolean lost = (!slot.shownFrame && heldFor >= 4000)
                || (slot.shownFrame && heldFor >= 2500);
        if (lost) slot.dropped = true;
    }

    /**
     * Narrows the rendition range once the player knows its video tracks. smallest is the smallest
     * short side of at least 640, and midRung is the largest short side from 640 to 900. Example:
     * tracks 360×640, 720×1280 and 1080×1920 give floor=720 and mid=720. A dropped slot then gets
     * a 1280×1280 cap, which keeps 720×1280 and excludes 1080×1920, and stops forcing the highest
     * bitrate.
     */
    private static void tuneLadder(Slot slot) {
        if (slot == null || slot.player == null) return;
        int smallest = 0;
        int midRung = 0;
        for (Tracks.Group group : slot.player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                int shortSide = Math.min(format.width, format.height);
                if (shortSide >= 640 && (smallest == 0 || shortSide < smallest))
                    smallest = shortSide;
                if (shortSide >= 640 && shortSide <= 900 && shortSide > midRung)
                    midRung = shortSide;
            }
        }
        // No video track with a short side of 640 or more, or tracks not known yet: the parameters
        // are left untouched.
        if (smallest == 0) return;
        boolean wantDrop = slot.dropped && midRung > 0;
        // The parameters are applied once per source and again only when the drop decision
        // changes; a new URL clears ladderReady.
        if (slot.ladderReady && slot.ladderDropped == wantDrop) return;
        slot.ladderReady = true;
        slot.ladderDropped = wantDrop;
        slot.ladderNote = "floor=" + smallest + " mid=" + midRung
                + " dropped=" + wantDrop;
        TrackSelectionParameters.Builder params =
                slot.player.getTrackSelectionParameters().buildUpon()
                        .setMinVideoSize(640, 640)
                        .setForceHighestSupportedBitrate(!wantDrop);
        if (wantDrop) params.setMaxVideoSize(1280, 1280);
        else params.setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        slot.player.setTrackSelectionParameters(params.build());
    }

    /**
     * The first selected track of the first video group that has one, or null before tracks are
     * known or when none is selected.
     */
    private static Format selectedVideo(Player player) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++)
                if (group.isTrackSelected(i)) return group.getTrackFormat(i);
        }
        return null;
    }

    /**
     * Any state outside the four player constants is reported as "unknown".
     */
    private static String playbackName(int state) {
        if (state == Player.STATE_IDLE) return "idle";
        if (state == Player.STATE_BUFFERING) return "buffering";
        if (state == Player.STATE_READY) return "ready";
        if (state == Player.STATE_ENDED) return "ended";
        return "unknown";
    }

    /**
     * Builds the slot's JSON snapshot on the main thread and also drives first-frame handling: it
     * marks the frame shown, schedules the one-time texture rebind for playing slots, and parks
     * preloaded slots. Times are in seconds; buffered is the read-ahead beyond the current
     * position.
     */
    private static void publish(Slot slot) {
        if (slot == null || slot.player == null) return;
        JSONObject o = new JSONObject();
        try {
            Player p = slot.player;
            VideoSize size = p.getVideoSize();
            // Follow the source aspect, including its pixel aspect ratio.
            if (slot.ratio != null && size != null && size.height != 0) {
                // Example: a 1440×1080 frame with pixel ratio 1.333 gives about 1920/1080 ≈ 1.78.
                float aspect = size.width * size.pixelWidthHeightRatio / size.height;
                if (aspect > 0) slot.ratio.setAspectRatio(aspect);
            }
            // First frame: the video has a size and the player is
            // playing or ready.
            if (!slot.shownFrame && size != null && size.width > 0
                    && (p.isPlaying() || p.getPlaybackState() == Player.STATE_READY)) {
                slot.shownFrame = true;
                if (slot.texture != null) slot.texture.setOpaque(false);
                if (slot.wantPlay && !slot.surfaceSettled) {
                    slot.surfaceSettled = true;
                    // Rebind the surface once, on the next loop.
                    MAIN.post(() -> resettle(slot));
                }
                if (!slot.wantPlay) {
                    // A preloaded slot stops on its first frame and rewinds.
                    p.setPlayWhenReady(false);
                    // The rewind is skipped within 80 ms of the start, so a slot that shows its
                    // frame at once is not seeked again.
                    if (p.getCurrentPosition() > 80) p.seekTo(0);
                }
            }
            PlaybackException err = p.getPlayerError();
            if (err != null) {
                // failed stays true until a new URL is set, even if the player error later clears.
                slot.failed = true;
                // Error code name, followed by the message when there is one.
                String name = PlaybackException.getErrorCodeName(err.errorCode);
                slot.failure = err.getMessage() == null ? name : name + " " + err.getMessage();
            }
            boolean failed = slot.failed || err != null;
            long duration = p.getDuration();
            // A negative position is clamped to 0; a duration that is not positive is reported as
            // 0.
            long position = Math.max(0, p.getCurrentPosition());
            long buffered = p.getBufferedPosition();
            o.put("error", failed);
            String message = slot.failure == null ? "" : slot.failure;
            if (message.isEmpty() && err != null) {
                message = PlaybackException.getErrorCodeName(err.errorCode);
                if (err.getMessage() != null) message += " " + err.getMessage();
            }
            if (!message.isEmpty()) o.put("message", message);
            o.put("ready", slot.shownFrame);
            // Only report playing once a frame has been shown.
            o.put("playing", slot.shownFrame
                    && (p.isPlaying() || slot.wantPlay));
            o.put("ended", p.getPlaybackState() == Player.STATE_ENDED);
            o.put("position", position / 1000.0);
            o.put("duration", duration > 0 ? duration / 1000.0 : 0);
            // Example: buffered position 9500 ms at position 7000 ms reports 2.5; a buffered
            // position behind the playhead reports 0.
            o.put("buffered", Math.max(0, buffered - position) / 1000.0);
            o.put("playback", playbackName(p.getPlaybackState()));
            o.put("wantPlay", slot.wantPlay);
            o.put("dropped", slot.dropped);
            o.put("videoW", size == null ? 0 : size.width);
            o.put("videoH", size == null ? 0 : size.height);
            // Placement of the surface in device pixels.
            o.put("viewX", slot.placedX == Integer.MIN_VALUE ? 0 : slot.placedX);
            o.put("viewY", slot.placedY == Integer.MIN_VALUE ? 0 : slot.placedY);
            o.put("viewW", slot.placedW == Integer.MIN_VALUE ? 0 : slot.placedW);
            o.put("viewH", slot.placedH == Integer.MIN_VALUE ? 0 : slot.placedH);
            Format format = selectedVideo(p);
            if (format != null) {
                o.put("selectedW", format.width);
                o.put("selectedH", format.height);
                if (format.sampleMimeType != null)
                    o.put("codec", format.sampleMimeType);
            }
            if (slot.ladderNote != null && !slot.ladderNote.isEmpty())
                o.put("ladder", slot.ladderNote);
            String source = slot.url == null ? "" : slot.url;
            // Only the last 120 characters of the URL are kept, so the snapshot stays short.
            if (source.length() > 120) source = source.substring(source.length() - 120);
            if (!source.isEmpty()) o.put("url", source);
            slot.snapshot = o.toString();
        } catch (Throwable t) {
            // On a failure the pending flag is added to whatever fields were already written.
            try { o.put("pending", true); slot.snapshot = o.toString(); } catch (Throwable ignored) {}
        }
    }

    private static void armTicker() {
        if (tickerArmed) return;
        tickerArmed = true;
        MAIN.postDelayed(TICK, 200);
    }

    /**
     * Removing the slot first means state() reports it missing at once. The texture is detached
     * before the player is released, and the holder is removed from the stage. Releasing the last
     * slot restores the page through restoreWebView().
     */
    private static void release(String id) {
        Slot slot = slots.remove(id);
        if (slot == null) return;
        // A rebind still queued for this slot then stops in resettle.
        slot.wantPlay = false;
        try {
            if (slot.texture != null) slot.player.clearVideoTextureView(slot.texture);
        } catch (Throwable ignored) {}
        try { slot.player.release(); } catch (Throwable ignored) {}
        if (slot.view.getParent() instanceof ViewGroup)
            ((ViewGroup) slot.view.getParent()).removeView(slot.view);
        if (slots.isEmpty()) restoreWebView();
    }

    private static void releaseAll() {
        // Iterates over a copy of the keys because release() removes entries from the map.
        for (String id : new ArrayList<>(slots.keySet())) release(id);
    }

    /**
     * Creates the black stage once and keeps it for reuse. It is mounted in the page shell's
     * parent, directly below the shell, or at the bottom of the content view when no shell is
     * found. Example: a parent with children [shell] becomes [stage, shell]. Every call also
     * raises the page and clears the backgrounds between shell and WebView.
     */
    private static void ensureStage() {
        if (activity == null) return;
        if (stage == null) {
            stage = new FrameLayout(activity);
            stage.setTag(STAGE_TAG);
            stage.setBackgroundColor(Color.BLACK);
            stage.setClickable(false);
            stage.setFocusable(false);
            stage.setFocusableInTouchMode(false);
            stage.setClipChildren(true);
            stage.setClipToPadding(true);
        }
        WebView webView = pageWebView();
        View pageShell = pageShell(webView);
        ViewGroup parent = pageShell != null && pageShell.getParent() instanceof ViewGroup
                ? (ViewGroup) pageShell.getParent() : null;
        if (parent == null) {
            parent = activity.findViewById(android.R.id.content);
        }
        if (parent == null) return;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (stage.getParent() != parent) {
            if (stage.getParent() instanceof ViewGroup)
                ((ViewGroup) stage.getParent()).removeView(stage);
            // Mount the stage just behind the page shell so the page
            // draws over it.
            int index = pageShell != null ? parent.indexOfChild(pageShell) : 0;
            // A shell that is no longer a child of this parent leaves the stage appended at the
            // end.
            if (index < 0) index = parent.getChildCount();
            parent.addView(stage, index, params);
            if (pageShell != null) raisePage(pageShell, webView);
        } else if (pageShell != null) {
            int stageIndex = parent.indexOfChild(stage);
            int shellIndex = parent.indexOfChild(pageShell);
            if (shellIndex >= 0 && stageIndex != shellIndex - 1) {
                parent.removeView(stage);
                // The shell's index is read again after removing the stage, because the removal
                // can shift it down by one.
                parent.addView(stage, parent.indexOfChild(pageShell), params);
            }
            raisePage(pageShell, webView);
        }
    }

    /**
     * Walks up from the WebView to its highest ancestor below either the content view or a group
     * that holds two or more page-sized children. Example: content > FrameLayout > WebView returns
     * the FrameLayout.
     */
    private static View pageShell(WebView webView) {
        if (webView == null) return null;
        View candidate = webView;
        while (candidate.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) candidate.getParent();
            if (parent.getId() == android.R.id.content || isPageStack(parent)) break;
            candidate = parent;
        }
        return candidate;
    }

    private static boolean isPageStack(ViewGroup group) {
        // A quarter of the group's area; for a 1080×1920 group that is 518,400 pixels.
        int minimumArea = Math.max(group.getWidth(), 0)
                * Math.max(group.getHeight(), 0) / 4;
        int pages = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The stage itself is not counted, so mounting it cannot turn the shell's parent into
            // a page stack.
            if (child == stage) continue;
            if (isPageFrame(child, minimumArea)) pages++;
        }
        return pages >= 2;
    }

    private static boolean isPageFrame(View child, int minimumArea) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Children sized MATCH_PARENT in both directions count whatever their visibility or
        // measured size.
        if (lp != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                && lp.height == ViewGroup.LayoutParams.MATCH_PARENT) return true;
        // An unmeasured group, below 100 pixels of quarter area, or a hidden child never counts by
        // size.
        if (minimumArea < 100 || child.getVisibility() != View.VISIBLE) return false;
        int area = Math.max(0, child.getWidth())
                * Math.max(0, child.getHeight());
        return area >= minimumArea;
    }

    /**
     * Makes the page shell draw above the stage by child order. A shell raised earlier gets its Z
     * reset when a different shell takes over. When the shell is already the last child and
     * neither view has a Z translation, only the backgrounds are cleared.
     */
    private static void raisePage(View pageShell, WebView webView) {
        if (raisedShell != null && raisedShell != pageShell) {
            try { raisedShell.setTranslationZ(0); } catch (Throwable ignored) {}
        }
        raisedShell = pageShell;
        ViewGroup parent = pageShell.getParent() instanceof ViewGroup
                ? (ViewGroup) pageShell.getParent() : null;
        boolean orderCorrect = parent != null
                && parent.indexOfChild(pageShell) == parent.getChildCount() - 1
                && pageShell.getTranslationZ() == 0f
                && (stage == null || stage.getTranslationZ() == 0f);
        if (orderCorrect) {
            clearBetween(pageShell, webView);
            return;
        }
        // bringToFront moves the shell to the last child position; the stage keeps its earlier
        // index, so it stays behind.
        pageShell.bringToFront();
        // Clear leftover Z translations so child order decides what draws on top.
        pageShell.setTranslationZ(0f);
        if (stage != null) stage.setTranslationZ(0f);
        clearBetween(pageShell, webView);
    }

    /** Keeps the texture non-opaque whenever its surface appears or
     *  resizes, forwarding every callback to any earlier listener. */
    private static void watchTexture(TextureView texture) {
        TextureView.SurfaceTextureListener inner = texture.getSurfaceTextureListener();
        // Each call wraps whatever listener is currently installed, so earlier listeners keep
        // receiving every callback.
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (inner != null) inner.onSurfaceTextureAvailable(surface, width, height);
                texture.setOpaque(false);
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (inner != null) inner.onSurfaceTextureSizeChanged(surface, width, height);
                texture.setOpaque(false);
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // With no inner listener, true lets the TextureView release its SurfaceTexture
                // itself.
                return inner == null || inner.onSurfaceTextureDestroyed(surface);
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                if (inner != null) inner.onSurfaceTextureUpdated(surface);
            }
        });
        texture.setOpaque(false);
    }

    /**
     * Rebinds the player to the texture on the main thread. It returns at once for a released or
     * paused slot, since release() clears wantPlay.
     */
    private static void resettle(Slot slot) {
        if (slot == null || slot.player == null || slot.texture == null
                || activity == null || !slot.wantPlay) return;
        // Wait up to 8 tries, 40ms apart, for the page shell to be on top.
        if (!pageReady() && slot.settleTries < 8) {
            slot.settleTries++;
            // After the eighth try the rebind goes ahead even if the page is still not on top, so
            // the wait is at most about 320 ms.
            MAIN.postDelayed(() -> resettle(slot), 40);
            return;
        }
        // Remounting first puts the stage back directly under the shell if the page rearranged its
        // views meanwhile.
        ensureStage();
        try { slot.player.clearVideoTextureView(slot.texture); } catch (Throwable ignored) {}
        slot.player.setVideoTextureView(slot.texture);
        // Rebinding the texture does not keep it non-opaque on its own.
        watchTexture(slot.texture);
        slot.texture.setOpaque(false);
    }

    private static boolean pageReady() {
        WebView webView = pageWebView();
        // A WebView smaller than 100 pixels on either side counts as not laid out yet.
        if (webView == null || webView.getWidth() < 100 || webView.getHeight() < 100) return false;
        View shell = pageShell(webView);
        if (shell == null || !(shell.getParent() instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) shell.getParent();
        // Ready only when the shell is the last child of its parent, so it draws above the stage.
        return parent.indexOfChild(shell) == parent.getChildCount() - 1;
    }

    /** Makes the views between the page shell and the WebView
     *  transparent where they have no background or a plain color,
     *  remembering each color so restoreWebView can put it back. */
    private static void clearBetween(View shell, WebView webView) {
        List<View> path = new ArrayList<>();
        View current = webView;
        // The path runs from the WebView up to the shell, stopping early at the view root or a
        // view that is its own parent.
        while (current != null && current != shell) {
            path.add(current);
            if (!(current.getParent() instanceof View)) break;
            View parent = (View) current.getParent();
            if (parent == current) break;
            current = parent;
        }
        if (shell != null) path.add(shell);
        for (View node : path) {
            // WebViews and the stage keep their own backgrounds.
            if (node instanceof WebView || node == stage) continue;
            Drawable background = node.getBackground();
            // Views with any other drawable, such as an image or gradient, keep their background.
            if (background == null || background instanceof ColorDrawable) {
                // The first color seen is kept, so a later pass does not record the transparent
                // color set here as the original.
                if (!shellColors.containsKey(node)) {
                    int color = background instanceof ColorDrawable
                            ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
                    shellColors.put(node, color);
                }
                node.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /** The visible WebView with the largest area in the activity's
     *  window, or null when none covers at least 100 pixels. */
    private static WebView pageWebView() {
        if (activity == null || activity.getWindow() == null) return null;
        List<WebView> candidates = new ArrayList<>();
        collectWebViews(activity.getWindow().getDecorView(), candidates);
        WebView best = null;
        int bestArea = 0;
        for (WebView view : candidates) {
            if (view.getVisibility() != View.VISIBLE) continue;
            int area = Math.max(0, view.getWidth()) * Math.max(0, view.getHeight());
            // Ties in area go to the later WebView in depth-first order from the decor view.
            if (area < 100 || area < bestArea) continue;
            bestArea = area;
            best = view;
        }
        return best;
    }

    /** Makes the page WebView transparent so the stage below shows
     *  through, remembering its original color. Only one WebView is
     *  punched at a time. */
    private static void punchWebView() {
        WebView webView = pageWebView();
        if (webView == null) return;
        // Switching to another WebView puts the previous page's color back first.
        if (punchedPage != null && punchedPage != webView) {
            Integer old = punchedColors.remove(punchedPage);
            if (old != null) {
                try { punchedPage.setBackgroundColor(old); } catch (Throwable ignored) {}
            }
            punchedPage = null;
        }
        if (!punchedColors.containsKey(webView)) {
            // White is assumed when the background is not a plain color, and that is what
            // restoreWebView() applies later.
            int original = Color.WHITE;
            try {
                Drawable bg = webView.getBackground();
                if (bg instanceof ColorDrawable) original = ((ColorDrawable) bg).getColor();
            } catch (Throwable ignored) {}
            punchedColors.put(webView, original);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setTranslationZ(0f);
        punchedPage = webView;
    }

    /**
     * Called when the last slot goes: restores every recorded WebView and shell color, clears Z
     * translations and the WebView layer type, and detaches the stage. The stage object itself is
     * kept, so the next ensureStage() mounts it again.
     */
    private static void restoreWebView() {
        for (Map.Entry<WebView, Integer> entry : new ArrayList<>(punchedColors.entrySet())) {
            try {
                entry.getKey().setBackgroundColor(entry.getValue());
                entry.getKey().setTranslationZ(0f);
                entry.getKey().setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Throwable ignored) {}
        }
        punchedColors.clear();
        punchedPage = null;
        for (Map.Entry<View, Integer> entry : new ArrayList<>(shellColors.entrySet())) {
            try { entry.getKey().setBackgroundColor(entry.getValue()); } catch (Throwable ignored) {}
        }
        shellColors.clear();
        if (raisedShell != null) {
            try { raisedShell.setTranslationZ(0f); } catch (Throwable ignored) {}
            raisedShell = null;
        }
        if (stage != null && stage.getParent() instanceof ViewGroup)
            ((ViewGroup) stage.getParent()).removeView(stage);
    }

    private static void collectWebViews(View v, List<WebView> out) {
        // A WebView is also a ViewGroup, so views nested inside it are searched as well.
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                collectWebViews(group.getChildAt(i), out);
        }
    }

    /**
     * Runs inline on the main thread and posts otherwise, so callers already on the main thread
     * see the work done before they return.
     */
    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else MAIN.post(task);
    }
}
