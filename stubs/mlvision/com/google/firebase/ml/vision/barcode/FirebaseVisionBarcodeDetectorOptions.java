// Stand-in for Firebase ML Vision (not served): which code formats the detector looks for.
package com.google.firebase.ml.vision.barcode;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseVisionBarcodeDetectorOptions {
    private final Set<Integer> formats;

    private FirebaseVisionBarcodeDetectorOptions(Set<Integer> formats) { this.formats = formats; }

    public Set<Integer> getFormats() { return formats; }

    public static class Builder {
        /**
         * Stays empty unless setBarcodeFormats is called; Firebase ML Vision defaults to all
         * formats.
         */
        private final Set<Integer> formats = new LinkedHashSet<>();

        public Builder setBarcodeFormats(int format, int... more) {
            formats.clear();
            formats.add(format);
            for (int f : more) formats.add(f);
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() { return new FirebaseVisionBarcodeDetectorOptions(formats); }
    }
}
