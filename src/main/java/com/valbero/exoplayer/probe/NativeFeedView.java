/*
 * Shows a full-screen vertical feed of videos described by a JSON object whose "videos" array
 * becomes one Page per entry inside a Strip, with "accounts" and "posts" looked up by id for the
 * overlay. Touches pass through onInterceptTouchEvent, which claims vertical drags; onTouchEvent
 * then moves the strip's translationY, and settle and animateTo pick and run the snap to a page.
 * The current index is treated as a ring: at either end the Strip parks one page beyond the strip
 * and wrapSettle re-parks it when the snap ends. ensureAround keeps ExoPlayers, all reading
 * through one SimpleCache, only for the current page and its ring neighbours. applyFocus lets only
 * the current page play, and tick refreshes its progress bar. show must precede layout for the
 * strip to be placed, and release ends all playback, the cache and the image pool.
 */
package com.valbero.exoplayer.probe;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A vertical, full-screen short-video feed drawn entirely in code.
 *
 * Each page is a TextureView fed by its own ExoPlayer, with the overlay
 * chrome (top bar, caption, action rail, progress bar) built on top of it.
 * The pages form a ring: swiping past the last page wraps to the first and
 * back again.
 *
 * Gestures: drag with finger tracking, snap on release. The strip's
 * translationY follows the finger directly during the drag.
 */
@SuppressWarnings("deprecation")
public final class NativeFeedView extends FrameLayout {

    /**
     * Callbacks into the owner. Only onBack, onOpenProfile and onOpenPost must be implemented.
     * onShare and onMore return true when the owner handled the tap; on false the view opens its
     * own sheet. onSettled fires from settle after a finger drag, but not from step.
     */
    public interface Host {
        default void onSettled(int index) {}
        void onBack();
        default void onLogin() {}
        default boolean onShare() { return false; }
        default boolean onMore() { return false; }
        default void onFollow() {}
        default void onReport() {}
        void onOpenProfile();
        void onOpenPost();
        default void onOpenServiceHome() {}
        default void onToggle(boolean like) {}
    }

    /**
     * Used as the Context for every view, player and cache built here.
     */
    private final Activity activity;
    private final Host host;
    /**
     * The "videos" array of the feed, or null when the key is missing, in which case no pages are
     * built. Entry i always belongs to pages.get(i), and patch appends to both together.
     */
    private final JSONArray videos;
    /**
     * Account records keyed by id. account() reads them and paintAccount writes level and follow
     * state back into them, so all pages of one account share one record.
     */
    private final JSONObject accounts;
    /**
     * Post records keyed by the video's "postId"; a page whose post is found gets a bound-post
     * card.
     */
    private final JSONObject posts;
    /**
     * Same order as the Strip's children and the videos array, so a list index is also a child
     * index and a slot number in the Strip.
     */
    private final List<Page> pages = new ArrayList<>();

    /**
     * Holds every page root stacked vertically; scrolling is done only through its translationY,
     * never by re-laying it out.
     */
    private final Strip track;
    /**
     * Full-size overlay for the bottom sheets; GONE except between showOverlay and hideSheet.
     */
    private final FrameLayout sheet;
    /**
     * Created lazily by cache() and set back to null by releaseCache, so the next cache() call
     * opens a fresh one.
     */
    private SimpleCache cache;
    /**
     * Ring index of the current page, kept in [0, pages.size()) by show, step and settle; it
     * changes as soon as a snap starts, not when it ends.
     */
    private int index;
    /**
     * Measured height of this view, 0 before the first measure; step, nearest and armLoop do
     * nothing useful until it is positive.
     */
    private int pageHeight;
    /** True while the bottom sheet is shown. */
    private boolean sheetOpen;
    /**
     * Checked by requireLogin; starts true until the owner calls setLoggedIn.
     */
    private boolean loggedIn = true;
    /**
     * Two background threads for avatar and cover downloads; results are posted back to the views'
     * own threads.
     */
    private final java.util.concurrent.ExecutorService images =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    /** One instance, so pending progress ticks can be removed before reposting. */
    private final Runnable ticker = this::tick;

    // gesture
    private float downX, downY, baseTranslation;
    /**
     * Set once a move passes the touch slop vertically; from then on the events go to
     * onTouchEvent.
     */
    private boolean dragging;
    private boolean aligned; // false until the track is placed at the current index
    /**
     * Obtained on each DOWN; recycled and nulled either on an unclaimed UP or CANCEL in
     * onInterceptTouchEvent or in settle.
     */
    private VelocityTracker velocity;
    /**
     * The snap animator in flight, or null. Its end listener compares itself with this field to
     * tell whether it is still current.
     */
    private ValueAnimator snap;
    /**
     * Scaled touch slop in pixels; vertical movement must exceed it before a drag is claimed.
     */
    private final int slop;
    /** True while a snap runs toward a wrapped copy; the strip is re-parked when it ends. */
    private boolean wrapSettle;

    /**
     * The videos parameter is the whole feed object, not the array; the three parts are read from
     * it by key.
     */
    public NativeFeedView(Activity activity, JSONObject videos, Host host) {
        super(activity);
        this.activity = activity;
        this.host = host;
        // optJSONArray and optJSONObject return null for a missing or wrongly typed key, so all
        // three fields may be null.
        this.videos = videos.optJSONArray("videos");
        this.accounts = videos.optJSONObject("accounts");
        this.posts = videos.optJSONObject("posts");
        setBackgroundColor(Color.BLACK);
        // The track is taller than the view (one full pageHeight per page); the
        // pages it hides must not draw past its bounds.
        setClipChildren(true);
        // Read once; the slop follows the device density.
        ViewConfiguration cfg = ViewConfiguration.get(activity);
        slop = cfg.getScaledTouchSlop();

        // The strip lets parked pages draw outside its own bounds: slot -1 lies above its top and
        // slot pages.size() below its bottom.
        track = new Strip(activity);
        // Without this, a page parked at slot -1 or past the last slot would be clipped by the
        // strip and the wrap would show black.
        track.setClipChildren(false);
        addView(track, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // A missing array gives zero pages; the view then shows only its black background.
        int total = this.videos == null ? 0 : this.videos.length();
        for (int i = 0; i < total; i++) {
            // optJSONObject gives null for a non-object entry, and Page replaces null with an
            // empty record, so every index gets a page.
            Page page = new Page(this.videos.optJSONObject(i));
            pages.add(page);
            track.addView(page.root);
        }

        // Added after the track, so the sheet draws above every page.
        sheet = buildSheet();
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        sheet.setVisibility(GONE);
    }

    /**
     * The ring index of the page the last snap headed for, even while that snap is still running.
     */
    public int currentIndex() {
        return index;
    }

    /**
     * Only affects later taps; a sheet already on screen is not rebuilt.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Merge a refreshed feed into the live records: accounts and posts are
     * updated, existing pages get their media patched, new videos are appended
     * as pages, and the visible page is refocused.
     */
    public void patch(JSONObject fresh) {
        // A null refresh changes nothing.
        if (fresh == null) {
            return;
        }
        // merge replaces whole top-level records, so a fresh account object also drops any level
        // or follow state paintAccount wrote earlier. Chrome already built from the old record is
        // not rebuilt.
        merge(accounts, fresh.optJSONObject("accounts"));
        merge(posts, fresh.optJSONObject("posts"));
        // Without a "videos" array, only the account and post records are updated.
        JSONArray freshVideos = fresh.optJSONArray("videos");
        if (freshVideos == null) {
            return;
        }
        // Pages and fresh entries are paired by position: with 5 pages and 7 fresh videos, pages 0
        // to 4 get their media patched and two new pages are appended.
        int shared = Math.min(pages.size(), freshVideos.length());
        for (int i = 0; i < shared; i++) {
            pages.get(i).patchMedia(freshVideos.optJSONObject(i));
        }
        // Appended videos also go into videos, so the array and pages grow together. A null entry
        // gets an empty record, as in the constructor, so the indices stay aligned.
        if (freshVideos.length() > pages.size() && videos != null) {
            // New pages are added as strip children in the same order as the list, so child i
            // stays page i.
            for (int i = pages.size(); i < freshVideos.length(); i++) {
                JSONObject video = freshVideos.optJSONObject(i);
                if (video == null) {
                    video = new JSONObject();
                }
                videos.put(video);
                Page page = new Page(video);
                pages.add(page);
                track.addView(page.root);
            }
            // The strip has to be measured again to grow by one page height per new page.
            requestLayout();
        }
        // Creating players or restarting playback is skipped while the feed is hidden or covered;
        // resume or show does it later.
        if (getVisibility() == VISIBLE && !covered) {
            ensureAround(index);
            applyFocus();
        }
    }

    /**
     * Shallow merge: each key of patch overwrites the same key in target. A null on either side
     * leaves target as it was, and a failing put skips only that key.
     */
    private static void merge(JSONObject target, JSONObject patch) {
        if (target == null || patch == null) {
            return;
        }
        java.util.Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, patch.opt(key));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Makes the feed visible and current; also clears the covered state that pause set. On an
     * empty feed it returns after becoming visible and changes nothing else.
     */
    public void show(int startIndex) {
        covered = false;
        setVisibility(VISIBLE);
        bringToFront();
        int count = pages.size();
        if (count == 0) {
            return;
        }
        // Normalises any int into the ring: with 5 pages, a startIndex of -1 gives ((-1 % 5) + 5)
        // % 5 = 4 and 7 gives 2.
        index = ((startIndex % count) + count) % count;
        // Clearing aligned lets the next onLayout place the strip when the height is not yet
        // known.
        aligned = false;
        // If a height is known, the strip jumps to the page at once; otherwise onLayout calls
        // placeTrack after measuring.
        if (pageHeight > 0) {
            placeTrack();
        }
        requestLayout();
    }

    /** Move one page forward or back, wrapping around at either end. */
    void step(int delta) {
        // Ignored while covered, empty or before the first measure, since the target offset
        // depends on pageHeight.
        if (covered || pages.isEmpty() || pageHeight <= 0) {
            return;
        }
        if (pages.size() < 2 || delta == 0) {
            return;
        }
        // Only the sign of delta counts; a delta of 3 moves one page like a delta of 1.
        boolean forward = delta > 0;
        float target;
        // Forward wrap: with 4 pages of height 1000, page 0 is parked at slot 4 and the snap runs
        // to -4000, where that copy sits. The end listener then unparks it and jumps to 0.
        if (forward && index == pages.size() - 1) {
            // Slide onto a copy of the first page parked after the last one.
            track.park(0, pages.size());
            index = 0;
            wrapSettle = true;
            target = (float) -pages.size() * pageHeight;
        } else if (!forward && index == 0) {
            track.park(pages.size() - 1, -1);
            index = pages.size() - 1;
            wrapSettle = true;
            target = pageHeight;
        } else {
            index += forward ? 1 : -1;
            wrapSettle = false;
            // A plain step clears any earlier parking so every page is back in its own slot.
            track.park(-1, 0);
            target = (float) -index * pageHeight;
        }
        // Unlike settle, step does not call host.onSettled.
        animateTo(target);
    }

    /**
     * True between pause and resume or show. It blocks touches, step, playback in applyFocus and
     * reposting of the ticker.
     */
    private boolean covered;

    /** Cover the feed: close the sheet and stop all playback. */
    public void pause() {
        // Set before hideSheet so that hideSheet skips applyFocus and does not restart the page it
        // is about to pause.
        covered = true;
        hideSheet();
        for (Page page : pages) {
            if (page.player != null) {
                // wantPlay is left as it is, so resume restores whether the user had the page
                // playing or paused.
                page.player.setPlayWhenReady(false);
            }
        }
    }

    /** Resume the focused page after the feed was covered. */
    public void resume() {
        // applyFocus resumes the current page and reposts the progress ticker, which stopped while
        // covered.
        covered = false;
        applyFocus();
    }

    /** Mirror the owner's resolved level/follow state onto the page view. */
    public void paintAccount(int pageIndex, String level, boolean followed,
            boolean canFollow) {
        // Out-of-range indices are ignored.
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return;
        }
        pages.get(pageIndex).paintAccount(level, followed, canFollow);
    }

