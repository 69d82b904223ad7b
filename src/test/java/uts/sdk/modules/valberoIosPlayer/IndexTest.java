/*
 * Checks the fixed answers of IndexKt's page-facing functions, and that the opener caches one
 * wrapper in the callback's fnJS slot and reuses it.
 */
package uts.sdk.modules.valberoIosPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.dcloud.uts.UTSCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.junit.Test;

/** The page-facing functions, which on Android answer without doing anything. */
public class IndexTest {

    @Test
    public void theOpenerSkipsAndKeepsOneWrapperOfTheCallback() {
        List<String> calls = new ArrayList<>();
        UTSCallback onStatus = new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                // Records each call's arguments as text, so a call with the single argument "open"
                // shows as "[open]".
                calls.add(Arrays.toString(args));
            }
        };
        assertEquals("skip", IndexKt.openOpeningProofByJs("https://a", onStatus));
        Object wrapper = onStatus.fnJS;
        assertNotNull(wrapper);
        assertEquals("skip", IndexKt.openOpeningProofByJs("https://b", onStatus));
        // The second open, with another address, must keep the cached wrapper.
        assertSame(wrapper, onStatus.fnJS);
        assertTrue("it never calls back", calls.isEmpty());

        @SuppressWarnings("unchecked")
        Function1<String, ?> forward = (Function1<String, ?>) wrapper;
        // Invoking the wrapper directly shows it forwards its one string to the callback.
        forward.invoke("open");
        assertEquals(List.of("[open]"), calls);
    }

    @Test
    public void thePollsAnswerEmptyAndTheFeedCommandSkips() {
        assertEquals("", IndexKt.pollOpeningProofByJs());
        assertEquals("", IndexKt.pollIosFeedByJs());
        assertEquals("skip", IndexKt.commandIosFeedByJs("{\"op\":\"open\"}"));
        // Close returns nothing; the test only checks that it runs without throwing.
        IndexKt.closeOpeningProofByJs();
    }
}
