/*
 * Sends a file and a group name to a URL as a multipart POST on a background thread, then tells a
 * listener on the UI thread whether it worked. Each run creates its own HTTP client and shuts down
 * its connection manager in finally, both after success and after an exception.
 */
package com.renravel.webplayer.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadTask extends AsyncTask<Void, Void, Boolean> {

  public static final String TAG = "UploadTask";

  private File file;
  private String url;
  private String group;

  private WeakReference<UploadListener> ref;

  public UploadTask(File file, String url, String group) {
    this.file = file;
    this.url = url;
    this.group = group;
  }

  public void setListener(UploadListener listener) {
    this.ref = new WeakReference<UploadListener>(listener);
  }

  @Override
  protected Boolean doInBackground(Void... params) {

    DefaultHttpClient client = new DefaultHttpClient();
    try {
      HttpPost post = new HttpPost(url);

      // BROWSER_COMPATIBLE mode writes part headers the way web browsers do for form uploads.
      MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

      // The field names group and media are sent exactly as written, so changing them changes the
      // form the server receives.
      entity.addPart("group", new StringBody(group));
      entity.addPart("media", new FileBody(file));
      post.setEntity(entity);

      // Success means the request completed without throwing; the response is only read to its end.
      EntityUtils.consume(client.execute(post).getEntity());

      if (entity != null) {
        entity.consumeContent();
      }

    } catch (Exception e) {
      Log.d(TAG, "problem uploading.", e);
      return false;
    } finally {
      client.getConnectionManager().shutdown();
    }

    return true;

  }

  @Override
  protected void onPostExecute(Boolean result) {
    // A listener that was never set or has been collected makes ref.get() fail, and the empty
    // catch then drops the callback.
    try {
      if (result) {
        ref.get().onUploadSuccess();
      } else {
        ref.get().onUploadFail();
      }
    } catch (Exception e) {};

  }

  public interface UploadListener {
    public void onUploadSuccess();
    public void onUploadFail();
  }

}
