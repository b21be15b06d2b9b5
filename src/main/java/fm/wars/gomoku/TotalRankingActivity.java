/*
 * A paged list of the total ranking. onCreate builds the row adapter, registers with the shared
 * RankingLoader and requests page 0. Each request shows a spinner and sets a loading flag that
 * makes the first, prev and next handlers ignore clicks. onRankingLoaded replaces the rows with
 * the page's users, clears the flag and enables the paging buttons from the page number, start
 * offset and total. Tapping a row opens that player's profile, and onStop detaches from the loader
 * while onStart reattaches.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.goquest.R;

public class TotalRankingActivity extends BaseListActivity implements RankingLoader.RankingListener {
  private TextView titleView;
  private ProgressDialog progressDialog;
  private RankingLoader rankingLoader;
  private RankingAdapter adapter;
  /**
   * True from requestPage until a page with users arrives; while true, paging clicks do nothing.
   */
  private boolean loading;

  public void onRankingLoaded(RankingLoader loader) {
    // Nothing on screen changes when the loader has no page or no user list.
    if (rankingLoader.page == null || rankingLoader.page.users == null) {
      return;
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    loading = false;
    adapter.clear();
    for (int i = 0, len = rankingLoader.page.users.length; i < len; ++i) {
      adapter.add(rankingLoader.page.users[i]);
    }
    Button firstButton = findViewById(R.id.first_button);
    Button prevButton = findViewById(R.id.prev_button);
    Button nextButton = findViewById(R.id.next_button);
    int page = loader.page.page;
    int start = loader.page.start;
    int length = rankingLoader.page.users.length;
    int total = loader.page.total;
    // First and prev need a page above 0. Next needs users beyond this page. For example, start
    // 40, 20 users and total 75 give 60 < 75, so next is enabled.
    firstButton.setEnabled(page > 0);
    prevButton.setEnabled(page > 0);
    nextButton.setEnabled(start + length < total);
  }

  /**
   * Shows the spinner and sets loading before asking the loader for the "total" ranking page; the
   * list updates when onRankingLoaded runs.
   */
  private void requestPage(int page) {
    progressDialog.show();
    loading = true;
    rankingLoader.request("total", null, null, page);
  }

  private void openUserProfile(String id) {
    Intent userIntent = new Intent(this, UserActivity.class);
    userIntent.putExtra("gtype", "go9");
    userIntent.putExtra("id", id);
    startActivity(userIntent);
  }

  /**
   * Caches each row's three TextViews in a RankRowHolder stored as the view tag, so recycled rows
   * skip the lookups.
   */
  private class RankingAdapter extends ArrayAdapter<RankingLoader.RankingEntry> {
    private int layoutRes;
    public RankingAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
      layoutRes = textViewResourceId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      final int pageStart = rankingLoader.page.start;
      View rowView = convertView;
      RankingLoader.RankingEntry entry = getItem(position);
      // Ranks are absolute, not per page. With a page start of 40, the row at position 0 reads
      // "41.".
      int nthRank = pageStart + position + 1;
      RankRowHolder holder = null;
      if (rowView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(layoutRes, null);
        holder = new RankRowHolder();
        holder.rankView = rowView.findViewById(R.id.rank);
        holder.nameView = rowView.findViewById(R.id.player_name);
        holder.scoreView = rowView.findViewById(R.id.score);
        rowView.setTag(holder);
      } else {
        holder = (RankRowHolder) rowView.getTag();
      }
      holder.rankView.setText(nthRank + ".");
      holder.nameView.setText(entry.name);
      holder.scoreView.setText(entry.score + "");
      return rowView;
    }
  }

  private static class RankRowHolder {
    TextView rankView;
    TextView nameView;
    TextView scoreView;
  }

  public void onClickFirst(View view) {
    if (!loading) {
      requestPage(0);
    }
  }

  public void onClickNext(View view) {
    if (!loading) {
      // Builds on the page number of the last loaded page.
      int nextPage = rankingLoader.page.page + 1;
      requestPage(nextPage);
    }
  }

  public void onClickPlayer(View view) {
    // The user id is the row's displayed name in lower case. The profile always opens with gtype
    // "go9".
    TextView nameView = view.findViewById(R.id.player_name);
    String id = nameView.getText().toString().toLowerCase();
    openUserProfile(id);
  }

  public void onClickPrev(View view) {
    if (!loading) {
      // On page 0 there is no earlier page, so nothing is requested.
      int currentPage = rankingLoader.page.page;
      if (currentPage > 0) {
        int previousPage = currentPage - 1;
        requestPage(previousPage);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_total_ranking);
    progressDialog = new ProgressDialog(this, R.style.MyTheme);
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
    progressDialog.setIndeterminate(true);
    titleView = findViewById(R.id.titleBar);
    titleView.setText(R.string.title_activity_total_ranking);
    adapter = new RankingAdapter(this, R.layout.total_ranking_row);
    setListAdapter(adapter);
    ListView list = getListView();
    list.setItemsCanFocus(true);
    rankingLoader = RankingLoader.getInstance();
    rankingLoader.addListener(this);
    requestPage(0);
  }

  protected void onListItemClick(ListView l, View v, int position, long id) {}

  protected void onStart() {
    super.onStart();
    // onCreate has already registered on first launch. The null check re-registers only after
    // onStop has cleared the reference.
    if (rankingLoader == null) {
      rankingLoader = RankingLoader.getInstance();
      rankingLoader.addListener(this);
    }
  }

  protected void onStop() {
    // Unregisters and drops the reference so ranking callbacks no longer reach this screen, then
    // closes the spinner.
    rankingLoader.removeListener(this);
    rankingLoader = null;
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    super.onStop();
  }
}
