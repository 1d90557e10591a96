/*
 * Reads a whole file into memory on a background thread, encodes it as one unbroken Base64 string,
 * and hands the result or a failure to a listener on the UI thread. A null result from
 * doInBackground is the failure signal, so any exception while reading or encoding ends in
 * onEncodeFail.
 */
package com.renravel.webplayer.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ToBase64Task extends AsyncTask<Void, Void, String> {

  public static final String TAG = "ToBase64Task";

  private File file;

  private WeakReference<EncodeListener> ref;

  public ToBase64Task(File file) {
    this.file = file;
  }

  public void setListener(EncodeListener listener) {
    this.ref = new WeakReference<ToBase64Task.EncodeListener>(listener);
  }

  @Override
  protected String doInBackground(Void... params) {

    String content = null;
    FileInputStream fis = null;

    try {

      fis = new FileInputStream(file);
      long length = file.length();

      // The byte array is sized from the file length, so a file beyond the int range is rejected
      // before anything is allocated.
      if (length > Integer.MAX_VALUE) {
        throw new IOException("File is too big");
      }

      byte[] bytes = new byte[(int)length];
      fis.read(bytes);

      // Platform Base64 exists from Froyo on, and NO_WRAP leaves out line breaks. Older systems
      // use a bundled encoder whose output bytes are turned into a UTF-8 string.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        content = Base64.encodeToString(bytes, Base64.NO_WRAP);
      else
        content = new String(it.sauronsoftware.base64.Base64.encode(bytes), "UTF-8");

    } catch (Exception e) {
      Log.d(TAG, "problem encoding.", e);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
        }
      }
    }

    return content;

  }

  @Override
  protected void onPostExecute(String result) {
    try {
      if (result != null) {
        ref.get().onEncodeSuccess(result);
      } else {
        ref.get().onEncodeFail();
      }
    } catch (Exception e) {};

  }

  public interface EncodeListener {
    public void onEncodeSuccess(String base64);
    public void onEncodeFail();
  }

}
