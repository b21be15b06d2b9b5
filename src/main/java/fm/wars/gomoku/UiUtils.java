/*
 * Static helpers for alert and progress dialogs, toasts, and the text formats for durations, win
 * rates, dan and kyu, time controls and rank bands. It also records the activity last reported
 * visible. Every alert goes through showAlert and is returned already shown, so callers can attach
 * a dismiss listener.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import fm.wars.goquest.R;

import java.util.Locale;

/**
 * Messages and text formats shared by the screens.
 */
public class UiUtils {
    /**
     * One ARGB color per rank band; rankIndex clamps to 0 through 5 to stay inside it.
     */
    private static final int[] rankColors = {0xff808080, 0xff2e7d32, 0xff1565c0, 0xff6a1b9a, 0xffef6c00, 0xffc62828};

    /**
     * The last activity passed with visible true; any call with visible false clears it, whichever
     * activity it names.
     */
    static Activity visibleActivity;

    public static AlertDialog showMessage(Context context, int resId) {
        return showAlert(context, 0, context.getString(resId));
    }

    public static AlertDialog showError(Context context, int titleId, String message) {
        return showAlert(context, titleId, message);
    }

    public static AlertDialog showNotice(Context context, int titleId, String message) {
        return showAlert(context, titleId, message);
    }

    /** A title of 0 shows the app's name. */
    public static AlertDialog showAlert(Context context, int titleId, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId == 0 ? R.string.app_name : titleId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static ProgressDialog showProgress(Activity activity) {
        // The dialog is indeterminate and cancelable, with no title or message.
        return ProgressDialog.show(activity, null, null, true, true);
    }

    public static void showFetchError(Context context) {
        showMessage(context, R.string.fetch_error);
    }

    public static void showRetryDialog(Context context) {
        // Shows a short toast; no dialog is built.
        Toast.makeText(context, R.string.fetch_retry, Toast.LENGTH_SHORT).show();
    }

    /** 2 to 8 ASCII letters or digits, as FriendMatchSetting asks. */
    public static boolean isValidPhrase(String phrase) {
        // matches needs the whole string to fit, so "abc!" is refused.
        return phrase.matches("[0-9a-zA-Z]{2,8}");
    }

    public static String formatTournamentTitle(Context context, String name, String gtype) {
        return name + " (" + GameText.gtypeLabel(context, gtype) + ")";
    }

    /** Wins among all games, e.g. 7 wins, 2 losses and 1 draw give "70.0%"; no games give "-". */
    public static String winRate(int wins, int losses, int draws) {
        int games = wins + losses + draws;
        // For example, 0 wins and 1 loss give "0.0%"; Locale.US keeps the decimal point a dot.
        return games == 0 ? "-" : String.format(Locale.US, "%.1f%%", 100.0 * wins / games);
    }

    /** 90061 seconds give "1d 1h 1m", 3599 give "59m 59s". */
    public static String formatDuration(long secs) {
        // 3600 seconds give h 1 and m 0, so "1h 0m"; seconds are shown only below an hour.
        long d = secs / 86400, h = secs / 3600 % 24, m = secs / 60 % 60, s = secs % 60;
        if (d > 0) {
            return d + "d " + h + "h " + m + "m";
        }
        return h > 0 ? h + "h " + m + "m" : m + "m " + s + "s";
    }

    /** Bands of 200 from 1400 up: below 1400 is 0, 2200 and up is 5. */
    public static int rankIndex(double rating) {
        // For example, 1500 gives floor(300 / 200) = 1, and 1399 gives 0.
        return (int) Math.max(0, Math.min(rankColors.length - 1, Math.floor((rating - 1200) / 200)));
    }

    public static int colorForRank(int rankIndex) {
        return rankColors[rankIndex];
    }

    public static String formatRank(Context context, int rating, int dan) {
        return formatDan(context, dan, false) + " (" + rating + ")";
    }

    /** Dan 1 and up is dan; 0 is 1 kyu, -1 is 2 kyu. */
    public static String formatDan(Context context, int dan, boolean unused) {
        return dan >= 1 ? context.getString(R.string.dan_format, dan) : context.getString(R.string.kyu_format, 1 - dan);
    }

    public static String phraseText(Context context, String phrase) {
        return phrase.length() == 0 ? "" : context.getString(R.string.phrase_format, phrase);
    }

    /** tcb 0 is the server's default time; otherwise minutes and the increment in seconds. */
    public static String formatTime(Context context, int tcb, int tci, int byoyomi) {
        // tcb is divided by 60, so 600 gives 10.
        return tcb == 0 ? context.getString(R.string.time_default) : context.getString(R.string.time_format, tcb / 60, tci);
    }

    public static String formatName(Context context, String name) {
        return name == null ? "" : name;
    }

    public static long now() {
        // Milliseconds since the epoch, unlike the seconds TournamentInfo uses.
        return System.currentTimeMillis();
    }

    public static void setActivityVisible(Activity activity, boolean visible) {
        visibleActivity = visible ? activity : null;
    }
}
