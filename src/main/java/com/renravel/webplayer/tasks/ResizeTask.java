/*
 * Resizes an image so its longer side equals a fixed maximum, writes it as a compressed file, and
 * reports the outcome to a listener on the UI thread. The source is either a bitmap given to the
 * constructor or a file path that doInBackground decodes with subsampling. Call setContext and
 * setListener before executing the task. Without a context the device is never treated as
 * low-resource, and without a listener no result is delivered.
 */
package com.renravel.webplayer.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class ResizeTask extends AsyncTask<Void, Void, Boolean> {

  private static final String TAG = "ResizeTask";

  private static final int COMPRESSION = 75;
  private static final int MAX_DIMENSION = 800;

  private String imageLocation;
  private String imageDestination;
  private Bitmap bitmap;

  /**
   * Held weakly so a pending task does not keep its listener alive. A missing or collected
   * listener makes ref.get() fail, and the empty catch in onPostExecute drops the callback.
   */
  private WeakReference<ResizeListener> ref;

  private Context context = null;

  private CompressFormat format;

  public ResizeTask(Bitmap bitmap, String imageDestination) {
    this.bitmap = bitmap;
    this.imageDestination = imageDestination;
    format = CompressFormat.JPEG;
  }

  public ResizeTask(String imageLocation, String imageDestination) {
    this.imageLocation = imageLocation;
    this.imageDestination = imageDestination;
    format = CompressFormat.JPEG;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void setListener(ResizeListener listener) {
    ref = new WeakReference<ResizeListener>(listener);
  }

  @Override
  protected Boolean doInBackground(Void... params) {

    Bitmap bmp = null;
    Bitmap resized = null;

    try {
      // decode the source file subsampled, unless a bitmap was handed in
      if (bitmap == null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at reduced resolution saves memory before the exact scaling; sample size 2
        // turns a 3000x4000 file into about 1500x2000.
        options.inSampleSize = getSampleSize();
        bmp = BitmapFactory.decodeFile(imageLocation, options);
      } else {
        bmp = bitmap;
      }

      if (bmp == null) {
        Log.d(TAG, "Inbound bitmap was null; unable to resize");
        return false;
      }

      int max_dim = getMaxDimension();
      // The longer side is set to the maximum and the other side keeps the aspect ratio, so
      // smaller images are enlarged too. For example, 1500x2000 gives ratio 800/2000 = 0.4 and a
      // 600x800 result. A square image takes the width branch.
      if (bmp.getHeight() > bmp.getWidth()) {
        float resizeratio = (float) max_dim / (float)bmp.getHeight();
    	  resized = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * resizeratio), max_dim, true);
      } else {
        float resizeratio = (float) max_dim / (float)bmp.getWidth();
        resized = Bitmap.createScaledBitmap(bmp, max_dim, (int)(bmp.getHeight() * resizeratio), true);
      }

      File pic = new File(imageDestination);
      if (pic.exists()) {
        pic.delete();
        pic = new File(imageDestination);
      }
      FileOutputStream out = new FileOutputStream(pic);
      resized.compress(format, COMPRESSION, out);
      out.close();

      return true;

    } catch (Exception e) {
      Log.d(TAG, "problem resizing!", e);
    } finally {
      if (bmp != null) {
        bmp.recycle();
      }
      if (resized != null) {
        resized.recycle();
      }
    }

    return false;

  }

  @Override
  protected void onPostExecute(Boolean result) {
    try {
      if (result)
        ref.get().onResizeSuccess();
      else
        ref.get().onResizeFail();
    } catch (Exception e) {
    }

    if (bitmap != null) {
      bitmap.recycle();
    }

  }

  private int getSampleSize() {
    return isLowResourceDevice() ? 3 : 2;
  }

  private int getMaxDimension() {
    return isLowResourceDevice() ? 533 : MAX_DIMENSION;
  }

  /**
   * True only when running below Froyo with a context set and a memory class of 16 MB or less.
   * Such devices get sample size 3 and a 533 pixel maximum instead of 2 and 800.
   */
  private boolean isLowResourceDevice() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO && context != null) {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager.getMemoryClass() <= 16) {
        return true;
      }
    }
    return false;
  }

  public CompressFormat getFormat() {
    return format;
  }

  public void setFormat(CompressFormat format) {
    this.format = format;
  };

  public interface ResizeListener {
    public void onResizeSuccess();
    public void onResizeFail();
  }

}
