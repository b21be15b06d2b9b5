/*
 * Lists games being played for a selected game type, one page of up to 25 at a time, with paging
 * buttons and links to players and to watching a game. A GamesFetcher does the loading and calls
 * back onGamesLoaded, which fills the header, the page buttons and the adapter; the adapter's
 * getView builds each row from the fetcher's current page. The page number shown in pageView is
 * the only page state: navigation handlers rewrite its text and reloadPage parses it back. onStart
 * creates a fresh fetcher, game-type and page changes reset and reuse it, and onStop detaches it.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fm.wars.goquest.R;

public class GamesListActivity extends BaseListActivity implements GamesFetcher.GamesListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_games_list);

		gtypeGroup = this.findViewById(R.id.segmented_gtype);
		
		Intent intent = this.getIntent();
		String gtype = intent.getStringExtra("gtype");

        // One radio button per entry of GameText.gtypes is added in array order.
        gtypeGroup.setVisibility(View.VISIBLE);
        LayoutInflater inflator = getLayoutInflater();
        for (int i = 0; i < GameText.gtypes.length; ++i) {
            RadioButton button = (RadioButton) inflator.inflate(R.layout.gtype_radiobutton, null, false);
            button.setText(GameText.gtypeLabel(this, GameText.gtypes[i]));
            gtypeGroup.addView(button);
        }
        selectGtype(gtype);
		
		progressDialog = new ProgressDialog(this, R.style.MyTheme);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		progressDialog.setIndeterminate(true);
		
		session = SessionManager.getInstance();
		adapter = new GamesAdapter(this, R.layout.games_list_row);
		setListAdapter(adapter);
		
		// Lets focusable views inside rows, such as the name and rank views made focusable in
		// getView, take focus.
		getListView().setItemsCanFocus(true);
		
		numPlayingView = this.findViewById(R.id.num_playing);
		pageView = this.findViewById(R.id.page);
		firstButton = this.findViewById(R.id.first_button);
		prevButton = this.findViewById(R.id.prev_button);
		nextButton = this.findViewById(R.id.next_button);
		lastButton = this.findViewById(R.id.last_button);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		loadGames();
	}
	
	@Override
	protected void onStop() {
		cancelFetch();
		dismissDialogs();
		
		super.onStop();
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Do nothing!
	}
	
	/**
	 * Takes the type from the checked button and the page from pageView's text, so a restart
	 * reloads the page last shown.
	 */
	private void loadGames() {
		String gtype = getSelectedGtype();
		int page = getCurrentPage();
		fetchGames(gtype, page);
	}

	/**
	 * Shows the dialog, then drops any previous fetcher and list content before starting a new
	 * fetcher with this activity as listener.
	 */
	private void fetchGames(String gtype, int page) {
		progressDialog.show();
		
		cancelFetch();
		gamesFetcher = new GamesFetcher();
		gamesFetcher.start(gtype, page, this);
	}
	
	/**
	 * Removing the listener keeps a fetch still under way from calling back into this activity;
	 * the list is emptied either way.
	 */
	private void cancelFetch() {
		if (gamesFetcher != null) {
			gamesFetcher.removeListener(this);
			gamesFetcher = null;
		}

		adapter.clear();
	}
	
	/**
	 * Reuses the current fetcher, starting again from page 0, and records the type as the
	 * session's preferred one; it needs the fetcher created in onStart.
	 */
	private void reloadForGtype(String gtype) {
	    progressDialog.show();
	    gamesFetcher.reset();
	    gamesFetcher.fetch(gtype, 0);

	    session.setPreferredGtype(gtype);
	}

	// GamesListener
	
	@Override
	public void onGamesLoaded(GamesFetcher fetcher) {
		GamesFetcher.GamesPage gamesPage = fetcher.gamesPage;
		// Without a page or its games nothing is updated and the progress dialog stays up.
		if (gamesPage != null && gamesPage.games != null) {
			// Each game has two players, so the count shown is twice the number of games.
			numPlayingView.setText(getString(R.string.num_players, gamesPage.length * 2));

			int page = gamesPage.page;
            // The page number reported by the fetcher replaces the displayed one, so pageView
            // follows what was actually loaded.
            pageView.setText("" + (page + 1));

            // Pages hold 25 games and the count is rounded up. For example, 60 gives n 3, so next
            // and last are enabled on pages 0 and 1; fewer than 25 still counts as one page.
            int n = (gamesPage.length + 24) / 25;
            if (n == 0)
                n = 1;
            
            firstButton.setEnabled(page > 0);
            prevButton.setEnabled(page > 0);
            nextButton.setEnabled(page < n - 1);
            lastButton.setEnabled(page < n - 1);
			
			// The list is cleared first so rows from an earlier page do not remain.
			adapter.clear();
			
			for (int i = 0; i < gamesPage.games.length; ++i) {
				GamesFetcher.GameRow row = new GamesFetcher.GameRow(gamesPage.games[i]);
				adapter.add(row);
			}

			dismissProgress();
		}
	}

	@Override
	public void onFetchFailed(GamesFetcher fetcher) {
		UiUtils.showFetchError(this);
	}

	@Override
	public void onFetchRetry(GamesFetcher fetcher) {
		UiUtils.showRetryDialog(this);
	}
	
	@Override
	public void onMaintenance(GamesFetcher fetcher) {
		showMessage(R.string.maintenance, 0L);
	}
	
	// User interface.
	
	private String getSelectedGtype() {
		for (int i = 0, n = gtypeGroup.getChildCount(); i < n; ++i) {
			RadioButton button = (RadioButton) gtypeGroup.getChildAt(i);
			if (button.isChecked())
				return GameText.gtypeAt(i);
		}

		return "go9";
	}
	
	/**
	 * pageView shows a one-based number; this turns it back to zero-based and throws if the text
	 * is not a number.
	 */
	private int getCurrentPage() {
		String page = pageView.getText().toString();
		return Integer.parseInt(page) - 1;
	}
	
	public void onClickGtype(View view) {
		reloadForGtype(getSelectedGtype());
	}

	public void onClickPlayer(View view) {
		// The tag is "gtype;id" as set in getView on the name and rank views.
		String tag = (String) view.getTag();
		String[] tokens = tag.split(";", 0);
		openPlayerPage(tokens[0], tokens[1]);
	}

	public void onClickWatch(View view) {
		String tag = (String) view.getTag();
		
		// A logged-in user whose own game this is gets a message instead of watching it.
		if (session.isLoggedIn() && gamesFetcher.belongsTo(session.userId, tag))
			UiUtils.showMessage(this, R.string.go_back_to_your_game);
		else {
			// The watch button's tag is the game id set in getView.
			Intent intent = new Intent(this, GameActivity.class);
			intent.putExtra("id", tag);
			startActivity(intent);
		}
	}
	
	public void onClickFirstPage(View view) {
		pageView.setText("1");
		reloadPage();
	}
	
	public void onClickPrevPage(View view) {
		// Because the stored page is zero-based, writing it unchanged as text moves back one: text
		// 3 gives page 2, the text becomes 2, and page 1 is fetched.
		int page = getCurrentPage();
		if (page - 1 >= 0) {
			pageView.setText("" + page);
			reloadPage();
		}
	}

	public void onClickNextPage(View view) {
		if (gamesFetcher != null && gamesFetcher.gamesPage != null) {
		    // Unlike onGamesLoaded, n is not raised to 1 here, so with no games the check fails
		    // and nothing happens.
		    int n = (gamesFetcher.gamesPage.length + 24) / 25;
		    int page = getCurrentPage();
		    if (page < n - 1) {
		        page++;
		        pageView.setText("" + (page + 1));
		        reloadPage();
		    }
		}
	}

	public void onClickLastPage(View view) {
        if (gamesFetcher != null && gamesFetcher.gamesPage != null) {
            int n = (gamesFetcher.gamesPage.length + 24) / 25;
            if (getCurrentPage() < n - 1) {
                // Writing n as one-based text selects the zero-based last page n - 1; 60 games
                // give n 3 and text 3.
                pageView.setText("" + n);
                reloadPage();
            }
        }
	}

	/**
	 * Resets the existing fetcher, then loads the type and page currently shown.
	 */
	private void reloadPage() {
		progressDialog.show();
		gamesFetcher.reset();
		gamesFetcher.fetch(getSelectedGtype(), getCurrentPage());
	}
	
	private void selectGtype(String gtype) {
		// The index from gtypeIndex is used without a range check, so it must match a child added
		// in onCreate.
		gtypeGroup = this.findViewById(R.id.segmented_gtype);
		int i = GameText.gtypeIndex(gtype);
		RadioButton button = (RadioButton) gtypeGroup.getChildAt(i);
		button.setChecked(true);
	}

	private void openPlayerPage(String gtype, String id) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("gtype", gtype);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	private void dismissProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	private GamesFetcher gamesFetcher;
	private SessionManager session;
	private ProgressDialog progressDialog;
	RadioGroup gtypeGroup;
	private TextView numPlayingView;
	private TextView pageView;
    private Button firstButton;
    private Button prevButton;
    private Button nextButton;
    private Button lastButton;
	
	// The adapter for the game list.
	private GamesAdapter adapter;
	
	/**
	 * Rows read the fetcher's current page for its gtype, so getView builds a row only while a
	 * page is held.
	 */
	private class GamesAdapter extends ArrayAdapter<GamesFetcher.GameRow> {
		Context context;
		private int rowLayout;
		
		public GamesAdapter(Context context, int rowLayout) {
			super(context, rowLayout);
			
			this.context = context;
			this.rowLayout = rowLayout;
		}
		
		@Override
		public View getView(int position, View gameListRow, ViewGroup parent) {
			if (gamesFetcher != null && gamesFetcher.gamesPage != null) {
				GamesFetcher.GameRow row = getItem(position);
				RowHolder holder;
		
				// New rows get their child views looked up once and kept in a RowHolder on the
				// tag; recycled rows reuse it.
				if (gameListRow == null) {
					LayoutInflater inflator = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
					gameListRow = inflator.inflate(rowLayout, null);
		
					holder = new RowHolder();
					holder.gtypeLabel = gameListRow.findViewById(R.id.gtype_label);
					holder.avatar0 = gameListRow.findViewById(R.id.avatar0);
					holder.avatar1 = gameListRow.findViewById(R.id.avatar1);
					holder.senteName = gameListRow.findViewById(R.id.sente_name);
					holder.goteName = gameListRow.findViewById(R.id.gote_name);
					holder.senteDan = gameListRow.findViewById(R.id.sente_dan);
					holder.goteDan = gameListRow.findViewById(R.id.gote_dan);
					holder.watchButton = gameListRow.findViewById(R.id.button_watch);
					holder.positionLength = gameListRow.findViewById(R.id.position_length);
		
					gameListRow.setTag(holder);
				} else {
					holder = (RowHolder) gameListRow.getTag();
				}
		
				// The row's own non-empty gtype wins over the page's; only go19 rows show a label,
				// and INVISIBLE keeps the label's space so rows stay aligned.
				String lineGtype = gamesFetcher.gamesPage.gtype;
				if (row.gtype != null && row.gtype.length() > 0)
				    lineGtype = row.gtype;
                if ("go19".equals(lineGtype)) {
                    holder.gtypeLabel.setText(GameText.gtypeLabel(context, lineGtype));
                    holder.gtypeLabel.setVisibility(View.VISIBLE);
                }
                else {
                    holder.gtypeLabel.setText("");
                    holder.gtypeLabel.setVisibility(View.INVISIBLE);
                }
		
				// Name colors follow the rank index of each player's rating.
				holder.senteName.setTextColor(UiUtils.colorForRank(UiUtils.rankIndex(row.rating0)));
				holder.goteName.setTextColor(UiUtils.colorForRank(UiUtils.rankIndex(row.rating1)));
				
				// Ratings of 2400 and up are underlined. Clearing only the underline flag removes one
				// left on a recycled view and keeps the other flags.
				if (row.rating0 >= 2400)
				    holder.senteName.setPaintFlags(holder.senteName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				else
				    holder.senteName.setPaintFlags(holder.senteName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				
                if (row.rating1 >= 2400)
                    holder.goteName.setPaintFlags(holder.goteName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                else
                    holder.goteName.setPaintFlags(holder.goteName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

                // Make sente and gote names.
				{
					holder.senteName.setText(row.name0);
					holder.goteName.setText(row.name1);
				}

				// Show dan and rating.
				{
					holder.senteDan.setText(UiUtils.formatRank(context, (int) row.rating0, row.dan0));
					holder.goteDan.setText(UiUtils.formatRank(context, (int) row.rating1, row.dan1));
				}

				// Show the game length.
				{
					String s = row.makeLengthString(context);
					holder.positionLength.setText(s);
				}
				
				// Set tags for the user buttons.
				String tag = lineGtype + ";" + row.id0;
		
				// Both the rank and name views of a player carry "gtype;playerId", the form
				// onClickPlayer splits.
				holder.senteDan.setTag(tag);
				holder.senteDan.setFocusable(true);
				holder.senteDan.setClickable(true);
		
				holder.senteName.setTag(tag);
				holder.senteName.setFocusable(true);
				holder.senteName.setClickable(true);
		
				tag = lineGtype + ";" + row.id1;
		
				holder.goteDan.setTag(tag);
				holder.goteDan.setFocusable(true);
				holder.goteDan.setClickable(true);
		
				holder.goteName.setTag(tag);
				holder.goteName.setFocusable(true);
				holder.goteName.setClickable(true);
				
				// The watch button's tag is the game id that onClickWatch reads.
				holder.watchButton.setTag(row.id);

				// Avatars are always hidden.
				holder.avatar0.setVisibility(View.GONE);
				holder.avatar1.setVisibility(View.GONE);
				
				return gameListRow;
			}
		
			return null;
		}
	}
	
	/**
	 * Caches a row's child views so getView does not repeat findViewById on recycled rows.
	 */
	private static class RowHolder {
		TextView gtypeLabel;
		ImageView avatar0;
		ImageView avatar1;
		TextView senteName;
		TextView goteName;
		TextView senteDan;
		TextView goteDan;
		Button watchButton;
		TextView positionLength;
	}
}
