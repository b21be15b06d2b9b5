package fm.wars.gomoku;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the user's current tournament of a board size. info.error is set ("none", a refusal, or
 * "network") when there is nothing to show.
 */
public class TournamentManager {
    public interface TournamentListener {
        void onTournamentUpdated(TournamentManager manager);
    }

    /** A TOURN answer; start and end are seconds from now. */
    public static class TournamentInfo {
        public String id, error, score, name, gtype, userName;
        public int rank, n;
        public long start, end;

        /** The answer a screen asked for, or null once the screen has said what went wrong. */
        static TournamentInfo shownBy(BaseActivity screen, JSONObject json) {
            screen.progressDialog.dismiss();
            TournamentInfo t = new TournamentInfo(json);
            if (screen.isFinishing())
                return null;
            if (json == null)
                UiUtils.showFetchError(screen);
            else if (t.error != null)
                UiUtils.showError(screen, 0, t.error);
            return json == null || t.error != null ? null : t;
        }

        TournamentInfo(JSONObject json) {
            if (json == null) {
                error = "network";
                return;
            }
            error = json.optString("message", json.optString("error", null));
            id = json.optString("id", null);
            score = json.optString("score");
            name = json.optString("name");
            gtype = json.optString("gtype");
            userName = json.optString("userName");
            rank = json.optInt("rank");
            n = json.optInt("n");
            start = json.optLong("start");
            end = json.optLong("end");
        }
    }

    private static TournamentManager instance;

    public static TournamentManager getInstance() {
        if (instance == null)
            instance = new TournamentManager();
        return instance;
    }

    public TournamentInfo info = new TournamentInfo(new JSONObject());
    private final List<TournamentListener> listeners = new ArrayList<>();

    public void addListener(TournamentListener l) {
        listeners.add(l);
    }

    public void removeListener(TournamentListener l) {
        listeners.remove(l);
    }

    public void fetchCurrent(String gtype, String userName) {
        ServerClient.call("tourn_current", json -> {
            info = new TournamentInfo(json);
            for (TournamentListener l : new ArrayList<>(listeners))
                l.onTournamentUpdated(this);
        }, "gtype", gtype, "userName", userName);
    }
}
