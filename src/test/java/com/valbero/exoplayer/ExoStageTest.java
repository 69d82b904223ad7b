/*
 * Sends the stage ops as the page would, then checks the slot snapshots from state and where the
 * stage view sits in content. At density 2, every page coordinate doubles in view pixels.
 */
package com.valbero.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The stage slots, through ExoStage.command as the page sends it. Density 2 at xhdpi. */
@Config(qualifiers = "xhdpi")
public class ExoStageTest extends PageTestBase {

    @Test
    public void pingAnswersMissingUntilAnActivityIsBound() throws Exception {
        // The bound activity is cleared by reflection so that ping finds none.
        Field bound = ExoStage.class.getDeclaredField("activity");
        bound.setAccessible(true);
        bound.set(null, null);
        assertEquals("missing", command("{\"op\":\"ping\"}"));
        ExoStage.bind(activity);
        assertEquals("ready", command("{\"op\":\"ping\"}"));
    }

    @Test
    public void upsertMountsTheStageUnderThePageAndPublishesTheSlot() throws Exception {
        assertEquals("ok", command("{\"op\":\"upsert\",\"id\":\"\",\"url\":\"" + url("a.wav") + "\"}"));
        // A message with an empty id still answers ok, but it mounts nothing.
        assertNull("a message with an empty id is dropped", stage());

        assertEquals("ok", command("{\"op\":\"upsert\",\"id\":\"hero\",\"url\":\"" + url("a.wav")
                + "\",\"active\":true,\"x\":10,\"y\":20,\"w\":100,\"h\":50}"));
        // The stage sits just below the page, and the page turns transparent over it.
        assertSame(stage(), content.getChildAt(content.indexOfChild(page) - 1));
        assertEquals(Color.TRANSPARENT, shadowOf(page).getBackgroundColor());
        JSONObject state = state("hero");
        assertEquals(url("a.wav"), state.getString("url"));
        // x 10, y 20, w 100 and h 50 become 20, 40, 200 and 100 view pixels.
        assertEquals(20, state.getInt("viewX"));
        assertEquals(40, state.getInt("viewY"));
        assertEquals(200, state.getInt("viewW"));
        assertEquals(100, state.getInt("viewH"));

        waitFor("the duration", () -> state("hero").optDouble("duration") > 0);
        // The served WAV holds 16000 bytes of 16-bit mono at 8000 Hz, which is 16000 bytes a
        // second, so it lasts one second.
        assertEquals(1.0, state("hero").getDouble("duration"), 0.01);
    }

    @Test
    public void aFourthSlotEvictsTheLeastRecentlyUsedIdleOne() throws Exception {
        // a is active, and b, c and d are idle with b the least recently used, so adding d evicts
        // b.
        upsert("a", true);
        upsert("b", false);
        upsert("c", false);
        upsert("d", false);
        assertTrue(state("b").optBoolean("missing"));
        for (String kept : new String[] {"a", "c", "d"}) assertNotNull(state(kept).optString("url", null));
    }

    @Test
    public void releasingTheLastSlotRestoresThePageAndUnmountsTheStage() throws Exception {
        // The page gets its own background before any slot exists, so the test can see that
        // background restored.
        int paper = 0xFFF5F7F9;
        page.setBackground(new ColorDrawable(paper));
        page.setBackgroundColor(paper);
        upsert("a", true);
        upsert("b", false);

        command("{\"op\":\"release\",\"id\":\"a\"}");
        // While b is still mounted, the page stays transparent.
        assertTrue(state("a").optBoolean("missing"));
        assertEquals(Color.TRANSPARENT, shadowOf(page).getBackgroundColor());

        command("{\"op\":\"releaseAll\"}");
        assertTrue(state("b").optBoolean("missing"));
        // Only when no slot is left does the page get its color back and the stage leave content.
        assertEquals(paper, shadowOf(page).getBackgroundColor());
        assertNull(stage());
    }

    @Test
    public void aMessageThatIsNotJsonAnswersPending() {
        assertEquals("{\"pending\":true}", command("not json"));
    }

    /** Each slot a little later than the one before, so that their order of use is clear. */
    private void upsert(String id, boolean active) throws InterruptedException {
        command("{\"op\":\"upsert\",\"id\":\"" + id + "\",\"url\":\"" + url(id + ".wav")
                + "\",\"active\":" + active + ",\"w\":10,\"h\":10}");
        // The pause keeps each slot's time of use apart from the next one's.
        Thread.sleep(5);
    }
}
