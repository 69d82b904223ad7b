/*
 * Places, mutes and releases the inline post panel through ExoStage.command, reading its player
 * from InlinePostStage's static field. At density 2, coordinates double in view pixels.
 */
package com.valbero.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The inline post panel, through postPlace, postMute and postRelease. Density 2 at xhdpi. */
@Config(qualifiers = "xhdpi")
public class InlinePostStageTest extends PageTestBase {

    @Test
    public void thePanelIsPlacedAboveThePageAndParkedHiddenOrReleased() throws Exception {
        place(",\"x\":10,\"y\":20,\"w\":100,\"h\":60");
        // The panel is added last to content, above the page, and raised by a positive
        // translationZ.
        View panel = content.getChildAt(content.getChildCount() - 1);
        assertNotSame(page, panel);
        assertTrue(panel.getTranslationZ() > 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        // x 10, y 20, w 100 and h 60 give margins of 20 and 40 and a size of 200 by 120.
        assertEquals(20, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        assertEquals(200, lp.width);
        assertEquals(120, lp.height);
        assertTrue(player().getPlayWhenReady());

        // show false hides the panel and pauses its player; a later place without show makes the
        // panel visible again.
        place(",\"show\":false,\"w\":100,\"h\":60");
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(player().getPlayWhenReady());
        place(",\"w\":100,\"h\":60");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A height of half a unit hides the panel as well.
        place(",\"w\":100,\"h\":0.5");
        assertEquals(View.GONE, panel.getVisibility());

        // An empty url removes the panel from content.
        command("{\"op\":\"postPlace\",\"url\":\"\"}");
        assertEquals(-1, content.indexOfChild(panel));
    }

    @Test
    public void postMuteFalseTurnsTheSoundAndTheButtonOn() throws Exception {
        place(",\"w\":100,\"h\":60");
        FrameLayout panel = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        // The panel's second child is the mute button, and the player starts at volume 0.
        View button = panel.getChildAt(1);
        assertEquals(0f, player().getVolume(), 0f);

        command("{\"op\":\"postMute\",\"muted\":false}");
        assertEquals(1f, player().getVolume(), 0f);
        // The button's private muted flag follows the op.
        assertFalse((Boolean) field(button.getClass(), button, "muted"));

        command("{\"op\":\"postRelease\"}");
        assertEquals(-1, content.indexOfChild(panel));
    }

    private void place(String rect) {
        command("{\"op\":\"postPlace\",\"url\":\"" + url("post.wav") + "\"" + rect + "}");
    }

    private static ExoPlayer player() throws Exception {
        // The field is static, so it is read with no owner.
        return (ExoPlayer) field(InlinePostStage.class, null, "player");
    }
}
