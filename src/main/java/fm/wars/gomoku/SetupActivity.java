/*
 * A settings screen that shows the shared SessionManager's values in its widgets and writes each
 * widget change back through SessionManager setters. onCreate binds the views, registers this
 * activity as a listener, starts settings.load() and shows a spinner. onSettingsLoaded then fills
 * the bot, handicap, password and profile widgets and closes the spinner. onStart fills board
 * style, opponent-stats and double-tap from settings directly each time the screen becomes
 * visible. The click handlers map a view id to a game type ("go9", "go13" or "go19") and a value,
 * and onStop closes the spinner and unregisters the listener.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;

import fm.wars.goquest.R;

public class SetupActivity extends BaseActivity implements SessionManager.SessionListener, PersonalizationDialogs.PersonalizationListener {
  /**
   * The SessionManager singleton. It is read to fill the widgets and written through its setters
   * by the click handlers.
   */
  private SessionManager settings;
  private CheckBox doubleTapGo9Box;
  private CheckBox doubleTapGo13Box;
  private CheckBox doubleTapGo19Box;
  private RadioGroup botGo9Group;
  private RadioGroup botGo13Group;
  private RadioGroup botGo19Group;
  private CheckBox handicapGo9Box;
  private CheckBox handicapGo13Box;
  private CheckBox handicapGo19Box;
  private TextView passText;
  private RadioGroup boardStonesGroup;
  private ImageView boardStonesPreview;
  private CheckBox hideOpponentStatsBox;
  private EditText profileInput;
  private TextView numLettersView;
  /**
   * The spinner shown from onCreate until settings load or sync. It is set to null once dismissed.
   */
  private ProgressDialog progressDialog;

  /**
   * Can run any number of times: after the first call the field is null, so the later calls from
   * onSettingsLoaded, onSettingsSynced and onStop skip the dismissal.
   */
  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  /**
   * No widget on this screen reflects the consent state, so nothing is refreshed here.
   */
  public void onConsentUpdated() {
  }

  public void onSettingsWarning(SessionManager settings, String error) {}
  public void onSettingsError(SessionManager settings, String error) {}
  public void onSettingsRefreshed(SessionManager settings) {}
  public void onSettingsSaved(SessionManager settings) {}
  public void onSettingsChanged(SessionManager settings) {}

  @Override
  public void onSettingsLoaded(SessionManager settings) {
    dismissProgressDialog();
    if (settings.botLevels[0] == 1) {
      botGo9Group.check(R.id.radiobutton_go9_bot_like);
    } else if (settings.botLevels[0] == 0) {
      botGo9Group.check(R.id.radiobutton_go9_bot_default);
    } else if (settings.botLevels[0] == -2) {
      botGo9Group.check(R.id.radiobutton_go9_bot_no);
    }
    if (settings.botLevels[1] == 1) {
      botGo13Group.check(R.id.radiobutton_go13_bot_like);
    } else if (settings.botLevels[1] == 0) {
      botGo13Group.check(R.id.radiobutton_go13_bot_default);
    } else if (settings.botLevels[1] == -2) {
      botGo13Group.check(R.id.radiobutton_go13_bot_no);
    }
    if (settings.botLevels[2] == 1) {
      botGo19Group.check(R.id.radiobutton_go19_bot_like);
    } else if (settings.botLevels[2] == 0) {
      botGo19Group.check(R.id.radiobutton_go19_bot_default);
    } else if (settings.botLevels[2] == -2) {
      botGo19Group.check(R.id.radiobutton_go19_bot_no);
    }
    // A box is checked for any non-zero handicap, so the 3 that onClickHandicapCheckbox stores
    // shows as checked.
    handicapGo9Box.setChecked(settings.handicaps[0] != 0);
    handicapGo13Box.setChecked(settings.handicaps[1] != 0);
    handicapGo19Box.setChecked(settings.handicaps[2] != 0);
    passText.setText(settings.password);
    // The counter shows characters left out of 200. A 150-character profile gives 50. A null or
    // empty profile leaves 200 and does not touch the input.
    int numChars = 200;
    if (settings.profile != null && settings.profile.length() > 0) {
      numChars = 200 - settings.profile.length();
      profileInput.setText(settings.profile);
    }
    numLettersView.setText(numChars + "");
  }

  @Override
  public void onSettingsSynced(SessionManager settings) {
    dismissProgressDialog();
    UiUtils.showMessage(this, R.string.profile_updated);
  }

  @Override
  public void onSettingsFailed(SessionManager settings, String error) {}

  /**
   * Radio clicks also arrive for a button being unchecked, so only a checked button is acted on.
   * Styles 0 to 3 go with clam, book, classic and green, and the preview image changes to match.
   */
  public void onClickBoardAndStonesPref(View view) {
    boolean checked = ((RadioButton) view).isChecked();
    if (!checked) {
      return;
    }
    switch (view.getId()) {
      case R.id.radiobutton_board_clam:
        settings.setBoardStyle(0);
        boardStonesPreview.setBackgroundResource(R.drawable.capture_clam);
        break;
      case R.id.radiobutton_board_book:
        settings.setBoardStyle(1);
        boardStonesPreview.setBackgroundResource(R.drawable.capture_book);
        break;
      case R.id.radiobutton_board_classic:
        settings.setBoardStyle(2);
        boardStonesPreview.setBackgroundResource(R.drawable.capture_classic);
        break;
      case R.id.radiobutton_board_green:
        settings.setBoardStyle(3);
        boardStonesPreview.setBackgroundResource(R.drawable.capture_green);
        break;
    }
  }

  /**
   * The view id picks the game type and level 1, 0 or -2. These are the values onSettingsLoaded
   * maps back to buttons.
   */
  public void onClickBotPref(View view) {
    boolean checked = ((RadioButton) view).isChecked();
    if (!checked) {
      return;
    }
    switch (view.getId()) {
      case R.id.radiobutton_go9_bot_like:
        settings.setBotLevel("go9", 1);
        break;
      case R.id.radiobutton_go9_bot_default:
        settings.setBotLevel("go9", 0);
        break;
      case R.id.radiobutton_go9_bot_no:
        settings.setBotLevel("go9", -2);
        break;
      case R.id.radiobutton_go13_bot_like:
        settings.setBotLevel("go13", 1);
        break;
      case R.id.radiobutton_go13_bot_default:
        settings.setBotLevel("go13", 0);
        break;
      case R.id.radiobutton_go13_bot_no:
        settings.setBotLevel("go13", -2);
        break;
      case R.id.radiobutton_go19_bot_like:
        settings.setBotLevel("go19", 1);
        break;
      case R.id.radiobutton_go19_bot_default:
        settings.setBotLevel("go19", 0);
        break;
      case R.id.radiobutton_go19_bot_no:
        settings.setBotLevel("go19", -2);
        break;
    }
  }

  public void onClickDoubleTapCheckbox(View view) {
    CheckBox cb = (CheckBox) view;
    String gtype = null;
    // Each assignment keeps the previous value unless its id matches. An unknown id leaves gtype
    // null, and nothing is saved.
    gtype = view.getId() == R.id.double_tap_go9 ? "go9" : gtype;
    gtype = view.getId() == R.id.double_tap_go13 ? "go13" : gtype;
    gtype = view.getId() == R.id.double_tap_go19 ? "go19" : gtype;
    if (gtype != null) {
      settings.setDoubleTap(gtype, cb.isChecked());
    }
  }

  public void onClickHandicapCheckbox(View view) {
    CheckBox cb = (CheckBox) view;
    String gtype = null;
    gtype = view.getId() == R.id.handicap_checkbox_go9 ? "go9" : gtype;
    gtype = view.getId() == R.id.handicap_checkbox_go13 ? "go13" : gtype;
    gtype = view.getId() == R.id.handicap_checkbox_go19 ? "go19" : gtype;
    // A checked box stores a handicap of 3; an unchecked box stores 0.
    int handi = cb.isChecked() ? 3 : 0;
    if (gtype != null) {
      settings.setHandicap(gtype, handi);
    }
  }

  public void onClickHideOpponentStats(View view) {
    CheckBox cb = (CheckBox) view;
    settings.setHideOpponentStats(cb.isChecked());
  }

  public void onClickHideWatchers(View view) {
    CheckBox cb = (CheckBox) view;
    settings.setHideWatchers(cb.isChecked());
  }

  public void onClickSetPersonalized(View view) {
    // Passes this activity as both context and listener, which is why onConsentUpdated is
    // implemented.
    PersonalizationDialogs.getInstance().show(this, this);
  }

  /**
   * Sends the password to a mail app. ACTION_SEND with type message/rfc822 targets email clients;
   * the subject comes from resources and the body is the password.
   */
  public void onClickSendPassword(View view) {
    Intent mailIntent = new Intent();
    mailIntent.setAction(Intent.ACTION_SEND);
    mailIntent.setType("message/rfc822");
    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_password_title));
    mailIntent.putExtra(Intent.EXTRA_TEXT, settings.password);
    startActivity(mailIntent);
  }

  public void onClickUpdateProfile(View view) {
    String profile = profileInput.getText().toString().trim();
    // A trimmed profile over 200 characters is dropped without a message. For example, 205
    // characters shows -5 in the counter and saves nothing.
    if (profile.length() <= 200) {
      settings.setProfile(profile);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setup);
    settings = SessionManager.getInstance();
    settings.attach(this);
    settings.addListener(this);
    // load() runs before the views below are looked up. onSettingsLoaded writes into those fields,
    // so it must not run before they are assigned.
    settings.load();
    progressDialog = new ProgressDialog(this, R.style.MyTheme);
    // Cancelable, so the user can close the spinner without waiting for the load.
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
    progressDialog.setIndeterminate(true);
    progressDialog.show();
    doubleTapGo9Box = findViewById(R.id.double_tap_go9);
    doubleTapGo13Box = findViewById(R.id.double_tap_go13);
    doubleTapGo19Box = findViewById(R.id.double_tap_go19);
    botGo9Group = findViewById(R.id.bot_pref_select_go9);
    botGo13Group = findViewById(R.id.bot_pref_select_go13);
    botGo19Group = findViewById(R.id.bot_pref_select_go19);
    handicapGo9Box = findViewById(R.id.handicap_checkbox_go9);
    handicapGo13Box = findViewById(R.id.handicap_checkbox_go13);
    handicapGo19Box = findViewById(R.id.handicap_checkbox_go19);
    passText = findViewById(R.id.pass);
    boardStonesGroup = findViewById(R.id.board_stones_pref);
    boardStonesPreview = findViewById(R.id.board_stones_preview);
    hideOpponentStatsBox = findViewById(R.id.hide_opponent_stats_checkbox);
    numLettersView = findViewById(R.id.numLettersView);
    profileInput = findViewById(R.id.profileEditText);
    profileInput.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      // Runs on every edit, including the setText in onSettingsLoaded. The counter is 200 minus
      // the untrimmed length, so it goes negative past the limit.
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        int inputLength = s.length();
        int difference = 200 - inputLength;
        numLettersView.setText(Integer.toString(difference));
      }
    });
    // The personalization label and button are made visible only when the consent library reports
    // the request location as in the EEA or unknown. Otherwise they keep their layout visibility.
    boolean showPersonalizedButton = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
    if (showPersonalizedButton) {
      TextView personalizedText = findViewById(R.id.set_personalized_label);
      Button personalizedButton = findViewById(R.id.set_personalized_button);
      personalizedText.setVisibility(View.VISIBLE);
      personalizedButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    settings =SessionManager.getInstance(); 
    settings.addListener(this);
    if (settings.boardStyle == 0) {
      boardStonesGroup.check(R.id.radiobutton_board_clam);
    } else if (settings.boardStyle == 1) {
      boardStonesGroup.check(R.id.radiobutton_board_book);
      boardStonesPreview.setBackgroundResource(R.drawable.capture_book);
    } else if (settings.boardStyle == 2) {
      boardStonesGroup.check(R.id.radiobutton_board_classic);
      boardStonesPreview.setBackgroundResource(R.drawable.capture_classic);
    } else {
      boardStonesGroup.check(R.id.radiobutton_board_green);
      boardStonesPreview.setBackgroundResource(R.drawable.capture_green);
    }
    hideOpponentStatsBox.setChecked(settings.hideOpponentStats);
    doubleTapGo9Box.setChecked(settings.isDoubleTap("go9"));
    doubleTapGo13Box.setChecked(settings.isDoubleTap("go13"));
    doubleTapGo19Box.setChecked(settings.isDoubleTap("go19"));
  }

  @Override
  protected void onStop() {
    // Closes the spinner and unregisters, so settings callbacks no longer reach the stopped
    // screen.
    dismissProgressDialog();
    settings.removeListener(this);
    super.onStop();
  }
}
