package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renravel.caching.MediaCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the asset zip into the cache directory, extracts it into web_assets/temp, checks every
 * file listed in the manifest, and then moves the extracted top-level directories and files into
 * web_assets.
 * It returns true only when every move succeeds.
 */
public class WebAssetDownloadTask extends AsyncTask<Void, Void, Boolean>
{
	// TAG used for debugging/logging
	private static final String TAG = WebAssetDownloadTask.class.getSimpleName();

	// Download constants
	private static final int DOWNLOAD_TIMEOUT = 30000;
	/**
	 * This size is used both for the stream buffers and for the copy buffer in downloadFile.
	 */
	private static final int FILE_BUFFER = 8192;
	private static final String DOWNLOAD_FILENAME = "WebClientAssets.zip";
	private static final String FILE_TEMP = "temp";
	private static final String MANIFEST_FILENAME = "manifest.json";
	private static final String KEY_FILES = "files";
	private static final String KEY_API_VERSION = "apiVersion";
	private static final String KEY_DIGEST_TYPE = "digestType";

	// Application Context
	private Context mContext;
	
	// Url we will attempt to download from	
	private URL mUrl;
	
	// Zip output directory
	private File mTargetLocation;
	
	// Base top-level files inside zip archive
	private List<File> mBaseFiles;
	
