/*
 * Static checks of network and cache-folder state that all read one stored application context.
 * Until setContext has been called, every network check returns false because the connectivity
 * manager lookup yields null. The Wi-Fi, cellular and connected checks each start from the active
 * NetworkInfo. isCacheEnabled may create the cache folder as a side effect.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache storage state. Holds the application context, set once by the components
 * that start first.
 */
public final class ConnectionUtils {
    private static Context appContext;

    private ConnectionUtils() {
    }

    public static void setContext(Context context) {
        if (context != null) {
            // The static field keeps the application context rather than the one passed, so an
            // Activity given here is not held. The passed context is kept only when it has no
            // application context.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    static Context getContext() {
        return appContext;
    }

    private static ConnectivityManager getConnectivityManager() {
        if (appContext == null) {
            return null;
        }
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getConnectivityManager();
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when there is a connected network.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the cache folder exists or can be created.
     */
    public static boolean isCacheEnabled() {
        File folder = AudioCacheMap.getCacheFolder();
        // mkdirs runs only when the folder is not already a directory. A null folder from
        // AudioCacheMap counts as disabled.
        return folder != null && (folder.isDirectory() || folder.mkdirs());
    }

    /**
     * True when connected to a network that is not metered, e.g. Wi-Fi.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        // A metered Wi-Fi hotspot fails this check just as cellular data does.
        return isConnected() && manager != null && !manager.isActiveNetworkMetered();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the connected network is a mobile (cellular) one.
     */
    public static boolean isCellular() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
