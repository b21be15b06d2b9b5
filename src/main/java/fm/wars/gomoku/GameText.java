package fm.wars.gomoku;

import android.content.Context;

import fm.wars.goquest.R;

/**
 * Game types and their names.
 */
public class GameText {
    public static final String[] gtypes = {"go9", "go13", "go19"};
    public static final String[] tournamentGtypes = {"go9", "go13"};

    public static String gtypeAt(int i) {
        return gtypes[i];
    }

    /** 0 for an unknown or null type. */
    public static int gtypeIndex(String gtype) {
        for (int i = 0; i < gtypes.length; i++) {
            if (gtypes[i].equals(gtype)) {
                return i;
            }
        }
        return 0;
    }

    public static String gtypeLabel(Context context, String gtype) {
        return context.getResources().getStringArray(R.array.gtype_labels)[gtypeIndex(gtype)];
    }

    public static String gameTypeName(Context context, String gtype) {
        return context.getString(R.string.game_type_name_format, gtypeLabel(context, gtype));
    }

    /** The server's score text "+16.0/-16.0" reads as what a win and a loss give black. */
    public static String localizedPhrase(Context context, String text) {
        String[] parts = text.split("/");
        return parts.length == 2 ? context.getString(R.string.score_stake_format, parts[0], parts[1]) : text;
    }
}
