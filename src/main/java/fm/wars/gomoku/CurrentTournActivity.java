/*
 * Shows the signed-in user's latest tournament for a chosen game type, with a banner ad and
 * buttons to create, list or open tournaments. onStart registers the activity with the shared
 * TournamentManager and requests the current tournament for the selected type. The manager answers
 * through onTournamentUpdated, which reads manager.info to fill the name, rating, position, record
 * and schedule and to enable the buttons. Tapping a game-type button repeats the request, and
 * onStop unregisters the activity. The selected type is read back from the radio group's checked
 * index each time it is needed.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import fm.wars.goquest.R;

public class CurrentTournActivity extends BaseActivity
        implements TournamentManager.TournamentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_current_tourn);
        
        // The container is sized to the banner's pixel height before the ad is added, so the space
        // is reserved while the ad loads.
        ViewGroup adContainer = findViewById(R.id.adView);
        {
            ViewGroup.LayoutParams params = adContainer.getLayoutParams();
            params.height = AdSize.BANNER.getHeightInPixels(this);
            adContainer.setLayoutParams(params);
        }
        
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        
        adContainer.addView(adView);
        
        // The ad view is still created and attached when the builder is disabled; only the request
        // is skipped.
        AdRequestBuilder builder = new AdRequestBuilder(this);
        if (builder.isEnabled())
            adView.loadAd(builder.build());
        
        gtypeGroup = this.findViewById(R.id.segmented_gtype);
        
        Intent intent = this.getIntent();
        
        // With one tournament type or none, the selector is hidden with no buttons and
        // getSelectedGtype falls back to go9; with more, one radio button per type is added in
        // array order.
        if (GameText.tournamentGtypes.length > 1) {
            LayoutInflater inflator = getLayoutInflater();
            for (int i = 0; i < GameText.tournamentGtypes.length; ++i) {
                RadioButton button = (RadioButton) inflator.inflate(R.layout.gtype_radiobutton, null, false);
                button.setText(GameText.gtypeLabel(this, GameText.tournamentGtypes[i]));
                gtypeGroup.addView(button);
            }
            
            // Solid background on pre-Lollipop devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                gtypeGroup.setBackgroundColor(Color.GRAY);
            
            // Checks the button for the type passed in the intent, before onStart reads the
            // selection.
            selectGtype(intent.getStringExtra("gtype"));
        }
        else {
            gtypeGroup.setVisibility(View.GONE);
        }
        
        userName = intent.getStringExtra("userName");
        
        latestTournamentLabel = this.findViewById(R.id.latest_tournament_label);
        nameView = this.findViewById(R.id.name);
        scheduleView = this.findViewById(R.id.schedule);
        ratingView = this.findViewById(R.id.rating);
        positionView = this.findViewById(R.id.position);
        winLossView = this.findViewById(R.id.win_loss);
        viewButton = this.findViewById(R.id.view_button);
        createButton = this.findViewById(R.id.create_button);

        latestTournamentLabel.setText(getString(R.string.latest_tournament_format, userName));
    }

    @Override
    public void onDestroy() {
        // Nulling the ad view after destroy makes the pause and resume guards skip it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (adView != null)
            adView.resume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    
        session = SessionManager.getInstance();
        
        tournamentManager = TournamentManager.getInstance();
        tournamentManager.addListener(this);
        
        loadTournament(getSelectedGtype());
    }
    
    @Override
    protected void onStop() {
        if (tournamentManager != null) {
            tournamentManager.removeListener(this);
            tournamentManager = null;
        }
        
        super.onStop();
    }
    
    /**
     * The user name is read again from the intent; without one, no fetch is sent and no progress
     * dialog is shown.
     */
    private void loadTournament(String gtype) {
        Intent intent = this.getIntent();
        String userName = intent.getStringExtra("userName");
        if (userName == null)
            return;
        
        tournamentManager.fetchCurrent(gtype, userName);
        progressDialog.show();
    }
    
    public void onClickGtype(View view) {
        loadTournament(getSelectedGtype());
    }
    
    public void onClickCreate(View view) {
        Intent intent = new Intent(this, TournCreateActivity.class);
        intent.putExtra("gtype", getSelectedGtype());
        startActivity(intent);
    }
    
    public void onClickOngoing(View view) {
        Intent intent = new Intent(this, TournsListActivity.class);
        intent.putExtra("gtype", getSelectedGtype());
        startActivity(intent);
    }
    
    public void onClickTourn(View view) {
        // Does nothing until an update has supplied a tournament id.
        if (tournamentManager.info.id != null) {
            Intent intent = new Intent(this, TournActivity.class);
            intent.putExtra("id", tournamentManager.info.id);
            startActivity(intent);
        }
    }
    
    // TournamentListener
    
    @Override
    public void onTournamentUpdated(TournamentManager manager) {
        if (progressDialog != null)
            progressDialog.dismiss();
        
        // The schedule and record fields are cleared first, so an error update leaves no values
        // from an earlier tournament on screen.
        scheduleView.setText("");
        ratingView.setText("");
        positionView.setText("");
        winLossView.setText("");
        
        // Creating starts enabled for logged-in users and stays so only on an error or once the
        // tournament has ended; a running or upcoming tournament disables it.
        Boolean enableCreate = session.isLoggedIn();
        
        if (manager.info.error != null && manager.info.error.length() != 0) {
            nameView.setText(R.string.not_in_tournament);
            viewButton.setEnabled(false);
        }
        else {
            {
                // The score has the form rating/wins/losses/jigo; for example "1520/7/3/1" shows
                // rating 1520 and passes 7, 3 and 1 to the record line. With limit -1 a trailing
                // empty part is kept, so "1520/7/3/" makes parseInt throw, as do fewer than four
                // parts.
                String[] record = manager.info.score.split("/", -1);
                int wins = Integer.parseInt(record[1]);
                int losses = Integer.parseInt(record[2]);
                int jigo = Integer.parseInt(record[3]);
                
                nameView.setText(UiUtils.formatTournamentTitle(this, manager.info.name, manager.info.gtype));
                ratingView.setText(record[0]);
                // The zero-based rank is shown one-based, so rank 0 of 32 reads as position 1 of
                // 32.
                positionView.setText(getString(R.string.position_among_format, manager.info.rank + 1, manager.info.n));
                winLossView.setText(getString(R.string.win_loss_format, wins, losses, jigo, UiUtils.winRate(wins, losses, jigo)));
                
                long timeToStart = manager.info.start;
                long timeToEnd = manager.info.end;
                
                if (timeToEnd >= 0 && manager.info.userName.equals(session.userName))
                    enableCreate = false;
                
                // A negative end time means the tournament is over; otherwise a start time of zero
                // or less means it is running and the end countdown is shown, and a positive start
                // time shows the countdown to the start.
                if (timeToEnd < 0)
                    scheduleView.setText(R.string.tournament_has_ended);
                else if (timeToStart <= 0) {
                    enableCreate = false;
                    showTournamentTime(timeToEnd, R.string.tournament_ends_in_format);
                }
                else {
                    enableCreate = false;
                    showTournamentTime(timeToStart, R.string.tournament_starts_in_format);
                }
                
                viewButton.setEnabled(true);
            }
        }

        createButton.setEnabled(enableCreate);
    }

    /**
     * Both are set in onStart; the manager is cleared in onStop after the listener is removed.
     */
    private TournamentManager tournamentManager;
    private SessionManager session;
    
    /**
     * Returns the type for the first checked radio button, mapped through GameText.gtypeAt by
     * child index, or go9 when none is checked, as when the selector holds no buttons.
     */
    private String getSelectedGtype() {
        if (gtypeGroup != null) {
            for (int i = 0, n = gtypeGroup.getChildCount(); i < n; ++i) {
                RadioButton button = (RadioButton) gtypeGroup.getChildAt(i);
                if (button.isChecked())
                    return GameText.gtypeAt(i);
            }
        }
        
        return "go9";
    }
    
    /**
     * Formats the remaining time with UiUtils.formatDuration and inserts it into the given format
     * string.
     */
    private void showTournamentTime(long timeRemaining, int stringResId) {
        String timeStr = UiUtils.formatDuration(timeRemaining);
        scheduleView.setText(getString(stringResId, timeStr));
    }
    
    private void selectGtype(String gtype) {
        if (gtypeGroup != null) {
            int i = GameText.gtypeIndex(gtype);
            // A type whose index lies past the tournament types falls back to the first button.
            if (i >= GameText.tournamentGtypes.length)
                i = 0;
            RadioButton button = (RadioButton) gtypeGroup.getChildAt(i);
            button.setChecked(true);
        }
    }
    
    private RadioGroup gtypeGroup;
    private TextView latestTournamentLabel;
    private String userName;
    private TextView nameView;
    private TextView scheduleView;
    private TextView ratingView;
    private TextView positionView;
    private TextView winLossView;
    private Button viewButton;
    private Button createButton;
    
    private AdView adView;
}
