// Stand-in for the CropIwa image crop library (not served): shows the image from a Uri, fitted,
// with the largest centred frame of the chosen aspect ratio drawn over it; crop() cuts that region
// from the full-size bitmap off the main thread and saves it to the configured Uri.
package com.steelkiwi.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.steelkiwi.cropiwa.config.CropIwaImageViewConfig;
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In this stub the view fits the whole image and draws a fixed, centred crop frame of the chosen
 * ratio that the user cannot drag or resize. The library's view lets the user move and scale the
 * crop frame over the image.
 */
public class CropIwaView extends ImageView {
    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public interface ErrorListener {
        void onError(Throwable e);
    }

    private final CropIwaOverlayConfig overlayConfig = new CropIwaOverlayConfig(this::invalidate);
    private final CropIwaImageViewConfig imageConfig = new CropIwaImageViewConfig(this::invalidate);
    private final Paint shade = new Paint();
    private final Paint frame = new Paint();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private CropSaveCompleteListener saveListener;
    private ErrorListener errorListener;

    public CropIwaView(Context context) { this(context, null); }

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
        shade.setColor(0x99000000);
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(3f);
    }

    public CropIwaOverlayConfig configureOverlay() { return overlayConfig; }

    /**
     * The image scale setting is only stored here and has no effect on drawing or cropping. In the
     * library, enabling it lets the user zoom the image.
     */
    public CropIwaImageViewConfig configureImage() { return imageConfig; }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) { saveListener = listener; }

    public void setErrorListener(ErrorListener listener) { errorListener = listener; }

    public void setImageUri(Uri uri) {
        bitmap = null;
        if (uri != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException e) {
                fail(e);
            }
        }
        setImageBitmap(bitmap);
    }

    /** The crop region in bitmap pixels: the largest centred rectangle of the aspect ratio. */
    private Rect cropRect(int w, int h) {
        AspectRatio ratio = overlayConfig.getAspectRatio();
        if (ratio.isFree()) return new Rect(0, 0, w, h);
        int cw = w;
        int ch = (int) ((long) w * ratio.getHeight() / ratio.getWidth());
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * ratio.getWidth() / ratio.getHeight());
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + Math.max(cw, 1), top + Math.max(ch, 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        RectF crop = new RectF(cropRect(bitmap.getWidth(), bitmap.getHeight()));
        getImageMatrix().mapRect(crop);
        crop.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown.left, shown.top, shown.right, crop.top, shade);
        canvas.drawRect(shown.left, crop.bottom, shown.right, shown.bottom, shade);
        canvas.drawRect(shown.left, crop.top, crop.left, crop.bottom, shade);
        canvas.drawRect(crop.right, crop.top, shown.right, crop.bottom, shade);
        canvas.drawRect(crop, frame);
        if (overlayConfig.shouldDrawGrid()) {
            for (int i = 1; i < 3; i++) {
                float x = crop.left + crop.width() * i / 3f;
                float y = crop.top + crop.height() * i / 3f;
                canvas.drawLine(x, crop.top, x, crop.bottom, frame);
                canvas.drawLine(crop.left, y, crop.right, y, frame);
            }
        }
    }

    public void crop(CropIwaSaveConfig config) {
        final Bitmap source = bitmap;
        new Thread(() -> {
            try {
                if (source == null) throw new IOException("No image to crop");
                if (config.getDestination() == null) throw new IOException("No place to save the crop");
                Rect r = cropRect(source.getWidth(), source.getHeight());
                Bitmap cropped = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
                try (OutputStream out = getContext().getContentResolver().openOutputStream(config.getDestination())) {
                    if (out == null || !cropped.compress(config.getCompressFormat(), config.getQuality(), out)) {
                        throw new IOException("The crop could not be saved");
                    }
                }
                main.post(() -> { if (saveListener != null) saveListener.onCroppedRegionSaved(config.getDestination()); });
            } catch (IOException | RuntimeException e) {
                fail(e);
            }
        }, "crop").start();
    }

    private void fail(Throwable e) {
        main.post(() -> { if (errorListener != null) errorListener.onError(e); });
    }
}
