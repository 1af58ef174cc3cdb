/*
 * Downloads missing user avatars one at a time. downloadAllAvatar builds a map on a background
 * thread, keyed by user id, of users that have a picture URL but no file of that id in the app's
 * files directory. When that work finishes, one entry is handed to RestApiManager, which starts a
 * download service. The caller must pass the id that comes back in the result to removeFromQueue
 * to start the next download, so mQueue is the only record of progress.
 */
package com.velrilix.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ResultReceiver;

import com.velrilix.dto.User;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadManager {

    private static final String TAG  = DownloadManager.class.getCanonicalName();

    private SetupDownloadBackgroundTask backgroundDownloadTask;
    private Map<String, User> mQueue;
    private ResultReceiver clientDownloadReceiver;
    private Context applicationContext;

    public DownloadManager(Context appContext)
    {
        applicationContext = appContext;
        mQueue = new HashMap<String, User>();
    }

    public void downloadAllAvatar(List<User> usersList, ResultReceiver resultReceiver)
    {
        clientDownloadReceiver = resultReceiver;

        backgroundDownloadTask = new SetupDownloadBackgroundTask();
        User[] users = new User [ usersList.size()];
        users = usersList.toArray(users);

        backgroundDownloadTask.execute(users);
    }

    public void cancelDownloads()
    {
        // Emptying the map stops the chain after the current download, because removeFromQueue
        // then finds nothing left to start.
        mQueue.clear();
    }

    public void removeFromQueue(String queueKey)
    {
        mQueue.remove(queueKey);

        if(!mQueue.isEmpty()){
            downloadNextFile();
        }
    }

    private class SetupDownloadBackgroundTask extends AsyncTask<User, Integer, Void>
    {
        protected Void doInBackground(User... user) {
            // Clearing first means a new batch replaces whatever was left from an earlier one.
            mQueue.clear();
            //Searching for the file we want to download
            int count = user.length;
            for (int i = 0; i < count; i++) {
                //se o avatar já existe, não precisamos baixá-lo de novo
                File checkFile = new File(applicationContext.getFilesDir(), user[i].getId());
                // An existing file with the user's id counts as downloaded, whatever its size.
                if(!checkFile.exists() && user[i].getUrlPicture() != null && !user[i].getUrlPicture().equals(""))
                {
                    mQueue.put(user[i].getId(), user[i]);
                }
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            if(!mQueue.isEmpty()){
                downloadNextFile();
            }
        }



    }

    private void downloadNextFile()
    {
        // HashMap order is unspecified, so downloads start in no set order. The entry stays in the
        // map until removeFromQueue drops it.
        Iterator<String> iter = mQueue.keySet().iterator();
        if(iter.hasNext())
        {
            String key = iter.next();
            User user = mQueue.get(key);
            RestApiManager.getInstance().downloadAvatar(applicationContext, user, clientDownloadReceiver);
        }
    }
}
