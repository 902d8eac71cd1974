/*
 * Loads images off the main thread. A Presenter holds a context and hands out BitmapRequests, each
 * keeping one URL; submit runs download and then fit in a FutureTask on the shared AsyncTask pool.
 * Offline URLs are read from the app's assets and others over the network, while the caller waits
 * on the returned Future.
 */
package com.lanmetra.util.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lanmetra.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The image loader handed to views and adapters, bound to a context. Loads are chained like
 * asBitmap().load(url).submit(width, height).get().
 */
public class Presenter {

    private final Context context;

    public Presenter(Context context) {
        this.context = context;
    }

    public BitmapRequest asBitmap() {
        return new BitmapRequest(context);
    }

    /**
     * One bitmap load.
     */
    public static class BitmapRequest {
        private final Context context;
        private String url;

        BitmapRequest(Context context) {
            this.context = context;
        }

        public BitmapRequest load(String url) {
            this.url = url;
            return this;
        }

        /**
         * Starts the download on AsyncTask.THREAD_POOL_EXECUTOR. The Future gives the image
         * scaled down to fit width x height px (a smaller image keeps its size); get() throws
         * when the download or decoding fails.
         */
        public Future<Bitmap> submit(final int width, final int height) {
            // The URL is read now, so a later load() on the same request does not change a task
            // already submitted.
            final String source = url;
            FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return fit(download(context, source), width, height);
                }
            });
            // The task is returned at once; an exception from download or fit reaches the caller
            // from get(), wrapped in an ExecutionException.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            return task;
        }

        /**
         * An offline url (see NetUtil.isOfflineUrl) is read from the app's assets.
         */
        private static Bitmap download(Context context, String source) throws IOException {
            InputStream in = NetUtil.isOfflineUrl(source)
                    ? context.getAssets().open(NetUtil.resolveOfflinePath(source))
                    : new URL(source).openStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null)
                    throw new IOException("Not an image: " + source);
                return bitmap;
            } finally {
                // The stream closes even when decoding fails.
                in.close();
            }
        }

        private static Bitmap fit(Bitmap bitmap, int width, int height) {
            // A zero or negative bound turns scaling off, and an image within both bounds comes
            // back unchanged.
            if (width <= 0 || height <= 0 || (bitmap.getWidth() <= width && bitmap.getHeight() <= height))
                return bitmap;
            // One factor for both sides keeps the aspect ratio: 2000x1000 into 500x500 gives
            // min(0.25, 0.5) = 0.25, so 500x250; Math.max(1, ...) keeps a very thin side from
            // rounding to 0.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
    }
}
