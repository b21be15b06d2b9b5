/*
 * An empty list screen whose behaviour all comes from ListActivity.
 */
package fm.wars.gomoku;

import android.app.ListActivity;

public class StudyMenuActivity extends ListActivity {
}
