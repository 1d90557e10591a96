/*
 * Gets the content of a URL for a listener in three steps, in order: the in-memory map, then the
 * file under the cache directory, then a download that writes that file. getInstance hands out one
 * shared cache whose maps live as long as that instance, and setContext picks the directory and
 * drops the instance. DownloadTask does the disk-then-web work in doInBackground and reports
 * whole-percent progress. Its two subclasses decide how a file is read and judged usable, fill the
 * memory maps and call the listener in onPostExecute. The static helpers copy streams, unpack gzip
 * files and delete directories, and work on any path.
 */
package com.renravel.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * Downloads files and images from the web into the app's cache directory, each under the name
 * getSafeFilename gives its URL, and keeps the loaded texts and images in memory as well. A file
 * already on disk is not downloaded again; deleting it makes the next request fetch it anew.
 * Downloads run one after another in AsyncTasks, and the listeners are called on the main thread.
 */
public class MediaCache {

    /**
     * Applied separately to connecting and to each read.
     */
    private static final int DOWNLOAD_TIMEOUT = 30000; // 30 seconds
    private static final int FILE_BUFFER = 8192; // 8K buffer while reading/writing files
    private static final String TAG = "MediaCache";

    /**
     * Built lazily by getInstance and set back to null by setContext.
     */
    private static MediaCache instance;
    /**
     * Static, so pathFor and every task read the cache directory of whichever context was set
     * last.
     */
    private static Context context;

    // memory caches, keyed by file name
    private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    private HashMap<String, String> textfiles = new HashMap<String, String>();

    /**
     * Required to set the context whose cache directory is used. A new context starts a new
     * cache.
     */
    public static void setContext(Context myContext) {
        context = myContext;
        // The next getInstance builds a fresh instance whose memory maps are empty; the files
        // already on disk are found again through the same names.
        instance = null;
    }

    /**
     * Returns the shared instance of the cache. setContext must have been called before.
     */
    public static MediaCache getInstance() {
        if (instance == null) {
            if (context == null) {
                throw new RuntimeException("context not set on com.renravel.caching.MediaCache. Use MediaCache.setContext(Context myContext)");
            }
            instance = new MediaCache();
        }
        return instance;
    }

    /**
     * Builds a filename that can be safely used on a disk from any URL: the decimal hash code of
     * its text, e.g. "-1234". URLs with equal hash codes share a file.
     */
    public static String getSafeFilename(URL url) {
        return String.format("%d", url.toString().hashCode());
    }

    private MediaCache() {
    }

    private static String pathFor(URL url) {
        // The name has no slash, so every file sits directly in the cache directory, and
        // File.getName of this path gives back the memory cache key.
        return context.getCacheDir().getAbsolutePath() + "/" + getSafeFilename(url);
    }

    /**
     * Drops the texts and images held in memory. The files on disk stay.
     */
    public void onLowMemory() {
        // A dropped item is read back from its file on the next request, without a download.
        bitmaps.clear();
        textfiles.clear();
    }

    public AsyncTask asyncTextfileForURL(URL theURL, TextfileListener theListener) {
        return asyncTextfileForURL(theURL, theListener, false);
    }

    /**
     * Gets a file from a URL, from memory, from disk or else by downloading it. Progress is
     * reported while it downloads.
     *
     * @param fileOnly
     *            true to have only the file on disk, for one that isn't text (such as a gzipped
     *            database): its content is not read, and onTextLoadSuccess gets null as the text
     * @return the task that loads the file, or null when the text was in memory and the listener
     *         has already been called
     */
    public AsyncTask asyncTextfileForURL(URL theURL, TextfileListener theListener, boolean fileOnly) {
        // With fileOnly the memory map is skipped, so a task always checks the file on disk and
        // the listener gets null text.
        String text = fileOnly ? null : textfiles.get(getSafeFilename(theURL));
        if (text != null) {
            // This path calls the listener synchronously, before the method returns; the task path
            // calls it later, on the main thread.
            theListener.onTextLoadSuccess(text, pathFor(theURL));
            return null;
        }
        // Requests for a URL not yet in memory are not merged: each one starts its own task and
        // calls its own listener.
        TextfileDownloadTask task = new TextfileDownloadTask(theURL, theListener, fileOnly);
        task.execute();
        return task;
    }

