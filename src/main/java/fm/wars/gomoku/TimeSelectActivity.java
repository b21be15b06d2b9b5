/*
 * A game-start screen for 9x9, 13x13 and 19x19 boards, with an optional private phrase. onCreate
 * binds play buttons and maintenance views into maps keyed "go9", "go13" and "go19". onStart
 * restores the saved phrase and calls refreshAvailability, which uses SessionManager.gameCounts to
 * show a maintenance view and dim the button for each unavailable type. A play click validates the
 * phrase, saves it and the game type to default SharedPreferences, and starts GameActivity with
 * both as extras. onSettingsChanged reruns the availability check, and onStop unregisters.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fm.wars.goquest.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimeSelectActivity extends Activity implements SessionManager.SessionListener {
  EditText phraseInput;
  private Button advancedButton;
  Button button9x9;
  Button button13x13;
  Button button19x19;
  CheckBox phraseCheckBox;
  /**
   * Play buttons keyed by game type, used by refreshAvailability to set opacity.
   */
  private Map<String, Button> buttonsByType;
  /**
   * Maintenance views keyed by the same game types. Each one is visible only while its type is
   * unavailable.
   */
  private Map<String, Button> maintenanceViewsByType;
  private SessionManager settings;
  /**
   * Default shared preferences, assigned in onStart. saveGameType relies on it, so a game can only
   * start after onStart has run.
   */
  private SharedPreferences prefs;

  private void showPhraseRequirements() {
    UiUtils.showMessage(this, R.string.phrase_requirements);
  }

  private boolean isPhraseValid() {
    // An unchecked phrase box always passes. Otherwise the trimmed text must satisfy
    // UiUtils.isValidPhrase.
    if (phraseCheckBox.isChecked()) {
      String input = phraseInput.getText().toString();
      return UiUtils.isValidPhrase(input.trim());
    }
    return true;
  }

  private void setButtonAvailability(Button button, boolean available) {
    // Availability shows through opacity: 1 when available, 0.25 when not.
    float desiredAlpha = available ? 1f : 0.25f;
    button.setEnabled(true);
    button.setAlpha(desiredAlpha);
  }

  /**
   * Returns "" when the box is unchecked or the trimmed text is empty. Only a non-empty phrase
   * overwrites the stored "phrase" value, which onStart reads back.
   */
  private String savePhrase() {
    String phrase = "";
    if (phraseCheckBox.isChecked()) { 
      phrase = phraseInput.getText().toString().trim();
      if (phrase != null && phrase.length() > 0) {
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("phrase", phrase);
        editor.commit();
      }
    }
    return phrase;
  }

  /**
   * Once counts exist, a type is available only with a positive count. A missing key or a zero
   * makes it unavailable.
   */
  private boolean isGameAvailable(String gtype) {
    Integer value = settings.gameCounts == null ? null : settings.gameCounts.get(gtype);
    // Without any counts from the server, only go19 counts as available.
    return (value != null && value > 0) || settings.gameCounts == null && gtype.equals("go19");
  }

  private void bindViews() {
    button9x9 = findViewById(R.id.button_9x9);
    button13x13 = findViewById(R.id.button_13x13);
    button19x19 = findViewById(R.id.button_19x19);
    // The buttons are looked up before the map is built, because put stores the references held at
    // that moment.
    buttonsByType = new HashMap<String, Button>() {
      {
        put("go9", button9x9);
        put("go13", button13x13);
        put("go19", button19x19);
      }
    };
    maintenanceViewsByType = new HashMap<String, Button>() {
      {
        put("go9", findViewById(R.id.maintenance_9x9));
        put("go13", findViewById(R.id.maintenance_13x13));
        put("go19", findViewById(R.id.maintenance_19x19));
      }
    };
  }

  private void refreshAvailability() {
    Iterator<Map.Entry<String, Button> > it
        = maintenanceViewsByType.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Button> pair = it.next();
      String gtype = pair.getKey();
      Button view = pair.getValue();
      // A type is "maintained" when unavailable. Its maintenance view becomes visible and its play
      // button is dimmed.
      boolean maintained = !isGameAvailable(gtype);
      int mode = maintained ? View.VISIBLE : View.INVISIBLE;
      view.setVisibility(mode);
      setButtonAvailability(buttonsByType.get(gtype), !maintained);
    }
  }

  private void startGame(String gtype) {
    // Validation comes first, so an invalid phrase saves nothing and starts no game.
    if (!isPhraseValid()) {
      showPhraseRequirements();
      return;
    }
    String phrase = savePhrase();
    saveGameType(gtype);
    Intent gameIntent = new Intent(this, GameActivity.class);
    gameIntent.putExtra("gtype", gtype);
    gameIntent.putExtra("phrase", phrase);
    startActivity(gameIntent);
  }

  private void saveGameType(String gtype) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("gtype", gtype);
    editor.commit();
  }

  public void onClickAdvanced(View view) {
    // Saves the phrase with savePhrase's rules and forwards it, possibly empty, to
    // FriendMatchSetting. No phrase validation happens on this path.
    Intent settingIntent = new Intent(this, FriendMatchSetting.class);
    String phrase = savePhrase();
    settingIntent.putExtra("phrase", phrase);
    startActivity(settingIntent);
  }

  public void onClickHelp(View view) {
    int messageId;
    switch (view.getId()) {
      case R.id.help_9x9:
        messageId = R.string.about_9x9;
        break;
      case R.id.help_13x13:
        messageId = R.string.about_13x13;
        break;
      // Any id other than the 9x9 and 13x13 help views shows the 19x19 text.
      default:
        messageId = R.string.about_19x19;
        break;
    }
    UiUtils.showMessage(this, messageId);
  }

  public void onClickMaintenance(View view) {
    UiUtils.showMessage(this, R.string.maintenance);
  }

  public void onClickPhraseCheckbox(View view) {
    // The phrase field and advanced button appear only while the box is checked.
    int visibility = ((CheckBox) view).isChecked() ? View.VISIBLE : View.INVISIBLE;
    phraseInput.setVisibility(visibility);
    advancedButton.setVisibility(visibility);
    refreshAvailability();
  }

  public void onClickPlay(View view) {
    String gtype;
    switch (view.getId()) {
      case R.id.button_9x9:
        gtype = "go9";
        break;
      case R.id.button_13x13:
        gtype = "go13";
        break;
      case R.id.button_19x19:
      // Unknown ids fall through to go19.
      default:
        gtype = "go19";
        break;
    }
    startGame(gtype);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_time_select);
    phraseCheckBox = findViewById(R.id.phrase_checkbox);
    phraseInput = findViewById(R.id.phrase_input);
    advancedButton = findViewById(R.id.advanced_button);
    bindViews();
  }

  @Override
  protected void onStart() {
    super.onStart();
    settings = SessionManager.getInstance();
    settings.addListener(this);
    Context context = getApplicationContext();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The field is refilled from the saved phrase each time the screen starts, replacing any text
    // that was never saved.
    String phrase = prefs.getString("phrase", "");
    if (phraseInput != null) {
      phraseInput.setText(phrase);
    }
    refreshAvailability();
  }

  @Override
  protected void onStop() {
    settings.removeListener(this);
    super.onStop();
  }

  /**
   * Reruns the availability check so new game counts are shown at once.
   */
  public void onSettingsChanged(SessionManager settings) {
    refreshAvailability();
  }

  public void onSettingsWarning(SessionManager settings, String error) {}
  public void onSettingsError(SessionManager settings, String error) {}
  public void onSettingsLoaded(SessionManager settings) {}
  public void onSettingsFailed(SessionManager settings, String error) {}
  public void onSettingsRefreshed(SessionManager settings) {}
  public void onSettingsSaved(SessionManager settings) {}
  public void onSettingsSynced(SessionManager settings) {}
}