	// Only constructor, we require Context for the cache directory
	// and URL as that's the file we're going to load
	WebAssetDownloadTask(Context context, URL baseURL)
	{
		mContext = context;
		mUrl = baseURL;
		// This call creates web_assets if it is missing, so the target directory exists before any
		// work starts.
		mTargetLocation = WebAssetManager.getExternalWebAssetTargetDir(mContext);
		mBaseFiles = new ArrayList<File>();
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		// Check the header of the URL to make sure it changed
		AssetHeaderVerification tagCheck = new AssetHeaderVerification(mContext, mUrl);
		
		// The header check runs first, so nothing is downloaded or extracted when the remote asset
		// has not changed.
		if(!tagCheck.isUrlStale())
		{
			Log.w(TAG, "Url was not stale");
			return false;
		}
		
		// Download, handle null result
		File downloadedFile = null;
		
		try{
			downloadedFile = downloadFile();
		}catch(IOException io){
			Log.w(TAG, "Unable to download file", io);
		}
		
		if(downloadedFile == null){
			Log.w(TAG, "Zip file was null");
			return false;
		}

		// unzip; the manifest file is returned so we can read, parse and run verifications
		File manifest = null;
		try{
			// Returns null when no entry name contains manifest.json, and that case ends the task.
			manifest = unZipFile(downloadedFile);
		}catch (Exception e){
			Log.w(TAG, "Unable to unzip file", e);
		}

		if(manifest == null){
			Log.w(TAG, "Manifest file was null");
			return false;
		}
		
		// Starts false so that an exception thrown during verification counts as failure.
		Boolean processedOK = false;
		
		// Now validate files against provided manifest
		try{
			// Verify that all files described are present and intact
			processedOK = verifyFiles(manifest);
		}catch(Exception e){
			Log.w(TAG, "Unable to verify assets", e);
		}
		
		// If were good, we move the decompressed files from temp dir to the real one.
		if(processedOK)
		{
			// The installed copy goes first, so the checked release takes its place.
			WebAssetManager.deleteExternalWebAssetDir(mContext);
			File moveFile;
			Iterator<File> dirIt = mBaseFiles.iterator();
			
			while(dirIt.hasNext())
			{
				moveFile = dirIt.next();
				// A failed move returns straight away. Directories already moved stay in
				// web_assets, and the rest are deleted with temp during cleanup.
				boolean moved = WebAssetManager.moveDirectory(moveFile, mTargetLocation);
				
				if(!moved)
				{
					return false;
				}
			}
		}else{
			Log.w(TAG, "Unable to verify assets; no errors");
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result){
		// Runs on the UI thread after every run, whatever the result, so temp and the zip never
		// outlive the task.
		cleanup();
		
		if(result == false){
			Log.d(TAG, "Problem downloading and extracting the archive; check logs");
		}else{
			Log.d(TAG, "Successfully downloaded and extracted archive");
		}
	}
	
	// Delete the temp directory and zip file
	private void cleanup()
	{
		Log.d(TAG, "Performing cleanup...");
		
		// Get temp dir created when archive is extracted
		File tempLocation = new File(mTargetLocation.getAbsolutePath() + File.separator +  FILE_TEMP);
		Log.d(TAG, "Deleting: " + tempLocation.getAbsolutePath());
		WebAssetManager.deleteRecursively(tempLocation);
		
		// Delete the zip file from the cache directory
		File tempZipFile = new File(mContext.getCacheDir() + File.separator + DOWNLOAD_FILENAME);
		Log.d(TAG, "Deleting: " + tempZipFile.getAbsolutePath());
		WebAssetManager.deleteRecursively(tempZipFile);
	}
	
	// Helper method to parse out a loaded manifest and verify the files it points to
	// Returns true if all files are present and intact, false otherwise
	private Boolean verifyFiles(File manifestFile) throws NoSuchAlgorithmException, IOException
	{
		Log.d(TAG, "Performing file verification...");
		// Parse the Json manifest file
		Map<String,Object> natural;
		
		Reader reader = new InputStreamReader(new FileInputStream(manifestFile));
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
		Gson gson = gsonBuilder.create();
		
		natural = (Map<String,Object>)gson.fromJson(reader, Object.class);
		
		// Get version the array of files and verify against the version we started with
		Map<String, String> files;
		
		Object version = natural.get(KEY_API_VERSION);
		
		// The manifest's apiVersion must be 1 or less. A missing or non-Integer value throws here,
		// and doInBackground logs that as a verification failure.
		if(1 < (Integer)version)
		{
			Log.d(TAG, "Downloaded API version is greater than configuration allows");
			return false;
		}
		
		files = (Map<String, String>)natural.get(KEY_FILES);
		
		// Loop over all the entries/files and verify they are correct
		String fileName, providedDigest, calculatedDigest;
		File file;
		// Every listed file must exist under temp and match its digest; the first miss returns
		// false. An empty files map passes.
		Iterator<String> fileIt = files.keySet().iterator();
		
		while(fileIt.hasNext())
		{
			fileName = fileIt.next();
			providedDigest = files.get(fileName);
			file = new File(mTargetLocation.getAbsolutePath() + File.separator + FILE_TEMP + File.separator + fileName);
			
			if(!file.exists()){
				// Logging
				Log.d(TAG, "Missing file: " + file.getAbsolutePath());
				return false;
			}
			
			// One algorithm, named by the manifest's digestType, is used for every file.
			calculatedDigest = Generic.generateHash(file, (String)natural.get(KEY_DIGEST_TYPE));
			
			// This is an exact, case-sensitive string comparison with the manifest value.
			if(!calculatedDigest.equals(providedDigest)){
				// Logging
				Log.d(TAG, "Corrupt file: " + file.getAbsolutePath());
				return false;
			}
		}
		return true;
	}
	
	// Helper method to decompress the downloaded zip file
	// Which include the manifest file.
	private File unZipFile(File zippedFile) throws FileNotFoundException, IOException
	{
		Log.d(TAG, "Un-Zipping file(s)...");
		// Get the temp dir we will use to hold the decompressed files
		// These files are moved a separate home if verification passes
		File tempLocation = new File(mTargetLocation.getAbsolutePath() + File.separator + FILE_TEMP);
		File manifest = null;
		
		Log.d(TAG, "Final destination: " + tempLocation.getAbsolutePath());		
		
		// Create a decompression destination directory
		if(!mTargetLocation.exists()){
			mTargetLocation.mkdirs();
		}

		Log.d(TAG, "Unzip destination: " + tempLocation.getAbsolutePath());
		if(!tempLocation.exists()){
			tempLocation.mkdirs();
		}
		
		// Decompress the archive
		FileInputStream fin = new FileInputStream (zippedFile);
		ZipInputStream zin = new ZipInputStream(fin);

		ZipEntry zipEntry = null;
		FileOutputStream  fout = null;
		final int BUFFER = 1024; 

		while((zipEntry = zin.getNextEntry()) != null)
		{
			Log.d(TAG, "Unzipping: " + zipEntry.getName());
			
			// Check if we're looking at a directory
			if(zipEntry.isDirectory()){
				// This only creates the directory. The files that follow inside it add its
				// top-level directory as a move target.
				checkDirectory(zipEntry.getName());
			}else{
				// Management; create the file + parents if missing
				File targetFile = new File(tempLocation.getAbsolutePath() + File.separator + zipEntry.getName());
				
				Log.d(TAG, "Target file path: " + targetFile.getAbsolutePath());
				
				// Skip entries that would be written outside the temp directory
				if(!targetFile.getCanonicalPath().startsWith(tempLocation.getCanonicalPath() + File.separator)){
					Log.w(TAG, "Skipping entry outside of destination: " + zipEntry.getName());
					continue;
				}
				
				// Keep a reference to the manifest for later parsing
				if(zipEntry.getName().contains(MANIFEST_FILENAME)){
					manifest = targetFile;
					Log.d(TAG, "Found manifest file: " + MANIFEST_FILENAME);
				}
				
				// Parent, it's cheap, check every time
				File parents = targetFile.getParentFile();
				// Add the base directory for this path if needed: every file records its top-level
				// directory, or itself when it sits directly in temp, whether or not an earlier
				// entry made its parent.
				// These top level directories are what ultimately will be moved
				// if all the files pass verification
				String baseName = zipEntry.getName().contains("/") ? zipEntry.getName().substring(0, zipEntry.getName().indexOf("/")) : zipEntry.getName();
				File baseDir = new File(tempLocation.getAbsolutePath() + File.separator + baseName);
						
				if(!mBaseFiles.contains(baseDir))
				{
					// Adding dir to list
					Log.d(TAG, "Adding dir to list of move targets: " + baseDir.getAbsolutePath());
					mBaseFiles.add(baseDir);
				}
				if(!parents.exists())
				{
					Log.d(TAG, "Creating missing dirs: " + parents.getAbsolutePath());
					parents.mkdirs();
				}
	
				// Write out to the new file
				fout = new FileOutputStream(targetFile);
				    
				 byte[] buffer = new byte[BUFFER]; 
				  
				 int length = 0; 
				
				 // read returns -1 at the end of the current entry, not at the end of the archive.
				 while ((length = zin.read(buffer)) > 0) 
				 { 
				     fout.write(buffer, 0, length); 
				 } 
				
				 // The entry is closed before the next getNextEntry call.
				 zin.closeEntry(); 
				 fout.close(); 
			}
		}
		zin.close();
		
		return manifest;
	}
	
	// Helper method that checks if the directory described in
	// name exists inside the temp directory of the target location
	private void checkDirectory(String name)
	{
		// This must build the same temp path that unZipFile and verifyFiles use.
		File dir = new File(mTargetLocation.getAbsolutePath() + File.separator + FILE_TEMP + File.separator + name);
		Log.d(TAG, "Check directory: " + dir.getAbsolutePath());
		
		if(!dir.isDirectory()){
			dir.mkdirs();
		}
	}
	
	// Open connection and download
	private File downloadFile() throws IOException
	{
		Log.d(TAG, "Downloading file...");
		// Create a download location
		String destinationFile = mContext.getCacheDir()
				+ File.separator + DOWNLOAD_FILENAME;
		
		// Total number of bytes downloaded
		int realFileSize = 0; 
		
		File destinationFileRef = null;
		
		try 
		{
			Log.d(TAG, "Download start: " + mUrl.toString());
			
			// Connect to remote resource
			HttpURLConnection conn = (HttpURLConnection)mUrl.openConnection();
			conn.setReadTimeout(DOWNLOAD_TIMEOUT);
			conn.setConnectTimeout(DOWNLOAD_TIMEOUT);
			
			BufferedInputStream in= 
					new MediaCache.PatchInputStream(conn.getInputStream(), FILE_BUFFER);
			
			// Open/create a handle to writable location
			destinationFileRef = new File(destinationFile);
			// Returns false if the file already exists; the FileOutputStream below truncates it
			// either way.
			destinationFileRef.createNewFile();
			
			// Open stream to write to
			BufferedOutputStream out = 
					new BufferedOutputStream(new FileOutputStream(destinationFileRef), FILE_BUFFER);
			
			// Setup a simple byte buffer and loop until we've downloaded the whole file
			byte[] buf = new byte[FILE_BUFFER];
			int len = 0;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
				// Flushing after every chunk keeps the file on disk up to date with the bytes
				// counted so far.
				out.flush();
				realFileSize += len;
			}
			
			// Close the input/connection
			in.close();
			// Flush/close the output
			out.close();
			// Cut the connection
			conn.disconnect();
			
			// An empty response body is treated like a failure: the file is removed and null is
			// returned.
			if (realFileSize == 0)
			{
				// Nuke the file
				destinationFileRef.delete();
				destinationFileRef = null;
			} 
		} 
		catch (IOException e) 
		{
 			// The partial file is deleted and the exception rethrown; doInBackground logs it and
 			// returns false.
 			Log.d(TAG, "Failed on downloadFile, URL:" + mUrl.toString() + ", path:" + destinationFile);
 			if (destinationFileRef != null)
 			{
 				destinationFileRef.delete(); //roll back
 			}

 			throw e;
		}
		
		return destinationFileRef;
	}
}
