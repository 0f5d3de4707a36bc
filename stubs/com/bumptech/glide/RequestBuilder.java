// Stand-in for Glide's RequestBuilder: loads its model into an ImageView. A resource id (Integer) loads at once, a File,
// Uri or http(s) URL String on a worker thread (URLs over OkHttp); the result is set and the listener told on the main
// thread. Any other model fails softly: the listener hears onLoadFailed and the error drawable (or nothing) is shown.
// Only the latest request made for a view is applied to it.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestBuilder<TranscodeType> {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "image-loader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<ImageView, RequestBuilder<?>> LATEST = Collections.synchronizedMap(new WeakHashMap<>());

    private final Context context;
    private final Object model;
    private Drawable errorDrawable;
    private RequestListener<TranscodeType> listener;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public RequestBuilder<TranscodeType> error(Drawable drawable) {
        errorDrawable = drawable;
        return this;
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        listener = requestListener;
        return this;
    }

    /**
     * This stub does not check the thread, unlike Glide, which throws when into() is called off
     * the main thread. A resource id is decoded at once on the calling thread. Nothing is cached
     * in memory or on disk, and nothing is scaled down to the view.
     */
    public void into(ImageView view) {
        LATEST.put(view, this);
        if (model instanceof File || model instanceof Uri || isHttp())
            WORKERS.execute(() -> load(view));
        else
            load(view);
    }

    private void load(ImageView view) {
        Drawable drawable = null;
        Exception error = null;
        try {
            drawable = decode();
        } catch (Exception e) {
            error = e;
        }
        Drawable result = drawable;
        Exception failure = error;
        Runnable finish = () -> finish(view, result, failure);
        if (Looper.myLooper() == Looper.getMainLooper())
            finish.run();
        else
            new Handler(Looper.getMainLooper()).post(finish);
    }

    private Drawable decode() throws Exception {
        if (model instanceof Integer) {
            Drawable drawable = context.getDrawable((Integer) model);
            if (drawable == null)
                throw new GlideException("No drawable for resource " + model);
            return drawable;
        }
        byte[] data;
        if (model instanceof File) {
            data = Files.readAllBytes(((File) model).toPath());
        } else if (isHttp()) {
            try (Response response = HTTP.newCall(new Request.Builder().url(model.toString()).build()).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + response.code() + " for " + model);
                data = response.body().bytes();
            }
        } else if (model instanceof Uri && ((Uri) model).getScheme() != null) {
            try (InputStream in = context.getContentResolver().openInputStream((Uri) model)) {
                data = in == null ? new byte[0] : in.readAllBytes();
            }
        } else {
            throw new GlideException("Cannot load model " + model);
        }
        Bitmap bitmap = data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            throw new GlideException("Cannot decode an image from " + model);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private boolean isHttp() {
        if (!(model instanceof String || model instanceof Uri))
            return false;
        String url = model.toString().toLowerCase(Locale.ROOT);
        return url.startsWith("http://") || url.startsWith("https://");
    }

    @SuppressWarnings("unchecked")
    private void finish(ImageView view, Drawable drawable, Exception error) {
        if (LATEST.get(view) != this)
            return;
        LATEST.remove(view);
        // The listener gets an empty Target here, unlike Glide, which passes the target that wraps
        // the view.
        Target<TranscodeType> target = new Target<TranscodeType>() {
        };
        if (drawable != null) {
            DataSource source = isHttp() ? DataSource.REMOTE : DataSource.LOCAL;
            if (listener == null || !listener.onResourceReady((TranscodeType) drawable, model, target, source, true))
                view.setImageDrawable(drawable);
            return;
        }
        GlideException exception = error instanceof GlideException
                ? (GlideException) error : new GlideException("Load failed for " + model, error);
        if (listener == null || !listener.onLoadFailed(exception, model, target, true))
            view.setImageDrawable(errorDrawable);
    }
}
