/*
 * Shows one tournament whose id comes from the id extra. The "tourn" reply goes through
 * TournamentInfo.shownBy, which dismisses the progress dialog and reports failures, and only an
 * accepted answer reaches show.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import fm.wars.goquest.R;

/**
 * One tournament (extra id): name, board size, schedule and standings.
 */
public class TournActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourn);

        progressDialog.show();
        ServerClient.call("tourn", json -> {
            TournamentManager.TournamentInfo t = TournamentManager.TournamentInfo.shownBy(this, json);
            // shownBy gives null for a null reply, so json is non-null here.
            if (t != null)
                show(t, json.optJSONArray("standings"));
        }, "id", getIntent().getStringExtra("id"));
    }

    private void show(TournamentManager.TournamentInfo t, JSONArray standings) {
        setText(R.id.tourn_name, t.name);
        setText(R.id.tourn_gtype, GameText.gtypeLabel(this, t.gtype));
        // An end below 0 means the tournament has ended. Otherwise a start of 0 or less means it
        // is running and the end is counted down, and else the start is counted down; for example,
        // start 90061 fills in formatDuration's "1d 1h 1m".
        if (t.end < 0)
            setText(R.id.tourn_schedule, getString(R.string.tournament_has_ended));
        else if (t.start <= 0)
            setText(R.id.tourn_schedule, getString(R.string.tournament_ends_in_format, UiUtils.formatDuration(t.end)));
        else
            setText(R.id.tourn_schedule, getString(R.string.tournament_starts_in_format, UiUtils.formatDuration(t.start)));

        // A score "1532/4/1/0" is shown as "1532 4/1/0".
        StringBuilder sb = new StringBuilder();
        // Rows are numbered from 1 in array order, and a missing standings array leaves the text
        // empty.
        for (int i = 0; standings != null && i < standings.length(); ++i) {
            JSONObject s = standings.optJSONObject(i);
            sb.append(i + 1).append(". ").append(s.optString("name")).append(' ')
                    .append(s.optString("score").replaceFirst("/", " ")).append('\n');
        }
        setText(R.id.tourn_standings, sb);
    }

    private void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
