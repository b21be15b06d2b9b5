/*
 * Robolectric tests for the friend-match setup screen and for the phrase check it shares with
 * TimeSelectActivity. The first test seeds default shared preferences and builds the screen. It
 * then checks the restored input and labels, the extras of the started game intent, and the value
 * written back to preferences. The second test feeds the same phrases to both screens and counts a
 * started activity as acceptance.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendMatchSettingTest extends AppTest {
    /** J4: saved times come back; a game starts with the phrase and the chosen times. */
    @Test
    public void startsFriendMatch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the values are stored before the activity reads them
        // during setup.
        prefs.edit().putString("phrase", "ab12").putInt("advancedMochi", 9).putInt("advancedFischer", 5).commit();
        FriendMatchSetting screen = Robolectric.buildActivity(FriendMatchSetting.class).setup().get();
        assertEquals("ab12", screen.phraseInput.getText().toString());
        // The label does not show the stored progress as is: stored 9 shows as 10 here, and
        // progress 11 shows as 20 below.
        assertEquals(screen.getString(R.string.mochi_format, 10), screen.mochiLabel.getText().toString());
        assertEquals(screen.getString(R.string.fischer_format, 5), screen.fischerLabel.getText().toString());
        screen.mochiBar.setProgress(11);
        assertEquals(screen.getString(R.string.mochi_format, 20), screen.mochiLabel.getText().toString());
        screen.findViewById(R.id.play13x13_button).performClick();
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("go13", game.getStringExtra("gtype"));
        assertEquals("ab12", game.getStringExtra("phrase"));
        // The extra agrees with the label of 20 set above, since 20 × 60 = 1200; the Fischer value
        // 5 passes through unchanged.
        assertEquals(1200, game.getIntExtra("customTcb", 0));
        assertEquals(5, game.getIntExtra("customTci", 0));
        // The preference keeps the raw slider progress 11, not the label value 20.
        assertEquals(11, prefs.getInt("advancedMochi", 0));
    }

    /** Both screens take 2-8 letters or digits, trimmed; unchecked, TimeSelect sends no phrase. */
    @Test
    public void phraseRule() {
        FriendMatchSetting friend = Robolectric.buildActivity(FriendMatchSetting.class).setup().get();
        TimeSelectActivity select = Robolectric.buildActivity(TimeSelectActivity.class).setup().get();
        // Turns the phrase checkbox on so that TimeSelectActivity checks the phrase; the click at
        // the end turns it off again.
        select.phraseCheckBox.performClick();
        // The two arrays are parallel. " abcd1234 " passes once trimmed to 8 characters, while
        // "abcd12345" has 9. "ab c", "ab_1" and "日本" fail on their characters.
        String[] phrases = {"", "a", "ab", " abcd1234 ", "abcd12345", "ab c", "ab_1", "日本"};
        boolean[] valid = {false, false, true, true, false, false, false, false};
        for (int i = 0; i < phrases.length; i++) {
            friend.phraseInput.setText(phrases[i]);
            friend.findViewById(R.id.play9x9_button).performClick();
            // getNextStartedActivity removes the intent it returns, so null here means this click
            // started nothing and the phrase was refused.
            assertEquals(phrases[i], valid[i], shadowOf(friend).getNextStartedActivity() != null);
            select.phraseInput.setText(phrases[i]);
            select.button9x9.performClick();
            assertEquals(phrases[i], valid[i], shadowOf(select).getNextStartedActivity() != null);
        }
        select.phraseCheckBox.performClick();
        select.button9x9.performClick();
        // With the checkbox off, the phrase extra is empty even though the input still holds the
        // last phrase typed.
        assertEquals("", shadowOf(select).getNextStartedActivity().getStringExtra("phrase"));
    }
}
