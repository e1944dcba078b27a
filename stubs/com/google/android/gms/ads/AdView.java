package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner AdView (not served, and no ad server here): a plain,
 * empty View of its AdSize, as the banner keeps its place without an ad; every load answers no
 * fill through the listener, on the main thread.
 */
public class AdView extends View {
    private AdListener listener;
    private AdSize size;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(size == null ? 0 : Math.round(size.width * density), widthMeasureSpec),
                resolveSize(size == null ? 0 : Math.round(size.height * density), heightMeasureSpec));
    }

    /**
     * Ignored here; the real AdView keeps the id.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError());
        });
    }
}
