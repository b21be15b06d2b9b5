// Stand-in for the ad consent service (not rebuilt). It cannot know the user's region, so it
// always says that the user may be asked about personalised ads.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();
    public static ConsentInformation getInstance(Context context) { return instance; }
    public boolean isRequestLocationInEeaOrUnknown() { return true; }
}
