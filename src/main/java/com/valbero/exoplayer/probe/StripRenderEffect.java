package com.valbero.exoplayer.probe;

import android.graphics.RenderEffect;

/**
 * Applies a RenderEffect to the strip. setRenderEffect exists from API 31;
 * callers check the SDK version before calling.
 */
final class StripRenderEffect {

    private StripRenderEffect() {
    }

    /**
     * A null effect clears the blur set earlier; hideSheet depends on that.
     */
    static void apply(NativeFeedView.Strip strip, RenderEffect effect) {
        strip.setRenderEffect(effect);
    }
}
