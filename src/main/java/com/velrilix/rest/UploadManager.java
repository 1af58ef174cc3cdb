package com.velrilix.rest;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is called by any code wishing to upload something, and queues
 * upload activities appropriately.
 *
 * Files are handed one at a time to {@link RestApiManager} for uploading.
 */
public class UploadManager {
	private static final String TAG = "com.velrilix.rest.UploadManager";
	
	/**
	 * Process-wide singleton. Each getInstance call replaces the stored context with the caller's.
	 */
	private static UploadManager mInstance;
	/**
	 * LinkedHashMap keeps files in the order they were queued, so uploads run first in, first out.
	 * Queuing the same file again replaces its receiver without moving it.
	 */
	private Map<File, ResultReceiver> mFilesToUpload = new LinkedHashMap<File, ResultReceiver>();
	private Context mContext;

	// Upload currently being processed.
	private File mFileBeingUploaded; 
	
	public static UploadManager getInstance(Context context) { 
		if (mInstance == null){
			mInstance = new UploadManager(context);
		} else {
			mInstance.mContext = context;
		}
		return mInstance;
	}
	
	private UploadManager(Context context){
		mContext = context;
	}
	
	public void uploadFile(File file, ResultReceiver progressListener){
		if (file == null || !file.exists()){
			Log.e(TAG, "File to upload doesn't exist! " + file);
		} else {
			mFilesToUpload.put(file, progressListener);
			startUploads();
		}
	}

	private void startUploads() {
		// While an upload is in progress, the next one is started from fileUploadComplete().
		if (mFileBeingUploaded == null){
			uploadNextFile();
		}
	}

	/**
	 * Must be called when the current upload ends. While a file is marked in progress,
	 * startUploads does nothing, so without this call the queue stops.
	 */
	public void fileUploadComplete() {
		if (mFileBeingUploaded != null){
			ResultReceiver rr = mFilesToUpload.remove(mFileBeingUploaded);
			if (rr == null){
				Log.i(TAG, "Failed to remove " + mFileBeingUploaded);
			}
			mFileBeingUploaded = null;
		}

		// Are there more uploads to process?
		if (!mFilesToUpload.isEmpty()){
			// Upload next thing immediately.
			uploadNextFile();
		}
	}

	/**
	 * Resends the head of the queue even if an upload is marked in progress.
	 */
	public void restartUploads() {
		uploadNextFile();
	}
	
	private void uploadNextFile() {
		if( (mFilesToUpload == null) || mFilesToUpload.isEmpty()) {
			Log.e(TAG, "uploadNextFile called, but there were no files left to upload.");
			return;
		}

		// The head of the queue stays in the map until fileUploadComplete removes it.
		Iterator<File> iter = mFilesToUpload.keySet().iterator();
		if (iter.hasNext()){
			mFileBeingUploaded = iter.next();
			if (mFileBeingUploaded != null){
				ResultReceiver receiver = mFilesToUpload.get(mFileBeingUploaded);
				RestApiManager.getInstance(mContext).uploadFile(mContext, 
						mFileBeingUploaded, receiver);
			}
		}
	}
}
