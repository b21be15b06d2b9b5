// Stand-in for the ad service's load error: the stand-in never has an ad to give.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
