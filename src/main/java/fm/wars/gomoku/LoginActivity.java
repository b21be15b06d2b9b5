/*
 * Log-in screen: it sends the trimmed name to the session manager while the progress dialog shows.
 * It listens to the session from creation to destruction. A ready session closes the screen; an
 * error closes the dialog and shows the message.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fm.wars.goquest.R;

public class LoginActivity extends BaseActivity implements SessionManager.SessionListener {
  private EditText nameInput;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    nameInput = findViewById(R.id.name_input);
    SessionManager.getInstance().addListener(this);
  }

  @Override
  protected void onDestroy() {
    // Removed before super, so session callbacks stop reaching a destroyed screen.
    SessionManager.getInstance().removeListener(this);
    super.onDestroy();
  }

  public void onClickLogin(View view) {
    String name = nameInput.getText().toString().trim();
    // A name that is empty, or only spaces before trimming, shows a hint and sends nothing.
    if (name.isEmpty()) {
      UiUtils.showMessage(this, R.string.login_name_required);
      return;
    }
    progressDialog.show();
    SessionManager.getInstance().login(name);
  }

  @Override
  public void onSessionReady(SessionManager session) {
    progressDialog.dismiss();
    finish();
  }

  @Override
  public void onSessionError(SessionManager session, String errorMessage) {
    progressDialog.dismiss();
    UiUtils.showError(this, 0, errorMessage);
  }
}
