/*
 * Stand-in for Google Cloud Messaging (GoogleCloudMessaging of com.google.android.gms.gcm), a
 * service of the phone's host: play-services-gcm is not served. Not Google's code: written from
 * the calls this app makes. The phone's token is a random id, made once and kept in the phone's
 * storage; the device stand-in delivers the server stand-in's pushes for it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences mStore;

    private GoogleCloudMessaging(Context context) {
        mStore = context.getApplicationContext().getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The phone's registration token for these senders; blocking, so never on the main thread. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String token = mStore.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mStore.edit().putString("token", token).commit();
        }
        return token;
    }
}
