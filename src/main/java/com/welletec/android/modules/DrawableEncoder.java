/*
 * Turns a Drawable into a Base64 string of PNG bytes on a background AsyncTask, then hands the
 * string to a listener in onPostExecute on the main thread. PlayGamesUi extends this class to
 * encode the images it loads.
 */
package com.welletec.android.modules;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class DrawableEncoder {

    static void encodeToBase64(final Drawable drawable, final EncodedListener listener) {
        new AsyncTask<Void, Void, Void>() {

            // Written in the background and read in onPostExecute; it stays null if the UTF-8
            // conversion throws, and the listener then gets null.
            String encoded;

            @Override
            protected Void doInBackground(Void... params) {
                Bitmap bitmap;
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    // A drawable that is not a bitmap is drawn at its intrinsic size; one with no
                    // size of its own (a colour, say) is drawn at one pixel.
                    bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // NO_WRAP keeps the output free of line breaks; the PNG bytes are encoded as they
                // are written into the buffer.
                Base64OutputStream base64Stream = new Base64OutputStream(buffer, Base64.NO_WRAP);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, base64Stream);
                try {
                    // Closing writes the last Base64 group and its padding, so it has to happen
                    // before the buffer is read.
                    base64Stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Base64 output is plain ASCII, so reading it as UTF-8 gives the same
                    // characters.
                    encoded = new String(buffer.toByteArray(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                listener.onEncoded(encoded);
            }

        }.execute();
    }

    interface EncodedListener {
        public void onEncoded(String string);
    }
}
