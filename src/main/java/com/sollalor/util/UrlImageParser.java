/*
 * Html.fromHtml calls getDrawable once for each img tag while it builds the text. A hit in the
 * cache is returned at once; a miss returns an empty UrlDrawable and starts one ImageGetterTask to
 * fill it. The download and scaling run in doInBackground. Caching, filling the placeholder and
 * setting the text again all happen in onPostExecute on the main thread, so this code writes the
 * cache map only there.
 */
package com.sollalor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Supplies the images of img tags in chat HTML (emotes, badges). A cached image is returned at
 * once; otherwise a placeholder of one line's height is returned, the image is downloaded in the
 * background, scaled to the line height, cached under its URL and shown by setting the text again.
 */
public class UrlImageParser implements Html.ImageGetter {

    private final Context context;
    private final TextView container;
    /**
     * The caller passes this map in, so it can outlive this parser. When it is null, caching is
     * off and every tag is downloaded again.
     */
    private final HashMap<String, Drawable> cache;

    public UrlImageParser(Context context, TextView container, HashMap<String, Drawable> cache) {
        this.context = context;
        this.container = container;
        this.cache = cache;
    }

    @Override
    public Drawable getDrawable(String source) {
        if (cache != null) {
            final Drawable cached = cache.get(source);
            if (cached != null) {
                return cached;
            }
        }
        final UrlDrawable placeholder = new UrlDrawable();
        // The placeholder is a square one line high, so the line keeps its height while the image
        // loads. The same object is resized later to the real image bounds.
        final int size = container.getLineHeight();
        placeholder.setBounds(0, 0, size, size);
        new ImageGetterTask(placeholder).execute(source);
        return placeholder;
    }

    private class ImageGetterTask extends AsyncTask<String, Void, Drawable> {
        private final UrlDrawable placeholder;
        /**
         * Set in doInBackground and read in onPostExecute as the cache key.
         */
        private String source;

        ImageGetterTask(UrlDrawable placeholder) {
            this.placeholder = placeholder;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            source = params[0];
            InputStream in = null;
            try {
                in = new URL(source).openStream();
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return null;
                }
                final Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                final int height = container.getLineHeight();
                // Keeps the aspect ratio at line height, using integer maths. For example, a 56×28
                // bitmap with a 40 px line gives 56 × 40 / 28 = 80 px wide. A bitmap with zero
                // height falls back to a square.
                final int width = bitmap.getHeight() > 0
                        ? bitmap.getWidth() * height / bitmap.getHeight() : height;
                drawable.setBounds(0, 0, width, height);
                return drawable;
            } catch (Exception e) {
                AVerLog.w("cannot load image " + source + ": " + e);
                // Any failure, including an image that does not decode (the null return above),
                // leaves the placeholder empty at its square size and caches nothing.
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore close failure
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result == null) {
                return;
            }
            if (cache != null) {
                cache.put(source, result);
            }
            placeholder.drawable = result;
            // The bounds are copied onto the placeholder because the span holds the placeholder,
            // not the loaded drawable.
            placeholder.setBounds(result.getBounds());
            // Laying the text out again makes room for the image's real width.
            container.setText(container.getText());
        }
    }

    /**
     * Sits in the span from the start and draws nothing until onPostExecute sets drawable. Alpha
     * and colour filter are ignored.
     */
    private static class UrlDrawable extends Drawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the empty placeholder draws nothing over its area.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
