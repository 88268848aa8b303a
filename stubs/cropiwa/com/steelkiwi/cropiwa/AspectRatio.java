// Stand-in for the CropIwa image crop library (not served): the width:height shape of the crop.
package com.steelkiwi.cropiwa;

public class AspectRatio {
    private final int width;
    private final int height;

    public AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** A ratio with a zero side leaves the shape free: the whole image is taken. */
    public boolean isFree() { return width <= 0 || height <= 0; }
}
