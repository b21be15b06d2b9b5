// Stand-in for the ad service's load error: the stand-in never has an ad to give.
package com.google.android.gms.ads;

public class l extends a_2 {
    public String c() { return "no ad"; }
}
