/*
 * Gives the screens one static call for their ad slot: loadAd hides the layout it is given and
 * never uses the activity, and refresh has nothing to do.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is ever loaded and the screens' ad
 * layout stays hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // A null layout is skipped, so screens without an ad slot can call loadAd as well.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would reload the ad after the screen comes back; there is none. */
    public static void refresh() {
    }
}
