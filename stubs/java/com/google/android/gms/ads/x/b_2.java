// Stand-in for the ad service's interstitial load callback.
package com.google.android.gms.ads.x;

import com.google.android.gms.ads.l;

public abstract class b_2 {
    public void a(l error) {}
    public void b(a_2 ad) {}
}
