// Stand-in for the CropIwa image crop library (not served): how the crop frame is drawn.
package com.steelkiwi.cropiwa.config;

import com.steelkiwi.cropiwa.AspectRatio;

public class CropIwaOverlayConfig {
    private final Runnable onApply;
    private AspectRatio aspectRatio = new AspectRatio(0, 0);
    private boolean drawGrid = true;

    public CropIwaOverlayConfig(Runnable onApply) { this.onApply = onApply; }

    public CropIwaOverlayConfig setAspectRatio(AspectRatio ratio) { aspectRatio = ratio; return this; }

    public CropIwaOverlayConfig setShouldDrawGrid(boolean draw) { drawGrid = draw; return this; }

    public AspectRatio getAspectRatio() { return aspectRatio; }

    public boolean shouldDrawGrid() { return drawGrid; }

    public void apply() { onApply.run(); }
}
