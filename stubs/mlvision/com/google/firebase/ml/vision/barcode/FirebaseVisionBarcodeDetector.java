// Stand-in for Firebase ML Vision (not served): finds QR and Aztec codes in a bitmap with ZXing,
// off the main thread, and answers through a Task; an image without a code gives an empty list.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseVisionBarcodeDetector implements Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-detector");
        t.setDaemon(true);
        return t;
    });

    private final FirebaseVisionBarcodeDetectorOptions options;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) { this.options = options; }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return Tasks.call(WORKER, () -> detect(image.getBitmap()));
    }

    /** Nothing is held between detections. */
    @Override public void close() { }

    private List<FirebaseVisionBarcode> detect(Bitmap bitmap) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Only QR and Aztec are searched for, and any other format in the options is dropped;
        // Firebase ML Vision's detector supports many more formats.
        if (options.getFormats().contains(FirebaseVisionBarcode.FORMAT_QR_CODE)) formats.add(BarcodeFormat.QR_CODE);
        if (options.getFormats().contains(FirebaseVisionBarcode.FORMAT_AZTEC)) formats.add(BarcodeFormat.AZTEC);
        if (bitmap == null || formats.isEmpty()) return Collections.emptyList();

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            int format = result.getBarcodeFormat() == BarcodeFormat.AZTEC
                    ? FirebaseVisionBarcode.FORMAT_AZTEC : FirebaseVisionBarcode.FORMAT_QR_CODE;
            // Returns at most one code per image, unlike Firebase ML Vision, whose detector
            // returns every code it finds.
            return Collections.singletonList(new FirebaseVisionBarcode(format, result.getText()));
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
    }
}
