// Stand-in for Play services' image loader: reads the image at the URI through the content resolver
// and hands it to the listener on the main thread (null, and not the requested drawable, when it
// cannot be read).
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public final class ImageManager {
    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) { this.context = context; }

    public static ImageManager create(Context context) { return new ImageManager(context.getApplicationContext()); }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        Bitmap bitmap = null;
        // This stub reads the image on the calling thread; Play services reads it in the
        // background.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // unreadable: the listener gets null
        }
        final Drawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { listener.onImageLoaded(uri, drawable, drawable != null); }
        });
    }
}
