/*
 * Lets the user edit the text given in the tweet extra and hands it through the system chooser to
 * any app that accepts plain-text shares.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fm.wars.goquest.R;

public class TwitterClientActivity extends Activity {
	private EditText tweetInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_client);
		tweetInput = findViewById(R.id.tweet_input);
		tweetInput.setText(getIntent().getStringExtra("tweet"));
	}

	public void onClickTweet(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, tweetInput.getText().toString());
		startActivity(Intent.createChooser(intent, null));
		// Closing right away means that returning from the share app skips this editor.
		finish();
	}
}
