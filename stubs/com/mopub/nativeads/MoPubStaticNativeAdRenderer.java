/*
 * Stand-in for MoPub's static native renderer: inflates the bound layout and fills its title and
 * text with the stand-in ad; the icons stay as the layout has them.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MoPubStaticNativeAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    void renderAdView(View view) {
        ((TextView) view.findViewById(viewBinder.titleId)).setText("Ad stand-in");
        ((TextView) view.findViewById(viewBinder.textId)).setText("No ad network here: this row stands in for a native ad.");
    }
}
