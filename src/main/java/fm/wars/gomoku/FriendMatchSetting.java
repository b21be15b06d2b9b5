/*
 * Lets the user set up a friend match: a phrase and two seek bars chosen from fixed value tables,
 * then one of three board-size buttons starts the game. Settings are saved to the default shared
 * preferences as the phrase and the bars' indices, restored in onStart and written again whenever
 * a game is started. The phrase must pass validation before a GameActivity is opened with the
 * board type, phrase and the two chosen values as extras. The session listener is registered from
 * onStart to onStop, but its callbacks do nothing.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fm.wars.goquest.R;

public class FriendMatchSetting extends AppCompatActivity implements SessionManager.SessionListener {
    /**
     * Each bar's progress is an index into its table, not the value itself; the bar's max is set
     * to the last index, so every position maps to an entry.
     */
    static int[] mochiValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20};
    static int[] fischerValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_match_setting);
        
        phraseInput = this.findViewById(R.id.phrase_input);
        mochiBar = this.findViewById(R.id.mochi_bar);
        fischerBar = this.findViewById(R.id.fischer_bar);
        mochiLabel = this.findViewById(R.id.mochi_label);
        fischerLabel = this.findViewById(R.id.fischer_label);
        
        Intent intent = this.getIntent();
        String phrase = intent.getStringExtra("phrase");
        
        phraseInput.setText(phrase);
        
        mochiBar.setMax(mochiValues.length - 1);
        mochiBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the label as the bar moves, whether by the user or by setProgress in
                // onStart.
                mochiLabel.setText(String.format(getString(R.string.mochi_format), mochiValues[progress]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
        });
        
        fischerBar.setMax(fischerValues.length - 1);
        fischerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fischerLabel.setText(String.format(getString(R.string.fischer_format), fischerValues[progress]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        session = SessionManager.getInstance();
        session.addListener(this);

        // prefs is only assigned here, so onClickPlay relies on onStart having run.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // An empty phrase field (none from the intent in onCreate, no edit kept) takes the saved
        // phrase, or "" if none was saved.
        if (phraseInput.length() == 0) {
            String phrase = prefs.getString("phrase", "");
            phraseInput.setText(phrase);
        }
        
        // Saved indices are clamped into the tables: the mochi default index 10 gives 15, and a
        // saved 14 would become 11, giving 20.
        int mochi = Math.min(mochiValues.length - 1, Math.max(0, prefs.getInt("advancedMochi", 10)));
        int fischer = Math.min(fischerValues.length - 1, Math.max(0, prefs.getInt("advancedFischer", 0)));
        mochiBar.setProgress(mochi);
        fischerBar.setProgress(fischer);
        // Labels are set directly because setProgress does not call the listener when the progress
        // is unchanged.
        mochiLabel.setText(String.format(getString(R.string.mochi_format), mochiValues[mochi]));
        fischerLabel.setText(String.format(getString(R.string.fischer_format), fischerValues[fischer]));
    }
    
    @Override
    protected void onStop() {
        session.removeListener(this);
        
        super.onStop();
    }
    
    private String getPhraseError(String gtype) {
        return "";
    }
    
    /**
     * The 9x9 and 13x13 buttons map to go9 and go13; any other view falls through to go19. The
     * chosen type is saved before the game starts, even if the phrase then fails validation.
     */
    public void onClickPlay(View v) {
        String gtype;
        if (v.getId() == R.id.play9x9_button)
            gtype = "go9";
        else if (v.getId() == R.id.play13x13_button)
            gtype = "go13";
        else
            gtype = "go19";

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("gtype", gtype);
        prefsEditor.commit();
        
        startGame(gtype, "");
    }
    
    private void startGame(String gtype, String phrase0) {
        // Stops with a message when getPhraseError returns text or the phrase is invalid;
        // otherwise saves the settings and opens the game.
        String error = getPhraseError(gtype);
        if (error.length() > 0) {
            UiUtils.showError(this, 0, error);
            return;
        }
        
        if (!isPhraseValid()) {
            showPhraseRequirements();
            return;
        }
        
        String phrase = phraseInput.getText().toString().trim();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEdit = prefs.edit();
        // The trimmed phrase is stored, along with the bars' indices rather than their values,
        // matching how onStart reads them back.
        prefsEdit.putString("phrase", phrase);
        prefsEdit.putInt("advancedMochi", mochiBar.getProgress());
        prefsEdit.putInt("advancedFischer", fischerBar.getProgress());
        prefsEdit.commit();

        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("phrase", phrase);
        // customTcb is the mochi value times 60, so index 10 (value 15) sends 900; customTci is
        // the fischer value unchanged.
        intent.putExtra("customTcb", 60 * mochiValues[mochiBar.getProgress()]);
        intent.putExtra("customTci", fischerValues[fischerBar.getProgress()]);
        startActivity(intent);
    }
    
    private boolean isPhraseValid() {
        // Input is trimmed first: " ab12 " passes as "ab12", while "a" is too short and "ab-1"
        // fails the pattern.
        String s = phraseInput.getText().toString().trim();
        // 2 to 8 ASCII letters or digits.
        return s.matches("[0-9a-zA-Z]+") && 2 <= s.length() && s.length() <= 8;
    }
    
    private void showPhraseRequirements() {
        UiUtils.showMessage(this, R.string.phrase_requirements);
    }
    
    public void onClickHelp(View v) {
        UiUtils.showMessage(this, R.string.about_friend_match_advanced_settings);
    }
    
    // SessionListener
    
    @Override
    public void onSessionReady(SessionManager session) {
    }
    
    @Override
    public void onSessionError(SessionManager session, String errorMessage) {
    }
    
    @Override
    public void onSessionUpdated(SessionManager session) {
    }
    
    @Override
    public void onSessionMessage(SessionManager session, String message) {
    }
    
    @Override
    public void onSessionClosed(SessionManager session) {
    }
    
    @Override
    public void onSessionNotice(SessionManager session, String message) {
    }
    
    @Override
    public void onSessionPaused(SessionManager session) {
    }
    
    @Override
    public void onSessionResumed(SessionManager session) {
    }
    
    SharedPreferences prefs;
    SessionManager session;
    EditText phraseInput;
    SeekBar mochiBar;
    SeekBar fischerBar;
    TextView mochiLabel;
    TextView fischerLabel;
}
