/*
 * Shows an image downloaded from a URL, with an indeterminate progress bar while it loads. Both
 * constructors go through init, which builds the two child views and then calls setImageDrawable.
 * That method starts a thread that runs loadImage, which checks a shared static ImageCache before
 * downloading. The thread then posts a message to a handler bound to the looper of the thread that
 * created the view, and the handler shows the drawable or a placeholder. Each request increments
 * loadGeneration and tags its message with that value, so only the newest request can update the
 * view.
 */
package com.seltavio.cca.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import unnamed.AppContext;
import unnamed.ImageCache;

public class UrlImageView extends LinearLayout {

    private Drawable imageDrawable;
    private int loadGeneration = 0;

    private ImageView imageView;
    private ProgressBar progressBar;

    private Context context;

    private int placeholderRes = 0;
    private static ImageCache bitmapCache;

    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Drops the results of superseded loads. For example, if requests 1 and 2 are both
            // running and request 1 finishes last, its arg1 of 1 does not match loadGeneration 2,
            // so it is ignored.
            if (msg.arg1 != loadGeneration) {
                return true;
            }

            // A what of 1 comes from the IOException path and shows placeholderRes, or the system
            // default app icon when no positive placeholder is set. A what of 0 shows msg.obj,
            // which is null when the URL was empty or decoding ran out of memory.
            if (msg.what != 0) {
                if (placeholderRes > 0) {
                    imageView.setImageDrawable(AppContext.getContext().getResources().getDrawable(placeholderRes));
                }
                else {
                    imageView.setImageDrawable(AppContext.getContext().getResources()
                            .getDrawable(android.R.drawable.sym_def_app_icon));
                }
            }
            else {
                imageDrawable = (Drawable) msg.obj;
                imageView.setImageDrawable(imageDrawable);
            }

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            return true;
        }
    });

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the "image" attribute with no namespace. placeholderRes is still 0 at this point,
        // so views inflated from XML get no placeholder.
        String image = attrs.getAttributeValue(null, "image");

        if (image != null) {
            this.init(context, image, placeholderRes);
        } else {
            this.init(context, null, placeholderRes);
        }
    }

    public UrlImageView(Context context, String imageUrl, int placeholderRes) {
        super(context);

        this.placeholderRes = placeholderRes;
        this.init(context, imageUrl, placeholderRes);
    }


    private void init(Context context, String imageUrl, int placeholderRes) {
        this.context = context;
        this.placeholderRes = placeholderRes;

        imageView = new ImageView(this.context);
        LayoutParams ip = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(ip);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(placeholderRes);

        progressBar = new ProgressBar(this.context);
        LayoutParams pp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(pp);
        progressBar.setIndeterminate(true);

        // The progress bar is added first, so it sits before the image view in the layout.
        addView(progressBar);
        addView(imageView);

        setImageDrawable(imageUrl, placeholderRes);
    }

    private static Drawable loadImage(String imageUrl) throws IOException {

        // Creates the static cache lazily under the class lock, so concurrent loader threads share
        // a single instance.
        synchronized (UrlImageView.class) {
            if (bitmapCache == null) {
                bitmapCache = new ImageCache();
            }
        }

        Drawable result = null;

        // A null or empty URL returns null without touching the cache or the network.
        if (!TextUtils.isEmpty(imageUrl)) {
            result = bitmapCache.get(imageUrl);
            if (result == null) {
                try {
                    InputStream in = (InputStream) FirebasePerfUrlConnection.getContent(new URL(imageUrl));
                    try {
                        result = new BitmapDrawable(AppContext.getContext().getResources(), in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    // A failure while caching is swallowed, so the decoded drawable is still
                    // returned. An OutOfMemoryError during download or decode makes the result
                    // null instead.
                    try {
                        bitmapCache.put(imageUrl, result);
                    } catch (OutOfMemoryError ignored) {
                        // a failed cache update still returns the loaded image
                    }
                } catch (OutOfMemoryError e) {
                    result = null;
                }
            }
        }

        return result;
    }

    public void setImageDrawable(final String imageUrl, final int resId) {

        this.placeholderRes = resId;
        // Captured before the thread starts; the handler compares it with loadGeneration to decide
        // whether the result is still wanted.
        final int generation = ++loadGeneration;

        // The empty-URL case completes synchronously and sends no message. Because loadGeneration
        // was already incremented, any earlier pending load is still discarded.
        if (TextUtils.isEmpty(imageUrl)) {
            progressBar.setVisibility(View.GONE);
            imageView.setImageResource(resId);
            return;
        }

        imageDrawable = null;
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                try {
                    Drawable drawable = loadImage(imageUrl);

                    handler.obtainMessage(0, generation, 0, drawable).sendToTarget();
                } catch (IOException e) {
                    // bitmapCache is non-null here because loadImage creates it before any network
                    // I/O can throw. The placeholder bitmap is stored under this URL before the
                    // failure message is sent.
                    Bitmap bmp = BitmapFactory.decodeResource(AppContext.getContext().getResources(), resId);
                    bitmapCache.putBitmap(imageUrl, bmp, true);

                    handler.obtainMessage(1, generation, 0).sendToTarget();
                }
            }
        }.start();
    }


}
