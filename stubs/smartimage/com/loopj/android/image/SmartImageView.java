// Stand-in for the loopj SmartImageView library (not served): an ImageView that fetches the image
// at a URL on a background thread and shows it; a failed fetch leaves the view as it was.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "smart-image");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String url;

    public SmartImageView(Context context) { super(context); }

    public SmartImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setImageUrl(final String url) {
        this.url = url;
        if (url == null || url.isEmpty()) return;
        LOADER.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.w("SmartImageView", "Could not load " + url + ": " + e);
            }
            final Bitmap loaded = bitmap;
            // Only the latest URL given to this view is shown.
            if (loaded != null) MAIN.post(() -> { if (url.equals(this.url)) setImageBitmap(loaded); });
        });
    }
}
