/*
 * Process-wide singleton that starts background services from intents. A map of intents keyed by
 * the owner extra starts each new owner's service once, while uploadFile and downloadAvatar build
 * and start their intents directly without the map. The first getInstance call chooses the
 * constructor, and later calls return that instance whatever context is given. Only the
 * context-taking constructor sets the context and the map that the queue methods use.
 */
package com.velrilix.rest;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.velrilix.R;
import com.velrilix.dto.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RestApiManager {

	private static RestApiManager mInstance = null;

    private Map<String, Intent> mQueue;
	private Context mContext;

    private RestApiManager(Context context){
        mContext = context;
        mQueue = new HashMap<>();
    }

    private RestApiManager() {

    }

    public final static RestApiManager getInstance(Context context){
        if (mInstance == null) {
            mInstance = new RestApiManager(context);
        }
    
        return mInstance;
    }

    public final static RestApiManager getInstance(){
        if (mInstance == null) {
            mInstance = new RestApiManager();
        }

        return mInstance;
    }

    /**
     * Keeps one intent per owner extra; a repeat for a queued owner is dropped. A missing extra
     * maps to the null key. Each new entry is started at once.
     */
    public void addToQueue(Intent intent){
        String owner = intent.getStringExtra(RestIntentService.REST_OWNER);
        if(!mQueue.containsKey(owner)){
            mQueue.put(owner, intent);
            startNextService(owner);
        }

    }

    /**
     * Removing an owner lets a later addToQueue for that owner start a new service.
     */
    public void removeFromQueue(String owner){
        mQueue.remove(owner);
    }

    public void clearQueue(){
        mQueue.clear();
    }

    /**
     * Starts the intent stored for that owner on the context kept by the constructor.
     */
    private void startNextService(String owner){
        if(!mQueue.isEmpty()){
            Intent intent = mQueue.get(owner);
            mContext.startService(intent);
        }

    }

    /**
     * Uses the context passed in, not the stored one, and takes the upload URL from a string
     * resource.
     */
    public synchronized void uploadFile(Context context, File file, ResultReceiver receiver) {
        Intent uploadService = new Intent(context, UploadService.class);
        String filepath = file.getAbsolutePath();
        uploadService.putExtra(UploadService.URL, context.getString(R.string.url_upload));
        uploadService.putExtra(UploadService.FILEPATH, filepath);
        uploadService.putExtra(UploadService.RECEIVER, receiver);

        context.startService(uploadService);

    }

    public synchronized void downloadAvatar(Context context,  User user, ResultReceiver receiver) {

        Intent downloadService = new Intent(context, DownloadService.class);
        downloadService.putExtra(DownloadService.URL, user.getUrlPicture());
        downloadService.putExtra(DownloadService.FILENAME, user.getId());
        downloadService.putExtra(DownloadService.RECEIVER, receiver);
        // The user id serves as both file name and queue key, so DownloadService writes files/id
        // and sends back the id that DownloadManager.removeFromQueue expects.
        downloadService.putExtra(DownloadService.KEY_QUEUE, user.getId());

        context.startService(downloadService);
    }


}
