// Stand-in for the ad service's interstitial ad (not rebuilt): every load fails, so none shows.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    public static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError());
    }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {}
    public void show(Activity activity) {}
}
