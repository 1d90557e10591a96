/*
 * Lets the web page get a photo that is resized, uploaded and returned as Base64. uploadPhoto
 * stores the group, request id and optional format, then offers camera or gallery, or goes
 * straight to the gallery when there is no camera. The activity passes the result back to
 * onActivityResult. From there listener callbacks drive the chain: local path or downloaded
 * bitmap, then ResizeTask writing the staged file, then UploadTask, then ToBase64Task, and finally
 * a client callback. The progress dialog made in onActivityResult is used by every later step.
 * sCurrentInstance points at the running command until cancel, success or processFailure clears
 * it.
 */
package com.renravel.webplayer.commands;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.caching.ImageListener;
import com.renravel.caching.MediaCache;
import com.renravel.corelib.R;
import com.renravel.webplayer.tasks.ResizeTask;
import com.renravel.webplayer.tasks.ToBase64Task;
import com.renravel.webplayer.tasks.UploadTask;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Photo uploading support for web players
 *
 */
public class PhotoUploadCommand extends Command implements BrandBlastWebViewActivity.ActivityResultListener, 
															UploadTask.UploadListener, ResizeTask.ResizeListener, ToBase64Task.EncodeListener, ImageListener {
	
	public static final String LIB_VERSION = "1.0";
	
    static {
    	AdManager.setPhotoUploadVersion(LIB_VERSION);
    }
      
    // Upload resource path
    private static final String UPLOAD_URL = "https://uploadservice.example/uploadservice/media/upload";
    private static final String TAG = "PhotoUploadCommand";
    private static final String PIC_LOCATION = "/testphoto.jpg";
    private static final String CAMERA_PIC_LOCATION = "/testphotofull.jpg";
    
    /**
     * The chooser's switch compares these against the tapped item index, so the order of items in
     * photoUploadChoices must match: 0 takes a photo, 1 picks an existing one.
     */
    protected static final int DIALOG_TAKE_PHOTO = 0;
    protected static final int DIALOG_CHOOSE_EXISTING = 1;

    /**
     * Passed to startActivityForResult so onActivityResult can tell a gallery pick from a camera
     * capture.
     */
    protected static final int REQUEST_SELECT_PICTURE = 0x01;
    protected static final int REQUEST_CAMERA = 0x02;
    
	/**
	 * Created only in onActivityResult; later steps call setMessage or dismiss on it, so they must
	 * not run before a result has arrived.
	 */
	private ProgressDialog dialog;
	private String callbackId;
	private String group;
	private String format;
	
	/**
	 * Static handle on the command in progress, set by the constructor and reset to null when the
	 * flow ends.
	 */
	public static PhotoUploadCommand sCurrentInstance = null;
	
	public PhotoUploadCommand() {
		super();
		
		sCurrentInstance = this;
	}
	
	@Override
	public void finalize() {
		Log.d(TAG, "Photo upload got finalized!");
		// Delete the temp camera pic if it is still around
    	File tmpCameraPhoto = new File(getCameraPhotoLocation());
    	if (tmpCameraPhoto.exists()) {
    		tmpCameraPhoto.delete();
    	}
	}
	
	public String getGroup() {
		Log.d(TAG, "getGroup");

		return group;
	}

	@SuppressWarnings("unchecked")
	public void uploadPhoto(HashMap<String, String> args) {
		Log.d(TAG, "uploadPhoto");

		group = args.get("group");
		callbackId = args.get("requestId").toString();
		
		// Optional
		if (args.get("format") != null) {
			format = args.get("format").toString();
		}
		
		// When group is absent nothing starts and no callback is sent.
		if (group != null && callbackId != null) {
			if (this.hasCamera()) {
				choosePhotoSource();
			} else {
				// Can't take a pic directly - have to go to picture selection
				this.chooseExisting();
			}
		}
	}
	
	public void choosePhotoSource() {
		Log.d(TAG, "choosePhotoSource");

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		
		builder.setTitle(R.string.upload_photo);
		builder.setCancelable(true);
		builder.setItems(R.array.photoUploadChoices, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               switch (which) { 
		               case DIALOG_TAKE_PHOTO:
		            	   takePhoto();
		            	   break;
		               case DIALOG_CHOOSE_EXISTING:
		            	   chooseExisting(); 
		            	   break;
		               }
		           }
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		           }
		});
		
		// The cancel button and the back key both cancel the chooser
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		           public void onCancel(DialogInterface dialog) {
		                // A null result with an error message tells the client that nothing was
		                // chosen.
		                PhotoUploadCommand.this.sendClientCallback(callbackId, null, "Selection canceled");
		        		sCurrentInstance = null;
		           }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private boolean hasCamera() {
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * Picks where the camera writes its full image. From Froyo on it uses the app's external files
	 * directory. Older devices use /data/<package name> on mounted external storage. The internal
	 * cache directory is used when neither is available, including when getExternalFilesDir
	 * returns null. For package com.a the old-device path is <external
	 * storage>/data/com.a/testphotofull.jpg.
	 */
	private String getCameraPhotoLocation() {
		File cacheDir = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			cacheDir = activity.getExternalFilesDir(null);
		} else {
			// if no sdcard, use in phone cache memory
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				cacheDir = new File(Environment.getExternalStorageDirectory() + "/data/" + activity.getPackageName());
				cacheDir.mkdirs();
				if (!cacheDir.exists()) {
					cacheDir = null;
				}
			}
		}
		
		if (cacheDir == null) {
			cacheDir = activity.getCacheDir();
		}
		
		return cacheDir.getAbsolutePath() + CAMERA_PIC_LOCATION;
	}
	
	private void takePhoto() {
		Log.d(TAG, "takePhoto");

		// Get rid of any old remnents
    	File tmpCameraPhoto = new File(getCameraPhotoLocation());
    	// onActivityResult resizes this path for every camera result, even a canceled one, so a
    	// file left from an earlier capture would otherwise be processed again.
    	if (tmpCameraPhoto.exists()) {
    		tmpCameraPhoto.delete();
    	}
		
		((BrandBlastWebViewActivity)activity).setActivityResultListener(this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this file instead of returning it
		// in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraPhotoLocation())));
		activity.startActivityForResult(Intent.createChooser(intent, "Upload a thing"), PhotoUploadCommand.REQUEST_CAMERA);
	}
	
	private void chooseExisting() {
		Log.d(TAG, "chooseExisting");

		((BrandBlastWebViewActivity)activity).setActivityResultListener(this);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		activity.startActivityForResult(Intent.createChooser(i, "Select Picture"), PhotoUploadCommand.REQUEST_SELECT_PICTURE);
	}

	
	// Event coming in from the activity
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: " + requestCode);

		((BrandBlastWebViewActivity)activity).setActivityResultListener(null);
		
	    switch (requestCode) {
	        	case REQUEST_SELECT_PICTURE:
	        		if (resultCode == Activity.RESULT_OK) {
	        			dialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);
	        			
	        			Log.d(TAG, "onActivityResult: REQUEST_SELECT_PICTURE");
	        			handlePictureSelected(data);
	        		} else {
	        			this.sendClientCallback(callbackId, null, "Selection canceled");
		        		sCurrentInstance = null;
	        		}
	        		
	        		break;
	        		
	        	case REQUEST_CAMERA:
	        		// We always get here - not sure if we were successful or not
	        		dialog = ProgressDialog.show(activity, "", "Loading. Please wait...", true);

        			Log.d(TAG, "onActivityResult: REQUEST_CAMERA");
	        		resizeImage(this.getCameraPhotoLocation());
	        		break;
	    }
	}

	private void handlePictureSelected(Intent data) {
		Log.d(TAG, "handlePictureSelected");

		// getPicPath returns a file path only when the provider exposes one; otherwise the image
		// is fetched from the URI itself.
		Uri selectedImageUri = data.getData();
		String url = this.getPicPath(selectedImageUri);

		if (url != null) {
			resizeImage(url);
		} else {
			// Probably a remote URL, need to download then resize
			downloadSelected(selectedImageUri);
		}
	}
	
	/**
	 * Content URIs are decoded synchronously through the resolver. Other schemes go to MediaCache,
	 * which reports back asynchronously. Both routes end in the ImageListener callbacks, so a
	 * bitmap is resized and a failure goes through processFailure.
	 */
	private void downloadSelected(Uri uri) {
		dialog.setMessage("Downloading. Please wait...");
		
		// URL knows no content scheme: a provider's photo is read through the content resolver
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Bitmap image = null;
			try {
				InputStream in = activity.getContentResolver().openInputStream(uri);
				image = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.d(TAG, "Couldn't read " + uri, e);
			}
			if (image != null) {
				onImageLoadSuccess(null, image);
			} else {
				onImageLoadFail(null);
			}
			return;
		}
		
		URL url;
		try {
			// A scheme that URL cannot handle throws here and ends the flow with a failure
			// callback.
			url = new URL(uri.toString());
		} catch (MalformedURLException e) {
			processFailure("Problem downloading image", "Couldn't use remote photo");
			return;
		}
		
		MediaCache.getInstance().asyncImageForURL(url, this, activity);
	}

	private String getPicPath(Uri uri) {
		Log.d(TAG, "getPicPath for: " + uri.toString());
		
		// Get the path from the URI
		String result = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery leaves the cursor's lifecycle to the activity, which is why it is not
        // closed here.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);

        if(cursor != null) { 
        	// A provider without the data column, or with no row, gives no path either
        	int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        	if (column_index != -1 && cursor.moveToFirst()) {
        		result = cursor.getString(column_index);
        	}
        }
        
        return result;
	}
	
	// Resize a local image file
	private void resizeImage(String location) {
		Log.d(TAG, "resizeImage: " + location);
		// Both resizeImage overloads write into the staged file and report to onResizeSuccess or
		// onResizeFail; they differ only in whether the source is a file path or a decoded bitmap.
		dialog.setMessage("Downloading. Please wait...");
		
		// Resize off the UI thread
		ResizeTask resize = new ResizeTask(location, this.getTempPicLocation());
		resize.setListener(this);
		resize.setContext(activity);
		
		processFormat(resize);
		resize.execute();
	}

	private void resizeImage(Bitmap bmp) {
		Log.d(TAG, "resizeImage: bitmap");
		dialog.setMessage("Resizing. Please wait...");
		
		// Resize off the UI thread
		ResizeTask resize = new ResizeTask(bmp, this.getTempPicLocation());
		resize.setListener(this);
		resize.setContext(activity);
		
		processFormat(resize);
		resize.execute();
	}

	/**
	 * Matches the optional format against CompressFormat names, ignoring case, so "png" selects
	 * PNG. A null or unknown value leaves ResizeTask's own format unchanged.
	 */
	private void processFormat(ResizeTask resize) {
		if (format != null) {
			for (CompressFormat formatOpt : CompressFormat.values()) {
				if (formatOpt.name().equalsIgnoreCase(format)) {
					resize.setFormat(formatOpt);
				}
			}
		}
	}
	
	// Staged pic that gets uploaded
	private String getTempPicLocation() {
		// Single staged file in the internal cache. Each resize overwrites it, and both the upload
		// and the Base64 step read it.
		return activity.getCacheDir().getAbsolutePath() + PIC_LOCATION;			
	}
	
	// Method of ResizeListener
	public void onResizeSuccess() {
		Log.d(TAG, "onResizeSuccess");
		uploadPic();
	}
	
	// Method of ResizeListener
	public void onResizeFail() {
		Log.d(TAG, "onResizeFail");
		processFailure("Problem resizing image", "Couldn't resize photo");
	}
	
	private void uploadPic() {
		// The ad config's "PhotoUploadURL" entry replaces the built-in upload address.
		Object configuredUrl = AdManager.getConfig().get("PhotoUploadURL");
		String uploadUrl = (configuredUrl == null) ? UPLOAD_URL : configuredUrl.toString();
		Log.d(TAG, "Uploading photo to: " + uploadUrl);
		dialog.setMessage("Uploading. Please wait...");

		// The group from uploadPhoto travels with the file to the upload service.
		UploadTask upload = new UploadTask(new File(this.getTempPicLocation()), uploadUrl, group);
		upload.setListener(this);
		upload.execute();
	}
	
	// Method of UploadListener
	public void onUploadSuccess() {
		Log.d(TAG, "onUploadSuccess");
		dialog.setMessage("Encoding. Please wait...");

		// Encodes the local staged file that was just uploaded, not a server response, and hands
		// the text back to the client.
		ToBase64Task toBaseTask = new ToBase64Task(new File(this.getTempPicLocation()));
		toBaseTask.setListener(this);
		toBaseTask.execute();
	}
	
	// Method of UploadListener
	public void onUploadFail() {
		Log.d(TAG, "onUploadFail");
		processFailure("Problem uploading image", "Couldn't upload photo");
	}
	
	// Method of EncodeListener
	public void onEncodeSuccess(String result) {
		Log.d(TAG, "onEncodeSuccess");

		// Success reaches the client as {"imageData":"<encoded text>"}. The instance is cleared
		// and the dialog closed only after this callback.
		this.sendClientCallback(callbackId, "{\"imageData\":\"" + result + "\"}", "Successfully encoded image");
		Toast toast = Toast.makeText(activity, "Photo uploaded!", Toast.LENGTH_SHORT); 
		toast.show();
		
		sCurrentInstance = null;
		dialog.dismiss();
	}
	
	// Method of EncodeListener
	public void onEncodeFail() {
		Log.d(TAG, "onEncodeFail");
		processFailure("Problem encoding image", "Error encoding image!!");
	}
	
	// Method of ImageListener - used for remote photos
	public void onImageLoadSuccess(Object context, Bitmap image) {
		this.resizeImage(image);
	}
	
	// Method of ImageListener
	public void onImageLoadProgress(Object context, float progress) {
	}

	// Method of ImageListener
	public void onImageLoadFail(Object context) {
		Log.d(TAG, "onImageLoadFail");
		processFailure("Problem downloading image", "Couldn't download remote photo");
	}
	
	/**
	 * Shared end of every failed step: it closes the dialog, sends a null result with the log
	 * message, shows a toast and releases the instance. It needs the dialog from onActivityResult,
	 * which runs before every caller.
	 */
	private void processFailure(String logMessage, String message) {
		dialog.dismiss();
		this.sendClientCallback(callbackId, null, logMessage);
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT); 
		toast.show();
		sCurrentInstance = null;
	}
}
