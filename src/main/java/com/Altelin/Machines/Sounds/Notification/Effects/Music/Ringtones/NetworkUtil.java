/*
 * Finds the current Application by reflection on android.app.ActivityThread, so code that is
 * handed no Context can still reach system services. isAvailable uses it to ask
 * ConnectivityManager about the active network.
 */
package com.Altelin.Machines.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * The running Application, for callers that are handed no Context. Null outside an app.
     */
    static Context getApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure gives null, which isAvailable turns into false.
            return null;
        }
    }

    /**
     * True only while the device has a connected active network.
     */
    public static boolean isAvailable() {
        Context context = getApplication();
        if (context == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
