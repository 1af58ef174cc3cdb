/*
 * Downloads one URL into a named file in the app's files directory on the IntentService worker
 * thread, then reports the outcome to the ResultReceiver passed in the intent. The URL, file name,
 * queue key and receiver all arrive as intent extras under the keys declared here. The file name
 * must resolve inside the files directory. The request asks for bytes from the file's current
 * length onward, and any IOException deletes the file. The result bundle always carries the queue
 * key, with progress 101 on success or an interrupted flag on failure.
 */
package com.velrilix.rest;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    private static final String TAG  = DownloadService.class.getCanonicalName();

    public static final int UPDATE_PROGRESS = 4321;

    public static final String URL = "url";
    public static final String FILENAME = "filename";
    public static final String RECEIVER = "receiver";
    public static final String PROGRESS = "progress";
    public static final String INTERRUPTED = "interrupted";
    public static final String KEY_QUEUE = "keyQueue";

    public DownloadService() {
        super(DownloadService.class.getCanonicalName());
    }

    /**
     * Canonical paths resolve ".", ".." and links, so a name like "../x", or one naming the
     * directory itself, fails the prefix check and throws. A plain id like "42" resolves to
     * files/42.
     */
    private File resolveInFilesDir(String fileName) throws IOException {
        File baseDir = getFilesDir();
        File target = new File(baseDir, fileName);
        String basePath = baseDir.getCanonicalPath();
        // The appended separator stops a sibling directory whose name begins with the same text,
        // such as files2, from passing.
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String urlToDownload = intent.getStringExtra(URL);
        String destinationFile = intent.getStringExtra(FILENAME);
        String identificador = intent.getStringExtra(KEY_QUEUE);
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);

        RandomAccessFile outputFile = null;
        InputStream input = null;
        byte data[] = new byte[1024];
        long total;
        int count;
        total = 0;
        int progress = 0;
        int lengthOfFile = 0;
        int lastProgress = 0;
        boolean interrupted = false;
        File fileAvatar = null;
        try {
            //Save the file in internal storage!!!
            fileAvatar = resolveInFilesDir(destinationFile);
            outputFile = new RandomAccessFile(fileAvatar, "rw");
            //Set the start byte to the the current length of the file
            total = outputFile.length();
            if (total > 0) {
                Log.e(TAG, "File length is > 0! length = " + total);
            }
            // Setup the connection and get the InputStream as well
            // as the length of the file
            URL url = new URL(urlToDownload);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            // To download from specific byte
            String byteRange = total + "-";
            connection.setRequestProperty("Range", "bytes=" + byteRange);
            connection.connect();
            // getContentLength returns -1 when the server sends no length.
            lengthOfFile = connection.getContentLength();
            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(connection.getInputStream());
            // Read the stream
            while ((count = input.read(data)) != -1) {
                total += count;
                // total includes bytes already on disk. With 1000 prior bytes, 500 read and a
                // content length of 2000, progress is 1500*100/2000 = 75.
                progress = (int) (total * 100 / lengthOfFile);
                // Write to file
                outputFile.write(data, 0, count);
                if(interrupted)
                {
                    Log.e(TAG, "Interrupt request came in!!!!!");
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to download: " + urlToDownload, e);
            // Any path, connection, read or write failure lands here and marks the download as
            // interrupted.
            interrupted = true;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.w(TAG, "Couldn't close input stream");
                }
            }
            if (outputFile != null) {
                try {
                    outputFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't close file");
                }
            }
        }
        // A failed download leaves no file behind, so the avatar is fetched again next time.
        if (interrupted && fileAvatar != null) {
            fileAvatar.delete();
        }

        Bundle resultData = new Bundle();
        // The queue key tells the receiver which queued download ended, whether it succeeded or
        // not.
        resultData.putString(KEY_QUEUE, identificador);
        if (!interrupted)
        {
            // On success the progress value is 101, above any percentage.
            resultData.putInt(PROGRESS, 101);
        }
        else
        {
            Log.e(TAG, "Download of file was interrupted. Progress was " + lastProgress + "%.");
            resultData.putInt(PROGRESS, lastProgress);
            resultData.putBoolean(INTERRUPTED, true);
        }
        // Here we publish the results in the ResultReceiver
        if (receiver != null)
        {
            // Without a receiver in the intent, the result is only logged.
            receiver.send(UPDATE_PROGRESS, resultData);
        } else
        {
            Log.e(TAG, "download receiver was null!");
        }

    }
}
