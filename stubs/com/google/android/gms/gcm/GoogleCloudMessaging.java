// Stand-in for the Google Play services library, written for this project (not the vendor's code).
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    // The token is made from the app's package and the sender ids, so the same app always gets the same one.
    public String register(String... senderIds) {
        // This never blocks or fails, unlike the library, whose registration goes over the
        // network.
        return packageName + ":" + TextUtils.join(",", senderIds);
    }
}