    /**
     * The snap is cancelled first, so its end listener cannot create players again. Players are
     * released before the cache they read through.
     */
    public void release() {
        cancelSnap();
        for (Page page : pages) {
            page.releasePlayer();
        }
        releaseCache();
        // The pool accepts no new downloads after this; downloads already queued still run.
        images.shutdown();
    }

    /** Drop the offline cache: every downloaded segment and its index. */
    void wipeCache() {
        // Players read through the cache, so they are released before the cache itself, and the
        // cache before its files are deleted. Playback around the current page is then rebuilt on
        // a fresh cache and refocused, but only while the feed is showing.
        for (Page page : pages) {
            // Releasing every page, not just the ring around index, leaves no player holding the
            // cache.
            page.releasePlayer();
        }
        releaseCache();
        deleteStoredCache(activity);
        if (getVisibility() == VISIBLE && !covered) {
            ensureAround(index);
            applyFocus();
        }
    }

    /** Delete the player's cache directories and its index database. */
    static void deleteStoredCache(Context context) {
        Context app = context.getApplicationContext();
        deleteTree(new java.io.File(app.getCacheDir(), "sx-probe-exo"));
        deleteTree(new java.io.File(app.getCacheDir(), "sx-exo"));
        java.io.File indexDatabase = app.getDatabasePath("exoplayer_internal.db");
        if (indexDatabase != null) {
            new java.io.File(indexDatabase.getPath() + "-journal").delete();
            new java.io.File(indexDatabase.getPath() + "-wal").delete();
            new java.io.File(indexDatabase.getPath() + "-shm").delete();
            indexDatabase.delete();
        }
    }

    /**
     * The track is measured exactly pages × height: 5 pages on a 2000 px view give 10000 px. An
     * empty feed still measures one page.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Setting pageHeight on the strip before measuring it lets the strip measure each child
        // exactly one page tall.
        pageHeight = height;
        track.pageHeight = height;
        int total = Math.max(1, pages.size());
        track.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height * total, MeasureSpec.EXACTLY)
        );
        sheet.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        setMeasuredDimension(width, height);
    }

    /**
     * The strip always sits at the top at full height; which page shows comes from translationY
     * alone.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        pageHeight = height;
        track.pageHeight = height;
        // Matches the height onMeasure gave the strip.
        track.layout(0, 0, width, height * Math.max(1, pages.size()));
        sheet.layout(0, 0, width, height);
        // Runs only the first layout after show, so relayouts during a drag do not move the strip
        // back to the page.
        if (!aligned) {
            placeTrack();
        }
    }

    /**
     * Jumps without animation. The offset comes first, then the players near index, then focus, so
     * the page that starts playing is the one on screen.
     */
    private void placeTrack() {
        aligned = true;
        track.setTranslationY(-(float) index * pageHeight);
        ensureAround(index);
        applyFocus();
    }

    /**
     * Never claims a DOWN, so buttons and the tap-to-pause listener keep working. The gesture is
     * taken over on the first move that passes the slop and is more vertical than horizontal.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sheet.getVisibility() == VISIBLE || covered) {
            // Returning false here leaves every touch to the sheet or to whatever covers the feed.
            return false; // sheet / cover owns all touches
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A drag is measured from where the strip stood at DOWN, which may be partway
                // through a cancelled snap.
                baseTranslation = track.getTranslationY();
                dragging = false;
                // Catching a moving strip stops it where it is; the cancelled animator's end
                // listener does nothing because snap is already null.
                cancelSnap();
                if (wrapSettle) {
                    // A wrap caught on the copy's lap moves one lap back, with the wrapped page
                    // parked at the other end, so the same picture shows around index.
                    wrapSettle = false;
                    // With 4 pages of height 1000 caught at -3800 on a forward wrap: page 3 is
                    // parked at slot -1 and 4000 is added, giving +200. Page 3 then covers -800 to
                    // 200 and page 0 covers 200 to 1200 on screen, as before.
                    int total = pages.size();
                    boolean forward = index == 0;
                    track.park(forward ? total - 1 : 0, forward ? -1 : total);
                    baseTranslation += (forward ? total : -total) * (float) pageHeight;
                    track.setTranslationY(baseTranslation);
                }
                if (velocity != null) {
                    velocity.recycle();
                }
                velocity = VelocityTracker.obtain();
                velocity.addMovement(ev);
                return false; // wait for drag decision
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                if (velocity != null) {
                    velocity.addMovement(ev);
                }
                // With a slop of 24 px, dy 30 and dx 10 starts a drag; dy 30 and dx 40 does not,
                // leaving the gesture to the children.
                if (!dragging && Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
                    dragging = true;
                    return true; // steal from children
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // UP or CANCEL reaching here means no drag was claimed, so the tracker is dropped.
                // A snap that the DOWN interrupted runs on to the current page.
                if (velocity != null) {
                    velocity.recycle();
                    velocity = null;
                }
                // A strip stopped between pages by the DOWN, with no drag after it, snaps back to
                // the current page.
                if (track.getTranslationY() != -(float) index * pageHeight) {
                    animateTo(-(float) index * pageHeight);
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Move and up events reach here only after onInterceptTouchEvent has returned true for this
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocity != null) {
            velocity.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the DOWN point, not from the point where the drag
                // was claimed, so the strip catches up with the finger on the first drag frame.
                float delta = ev.getY() - downY;
                float next = baseTranslation + delta;
                // Anchor to the page we started on and limit the drag to one
                // page either way; at the ends armLoop parks the wrapped page.
                float anchor = -(float) index * pageHeight;
                // With index 2, height 1000, base -2000 and a finger 1300 px down, next is -700
                // and clamped is 1300, cut to 1000. The strip stops at -1000, showing page 1 in
                // full.
                float clamped = next - anchor;
                if (clamped > pageHeight) {
                    clamped = pageHeight;
                }
                if (clamped < -pageHeight) {
                    clamped = -pageHeight;
                }
                // The wrapped neighbour has to be parked before the strip moves, or a drag past
                // either end would show an empty slot for a frame.
                armLoop(clamped);
                track.setTranslationY(anchor + clamped);
                // Creates players for pages coming into view as the nearest page changes during
                // the drag.
                ensureAround(nearest());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // settle reads the tracker before it is recycled; dragging is reset after.
                settle();
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Picks the page to snap to when the finger lifts: moved 18% of a page or flung faster than
     * 900 px/s. The velocity is in pixels per second because of computeCurrentVelocity(1000), and
     * negative means upward. On a 2000 px page a 360 px upward drag advances. Advance is checked
     * first, so it wins when both hold. A single page always snaps back.
     */
    private void settle() {
        float anchor = -(float) index * pageHeight;
        float dragged = track.getTranslationY() - anchor;
        float velocityY = 0f;
        if (velocity != null) {
            velocity.computeCurrentVelocity(1000);
            velocityY = velocity.getYVelocity();
            velocity.recycle();
            velocity = null;
        }
        int total = pages.size();
        boolean advance = dragged <= -pageHeight * 0.18f || velocityY < -900;
        boolean retreat = dragged >= pageHeight * 0.18f || velocityY > 900;
        // The default target is the current page, used when neither threshold is met.
        float target = -(float) index * pageHeight;
        wrapSettle = false;
        if (advance && total > 1) {
            if (index == total - 1) {
                // The strip holds one lap while the index is a ring: slide to
                // the parked copy, then jump back when the snap ends.
                track.park(0, total);
                // With 4 pages of height 1000 the target is -4000, where page 0 is parked in slot
                // 4; index is already 0 before the snap runs.
                target = -(float) total * pageHeight;
                wrapSettle = true;
                index = 0;
            } else {
                index += 1;
                target = -(float) index * pageHeight;
                track.park(-1, 0);
            }
        } else if (retreat && total > 1) {
            if (index == 0) {
                // The last page waits in slot -1, one page above the strip, so the strip slides
                // down to +pageHeight.
                track.park(total - 1, -1);
                target = pageHeight;
                wrapSettle = true;
                index = total - 1;
            } else {
                index -= 1;
                target = -(float) index * pageHeight;
                track.park(-1, 0);
            }
        } else {
            // No page change: any parking from armLoop is undone before snapping back.
            track.park(-1, 0);
        }
        animateTo(target);
        // Reported as soon as the snap starts, and even when the index did not change.
        host.onSettled(index);
    }

