/*
 * Shows one looping video as a native overlay above the page's web content. Each place call
 * carries a url, a show flag and a CSS rectangle. All state is static: ensure builds the views and
 * the player once per url, and release tears both down. A main-thread tick loop keeps the
 * picture's shape matched to the decoded video until release sets the released flag. Hiding only
 * pauses and rewinds to zero, so showing the same url again replays from the start without
 * rebuilding; the mute toggle draws itself and calls back into setMuted.
 */
package com.valbero.exoplayer;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import org.json.JSONObject;

// 帖子文档流一格的原生播放面板（浮在页面 WebView 之上）。独立的播放器实例，
// 取流时使用 ExoStage 提供的共享磁盘缓存。坐标按 CSS 像素传入，
// 按主 WebView 的缩放系数折算到原生像素。
final class InlinePostStage {
  /**
   * Only tick is posted here, so clearing this handler in release is what ends the polling loop.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private static FrameLayout host;
  private static AspectRatioFrameLayout ratio;
  private static MuteButton mute;
  private static ExoPlayer player;
  /**
   * Starts true and is reset to true for every new url, matching the zero volume ensure gives each
   * new player.
   */
  private static boolean muted = true;
  private static String url = "";
  /**
   * Stays true until ensure builds a player; tick reads it to stop rescheduling itself.
   */
  private static boolean released = true;

  private InlinePostStage() {
  }

  /**
   * An empty url frees everything; any other url reuses or rebuilds the player, then either hides
   * it or positions it. Example: x = 10 CSS px at scale 2.625 gives 26.25, rounded to a 26 px left
   * margin.
   */
  static void place(final Activity activity, final JSONObject p) {
    if (activity == null) return;
    final String u = p.optString("url");
    if (u.isEmpty()) {
      release();
      return;
    }
    ensure(activity, u);
    if (!p.optBoolean("show", true)) {
      parkAtStart();
      return;
    }
    final float s = scale(activity);
    final int x = Math.round((float) p.optDouble("x") * s);
    final int y = Math.round((float) p.optDouble("y") * s);
    final int w = Math.round((float) p.optDouble("w") * s);
    final int h = Math.round((float) p.optDouble("h") * s);
    // A box under 2 native px counts as hidden, e.g. w = 0.4 at scale 3 gives 1.2, which rounds to
    // 1.
    if (w < 2 || h < 2) {
      parkAtStart();
      return;
    }
    host.setVisibility(View.VISIBLE);
    if (player != null) player.setPlayWhenReady(true);
    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
    lp.leftMargin = x;
    lp.topMargin = y;
    host.setLayoutParams(lp);
    // Keeps the overlay above the content root's other children, including views added to it after
    // this one.
    host.bringToFront();
  }

  /**
   * Keeps the player prepared and buffered, so showing it again needs no new load.
   */
  private static void parkAtStart() {
    if (host != null) host.setVisibility(View.GONE);
    if (player == null) return;
    player.setPlayWhenReady(false);
    player.seekTo(0);
  }

  static void setMuted(final boolean value) {
    muted = value;
    if (player != null) player.setVolume(value ? 0f : 1f);
    if (mute != null) mute.setMuted(value);
  }

  /**
   * Can be called repeatedly. Callbacks are removed before the player is freed, so a pending tick
   * never touches a released player.
   */
  static void release() {
    released = true;
    MAIN.removeCallbacksAndMessages(null);
    if (player != null) {
      player.release();
      player = null;
    }
    if (host != null && host.getParent() instanceof ViewGroup) {
      ((ViewGroup) host.getParent()).removeView(host);
    }
    host = null;
    ratio = null;
    mute = null;
    url = "";
  }

  private static void ensure(final Activity activity, final String u) {
    // Reuse needs the same url plus a live host and player; any change rebuilds from scratch.
    if (host != null && u.equals(url) && player != null) return;
    release();
    released = false;
    url = u;
    muted = true;
    host = new FrameLayout(activity);
    host.setBackgroundColor(Color.parseColor("#F5F7F9"));
    host.setTranslationZ(dp(activity, 8));
    ratio = new AspectRatioFrameLayout(activity);
    ratio.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    final TextureView view = new TextureView(activity);
    view.setOpaque(true);
    ratio.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    host.addView(ratio, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    mute = new MuteButton(activity);
    mute.setMuted(true);
    mute.setOnClickListener(v -> setMuted(!muted));
    final FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(
        dp(activity, 28), dp(activity, 28));
    ml.gravity = Gravity.END | Gravity.BOTTOM;
    ml.rightMargin = dp(activity, 10);
    ml.bottomMargin = dp(activity, 10);
    host.addView(mute, ml);
    // Keeps 2 to 12 s of media buffered, starts playback after 0.5 s, and resumes after a stall
    // once 1 s is buffered. Time limits take priority over byte limits.
    final DefaultLoadControl load = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(2000, 12000, 500, 1000)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build();
    final ExoPlayer.Builder builder = new ExoPlayer.Builder(activity)
        .setLoadControl(load);
    // When the shared cache is null, the builder keeps its default media source factory and
    // streams without the disk cache.
    final CacheDataSource.Factory cache = ExoStage.sharedCacheFactory();
    if (cache != null) {
      builder.setMediaSourceFactory(new DefaultMediaSourceFactory(cache));
    }
    player = builder.build();
    // Limits the chosen track to 640 to 1280 px on each side and takes the highest supported
    // bitrate within that range.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
        .buildUpon()
        .setMinVideoSize(640, 640)
        .setMaxVideoSize(1280, 1280)
        .setForceHighestSupportedBitrate(true)
        .build());
    player.setRepeatMode(Player.REPEAT_MODE_ONE);
    player.setVolume(0f);
    player.setVideoTextureView(view);
    player.setMediaItem(MediaItem.fromUri(Uri.parse(u)));
    player.setPlayWhenReady(true);
    player.prepare();
    // 挂进内容根视图，先以 1x1 占位，等 place 再定位。
    final ViewGroup root = activity.findViewById(android.R.id.content);
    // Without a content root the host is never attached, though place still sizes and shows it.
    if (root != null) root.addView(host, new FrameLayout.LayoutParams(1, 1));
    // Starts the polling loop; each tick schedules the next one 200 ms later.
    MAIN.post(InlinePostStage::tick);
  }

