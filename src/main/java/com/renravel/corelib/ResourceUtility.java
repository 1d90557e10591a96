package com.renravel.corelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

/**
 * ResourceUtility - This class contains misc utilites for loading media and saving it to Android
 * 
 */
public class ResourceUtility {
	private Activity context;

	/**
	 * ResourceUtility Constructor
	 * 
	 * @param context
	 *            - current activity
	 */
	public ResourceUtility(Activity context) {
		this.context = context;
	}

	private MediaScannerConnection mediaScannerConnection;

	private class MediaScannerConnectionClientImpl implements MediaScannerConnection.MediaScannerConnectionClient {
		File file;
		MediaScannerConnection connection;

		public MediaScannerConnectionClientImpl(File file) {
			this.file = file;
		}

		public void onMediaScannerConnected() {
			// Scanning can only start once the connection is up; the completion callback then
			// disconnects it.
			connection.scanFile(file.getPath(), null);

		}

		public void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}
	}

	/**
	 * Saves image at specified URL to andoid gallery (via external storage).
	 * 
	 * @param imageUrl
	 *            - URL of the image to download
	 * @param appName
	 *            - name of the folder to save the image to
	 * @param layoutId
	 *            - the id of the layout file to create image with (used for attribution, or null)
	 * @param imageViewId
	 *            - the id of the image view in the layout file to create image with (used for attribution, or null)
	 * @throws IOException
	 */
	public void saveImage(String imageUrl, String appName, Integer layoutId, Integer imageViewId) throws IOException {
		OutputStream outStream = null;
		try {
			Bitmap bitmap = downloadDetailImage(imageUrl);
			File outFile = createOutputFile(appName);

			outStream = new FileOutputStream(outFile);

			// Attribution happens only when both ids are given; otherwise the downloaded bitmap is
			// saved as is.
			if (layoutId != null && imageViewId != null)
				bitmap = createAttributedImage(bitmap, layoutId, imageViewId);
			saveBitmapToFile(outStream, outFile, bitmap);
		} finally {
			if (outStream != null) {
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					// Nothing to be done here
				}
			}
		}
	}

	private void saveBitmapToFile(OutputStream outStream, File outFile, Bitmap bitmap) {
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

		// Each scanner client keeps its own connection, so a later save replacing this field does
		// not change which connection an earlier file's callbacks scan on and disconnect.
		MediaScannerConnectionClientImpl client = new MediaScannerConnectionClientImpl(outFile);
		mediaScannerConnection = new MediaScannerConnection(context, client);
		client.connection = mediaScannerConnection;
		mediaScannerConnection.connect();
	}

	private Bitmap createAttributedImage(Bitmap originalBitmap, int layoutId, int imageViewId) {
		RelativeLayout layout = (RelativeLayout) context.getLayoutInflater().inflate(layoutId, null);

		ImageView saveImageView = (ImageView) layout.findViewById(imageViewId);
		saveImageView.setImageBitmap(originalBitmap);

		saveImageView.setDrawingCacheEnabled(true);

		// UNSPECIFIED in both directions lets the view take the natural size of the layout and
		// bitmap. Layout is required because getWidth and getHeight stay zero until the view is
		// laid out.
		saveImageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		saveImageView.layout(0, 0, saveImageView.getMeasuredWidth(), saveImageView.getMeasuredHeight());

		Bitmap finalBitmap = Bitmap.createBitmap(saveImageView.getWidth(), saveImageView.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(finalBitmap);
		saveImageView.draw(canvas);

		saveImageView.setDrawingCacheEnabled(false);
		return finalBitmap;
	}

	private File createOutputFile(String appName) {
		String extPath = Environment.getExternalStorageDirectory().toString();
		File folder = new File(extPath + "/" + appName);
		if (!folder.exists()) {
			// mkdir creates only the last path element, so the external storage root must already
			// exist.
			folder.mkdir();
		}

		// A random UUID keeps repeated saves of one app from overwriting each other, e.g.
		// "MyApp_<uuid>.png".
		File outputFile = new File(folder, appName + "_" + UUID.randomUUID() + ".png");
		return outputFile;
	}

	private Bitmap downloadDetailImage(String imageUrl) throws IOException {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution.
		bmOptions.inSampleSize = 1;

		URL mediaUrl;
		InputStream inputStream = null;
		try {
			mediaUrl = new URL(imageUrl);
			inputStream = mediaUrl.openStream();
			// decodeStream returns null when the content is not a decodable image.
			Bitmap bm = BitmapFactory.decodeStream(inputStream, null, bmOptions);
			if (bm == null)
				throw new IOException("Not an image: " + imageUrl);
			return bm;
		} finally {
			if (inputStream != null)
				inputStream.close();
		}
	}

}
