// Stand-in for Firebase ML Vision (not served): an image to look for codes in.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) { this.bitmap = bitmap; }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) { return new FirebaseVisionImage(bitmap); }

    public Bitmap getBitmap() { return bitmap; }
}
