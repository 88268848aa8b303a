// Stand-in for the CropIwa image crop library (not served): how the image is shown. Scaling is
// kept as a setting; this view always fits the whole image.
package com.steelkiwi.cropiwa.config;

public class CropIwaImageViewConfig {
    private final Runnable onApply;
    private boolean scaleEnabled;

    public CropIwaImageViewConfig(Runnable onApply) { this.onApply = onApply; }

    public CropIwaImageViewConfig setImageScaleEnabled(boolean enabled) { scaleEnabled = enabled; return this; }

    public boolean isImageScaleEnabled() { return scaleEnabled; }

    public void apply() { onApply.run(); }
}
