/*
 * Stand-in for MoPub's banner view: a plain box that says it stands in for a banner ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {
    private String adUnitId;
    private BannerAdListener listener;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * One banner is shown until the view is destroyed.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Answers at once, on the calling thread, with a local gray box, whereas the library fetches
     * an ad over the network and reports it later.
     */
    public void loadAd() {
        if (TextUtils.isEmpty(adUnitId)) {
            if (listener != null) {
                listener.onBannerFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            }
            return;
        }
        removeAllViews();
        TextView box = new TextView(getContext());
        box.setText("Banner ad stand-in");
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.LTGRAY);
        box.setTextColor(Color.BLACK);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density)));
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
    }

    public void forceRefresh() {
        loadAd();
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
