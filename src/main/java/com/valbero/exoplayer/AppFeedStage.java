package com.valbero.exoplayer;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valbero.exoplayer.probe.NativeFeedView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The full-screen feed: at most one NativeFeedView over the page. What the feed reports to its
 * Host is queued as JSON events until the page takes them with feedPoll. Everything but poll runs
 * on the main thread.
 */
final class AppFeedStage {
  /**
   * Filled on the main thread and drained by poll() on the page's thread.
   */
  private static final Queue<JSONObject> events = new ConcurrentLinkedQueue<>();

  private static NativeFeedView feed;

  private static final NativeFeedView.Host HOST = new NativeFeedView.Host() {
    @Override
    public void onSettled(final int index) {
      events.add(event("settled", index));
    }

    @Override
    public void onBack() {
      report("back");
      close();
    }

    @Override
    public void onLogin() {
      report("login");
    }

    @Override
    public void onFollow() {
      report("follow");
    }

    @Override
    public void onReport() {
      report("report");
    }

    @Override
    public void onOpenProfile() {
      report("openProfile");
    }

    @Override
    public void onOpenPost() {
      report("openPost");
    }

    @Override
    public void onOpenServiceHome() {
      report("openServiceHome");
    }

    @Override
    public void onToggle(final boolean like) {
      final JSONObject event = event("toggle", current());
      try {
        event.put("like", like);
      } catch (Exception ignored) {
      }
      events.add(event);
    }
  };

  private AppFeedStage() {
  }

  /**
   * The message itself is the feed payload ("videos", "accounts", "posts"). Any open feed is
   * closed first, so at most one exists.
   */
  static void open(final Activity activity, final JSONObject o) {
    close();
    if (activity == null) return;
    final ViewGroup root = activity.findViewById(android.R.id.content);
    if (root == null) return;
    feed = new NativeFeedView(activity, o, HOST);
    if (o.has("loggedIn")) feed.setLoggedIn(o.optBoolean("loggedIn"));
    root.addView(feed, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    feed.show(o.optInt("index"));
  }

  static void patch(final Activity activity, final JSONObject o) {
    if (feed == null) return;
    feed.patch(o);
    if (o.has("loggedIn")) feed.setLoggedIn(o.optBoolean("loggedIn"));
  }

  static void close() {
    if (feed == null) return;
    final NativeFeedView closing = feed;
    feed = null;
    closing.release();
    if (closing.getParent() instanceof ViewGroup) {
      ((ViewGroup) closing.getParent()).removeView(closing);
    }
  }

  static void pause() {
    if (feed != null) feed.pause();
  }

  static void resume() {
    if (feed != null) feed.resume();
  }

  static void show(final int index) {
    if (feed != null) feed.show(index);
  }

  /**
   * showFollow follows the feed's own rule for an account record: absent means true.
   */
  static void paintAccount(final JSONObject o) {
    if (feed == null) return;
    feed.paintAccount(o.optInt("index"), o.optString("level"), o.optBoolean("followed"),
        !o.has("showFollow") || o.optBoolean("showFollow", true));
  }

  /**
   * The events queued since the last poll, as a JSON array.
   */
  static String poll() {
    final JSONArray out = new JSONArray();
    JSONObject event;
    while ((event = events.poll()) != null) out.put(event);
    return out.toString();
  }

  private static void report(final String name) {
    events.add(event(name, current()));
  }

  private static int current() {
    return feed == null ? 0 : feed.currentIndex();
  }

  private static JSONObject event(final String name, final int index) {
    final JSONObject event = new JSONObject();
    try {
      event.put("event", name);
      event.put("index", index);
    } catch (Exception ignored) {
    }
    return event;
  }
}