    /**
     * Gets an image from a URL, from memory, from disk or else by downloading it. A cached file
     * that doesn't decode is downloaded again.
     *
     * @param ctx
     *            handed back with each call to the listener
     */
    public void asyncImageForURL(URL theURL, ImageListener theListener, Object ctx) {
        // On a memory hit the listener is called at once, on the caller's thread, with no progress
        // calls.
        Bitmap image = bitmaps.get(getSafeFilename(theURL));
        if (image != null) {
            theListener.onImageLoadSuccess(ctx, image);
        } else {
            // Unlike the text call, the task is not returned to the caller.
            new ImageDownloadTask(theURL, theListener, ctx).execute();
        }
    }

    /**
     * Deletes a file of the cache directory and forgets its content.
     */
    public void deleteCachedFile(String path) {
        File file = new File(path);
        // The maps are keyed by bare file name, so the name of a cache path matches the key
        // getSafeFilename gave when the content was stored.
        bitmaps.remove(file.getName());
        textfiles.remove(file.getName());
        file.delete();
    }

    /**
     * Writes the decompressed content of the gzip file src to dst.
     *
     * @return the file dst
     */
    public static File gunzip(String src, String dst) throws IOException {
        // GZIPInputStream reads the gzip header in its constructor, so a src that is not gzip
        // throws here, before dst is opened.
        InputStream in = new GZIPInputStream(new FileInputStream(src), FILE_BUFFER);
        try {
            // copy closes the output, and the finally closes the input, on failure as well.
            copy(in, new FileOutputStream(dst));
        } finally {
            in.close();
        }
        return new File(dst);
    }

