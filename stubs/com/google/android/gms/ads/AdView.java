// Stand-in for the ad SDK's AdView: it fetches no ad and shows the banner's place as a solid grey block.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // Only paints the view light grey, unlike the real AdView, which requests and shows an ad.
        setBackgroundColor(Color.LTGRAY);
    }
}
