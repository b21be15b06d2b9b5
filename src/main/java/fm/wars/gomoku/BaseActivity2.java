package fm.wars.gomoku;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import fm.wars.goquest.R;

/**
 * A screen that needs the user's account.
 */
public class BaseActivity2 extends BaseActivity {
    protected SessionManager sessionManager;
    private Dialog disconnectNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sessionManager = SessionManager.getInstance();
        super.onCreate(savedInstanceState);
    }

    /**
     * The server did not accept the account: OK opens the log-in screen.
     */
    protected void showUserError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.invalid_user);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(BaseActivity2.this, LoginActivity.class));
            }
        });
        builder.show();
    }

    /**
     * Tells that a player lost the connection; shown once until hideDisconnectNotice. A title of 0
     * shows the app's name.
     */
    protected void showDisconnectNotice(int messageId, int titleId) {
        if (disconnectNotice == null || !disconnectNotice.isShowing()) {
            disconnectNotice = UiUtils.showNotice(this, titleId, getString(messageId));
        }
    }

    protected void hideDisconnectNotice() {
        if (disconnectNotice != null) {
            disconnectNotice.dismiss();
            disconnectNotice = null;
        }
    }
}
