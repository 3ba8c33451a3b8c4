// Stand-in for the ad SDK's MobileAds: the ad service is not part of this project.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, unlike the real MobileAds, which starts the ad SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
