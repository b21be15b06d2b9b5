/*
 * Builds AdMob requests from the stored "personalized" answer and from the consent location, which
 * is read once when the builder is made. isEnabled lets ads run once an answer is stored, or at
 * once when the consent SDK says no asking is needed.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Ad requests as the user chose: non-personalised ("npa") unless he allowed personalised ones or
 * need not be asked.
 */
public class AdRequestBuilder {
  private final SharedPreferences prefs;
  private final boolean mustAsk;

  public AdRequestBuilder(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    mustAsk = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
  }

  public boolean isEnabled() {
    return prefs.contains("personalized") || !mustAsk;
  }

  public AdRequest build() {
    AdRequest.Builder builder = new AdRequest.Builder();
    // With no stored answer the default is !mustAsk. Where asking is needed and nothing is stored,
    // the request gets the "npa" extra; elsewhere it stays personalised.
    if (!prefs.getBoolean("personalized", !mustAsk)) {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }
    return builder.build();
  }
}
