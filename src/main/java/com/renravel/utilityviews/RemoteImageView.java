/*
 * Shows a web image in an ImageView, with loading and caching left to MediaCache. Each request
 * records its URL and passes it as the callback context. A result whose context no longer matches
 * the last request is dropped, so a reused view never shows an older image.
 */
package com.renravel.utilityviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.renravel.caching.ImageListener;
import com.renravel.caching.MediaCache;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An ImageView that shows an image from the web, loaded and cached by MediaCache.
 */
public class RemoteImageView extends ImageView implements ImageListener {
    private static final String TAG = "RemoteImageView";

    // the URL of the last load asked for; results of earlier ones are dropped
    private String currentUrl;

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the image off the main thread and shows it once it is in, unless another call came in
     * the meantime. A cached image shows at once; a bad URL or a failed load leaves the view as it
     * is.
     */
    public void loadWithImageAtUrl(String url) {
        currentUrl = url;
        try {
            // The URL string doubles as the callback context, which the callbacks compare against
            // currentUrl.
            MediaCache.getInstance().asyncImageForURL(new URL(url), this, url);
        } catch (MalformedURLException e) {
            Log.d(TAG, "Bad image URL: " + url);
        }
    }

    public void onImageLoadSuccess(Object context, Bitmap image) {
        // A stale result is dropped. For example, if the view was asked for image A and then image
        // B, the arrival of A's bitmap is ignored.
        if (context.equals(currentUrl)) {
            setImageBitmap(image);
        }
    }

    public void onImageLoadProgress(Object context, float progress) {
    }

    public void onImageLoadFail(Object context) {
        // The current image stays as it is; only the failure is logged.
        Log.d(TAG, "Could not load image: " + context);
    }
}