    /**
     * Copies a stream, such as a raw resource, to the file at dstPath, replacing it. The stream is
     * closed.
     *
     * @return false if the copy failed
     */
    public static boolean loadFileFromRaw(InputStream in, String dstPath) {
        try {
            try {
                // If dstPath can't be opened, the finally still closes in, and the IOException
                // becomes a false return.
                copy(in, new FileOutputStream(dstPath));
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.d(TAG, "Could not copy to " + dstPath, e);
            return false;
        }
    }

    /**
     * Deletes a directory with all it holds.
     *
     * @return true if the directory was deleted
     */
    public static boolean deleteDirectory(File path) {
        // listFiles gives null for a path that is not a readable directory, so a plain file skips
        // the loop and is simply deleted.
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // The results of the inner deletes are not checked; if one failed, the directory is not
        // empty and this returns false.
        return path.delete();
    }

    // Copies in to out and closes out.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The input stays open for the caller to close.
        try {
            byte[] buf = new byte[FILE_BUFFER];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Loads the file of a URL in the background, from disk if it is there and reads, else from the
     * web. Subclasses read the file and report to their listener.
     */
    private abstract static class DownloadTask extends AsyncTask<Void, Float, Boolean> {
        protected final URL url;
        /**
         * Worked out once, in the constructor on the calling thread, from the context set at that
         * time.
         */
        protected final String path;

        DownloadTask(URL url) {
            this.url = url;
            this.path = pathFor(url);
        }

        /**
         * Reads the file at path, in the background.
         *
         * @return false if it is not usable
         */
        protected abstract boolean read() throws IOException;

        @Override
        protected Boolean doInBackground(Void... args) {
            // A file on disk is tried first; a false read, such as an image that doesn't decode,
            // falls through to a fresh download over it.
            File file = new File(path);
            // An IOException anywhere, including one while reading a file already on disk, ends
            // the attempt, and no download follows it.
            try {
                if (file.exists() && read()) {
                    return true;
                }
                // download opens path with FileOutputStream, which truncates any old file before
                // writing.
                download();
                // A second false read means the data from the web is unusable as well.
                if (read()) {
                    return true;
                }
            } catch (IOException e) {
                Log.d(TAG, "Failed to load " + url, e);
            }
            // A partial or bad file would be taken for a good one next time.
            file.delete();
            return false;
        }

        private void download() throws IOException {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(DOWNLOAD_TIMEOUT);
            con.setReadTimeout(DOWNLOAD_TIMEOUT);
            try {
                // An HTTP error status makes getInputStream throw, so nothing is written and the
                // load fails.
                InputStream in = new PatchInputStream(con.getInputStream(), FILE_BUFFER);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(path), FILE_BUFFER);
                // -1 when the server doesn't say; then no progress is reported
                int length = con.getContentLength();
                try {
                    byte[] buf = new byte[FILE_BUFFER];
                    int read;
                    // total is a long so that total * 100 can't overflow; as an int it would wrap
                    // once past about 21 MB (Integer.MAX_VALUE / 100).
                    long total = 0;
                    int percent = 0;
                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                        total += read;
                        // reported at each whole percent, as a fraction
                        if (length > 0 && (int) (total * 100 / length) > percent) {
                            percent = (int) (total * 100 / length);
                            // publishProgress hands the value to onProgressUpdate, which runs on
                            // the main thread.
                            publishProgress(Float.valueOf(percent / 100f));
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                // Runs even when opening either stream throws.
                con.disconnect();
            }
        }
    }

    private class TextfileDownloadTask extends DownloadTask {
        private TextfileListener listener;
        private boolean fileOnly;
        /**
         * Set by read() on the worker thread and used in onPostExecute; AsyncTask makes the
         * background writes visible there.
         */
        private String text;

        TextfileDownloadTask(URL url, TextfileListener listener, boolean fileOnly) {
            super(url);
            this.listener = listener;
            this.fileOnly = fileOnly;
        }

        @Override
        protected boolean read() throws IOException {
            // With fileOnly the content is never checked, so any existing file, even an empty one,
            // counts as loaded and is not fetched again.
            if (!fileOnly) {
                InputStream in = new FileInputStream(path);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    copy(in, bytes);
                } finally {
                    in.close();
                }
                // Bytes that are not valid UTF-8 become replacement characters rather than an
                // error, so a text read returns true whenever the file opens.
                text = bytes.toString("UTF-8");
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            listener.onTextLoadProgress(progress[0].floatValue());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success.booleanValue()) {
                // text is null only for fileOnly loads, which are kept out of the memory map.
                if (text != null) {
                    textfiles.put(getSafeFilename(url), text);
                }
                listener.onTextLoadSuccess(text, path);
            } else {
                listener.onTextLoadFail();
            }
            // remove cyclical reference
            listener = null;
        }
    }

    private class ImageDownloadTask extends DownloadTask {
        private ImageListener listener;
        private Object ctx;
        private Bitmap image;

        ImageDownloadTask(URL url, ImageListener listener, Object ctx) {
            super(url);
            this.listener = listener;
            this.ctx = ctx;
        }

        @Override
        protected boolean read() {
            // null when the file is not an image
            image = BitmapFactory.decodeFile(path);
            // A false return for a cached file makes doInBackground download it again over that
            // file.
            return image != null;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            // The ctx handed to asyncImageForURL comes back with each progress call.
            listener.onImageLoadProgress(ctx, progress[0].floatValue());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success.booleanValue()) {
                bitmaps.put(getSafeFilename(url), image);
                listener.onImageLoadSuccess(ctx, image);
            } else {
                listener.onImageLoadFail(ctx);
            }
            // Only one outcome call is ever made, so the listener is released here.
            listener = null;
        }
    }

    /**
     * A BufferedInputStream whose skip skips all the bytes asked for, up to the end of the stream.
     * InputStream.skip may skip fewer, which trips readers that skip over data they don't need.
     */
    public static class PatchInputStream extends BufferedInputStream {

        public PatchInputStream(InputStream in, int size) {
            super(in, size);
        }

        @Override
        public long skip(long n) throws IOException {
            // For skip(10) with 4 bytes left, super.skip returns 4, then 0; read() then gives -1,
            // so 4 is returned.
            long skipped = 0;
            while (skipped < n) {
                long s = super.skip(n - skipped);
                if (s == 0) {
                    // nothing skipped: at the end of the stream, or a byte must be read first
                    if (read() == -1) {
                        break;
                    }
                    // The byte just read counts as skipped.
                    s = 1;
                }
                skipped += s;
            }
            return skipped;
        }
    }
}
