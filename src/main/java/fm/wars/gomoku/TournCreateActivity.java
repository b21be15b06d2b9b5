/*
 * Asks the server to create a tournament, named by the user, for the gtype extra, sending the
 * session's userId and token. TournamentInfo.shownBy dismisses the progress dialog and reports
 * failures. On success a message is shown, and the screen finishes when it is dismissed.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fm.wars.goquest.R;

/**
 * Creates a tournament of a board size (extra gtype) with the logged-in user as its creator.
 */
public class TournCreateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourn_create);
    }

    public void onClickCreate(View view) {
        String name = ((EditText) findViewById(R.id.tourn_name_input)).getText().toString().trim();
        // Trimming first means a name of only spaces is refused before any request is made.
        if (name.length() == 0) {
            UiUtils.showMessage(this, R.string.tourn_name_required);
            return;
        }
        SessionManager session = SessionManager.getInstance();
        progressDialog.show();
        ServerClient.call("tourn_create", json -> {
            if (TournamentManager.TournamentInfo.shownBy(this, json) != null)
                UiUtils.showMessage(this, R.string.tournament_created).setOnDismissListener(d -> finish());
        }, "userId", session.userId, "token", session.token, "gtype", getIntent().getStringExtra("gtype"), "name", name);
    }
}
