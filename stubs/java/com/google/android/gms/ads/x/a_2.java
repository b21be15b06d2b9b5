// Stand-in for the ad service's interstitial ad (not rebuilt): every load fails, so none shows.
package com.google.android.gms.ads.x;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.k;
import com.google.android.gms.ads.l;

public class a_2 {
    public static void a(Context context, String unitId, f_2 request, b_2 callback) {
        callback.a(new l());
    }
    public void b(k callback) {}
    public void d(Activity activity) {}
}