  // 按视频实际宽高比调整画面比例，每 200ms 轮询一次。
  private static void tick() {
    if (released || player == null || ratio == null) return;
    final VideoSize size = player.getVideoSize();
    // Until the first frame the size is zero and the ratio stays unchanged. Example: 1440×1080
    // with pixel ratio 1.333 gives 1440 × 1.333 / 1080 ≈ 1.78.
    if (size.width > 0 && size.height > 0) {
      ratio.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
    }
    MAIN.postDelayed(InlinePostStage::tick, 200);
  }

  // CSS 像素 → 原生像素：取主 WebView 的缩放系数，无效时回落到 density。
  private static float scale(final Activity activity) {
    final WebView view = largestWebView(activity);
    final float scale = view == null ? 0f : view.getScale();
    // A zero or near-zero scale, as when no WebView is found, falls back to screen density.
    return scale < 0.05f ? activity.getResources().getDisplayMetrics().density : scale;
  }

  private static WebView largestWebView(final Activity activity) {
    if (activity.getWindow() == null) return null;
    final WebView[] best = new WebView[1];
    final int[] area = new int[1];
    collect(activity.getWindow().getDecorView(), best, area);
    return best[0];
  }

  /**
   * Walks the whole tree depth-first. Because of the >= test, a later WebView of equal area wins,
   * so a zero-sized one can still be picked. Only each WebView's own visibility is checked, not
   * its ancestors'.
   */
  private static void collect(final View view, final WebView[] best, final int[] area) {
    if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
      final int a = Math.max(0, view.getWidth()) * Math.max(0, view.getHeight());
      if (a >= area[0]) {
        area[0] = a;
        best[0] = (WebView) view;
      }
    }
    if (view instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), best, area);
    }
  }

  /**
   * Example: 28 dp at density 2.75 is 77 px.
   */
  private static int dp(final Activity activity, final int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Callers pass half of the 28 dp button size, so the drawable fills the button as a circle.
   */
  private static GradientDrawable circle(final int color, final int radius) {
    final GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.OVAL);
    d.setColor(color);
    d.setCornerRadius(radius);
    return d;
  }

  /**
   * Redrawn only through setMuted. Its own muted flag mirrors the class flag and is set by
   * setMuted in the outer class.
   */
  private static final class MuteButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean muted = true;

    MuteButton(final Activity activity) {
      super(activity);
      // Translucent black disc behind the white glyph.
      setBackground(circle(0x75000000, dp(activity, 14)));
    }

    void setMuted(final boolean value) {
      muted = value;
      invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
      final float w = getWidth();
      final float h = getHeight();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.WHITE);
      // Speaker body and cone, drawn in both states, in fractions of the view size so the glyph
      // scales with the button.
      final Path cone = new Path();
      cone.moveTo(w * 0.24f, h * 0.40f);
      cone.lineTo(w * 0.40f, h * 0.40f);
      cone.lineTo(w * 0.58f, h * 0.26f);
      cone.lineTo(w * 0.58f, h * 0.74f);
      cone.lineTo(w * 0.40f, h * 0.60f);
      cone.lineTo(w * 0.24f, h * 0.60f);
      cone.close();
      canvas.drawPath(cone, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      // Scales with width but is never thinner than 2 px, e.g. 77 px gives about 5.4 px.
      paint.setStrokeWidth(Math.max(2f, w * 0.07f));
      if (muted) {
        paint.setColor(Color.parseColor("#FF6B6B"));
        canvas.drawLine(w * 0.62f, h * 0.34f, w * 0.80f, h * 0.66f, paint);
      } else {
        paint.setColor(Color.WHITE);
        // Two nested sound waves, each sweeping 100° across the right side and centred on the
        // view's vertical middle.
        canvas.drawArc(w * 0.48f, h * 0.34f, w * 0.70f, h * 0.66f, -50f, 100f, false, paint);
        canvas.drawArc(w * 0.42f, h * 0.26f, w * 0.80f, h * 0.74f, -50f, 100f, false, paint);
      }
    }
  }
}
