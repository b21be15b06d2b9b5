// Stand-in for the ad service's own network adapter: the key under which a request's extras lie.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
