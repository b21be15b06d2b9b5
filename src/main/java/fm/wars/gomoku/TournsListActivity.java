/*
 * Lists the tournaments that the "tourns" call returns for the gtype extra and opens TournActivity
 * for the tapped one.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fm.wars.goquest.R;

/**
 * The ongoing tournaments of a board size (extra gtype); a row opens TournActivity.
 */
public class TournsListActivity extends BaseListActivity {
    /**
     * Kept parallel to the adapter, so entry i is the id of row i; a first item
     * {id:"a",name:"Cup"} gives row 0 "Cup" and ids[0] "a".
     */
    private final List<String> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourns_list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        ServerClient.call("tourns", json -> {
            // A reply that arrives after the screen started closing is ignored.
            if (isFinishing())
                return;
            if (json == null) {
                UiUtils.showFetchError(this);
                return;
            }
            // A reply without a tourns array, a refusal included, leaves the list empty.
            JSONArray a = json.optJSONArray("tourns");
            for (int i = 0; a != null && i < a.length(); ++i) {
                JSONObject t = a.optJSONObject(i);
                ids.add(t.optString("id"));
                adapter.add(t.optString("name"));
            }
        }, "gtype", getIntent().getStringExtra("gtype"));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, TournActivity.class);
        intent.putExtra("id", ids.get(position));
        startActivity(intent);
    }
}
