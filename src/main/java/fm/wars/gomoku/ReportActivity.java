/*
 * Lets the user report an opponent, with the opponent named in the title from the opponentName
 * extra. Sending passes the session's userId and token, the opponentId, gameId and gtype extras
 * and the typed reason to the server's "report" call, with the progress dialog shown until the
 * reply.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fm.wars.goquest.R;

public class ReportActivity extends BaseActivity {
	private EditText reasonInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		((TextView) findViewById(R.id.report_title)).setText(
				getString(R.string.report_title_format, getIntent().getStringExtra("opponentName")));
		reasonInput = findViewById(R.id.reason_input);
	}

	public void onClickSend(View v) {
		Intent intent = getIntent();
		SessionManager s = SessionManager.getInstance();
		progressDialog.show();
		ServerClient.call("report", json -> {
			progressDialog.dismiss();
			// Any reply carrying an error or message key counts as a failure, whatever its value.
			if (json == null || json.has("error") || json.has("message")) {
				UiUtils.showFetchError(this);
				return;
			}
			// The screen closes only once the user dismisses the confirmation.
			UiUtils.showMessage(this, R.string.report_sent).setOnDismissListener(d -> finish());
		}, "userId", s.userId, "token", s.token, "opponentId", intent.getStringExtra("opponentId"),
				"gameId", intent.getStringExtra("gameId"), "gtype", intent.getStringExtra("gtype"),
				"reason", reasonInput.getText().toString());
	}
}
