/*
 * Uploads one local file per intent as a multipart POST to the URL extra. The file goes in a part
 * named "archivo", and its MIME type comes from its extension through FileUtil. The status code
 * and response text are sent to the optional receiver under JSON_RESULT. Any exception inside the
 * try is logged and reported as code 0 with an empty string, so receivers cannot tell the kinds of
 * failure apart.
 */
package com.velrilix.rest;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.velrilix.utils.FileUtil;

import java.io.File;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class UploadService extends IntentService {
	 
	  private static final String TAG = "com.velrilix.rest.UploadService";

	  public UploadService() {
	    super("com.velrilix.rest.UploadService");
	  }

	  public static final String URL = "url";
	  public static final String RECEIVER = "receiver";
	  public static final String FILEPATH = "filepath";
	  public static final String JSON_RESULT = "com.velrilix.rest.UploadService.REST_RESULT";

	  @Override
	  protected void onHandleIntent(Intent intent) {
	    String urlToUpload = intent.getStringExtra(URL);
	    ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
	    String filepath = intent.getStringExtra(FILEPATH);
	    // The file path comes from the FILEPATH extra.
	    File file = new File(filepath);

	      HttpClient httpclient = new DefaultHttpClient();
	      // Requests are sent as HTTP/1.1.
	      httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

	      String mime = FileUtil.getMimeType(FileUtil.getFileExtension(file));
	      try {
	        HttpPost httppost = new HttpPost(new URI(urlToUpload));
	        MultipartEntity mpEntity = new MultipartEntity();

	        // FileBody streams the file from disk while execute writes the request.
	        FileBody cbFile = new FileBody(file, mime);
	        cbFile.getMediaType();
	        //Attach msg body file and its mime type
	        mpEntity.addPart("archivo", cbFile);

	        //Sending msg to server
	        httppost.setEntity(mpEntity);
	        HttpResponse response = httpclient.execute(httppost);
	        StatusLine status = response.getStatusLine();
	        HttpEntity resultEntity = response.getEntity();
	        String result = EntityUtils.toString(resultEntity);
	        // The receiver is optional; without one the result is only logged.
	        if (receiver != null) {
	        	Bundle resultData = new Bundle();
	        	resultData.putString(JSON_RESULT, result);
	        	receiver.send(status.getStatusCode(), resultData);
	        }
	        Log.i(TAG, "upload status code is " + status.getStatusCode());
	        httpclient.getConnectionManager().shutdown();

	      } catch (Exception ex) {
	        // Every failure is logged, and the receiver gets an empty result with code 0.
	        Log.e(TAG, "Exception uploading file", ex);
	        if (receiver != null) {
	        	Bundle resultData = new Bundle();
	        	resultData.putString(JSON_RESULT, "");
	        	receiver.send(0, resultData);
	        }
	      }
	    }
}
