// Stand-in for the CropIwa image crop library (not served): where and how a crop is saved.
package com.steelkiwi.cropiwa.config;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Holds only the destination, format and quality. The library's builder also takes an output size,
 * which this stub does not offer.
 */
public class CropIwaSaveConfig {
    private final Uri destination;
    private final Bitmap.CompressFormat format;
    private final int quality;

    private CropIwaSaveConfig(Uri destination, Bitmap.CompressFormat format, int quality) {
        this.destination = destination;
        this.format = format;
        this.quality = quality;
    }

    public Uri getDestination() { return destination; }

    public Bitmap.CompressFormat getCompressFormat() { return format; }

    public int getQuality() { return quality; }

    public static class Builder {
        private final Uri destination;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int quality = 90;

        public Builder(Uri destination) { this.destination = destination; }

        public Builder setCompressFormat(Bitmap.CompressFormat format) { this.format = format; return this; }

        public Builder setQuality(int quality) { this.quality = quality; return this; }

        public CropIwaSaveConfig build() { return new CropIwaSaveConfig(destination, format, quality); }
    }
}
