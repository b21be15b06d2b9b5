package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.f_2;

/**
 * Ad requests as the user chose: non-personalised ("npa") unless he allowed personalised ones or
 * need not be asked.
 */
public class AdRequestBuilder {
  private final SharedPreferences prefs;
  private final boolean mustAsk;

  public AdRequestBuilder(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    mustAsk = ConsentInformation.getInstance(context).h();
  }

  public boolean isEnabled() {
    return prefs.contains("personalized") || !mustAsk;
  }

  public f_2 build() {
    f_2.a_2 builder = new f_2.a_2();
    if (!prefs.getBoolean("personalized", !mustAsk)) {
      builder.a("npa", "1");
    }
    return builder.c();
  }
}
