/*
 * Downloads an image from a URL, optionally draws it into an inflated layout with a caption,
 * writes the result as a PNG to a folder on external storage and asks the media scanner to index
 * it. saveImage drives the steps in order: download, pick the output file, compose (only when all
 * three layout ids are given), then write and scan. Scanning is asynchronous: each save builds a
 * client holding its file and its own connection, connect leads to onMediaScannerConnected, which
 * scans, and onScanCompleted disconnects.
 */
package com.renravel.goodhousekeeping.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

/**
 * Resource Utility
 */
public class ResourceUtil {

	/**
	 * The connection of the last save. Each save replaces it; the scanner client of each save
	 * keeps its own connection.
	 */
	MediaScannerConnection mediaScannerConnection;
	/**
	 * Used to inflate the caption layout, reach the window service and as the context of each
	 * scanner connection.
	 */
	private Activity context;


	public ResourceUtil(Activity context) {
		this.context = context;
	}

	/**
	 * Throws IOException when the download or decode fails or the file cannot be opened; the
	 * stream is flushed and closed in finally and errors from closing are ignored.
	 */
	public void saveImage(String imageUrl, String appName, String caption, Integer layoutId,
			Integer imageViewId, Integer textViewId) throws IOException {
		OutputStream outputStream = null;
		try {
			Bitmap image = downloadDetailImage(imageUrl);
			File imageFile = createOutputFile(appName);
			outputStream = new FileOutputStream(imageFile);
			Bitmap croppedImage;
			// If any of the three ids is null, the downloaded bitmap is saved unchanged and the
			// caption is unused.
			if(layoutId == null || imageViewId == null || textViewId == null){
				croppedImage = image;
			}else{
				croppedImage = createAttributedImage(image, caption, layoutId, imageViewId, textViewId);
			}
			saveBitmapToFile(outputStream, imageFile, croppedImage);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException ioe) {

				}
			}
		}
	}

	private void saveBitmapToFile(OutputStream outputStream, File imageFile,
			Bitmap croppedImage) {
		// Quality 100 is passed, but PNG output is lossless either way; the stream belongs to
		// saveImage, which closes it.
		croppedImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

		MediaScannerConnectionClientImpl client = new MediaScannerConnectionClientImpl(imageFile);
		// The client is given its connection before connect, because its callbacks use it to scan
		// and then disconnect.
		mediaScannerConnection = client.connection = new MediaScannerConnection(context, client);
		mediaScannerConnection.connect();
	}

	private Bitmap createAttributedImage(Bitmap image, String caption, int layoutId, int imageViewId,
			int textViewId) {
		RelativeLayout imageLayout = (RelativeLayout) context.getLayoutInflater()
		.inflate(layoutId, null);
		ImageView imageView = (ImageView) imageLayout.findViewById(imageViewId);
		imageView.setImageBitmap(image);
		TextView textView = (TextView) imageLayout.findViewById(textViewId);
		textView.setText(caption);
		
		imageLayout.setDrawingCacheEnabled(true);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int viewWidth = display.getWidth();
		int viewHeight = display.getHeight();
		// EXACTLY with the display size forces the layout to screen size; a 1080x1920 display
		// gives a 1080x1920 result whatever the image size.
		imageLayout.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
		// Layout must run before getWidth and getHeight report the measured size used for the
		// bitmap.
		imageLayout.layout(0,0,imageLayout.getMeasuredWidth(),imageLayout.getMeasuredHeight());
		
		// ARGB_8888 takes 4 bytes per pixel, so 1080x1920 needs 1080*1920*4 = 8,294,400 bytes.
		Bitmap bitmap = Bitmap.createBitmap(imageLayout.getWidth(),imageLayout.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas viewCanvas = new Canvas(bitmap);
		imageLayout.draw(viewCanvas);
		imageLayout.setDrawingCacheEnabled(false);
		return bitmap;
	}

	private File createOutputFile(String appName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File imageFileDirectory = new File(root + "/" + appName);
		if (!imageFileDirectory.exists()) {
			// mkdir creates only the last folder level, and its result is not checked.
			imageFileDirectory.mkdir();
		}

		// A random UUID in the name keeps repeated saves from overwriting each other, for example
		// appName_<uuid>.png.
		File imageFile = new File(imageFileDirectory, appName + "_"
				+ UUID.randomUUID() + ".png");
		return imageFile;
	}

	private Bitmap downloadDetailImage(String imageUrl) throws IOException {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution.
		bmOptions.inSampleSize = 1;
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			URL url = new URL(imageUrl);
			in = url.openStream();
			bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
		} finally {
			if (in != null)
				in.close();
		}
		// decodeStream returns null for data it cannot decode; this turns that into an IOException
		// naming the URL.
		if (bitmap == null) {
			throw new IOException("Not a decodable image: " + imageUrl);
		}
		return bitmap;
	}

	/**
	 * Inner class, so it reaches the enclosing utility's state.
	 */
	private class MediaScannerConnectionClientImpl implements MediaScannerConnectionClient {
		File file;
		MediaScannerConnection connection;
		
		public MediaScannerConnectionClientImpl(File file) {
			this.file = file;
		}

		/**
		 * Called once the connection is up; scanning with a null MIME type leaves the type to be
		 * inferred from the file.
		 */
		public void onMediaScannerConnected() {
			connection.scanFile(file.getPath(), null);
		}
		/**
		 * Disconnects after the single scan, ending this save's connection.
		 */
		public void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}
    }

}
