// Stand-in for the ad service's banner view (not rebuilt): an empty container that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setAdUnitId(String id) {}
    public void setAdSize(AdSize size) {}
    public void b(f_2 request) {}
    public void d() {}
    public void pause() {}
    public void destroy() {}
}
