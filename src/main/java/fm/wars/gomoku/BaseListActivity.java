/*
 * Base for list screens: it registers with the session on creation and shows one message dialog at
 * a time, after a delay, through its own handler.
 */
package fm.wars.gomoku;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;

/**
 * A list screen; its messages are closed with the screen.
 */
public class BaseListActivity extends ListActivity {
    private Dialog messageDialog;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.getInstance().attach(this);
    }

    protected void showMessage(final int resId, long delayMs) {
        // When a posted message runs, dismissDialogs cancels every message still pending and
        // closes the one shown, so the newest to run replaces the others.
        handler.postDelayed(new Runnable() {
            public void run() {
                dismissDialogs();
                messageDialog = UiUtils.showMessage(BaseListActivity.this, resId);
            }
        }, delayMs);
    }

    protected void dismissDialogs() {
        // A null token removes every pending runnable of this handler.
        handler.removeCallbacksAndMessages(null);
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }
}
