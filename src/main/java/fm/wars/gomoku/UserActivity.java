/*
 * Fetches one player's profile with the "user" call and fills the name, rating, dan, record and
 * profile views. A network failure, or a reply with a message or error field, shows an alert
 * instead. Extras left null, such as the token for another player's profile, are left out of the
 * request.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import fm.wars.goquest.R;

/**
 * A player's profile; extras gtype, id and, for one's own profile, token.
 */
public class UserActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		Intent intent = getIntent();
		progressDialog.show();
		ServerClient.call("user", json -> {
			progressDialog.dismiss();
			// A reply that arrives after the screen started closing only dismisses the dialog.
			if (isFinishing())
				return;
			String refusal = json == null ? null : json.optString("message", json.optString("error", null));
			if (json == null)
				UiUtils.showFetchError(this);
			else if (refusal != null)
				UiUtils.showError(this, 0, refusal);
			else {
				setText(R.id.user_name, json.optString("name"));
				setText(R.id.user_rating, "" + json.optInt("rating"));
				// formatDan turns dan 0 into 1 kyu.
				setText(R.id.user_dan, UiUtils.formatDan(this, json.optInt("dan"), false));
				setText(R.id.user_record, getString(R.string.user_record_format, json.optInt("wins"), json.optInt("losses")));
				setText(R.id.user_profile, json.optString("profile"));
			}
		}, "id", intent.getStringExtra("id"), "gtype", intent.getStringExtra("gtype"), "token", intent.getStringExtra("token"));
	}

	private void setText(int id, CharSequence text) {
		((TextView) findViewById(id)).setText(text);
	}
}
