/*
 * Stand-in for Google Cloud Messaging (the push service is not rebuilt): register hands out one
 * registration id made for this install and kept until unregister drops it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final SharedPreferences store;

    private GoogleCloudMessaging(Context context) {
        store = context.getApplicationContext().getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * senderIds are ignored and no network is used, so this never throws, unlike GCM, which can
     * fail with IOException.
     */
    public synchronized String register(String... senderIds) throws IOException {
        String regId = store.getString("regId", null);
        if (regId == null) {
            regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("regId", regId).commit();
        }
        return regId;
    }

    public synchronized void unregister() throws IOException {
        store.edit().remove("regId").commit();
    }
}
