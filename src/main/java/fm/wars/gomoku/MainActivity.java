/*
 * Top screen: it loads the stored session on creation, and each button opens another screen
 * through open. open passes the saved game type and the user's name along as extras.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import fm.wars.goquest.R;

/**
 * The top screen: a button for each part of the app.
 */
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SessionManager.getInstance().load();
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        // With no saved "gtype", "go9" is used, the first entry of GameText.gtypes.
        intent.putExtra("gtype", PreferenceManager.getDefaultSharedPreferences(this).getString("gtype", "go9"));
        // The name is read at each click, so a name set by a later log-in is passed on.
        intent.putExtra("userName", SessionManager.getInstance().userName);
        startActivity(intent);
    }

    public void onClickPlay(View view) {
        open(TimeSelectActivity.class);
    }

    public void onClickGames(View view) {
        open(GamesListActivity.class);
    }

    public void onClickTourn(View view) {
        open(CurrentTournActivity.class);
    }

    public void onClickRanking(View view) {
        open(TotalRankingActivity.class);
    }

    public void onClickSetup(View view) {
        open(SetupActivity.class);
    }

    public void onClickStudy(View view) {
        open(StudyMenuActivity.class);
    }

    public void onClickLogin(View view) {
        open(LoginActivity.class);
    }
}
