package fm.wars.gomoku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import fm.wars.goquest.R;

/**
 * Attaches the session to the app and gives each screen the progress dialog it shows while it
 * waits for the server.
 */
public class BaseActivity extends Activity {
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.getInstance().attach(this);
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setIndeterminate(true);
    }
}
