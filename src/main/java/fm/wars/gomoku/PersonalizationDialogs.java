/*
 * Asks a yes/no question, stores the answer as the "personalized" preference that AdRequestBuilder
 * reads, then tells the listener. One shared instance serves every screen; it keeps no state of
 * its own.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import fm.wars.goquest.R;

/**
 * Asks whether ads may be personalised and keeps the answer as the "personalized" preference.
 */
public class PersonalizationDialogs {
  public interface PersonalizationListener {
    void onConsentUpdated();
  }

  private static final PersonalizationDialogs instance = new PersonalizationDialogs();

  public static PersonalizationDialogs getInstance() {
    return instance;
  }

  public void show(Activity activity, PersonalizationListener listener) {
    DialogInterface.OnClickListener answer = (dialog, which) -> {
      // Yes stores true and No stores false. apply updates the in-memory preferences at once, so
      // the listener already sees the new value. Closing the dialog without a button stores
      // nothing and calls no listener.
      PreferenceManager.getDefaultSharedPreferences(activity).edit()
          .putBoolean("personalized", which == DialogInterface.BUTTON_POSITIVE).apply();
      listener.onConsentUpdated();
    };
    new AlertDialog.Builder(activity)
        .setMessage(R.string.account_personalized_question)
        .setPositiveButton(R.string.Yes, answer)
        .setNegativeButton(R.string.No, answer)
        .show();
  }
}
