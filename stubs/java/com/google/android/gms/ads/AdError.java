// Stand-in for the ad service's ad error.
package com.google.android.gms.ads;

public class AdError {
}