    /**
     * Runs the snap over 260 ms with deceleration from wherever the strip is. The update listener
     * keeps players around the page nearest the moving strip. The end listener, if still current,
     * lands on the page and only then calls applyFocus, so playback switches when the snap ends.
     */
    private void animateTo(float target) {
        cancelSnap();
        snap = ValueAnimator.ofFloat(track.getTranslationY(), target);
        snap.setDuration(260);
        snap.setInterpolator(new DecelerateInterpolator());
        snap.addUpdateListener(a -> {
            track.setTranslationY((float) a.getAnimatedValue());
            ensureAround(nearest());
        });
        snap.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                // A later fling can replace this animator before the queued
                // end arrives. The stale owner must not restore an older page.
                if (snap != a) {
                    return;
                }
                snap = null;
                // After a wrap the strip rests on a parked copy; unparking and jumping to the real
                // slot of index shows the same picture without a visible jump.
                if (wrapSettle) {
                    wrapSettle = false;
                    track.park(-1, 0);
                    track.setTranslationY(-(float) index * pageHeight);
                } else {
                    // Setting the exact target guards against the last animated frame falling just
                    // short of it.
                    track.setTranslationY(target);
                }
                ensureAround(index);
                applyFocus();
            }
        });
        snap.start();
    }

    /**
     * snap is nulled before cancel because ValueAnimator.cancel calls onAnimationEnd at once.
     * Seeing snap != a there, the listener returns, so a cancelled snap neither re-parks the strip
     * nor refocuses. wrapSettle stays set, and the next DOWN handles it.
     */
    private void cancelSnap() {
        ValueAnimator running = snap;
        snap = null;
        if (running != null) {
            running.cancel();
        }
    }

    /** Park the wrapped neighbour beyond the end the drag is heading towards. */
    private void armLoop(float clamped) {
        // With fewer than two pages there is nothing to wrap to.
        int total = pages.size();
        if (total < 2 || pageHeight <= 0) {
            return;
        }
        // The 1 px margin keeps a still finger from parking. A negative value means the finger
        // moved up, toward the next page, so at the last page page 0 is parked after the end.
        // Repeated calls with the same arguments return early in park without a relayout.
        if (index == total - 1 && clamped < -1) {
            track.park(0, total);
        } else if (index == 0 && clamped > 1) {
            track.park(total - 1, -1);
        } else {
            track.park(-1, 0);
        }
    }

    /** Index of the page closest to the current track position. */
    private int nearest() {
        // Gives the stored index when no height is known or there are no pages.
        if (pageHeight <= 0 || pages.isEmpty()) {
            return index;
        }
        // With height 1000, a translation of -2600 rounds to 3, which is 0 on a 3-page ring. At
        // +600 during a backward wrap, Math.round(-0.6f) is -1, which wraps to page 2.
        int steps = Math.round(-track.getTranslationY() / pageHeight);
        int count = pages.size();
        return ((steps % count) + count) % count;
    }

    /** Keep players for the page and its ring neighbours; release the rest. */
    private void ensureAround(int center) {
        int total = pages.size();
        for (int i = 0; i < total; i++) {
            int distance = Math.abs(i - center);
            distance = Math.min(distance, total - distance);
            Page page = pages.get(i);
            if (distance <= 1) {
                // ensurePlayer returns at once when the page already has a player, so repeated
                // calls during a drag or snap create nothing new.
                page.ensurePlayer(activity, cache());
            } else {
                page.releasePlayer();
            }
        }
    }

    /**
     * Only the current page plays, and only while the feed is neither covered
     * nor showing the sheet; its neighbours stay prepared and muted.
     */
    private void applyFocus() {
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            boolean focused = i == index && !covered && !sheetOpen;
            if (page.player != null) {
                // Fitting is done here too so a page coming into focus is already scaled.
                page.fitCover();
                // Neighbours stay prepared but muted and not playing, so they buffer without being
                // heard.
                page.player.setVolume(focused ? 1f : 0f);
                // A page the user paused with a tap stays paused when it regains focus.
                page.player.setPlayWhenReady(focused && page.wantPlay);
                // Opening a sheet also clears focus, so the current page is rewound and plays from
                // the start when the sheet closes.
                if (!focused && page.focused) {
                    // A page that loses focus starts over next time.
                    page.player.seekTo(0);
                }
                page.focused = focused;
                page.syncChrome(focused);
            }
        }
        // Start the progress ticker.
        post(ticker);
    }

    /** Refreshes the current page's progress every 200 ms while visible and uncovered. */
    private void tick() {
        removeCallbacks(ticker);
        if (getVisibility() != VISIBLE || index < 0 || index >= pages.size()) {
            return;
        }
        for (Page page : pages) {
            page.fitCover();
        }
        pages.get(index).paintProgress();
        if (!covered) {
            postDelayed(ticker, 200);
        }
    }

    /**
     * Returns a cache-backed data source factory, opening the cache first if needed.
     */
    DataSource.Factory sharedUpstream() {
        return cache();
    }

    /**
     * One SimpleCache is kept per cache lifetime on the given directory, with least-recently-used
     * eviction past 256 MiB (268,435,456 bytes). The HTTP source gets 8 s connect and read
     * timeouts and may follow redirects between http and https. With FLAG_IGNORE_CACHE_ON_ERROR,
     * reads go to the network after a cache error.
     */
    private DataSource.Factory cache() {
        // A SimpleCache directory may be open by only one instance at a time, so a new one is
        // built only after releaseCache cleared this field.
        if (cache == null) {
            java.io.File dir = new java.io.File(activity.getCacheDir(), "sx-probe-exo");
            cache = new SimpleCache(dir,
                    new LeastRecentlyUsedCacheEvictor(256L * 1024 * 1024),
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
    }

    /**
     * Errors during release are swallowed so teardown continues, and the field is cleared either
     * way, so the next cache() call builds a new cache.
     */
    private void releaseCache() {
        if (cache == null) {
            return;
        }
        try {
            cache.release();
        } catch (Throwable ignored) {
        }
        cache = null;
    }

    /**
     * The overlay closes the sheet on any tap outside its panel; the panel's own empty click
     * listener keeps taps inside from reaching it.
     */
    private FrameLayout buildSheet() {
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setOnClickListener(v -> hideSheet());
        return overlay;
    }

    /**
     * Tapping Report closes the sheet first, then tells the host; Cancel only closes it.
     */
    private void showMoreSheet() {
        LinearLayout panel = sheetPanel();
        TextView report = sheetButton("举报", Color.parseColor("#172033"), false);
        report.setOnClickListener(v -> {
            hideSheet();
            host.onReport();
        });
        panel.addView(report, sheetButtonParams(false));
        TextView cancel = sheetButton("取消", Color.parseColor("#16b8c3"), true);
        cancel.setOnClickListener(v -> hideSheet());
        panel.addView(cancel, sheetButtonParams(true));
        showOverlay(panel);
    }

    /** Run the action when logged in; otherwise offer the login sheet. */
    private void requireLogin(Runnable action) {
        if (loggedIn) {
            action.run();
            return;
        }
        LinearLayout panel = sheetPanel();
        TextView heading = rpxText("需要登录", 32, Color.parseColor("#172033"), true);
        heading.setGravity(Gravity.CENTER);
        panel.addView(heading, sheetButtonParams(false));
        TextView body = rpxText("登录后才能继续此操作", 24, Color.parseColor("#607086"), false);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyLp = sheetButtonParams(false);
        bodyLp.topMargin = rx(8);
        panel.addView(body, bodyLp);
        TextView login = sheetButton("去登录", Color.WHITE, true);
        // Replaces the light fill that sheetButton set, so the login button is the one solid teal
        // button.
        login.setBackground(round(Color.parseColor("#16b8c3"), rx(24)));
        login.setOnClickListener(v -> {
            hideSheet();
            host.onLogin();
        });
        panel.addView(login, sheetButtonParams(true));
        TextView cancel = sheetButton("取消", Color.parseColor("#607086"), false);
        cancel.setOnClickListener(v -> hideSheet());
        panel.addView(cancel, sheetButtonParams(true));
        showOverlay(panel);
    }

    /** The rounded bottom-sheet panel; it swallows its own clicks. */
    private LinearLayout sheetPanel() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(rx(20), rx(18), rx(20), rx(28));
        GradientDrawable panelFill = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xfff7fcfc, 0xfffffdf9});
        panelFill.setCornerRadius(rx(28));
        panel.setBackground(panelFill);
        panel.setOnClickListener(v -> { });
        return panel;
    }

    /**
     * Text at 30 rpx, bold and centred; primary only picks the tinted fill over the grey one.
     */
    private TextView sheetButton(String text, int ink, boolean primary) {
        TextView button = rpxText(text, 30, ink, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(round(primary ? 0x1416b8c3 : 0xfff3f6f8, rx(24)));
        return button;
    }

    /**
     * Each button row is 88 rpx tall, which is 127 px on a 1080 px wide screen; spaced adds a 16
     * rpx gap above.
     */
    private LinearLayout.LayoutParams sheetButtonParams(boolean spaced) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, rx(88));
        if (spaced) {
            lp.topMargin = rx(16);
        }
        return lp;
    }

    /** Show the panel at the bottom of a dimmed sheet and blur the track behind it. */
    private void showOverlay(View panel) {
        sheet.removeAllViews();
        sheet.setBackgroundColor(0x66101820);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.leftMargin = rx(16);
        lp.rightMargin = rx(16);
        lp.bottomMargin = rx(28);
        sheet.addView(panel, lp);
        sheet.setVisibility(VISIBLE);
        sheet.bringToFront();
        sheetOpen = true;
        setBlur(true);
        applyFocus();
    }

    private void showSheet() {
        showMoreSheet();
    }

    /**
     * Skips applyFocus when covered, so closing a sheet during pause does not restart playback.
     */
    private void hideSheet() {
        sheetOpen = false;
        sheet.setVisibility(GONE);
        sheet.removeAllViews();
        setBlur(false);
        if (!covered) {
            applyFocus();
        }
    }

    /**
     * Blurs only the strip of pages; the sheet is a sibling view and stays sharp. Passing null
     * removes the blur.
     */
    private void setBlur(boolean on) {
        // RenderEffect needs API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        StripRenderEffect.apply(track, on
                ? android.graphics.RenderEffect.createBlurEffect(28f, 28f,
                        android.graphics.Shader.TileMode.CLAMP)
                : null);
    }

    // ---- pages ------------------------------------------------------------

    /**
     * Vertical strip of pages, one page height each. One child can be parked
     * at another slot so the ring can wrap past either end.
     */
    static final class Strip extends ViewGroup {
        /**
         * Height of one slot, set by the parent on every measure and layout; 0 falls back to the
         * sizes passed in.
         */
        int pageHeight;
        /**
         * Index of the child laid out at parkSlot instead of its own slot, or -1 for none.
         */
        int parkChild = -1;
        /**
         * May be -1 or the child count, both outside the strip's bounds, which is why the strip
         * does not clip its children.
         */
        int parkSlot;

        Strip(Context context) {
            super(context);
        }

        /** Lay `child` out at `slot` instead of its own; -1 parks none. */
        void park(int child, int slot) {
            if (parkChild == child && parkSlot == slot) {
                return;
            }
            parkChild = child;
            parkSlot = slot;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = pageHeight > 0 ? pageHeight
                    : MeasureSpec.getSize(heightMeasureSpec);
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(1, height), MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(widthSpec, heightSpec);
            }
            setMeasuredDimension(width, Math.max(1, height) * Math.max(1, getChildCount()));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int height = pageHeight > 0 ? pageHeight
                    : (getChildCount() == 0 ? b - t : (b - t) / getChildCount());
            for (int i = 0; i < getChildCount(); i++) {
                int slot = i == parkChild ? parkSlot : i;
                getChildAt(i).layout(0, slot * height, r - l, (slot + 1) * height);
            }
        }
    }

    /** One full-screen video page with its overlay chrome. */
    private final class Page {
        final JSONObject video;
        final FrameLayout root;
        final TextureView texture;
        final FrameLayout chrome;
        final TextView likeLabel;
        final TextView favLabel;
        final GlyphView likeIcon;
        final GlyphView favIcon;
        final View likeButton;
        final View favButton;
        final View progressFill;
        final FrameLayout playMark;
        final TextView status;
        final TextView levelBadge;
        final FrameLayout followButton;
        final GlyphView followIcon;
        /**
         * Non-null only while the page is within one ring step of the centre that ensureAround was
         * last given.
         */
        ExoPlayer player;
        /** The aspect the view was last fitted to. 0 means none yet. */
        float fitted;
        /** Whether the user wants this page playing. Tapping pauses. */
        boolean wantPlay = true;
        /**
         * Whether the last applyFocus made this page the playing one; a true-to-false change
         * rewinds the video.
         */
        boolean focused;

        /**
         * A null record becomes an empty one, so every lookup below gives its default.
         */
        Page(JSONObject data) {
            this.video = data == null ? new JSONObject() : data;

            root = new FrameLayout(activity);
            root.setBackgroundColor(Color.BLACK);
            root.setClipChildren(true);

            texture = new TextureView(activity);
            texture.setOpaque(true);
            root.addView(texture, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Overlay above the video.
            chrome = new FrameLayout(activity);
            chrome.setClickable(false);
            root.addView(chrome, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Gradient scrims so text stays legible over bright content.
            View topScrim = shade(GradientDrawable.Orientation.TOP_BOTTOM, 0x7a000000, 0x00000000);
            chrome.addView(topScrim, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, rx(180), Gravity.TOP));
            View bottomScrim = shade(GradientDrawable.Orientation.BOTTOM_TOP, 0xb3000000, 0x00000000);
            chrome.addView(bottomScrim, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, rx(460), Gravity.BOTTOM));
            // Right scrim behind the action rail.
            View end = shade(GradientDrawable.Orientation.RIGHT_LEFT, 0x38000000, 0x00000000);
            chrome.addView(end, new FrameLayout.LayoutParams(
                    rx(180), LayoutParams.MATCH_PARENT, Gravity.END));

            // A missing id gives an empty record, so the name is "" and the avatar shows the
            // fallback initial.
            JSONObject account = account(video.optString("account"));
            String name = account.optString("name");

            // ---- top bar ----------------------------------------------------
            LinearLayout topRow = new LinearLayout(activity);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);
            View back = iconButton("back", 34, 0xf2ffffff);
            back.setOnClickListener(v -> host.onBack());
            topRow.addView(back, new LinearLayout.LayoutParams(rx(76), rx(76)));
            LinearLayout affordance = new LinearLayout(activity);
            affordance.setOrientation(LinearLayout.VERTICAL);
            affordance.setGravity(Gravity.CENTER_HORIZONTAL);
            affordance.addView(new GlyphView(activity, "chevron", rx(28), 0xebffffff, false),
                    new LinearLayout.LayoutParams(rx(28), rx(28)));
            TextView hint = rpxText("上滑切换更多视频", 22, 0xe0ffffff, false);
            LinearLayout.LayoutParams hintWrap = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            hintWrap.topMargin = rx(4);
            affordance.addView(hint, hintWrap);
            topRow.addView(affordance, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            View more = iconButton("more", 34, 0xf2ffffff);
            // Needs login; the host may handle the tap, otherwise the more sheet opens.
            more.setOnClickListener(v -> requireLogin(
                    () -> { if (!host.onMore()) showSheet(); }));
            topRow.addView(more, new LinearLayout.LayoutParams(rx(76), rx(76)));
            FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
            topLp.leftMargin = rx(32);
            topLp.rightMargin = rx(32);
            // Places the bar below the status bar.
            topLp.topMargin = chromeTop();
            chrome.addView(topRow, topLp);

            // ---- bottom-left: account + caption ----------------------------
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);

            LinearLayout accountRow = new LinearLayout(activity);
            accountRow.setOrientation(LinearLayout.HORIZONTAL);
            accountRow.setGravity(Gravity.CENTER_VERTICAL);
            // The initial stays visible until showPhoto loads a picture over its slot.
            TextView avatar = rpxText(first(name), 22, 0xffffffff, true);
            avatar.setGravity(Gravity.CENTER);
            avatar.setBackground(avatarDisc(rx(32)));
            accountRow.addView(avatar, new LinearLayout.LayoutParams(rx(64), rx(64)));
            // Must come after the avatar is added, since showPhoto inserts the image into the
            // avatar's parent.
            showPhoto(avatar, account.optString("avatar"));
            TextView handle = rpxText(name, 28, 0xffffffff, true);
            handle.setSingleLine(true);
            LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            handleLp.leftMargin = rx(14);
            accountRow.addView(handle, handleLp);
            // Stays hidden until paintAccount supplies a non-empty level.
            levelBadge = rpxText("", 18, 0xf2ffffff, true);
            levelBadge.setBackground(round(0x33ffffff, rx(8)));
            levelBadge.setPadding(rx(8), rx(2), rx(8), rx(2));
            levelBadge.setVisibility(GONE);
            LinearLayout.LayoutParams levelLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            levelLp.leftMargin = rx(8);
            accountRow.addView(levelBadge, levelLp);
            if (account.optBoolean("verified")) {
                accountRow.addView(new GlyphView(activity, "check", rx(22), 0xff4da3ff, false),
                        new LinearLayout.LayoutParams(rx(28), rx(28)));
            }
            accountRow.setOnClickListener(v -> host.onOpenServiceHome());
            info.addView(accountRow);

            TextView title = rpxText(video.optString("title"), 34, 0xffffffff, true);
            title.setMaxLines(2);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            titleLp.topMargin = rx(16);
            info.addView(title, titleLp);
            TextView caption = rpxText(video.optString("caption"), 26, 0xe0ffffff, false);
            caption.setMaxLines(2);
            LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            capLp.topMargin = rx(12);
            info.addView(caption, capLp);
            FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            infoLp.leftMargin = rx(22);
            infoLp.rightMargin = rx(126);
            // A post card is shown only when the id is non-empty and the posts map has an object
            // under it.
            String postId = video.optString("postId");
            JSONObject linked = (!postId.isEmpty() && posts != null)
                    ? posts.optJSONObject(postId) : null;
            // Raised above the bound-post card when there is one.
            infoLp.bottomMargin = rx(linked != null ? 218 : 154);
            chrome.addView(info, infoLp);

            // ---- bound-post card --------------------------------------------
            View card = linked == null ? null : boundCard(linked);
            if (card != null) {
                FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                cardLp.leftMargin = rx(12);
                cardLp.rightMargin = rx(12);
                cardLp.bottomMargin = rx(36);
                chrome.addView(card, cardLp);
            }

            // ---- right rail -------------------------------------------------
            LinearLayout rail = new LinearLayout(activity);
            rail.setOrientation(LinearLayout.VERTICAL);
            rail.setGravity(Gravity.CENTER_HORIZONTAL);

            FrameLayout avatarStack = new FrameLayout(activity);
            TextView railAvatar = rpxText(first(name), 28, 0xffffffff, true);
            railAvatar.setGravity(Gravity.CENTER);
            railAvatar.setBackground(avatarDisc(rx(48)));
            avatarStack.addView(railAvatar, new FrameLayout.LayoutParams(
                    rx(96), rx(96), Gravity.CENTER));
            showPhoto(railAvatar, account.optString("avatar"));
            followButton = new FrameLayout(activity);
            followIcon = new GlyphView(activity, "plus", rx(16), 0xff172033, false);
            followButton.addView(followIcon, new FrameLayout.LayoutParams(
                    rx(16), rx(16), Gravity.CENTER));
            avatarStack.addView(followButton, new FrameLayout.LayoutParams(
                    rx(28), rx(28), Gravity.END | Gravity.TOP));
            // Follow taps need login; the follow state changes only when the owner calls
            // paintAccount.
            followButton.setOnClickListener(v -> requireLogin(() -> host.onFollow()));
            // Follow is offered when "showFollow" is absent; otherwise optBoolean with default
            // true gives false only for a false or "false" value.
            paintAccount(account.optString("level"),
                    account.optBoolean("followed"),
                    !account.has("showFollow") || account.optBoolean("showFollow", true));
            if (account.optBoolean("verified")) {
                FrameLayout verified = new FrameLayout(activity);
                GradientDrawable badge = round(0x8c0c1218, rx(14));
                badge.setStroke(Math.max(1, rx(2)), 0xe0ffffff);
                verified.setBackground(badge);
                verified.addView(new GlyphView(activity, "check", rx(18), 0xff4da3ff, false),
                        new FrameLayout.LayoutParams(rx(18), rx(18), Gravity.CENTER));
                FrameLayout.LayoutParams vLp = new FrameLayout.LayoutParams(rx(28), rx(28), Gravity.END | Gravity.TOP);
                vLp.topMargin = rx(72);
                vLp.rightMargin = rx(2);
                avatarStack.addView(verified, vLp);
            }
            rail.addView(avatarStack, new LinearLayout.LayoutParams(rx(96), rx(100)));
            LinearLayout nameRow = new LinearLayout(activity);
            nameRow.setOrientation(LinearLayout.HORIZONTAL);
            nameRow.setGravity(Gravity.CENTER);
            TextView railName = rpxText(name, 20, 0xffffffff, true);
            railName.setGravity(Gravity.CENTER);
            railName.setSingleLine(true);
            railName.setMaxWidth(rx(60));
            nameRow.addView(railName, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (account.optBoolean("verified")) {
                LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(rx(18), rx(18));
                vLp.leftMargin = rx(3);
                nameRow.addView(new GlyphView(activity, "check", rx(18), 0xff4da3ff, false), vLp);
            }
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            nameLp.topMargin = rx(6);
            rail.addView(nameRow, nameLp);
            avatarStack.setOnClickListener(v -> host.onOpenServiceHome());

            // The rail starts from the record's liked and favored flags; toggle keeps the record
            // and the views in step after that.
            boolean liked = video.optBoolean("liked");
            boolean favored = video.optBoolean("favored");
            likeIcon = new GlyphView(activity, "like", rx(34), liked ? LIKE : 0xebffffff, liked);
            favIcon = new GlyphView(activity, "star", rx(34), favored ? FAV : 0xebffffff, favored);
            likeButton = railButton(likeIcon, liked, true);
            favButton = railButton(favIcon, favored, false);
            likeLabel = rpxText(countText("喜欢", video.optInt("likes"), liked), 20,
                    liked ? LIKE_TEXT : INK, false);
            favLabel = rpxText(countText("收藏", video.optInt("favorites"), favored), 20,
                    favored ? FAV_TEXT : INK, false);
            View share = railButton(new GlyphView(activity, "share", rx(34), 0xf2ffffff, false), false, false);
            TextView shareLabel = rpxText("分享", 20, INK, false);
            addSlot(rail, likeButton, likeLabel);
            addSlot(rail, favButton, favLabel);
            addSlot(rail, share, shareLabel);

            FrameLayout.LayoutParams railLp = new FrameLayout.LayoutParams(
                    rx(96), LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
            railLp.rightMargin = rx(18);
            // Uses 40% of the display height, not of this view; on a 2400 px display the rail
            // starts 960 px down.
            railLp.topMargin = Math.round(
                    activity.getResources().getDisplayMetrics().heightPixels * 0.4f);
            chrome.addView(rail, railLp);

            // Both toggles need login and update the local record before telling the host.
            likeButton.setOnClickListener(v -> requireLogin(() -> toggle("liked", "likes", likeButton, likeIcon, likeLabel, "喜欢", true)));
            favButton.setOnClickListener(v -> requireLogin(() -> toggle("favored", "favorites", favButton, favIcon, favLabel, "收藏", false)));
            // Share needs login; if the host does not take it, the more sheet opens.
            share.setOnClickListener(v -> requireLogin(() -> { if (!host.onShare()) showSheet(); }));

            // ---- progress strip ---------------------------------------------
            FrameLayout bar = new FrameLayout(activity);
            View barBg = new View(activity);
            barBg.setBackground(round(0x7a94a3b8, rx(2)));
            progressFill = new View(activity);
            progressFill.setBackground(round(0xffc4cbd3, rx(2)));
            // With the pivot at the left edge, scaleX is the progress fraction: 0.25 fills the
            // first quarter of the bar.
            progressFill.setPivotX(0);
            progressFill.setScaleX(0);
            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, rx(4), Gravity.CENTER_VERTICAL);
            bar.addView(barBg, barLp);
            bar.addView(progressFill, barLp);
            FrameLayout.LayoutParams barWrap = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, rx(36), Gravity.BOTTOM);
            barWrap.leftMargin = rx(16);
            barWrap.rightMargin = rx(16);
            barWrap.bottomMargin = rx(6);
            chrome.addView(bar, barWrap);
            // Touching the bar seeks to that fraction of the video.
            bar.setOnTouchListener((v, e) -> {
                if (player == null || player.getDuration() <= 0) {
                    return true;
                }
                float ratio = Math.max(0f, Math.min(1f,
                        e.getX() / Math.max(1, v.getWidth())));
                player.seekTo((long) (player.getDuration() * ratio));
                progressFill.setScaleX(ratio);
                return true;
            });

            // ---- center play mark + tap-to-pause ----------------------------
            playMark = new FrameLayout(activity);
            GradientDrawable markBg = round(0x6b121920, rx(48));
            markBg.setStroke(Math.max(1, rx(1)), 0x57ffffff);
            playMark.setBackground(markBg);
            playMark.addView(new GlyphView(activity, "play", rx(44), 0xffffffff, true),
                    new FrameLayout.LayoutParams(rx(44), rx(44), Gravity.CENTER));
            playMark.setVisibility(GONE);
            chrome.addView(playMark, new FrameLayout.LayoutParams(rx(96), rx(96), Gravity.CENTER));
            // The mark only shows while paused, so tapping it resumes.
            playMark.setOnClickListener(v -> togglePlay());
            // The root spans the page, so a tap anywhere not on a control toggles play and pause.
            root.setOnClickListener(v -> togglePlay());

            // Shows the playback error text written by paintProgress.
            status = label("", 12, 0xffffffff);
            status.setVisibility(GONE);
            FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            statusLp.topMargin = dp(80);
            chrome.addView(status, statusLp);

            // Keep the chrome above the texture.
            chrome.bringToFront();

        }

        /**
         * Take a refreshed URL (only while no player exists yet) and the
         * declared video size.
         */
        void patchMedia(JSONObject fresh) {
            if (fresh == null) {
                return;
            }
            String url = fresh.optString("url");
            if (!url.isEmpty() && !"null".equals(url)
                    && !url.equals(video.optString("url"))) {
                if (player == null) {
                    try {
                        video.put("url", url);
                    } catch (Exception ignored) {
                    }
                }
            }
            int width = fresh.optInt("width");
            int height = fresh.optInt("height");
            if (width > 0 && height > 0
                    && (width != video.optInt("width")
                    || height != video.optInt("height"))) {
                try {
                    video.put("width", width);
                    video.put("height", height);
                } catch (Exception ignored) {
                }
                fitted = 0f;
            }
        }

        /**
         * Builds a player only if none exists and the record gives a "url" or else a "file";
         * without either the page stays black with no player. The player is prepared paused so
         * neighbours buffer ahead, and applyFocus decides when it plays.
         */
        void ensurePlayer(Activity activity, DataSource.Factory factory) {
            if (player != null) {
                return;
            }
            // A JSON null counts as missing; optString would give the text "null".
            String url = video.isNull("url") ? "" : video.optString("url");
            if (url.isEmpty()) {
                url = video.isNull("file") ? "" : video.optString("file");
            }
            if (url.isEmpty()) {
                return;
            }
            // Buffers at least 1500 ms and at most 8000 ms, starts playback after 250 ms and
            // resumes after a rebuffer at 500 ms, with time limits taking priority over size
            // limits.
            DefaultLoadControl load = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(1500, 8000, 250, 500)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            player = new ExoPlayer.Builder(activity)
                    .setLoadControl(load)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(factory))
                    .build();
            // Forces the highest bitrate the device supports instead of adapting to bandwidth.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setForceHighestSupportedBitrate(true)
                    .build());
            // Loops the single item, so a focused page plays on repeat until it loses focus.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            // The surface listener must be wrapped after this call, which is why watchSurface
            // follows it.
            player.setVideoTextureView(texture);
            watchSurface();
            // A bare id maps to its HLS playlist on the host.
            if (!url.startsWith("http")) {
                url = HOST_URL + "/" + url + "/master.m3u8";
            }
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            player.setPlayWhenReady(false);
            player.prepare();
            // Hides any error text left from an earlier player on this page.
            status.setVisibility(View.GONE);
        }

        /**
         * Scale the texture for the video's aspect: portrait videos fill the
         * page, landscape ones fit inside it. Declared dimensions take
         * precedence over the player's reported size. Does no work once the
         * fitted aspect is unchanged.
         */
        void fitCover() {
            int dw = video.optInt("width");
            int dh = video.optInt("height");
            VideoSize size = player == null ? null : player.getVideoSize();
            boolean hasDeclared = dw > 0 && dh > 0;
            boolean hasReported = size != null && size.width > 0 && size.height > 0;
            if (!hasDeclared && !hasReported) {
                return;
            }
            int vw = texture.getWidth();
            int vh = texture.getHeight();
            if (vw <= 0 || vh <= 0) {
                return;
            }
            // A declared size is used as is; a reported size is swapped for 90 or 270 degree
            // rotations and scaled by its pixel aspect ratio.
            float rawWidth = hasDeclared ? dw : size.width;
            float rawHeight = hasDeclared ? dh : size.height;
            if (!hasDeclared
                    && (size.unappliedRotationDegrees == 90
                    || size.unappliedRotationDegrees == 270)) {
                float t = rawWidth;
                rawWidth = rawHeight;
                rawHeight = t;
            }
            float par = hasDeclared ? 1f : size.pixelWidthHeightRatio;
            if (par > 0.05f) {
                rawWidth *= par;
            }
            float aspect = rawWidth / rawHeight;
            if (aspect < 0.2f || aspect > 5f) {
                // Ignore implausible sizes.
                return;
            }
            // Differences under 0.01 count as the same aspect, so the matrix is not rebuilt on
            // every tick.
            if (Math.abs(aspect - fitted) < 0.01f) {
                return;
            }
            fitted = aspect;

            float surface = (float) vw / vh;
            float sx = 1f;
            float sy = 1f;
            // A portrait video narrower than the surface, or a landscape one wider than it, is
            // squashed vertically: for aspect 0.4 on 0.45, sy = 1.125, cropping top and bottom.
            if (aspect < 1f ? aspect <= surface : aspect > surface) {
                sy = surface / aspect;
            } else {
                sx = aspect / surface;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy, vw / 2f, vh / 2f);
            texture.setTransform(matrix);
        }

        /**
         * Keep the texture opaque and the chrome on top when the surface
         * changes, forwarding to any listener that was already set.
         */
        void watchSurface() {
            TextureView.SurfaceTextureListener previous = texture.getSurfaceTextureListener();
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    texture.setOpaque(true);
                    if (previous != null) {
                        previous.onSurfaceTextureAvailable(surface, width, height);
                    }
                    chrome.bringToFront();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    if (previous != null) {
                        previous.onSurfaceTextureSizeChanged(surface, width, height);
                    }
                    chrome.bringToFront();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return previous == null || previous.onSurfaceTextureDestroyed(surface);
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    if (previous != null) {
                        previous.onSurfaceTextureUpdated(surface);
                    }
                }
            });
            texture.setOpaque(true);
            chrome.bringToFront();
        }

        /**
         * Clearing fitted makes the next player's size get fitted again, even if the aspect is
         * unchanged.
         */
        void releasePlayer() {
            if (player == null) {
                return;
            }
            player.release();
            player = null;
            fitted = 0f;
        }

        /** Centered mark only exists on the active page, only while paused. */
        void syncChrome(boolean active) {
            if (!active) {
                playMark.setVisibility(GONE);
                return;
            }
            playMark.setVisibility(wantPlay ? GONE : VISIBLE);
        }

        /**
         * Does nothing without a player. A non-positive duration, which includes unknown, leaves
         * the bar as it is; a position of 15000 in a 60000 ms video sets it to 0.25. Error text is
         * shown here but not hidden; the next ensurePlayer hides it.
         */
        void paintProgress() {
            if (player == null) {
                return;
            }
            fitCover();
            long duration = player.getDuration();
            if (duration > 0) {
                float ratio = (float) player.getCurrentPosition() / duration;
                progressFill.setScaleX(Math.max(0f, Math.min(1f, ratio)));
            }
            if (player.getPlayerError() != null) {
                status.setText("这条没有播出来");
                status.setVisibility(VISIBLE);
            }
        }

        /**
         * The normalised values are written into the shared account record, but only this page's
         * badge and follow button are repainted. A record that account() had to create is not
         * stored anywhere, so writes to it are not kept.
         */
        void paintAccount(String level, boolean followed, boolean canFollow) {
            JSONObject owner = account(video.optString("account"));
            // JSONObject returns the literal "null" for an explicit JSON
            // null, so guard both forms before showing a word.
            String trimmed = level == null ? "" : level.trim();
            if ("null".equals(trimmed)) {
                trimmed = "";
            }
            try {
                owner.put("level", trimmed);
                owner.put("followed", followed);
                owner.put("showFollow", canFollow);
            } catch (Exception ignored) {
            }
            if (trimmed.isEmpty()) {
                levelBadge.setVisibility(GONE);
            } else {
                levelBadge.setText(trimmed);
                levelBadge.setVisibility(VISIBLE);
            }
            // A hidden follow button also hides its click target; the colours still follow the
            // followed flag.
            followButton.setVisibility(canFollow ? VISIBLE : GONE);
            followButton.setBackground(round(followed ? 0xcc16b8c3 : Color.WHITE,
                    rx(14)));
            followIcon.setTone(followed ? Color.WHITE : 0xff172033, false);
        }

        /**
         * wantPlay outlives focus changes, so a page paused by a tap is still paused when swiped
         * back to.
         */
        private void togglePlay() {
            wantPlay = !wantPlay;
            if (player != null) {
                player.setPlayWhenReady(wantPlay);
            }
            playMark.setVisibility(wantPlay ? GONE : VISIBLE);
        }

        /**
         * Flips the flag and moves the count by one, never below 0: with a count of 0 and the flag
         * set, it stays 0. If a put fails, nothing on screen changes. The bounce grows to 1.12
         * over 90 ms and returns over 120 ms. The host is told after the local change.
         */
        private void toggle(String flag, String count, View button, GlyphView icon, TextView label, String noun, boolean like) {
            boolean before = video.optBoolean(flag);
            boolean after = !before;
            try {
                video.put(flag, after);
                video.put(count, Math.max(0, video.optInt(count) + (before ? -1 : 1)));
            } catch (Exception ignored) {
                return;
            }
            button.setBackground(circle(
                    after ? (like ? 0x38ff6b7d : 0x33ffbf47) : 0x4c000000, rx(39)));
            icon.setTone(after ? (like ? LIKE : FAV) : 0xebffffff, after);
            label.setText(countText(noun, video.optInt(count), after));
            label.setTextColor(after ? (like ? LIKE_TEXT : FAV_TEXT) : INK);
            button.animate().scaleX(1.12f).scaleY(1.12f).setDuration(90).withEndAction(() ->
                    button.animate().scaleX(1f).scaleY(1f).setDuration(120).start()).start();
            host.onToggle(like);
        }
    }

    /**
     * Draws one icon chosen by kind, as a square the size of the smaller side, anchored top-left.
     * Heart and star use a 48-unit box and the rest a 24-unit box, so the stroke widths scale with
     * the view. An unknown kind draws nothing.
     */
    static final class GlyphView extends View {
        /**
         * Parsed once when the class loads and shared by all instances; only the filled flag
         * changes how it is drawn.
         */
        private static final Path HEART = svg(
                "M15 8C8.925 8 4 12.925 4 19C4 30 17 40 24 42.326"
                        + "C31 40 44 30 44 19C44 12.925 39.075 8 33 8"
                        + "C29.28 8 25.991 9.847 24 12.674"
                        + "C22.009 9.847 18.72 8 15 8Z");
        private static final Path STAR = svg(
                "M24 5L17.886 17.478L4 19.491L14.059 29.325"
                        + "L11.654 43L24 36.419L36.345 43"
                        + "L33.959 29.325L44 19.491L30.191 17.478L24 5Z");

        private final String kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color;
        private boolean filled;

        GlyphView(Context context, String kind, int pixels, int color, boolean filled) {
            super(context);
            this.kind = kind;
            this.color = color;
            this.filled = filled;
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setMinimumWidth(pixels);
            setMinimumHeight(pixels);
        }

        /**
         * Changes colour and fill, then redraws.
         */
        void setTone(int color, boolean filled) {
            this.color = color;
            this.filled = filled;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float side = Math.min(getWidth(), getHeight());
            if (side <= 0) {
                return;
            }
            paint.setColor(color);
            canvas.save();
            // Only like and star switch between outline and fill; the other glyphs always use a
            // fixed style.
            if ("like".equals(kind) || "star".equals(kind)) {
                float scale = side / 48f;
                canvas.scale(scale, scale);
                paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(3.2f);
                canvas.drawPath("like".equals(kind) ? HEART : STAR, paint);
            } else {
                float scale = side / 24f;
                canvas.scale(scale, scale);
                paint.setStrokeWidth(2f);
                if ("back".equals(kind)) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(19f, 12f, 5f, 12f, paint);
                    canvas.drawLine(12f, 19f, 5f, 12f, paint);
                    canvas.drawLine(12f, 5f, 5f, 12f, paint);
                } else if ("chevron".equals(kind)) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(6f, 15f, 12f, 9f, paint);
                    canvas.drawLine(12f, 9f, 18f, 15f, paint);
                } else if ("more".equals(kind)) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(5f, 12f, 2.2f, paint);
                    canvas.drawCircle(12f, 12f, 2.2f, paint);
                    canvas.drawCircle(19f, 12f, 2.2f, paint);
                } else if ("share".equals(kind)) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(18f, 5f, 3f, paint);
                    canvas.drawCircle(6f, 12f, 3f, paint);
                    canvas.drawCircle(18f, 19f, 3f, paint);
                    canvas.drawLine(8.59f, 13.51f, 15.42f, 17.49f, paint);
                    canvas.drawLine(15.41f, 6.51f, 8.59f, 10.49f, paint);
                } else if ("check".equals(kind)) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(12f, 12f, 9f, paint);
                    canvas.drawLine(8f, 12f, 11f, 15f, paint);
                    canvas.drawLine(11f, 15f, 16.5f, 9f, paint);
                } else if ("play".equals(kind)) {
                    paint.setStyle(Paint.Style.FILL);
                    Path path = new Path();
                    path.moveTo(7f, 5f);
                    path.lineTo(19f, 12f);
                    path.lineTo(7f, 19f);
                    path.close();
                    canvas.drawPath(path, paint);
                } else if ("plus".equals(kind)) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2.4f);
                    canvas.drawLine(12f, 6f, 12f, 18f, paint);
                    canvas.drawLine(6f, 12f, 18f, 12f, paint);
                } else if ("arrow".equals(kind)) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(5f, 12f, 19f, 12f, paint);
                    canvas.drawLine(13f, 6f, 19f, 12f, paint);
                    canvas.drawLine(13f, 18f, 19f, 12f, paint);
                }
            }
            canvas.restore();
        }

        /** Minimal SVG path parser for the M, L, C and Z commands. */
        private static Path svg(String path) {
            Path out = new Path();
            int i = 0;
            char command = 0;
            while (i < path.length()) {
                char next = path.charAt(i);
                if ((next >= 'A' && next <= 'Z') || (next >= 'a' && next <= 'z')) {
                    command = next;
                    if (command == 'Z' || command == 'z') {
                        out.close();
                    }
                    i++;
                    continue;
                }
                if (next == ' ' || next == ',') {
                    i++;
                    continue;
                }
                if (command == 'M' || command == 'L') {
                    float x = number(path, i);
                    // number() leaves cursor on the char after the value; pick
                    // up from there instead of assuming the next char is numeric.
                    float y = number(path, cursor);
                    i = cursor;
                    if (command == 'M') {
                        out.moveTo(x, y);
                        command = 'L';
                    } else {
                        out.lineTo(x, y);
                    }
                } else if (command == 'C') {
                    float c1x = number(path, i);
                    float c1y = number(path, cursor);
                    float c2x = number(path, cursor);
                    float c2y = number(path, cursor);
                    float x = number(path, cursor);
                    float y = number(path, cursor);
                    i = cursor;
                    out.cubicTo(c1x, c1y, c2x, c2y, x, y);
                } else {
                    i++;
                }
            }
            return out;
        }

        /**
         * End position of the last number() call; shared static state, so it is only valid
         * straight after that call.
         */
        private static int cursor;

        /**
         * Skips spaces and commas, takes an optional sign, then digits and dots. From index 0 of
         * "12.925 4" it returns 12.925 and leaves cursor at 6. Text that does not parse gives 0.
         */
        private static float number(String s, int i) {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c != ' ' && c != ',') {
                    break;
                }
                i++;
            }
            int start = i;
            if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
                i++;
            }
            while (i < s.length()) {
                char c = s.charAt(i);
                if ((c < '0' || c > '9') && c != '.') {
                    break;
                }
                i++;
            }
            float value = 0;
            try {
                value = Float.parseFloat(s.substring(start, i));
            } catch (Exception ignored) {
            }
            cursor = i;
            return value;
        }
    }

    /** A rail button with its label underneath. */
    private void addSlot(LinearLayout parent, View slot, TextView text) {
        LinearLayout.LayoutParams slotLp = new LinearLayout.LayoutParams(rx(78), rx(78));
        slotLp.topMargin = rx(14);
        parent.addView(slot, slotLp);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textLp.topMargin = rx(6);
        parent.addView(text, textLp);
    }

    /** Load the photo behind the initials; it replaces them once loaded. */
    private void showPhoto(TextView initials, String url) {
        if (url == null || url.isEmpty()
                || !(initials.getParent() instanceof ViewGroup)) {
            return;
        }
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup parent = (ViewGroup) initials.getParent();
        int at = parent.indexOfChild(initials);
        parent.addView(image, at, initials.getLayoutParams());
        // Clip the photo to a circle.
        image.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        image.setClipToOutline(true);
        images.execute(() -> {
            Bitmap bitmap = readBitmap(url);
            if (bitmap == null) {
                return;
            }
            // Posting puts the bitmap on the view's own thread; the download ran on the pool.
            image.post(() -> {
                image.setImageBitmap(bitmap);
                initials.setVisibility(GONE);
            });
        });
    }

    /**
     * Runs on a pool thread. Any status of 400 or above, a stream that cannot be decoded or any
     * exception gives null, and the connection is always disconnected.
     */
    private static Bitmap readBitmap(String url) {
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection)
                    new java.net.URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            java.io.InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /** rpx units: 750 of them span the screen width. */
    private int rx(float rpx) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, Math.round(rpx * width / 750f));
    }

    /**
     * Builds on label for the shadow and colour, then sets the size in pixels from rpx.
     */
    private TextView rpxText(String text, float rpx, int color, boolean bold) {
        TextView view = label(text, 12, color);
        // In pixels, replacing the 12 sp set by label.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, rx(rpx));
        if (bold) {
            view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * The glyph is icon rpx square on a dark circle with a 38 rpx radius.
     */
    private FrameLayout iconButton(String kind, int icon, int color) {
        FrameLayout button = new FrameLayout(activity);
        button.setBackground(circle(0x4c000000, rx(38)));
        button.addView(new GlyphView(activity, kind, rx(icon), color, false),
                new FrameLayout.LayoutParams(rx(icon), rx(icon), Gravity.CENTER));
        return button;
    }

    /** Card for the post bound to the video; opens the post on tap. */
    private View boundCard(JSONObject bound) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(rx(16), rx(16), rx(16), rx(16));
        GradientDrawable body = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xb8241c18, 0x24ffffff});
        body.setCornerRadius(rx(22));
        body.setStroke(Math.max(1, rx(1)), 0x38ffffff);
        card.setBackground(body);

        ImageView thumb = new ImageView(activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(round(0x40ffffff, rx(16)));
        LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(rx(112), rx(112));
        thumbLp.rightMargin = rx(16);
        card.addView(thumb, thumbLp);
        // Round the thumbnail itself: a raw bitmap does not follow the
        // background's radius.
        thumb.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), rx(16));
            }
        });
        thumb.setClipToOutline(true);
        String cover = bound.optString("cover");
        // optString gives the text "null" for an explicit JSON null, so that is rejected along
        // with the empty string.
        if (!cover.isEmpty() && !"null".equals(cover)) {
            images.execute(() -> {
                Bitmap bitmap = readBitmap(cover);
                if (bitmap != null) {
                    thumb.post(() -> thumb.setImageBitmap(bitmap));
                }
            });
        }

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);

        TextView category = rpxText(bound.optString("category"), 18, 0xff9aefe8, true);
        category.setBackground(round(0x5216b8c3, rx(10)));
        category.setPadding(rx(12), rx(2), rx(12), rx(2));
        copy.addView(category, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView title = rpxText(bound.optString("title"), 28, 0xffffffff, true);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = rx(6);
        copy.addView(title, titleLp);

        TextView summary = rpxText(bound.optString("summary"), 22, 0xc7ffffff, false);
        summary.setSingleLine(true);
        copy.addView(summary);

        // The three fields are joined with two spaces; missing ones become empty strings.
        TextView place = rpxText(bound.optString("city") + "  "
                + bound.optString("duration") + "  " + bound.optString("booking"),
                18, 0xb8ffffff, false);
        place.setSingleLine(true);
        LinearLayout.LayoutParams placeLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        placeLp.topMargin = rx(4);
        copy.addView(place, placeLp);
        card.addView(copy, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView go = rpxText("查看帖子", 22, 0xebffffff, true);
        card.addView(go);
        card.addView(new GlyphView(activity, "arrow", rx(20), 0xe0ffffff, false),
                new LinearLayout.LayoutParams(rx(20), rx(20)));

        card.setOnClickListener(v -> host.onOpenPost());
        return card;
    }

    private static final int INK = 0xefffffff;
    private static final int LIKE = 0xffff6b7d;
    private static final int FAV = 0xffffbf47;
    private static final int LIKE_TEXT = 0xffffb3bd;
    private static final int FAV_TEXT = 0xffffd98a;

    /**
     * Returns the noun, a space and the count.
     */
    private static String countText(String noun, int count, boolean active) {
        return noun + " " + count;
    }

    /**
     * The fill is tinted pink for a set like, amber for a set favourite and dark otherwise,
     * matching what toggle sets later.
     */
    private FrameLayout railButton(GlyphView view, boolean active, boolean like) {
        FrameLayout button = new FrameLayout(activity);
        button.setBackground(circle(active ? (like ? 0x38ff6b7d : 0x33ffbf47) : 0x4c000000, rx(39)));
        button.addView(view, new FrameLayout.LayoutParams(rx(34), rx(34), Gravity.CENTER));
        return button;
    }

    /**
     * A dark-blue disc with a light 3 rpx ring behind the initials.
     */
    private GradientDrawable avatarDisc(int radius) {
        GradientDrawable drawable = circle(Color.parseColor("#31465c"), radius);
        drawable.setStroke(Math.max(1, rx(3)), 0xebffffff);
        return drawable;
    }

    /**
     * A gradient from the first colour to the second along the orientation; used as scrims over
     * the video.
     */
    private View shade(GradientDrawable.Orientation orientation, int top, int bottom) {
        View view = new View(activity);
        view.setBackground(new GradientDrawable(orientation, new int[] {top, bottom}));
        return view;
    }

    /**
     * size is in sp; the small dark shadow keeps white text readable over bright video.
     */
    private TextView label(String text, float size, int color) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setShadowLayer(dp(2), 0, dp(1), 0x66000000);
        return label;
    }

    /**
     * The text is centred in a disc with a 20 dp radius and coloured pink when active.
     */
    private View circleButton(String text, boolean active) {
        TextView button = label(text, 16, active ? LIKE : Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackground(circle(active ? 0x38ff6b7d : 0x4c000000, dp(20)));
        return button;
    }

    /**
     * Adds a faint 1 dp ring; the result is a circle only when the view is twice the radius
     * across.
     */
    private GradientDrawable circle(int fill, int radius) {
        GradientDrawable drawable = round(fill, radius);
        drawable.setStroke(dp(1), 0x29ffffff);
        return drawable;
    }

    private static GradientDrawable round(int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Top offset for the top bar: the larger of the status bar height and the
     * window's stable top inset, dp(28) when neither is known, plus dp(16).
     */
    private int chromeTop() {
        int inset = 0;
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            inset = getResources().getDimensionPixelSize(id);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            if (decor.getRootWindowInsets() != null) {
                inset = Math.max(inset,
                        decor.getRootWindowInsets().getStableInsetTop());
            }
        }
        if (inset <= 0) {
            inset = dp(28);
        }
        return inset + dp(16);
    }

    /**
     * Rounds dp to pixels: at density 2.75, dp(16) is 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Takes the first UTF-16 unit of the name; null or empty names give the fixed fallback
     * character.
     */
    private static String first(String text) {
        return text != null && !text.isEmpty() ? text.substring(0, 1) : "客";
    }

    /** The account record for the id, or an empty one. */
    private JSONObject account(String id) {
        JSONObject owner = accounts == null ? null : accounts.optJSONObject(id);
        return owner == null ? new JSONObject() : owner;
    }

    private static final String HOST_URL = "https://api.feed.example/probe-hls";

    /**
     * Deletes children before the folder itself, because a directory must be empty to be deleted;
     * failures are ignored and the walk goes on.
     */
    private static void deleteTree(java.io.File path) {
        if (path == null || !path.exists()) {
            return;
        }
        java.io.File[] children = path.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteTree(child);
            }
        }
        path.delete();
    }

}
