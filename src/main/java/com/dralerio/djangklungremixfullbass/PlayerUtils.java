/*
 * Stateless helpers. getPlayerName returns the application label for any playerType, loading it
 * from the PackageManager on each call.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;

/** The player the screens play through. There is one: this app's own AudioService. */
public final class PlayerUtils {

    private PlayerUtils() {
    }

    public static int getDefaultPlayerType(Context context) {
        return 0;
    }

    /** The name of the player, used in "Listening to …": the app's label. */
    public static String getPlayerName(Context context, int playerType) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
