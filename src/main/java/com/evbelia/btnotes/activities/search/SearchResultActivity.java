/*
 * Runs a text search over paragrafs and shows the hits in pages of up to 50. handleIntent turns
 * the query into a LIKE statement and opens one cursor, which stays open across pages.
 * processResults turns rows from the cursor's current position into Paragraf objects and appends
 * them to the adapter. The scroll listener asks for the next page when the footer comes into view,
 * and the loadMore flag and the footer together mark whether rows remain. The cursor is closed
 * before a new search and in onDestroy.
 */
package com.evbelia.btnotes.activities.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.activities.note.NoteActivity;
import com.evbelia.btnotes.model.Paragraf;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchResultActivity extends AppCompatActivity  {
    private ParagrafArrayAdapter adapter;
    private TextView resultcount;
    private ListView listView;
    private View footerView;
    /**
     * True while the cursor still has unread rows; the scroll listener loads a page only when it
     * is set.
     */
    private boolean loadMore;
    /**
     * Kept open between pages, because each page is read from where the previous one stopped.
     */
    private Cursor c;
    /**
     * Column names of the cursor, used to find the index of the id column for each row.
     */
    List<String> columnsOrdered;
    private String idName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        setupToolbar();
        resultcount = (TextView) findViewById(R.id.result_count);
        listView = (ListView) findViewById(R.id.search_result_list);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = layoutInflater.inflate(R.layout.search_result_list_footer, null, false);
        // The footer stays while more pages may follow and is removed once the cursor is used up.
        listView.addFooterView(footerView);
        adapter = new ParagrafArrayAdapter(this, new ArrayList<Paragraf>());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so with 50 rows loaded the total is 51; if
                // items 40 to 50 are visible, 40 + 11 = 51 matches it and the next page loads.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if((lastInScreen == totalItemCount)&& loadMore){
                    loadMore();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Paragraf p = adapter.getItem(position);
                Intent intent = new Intent(SearchResultActivity.this, NoteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("TALK_ID", p.talk.getId());
                intent.putExtra("PARAGRAF_ID", p.getId());
                startActivity(intent);
            }
        });
        // Only a search intent starts a query; any other launch leaves the list empty.
        if(Intent.ACTION_SEARCH.equals(getIntent().getAction())){
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        if (c != null) {
            c.close();
        }
        super.onDestroy();
    }

    private void loadMore() {
        processResults(c);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Each space-separated word must appear somewhere in the lower-cased text: "grace
            // faith" becomes %grace% and %faith%, joined with AND. Two adjacent spaces give an
            // empty word, whose pattern %% matches every text.
            String query = intent.getStringExtra(SearchManager.QUERY).toLowerCase();
            String[] words = query.split(" ");
            words[0] = "%"+words[0]+"%";
            From from = new Select()
                    .from(Paragraf.class)
                    .where("lower(text) like ?", words[0]);
            for(int i=1;i<words.length;i++){
                words[i] = "%"+words[i]+"%";
                from.and("lower(text) like ?", words[i]);
            }
            // toSql keeps the ? placeholders, and the words array supplies one argument per
            // placeholder in the same order.
            String SQL_STATEMENT = from.toSql();
            // A new search replaces the last one's rows, cursor and paging footer.
            adapter.clear();
            // A footer removed at the end of an earlier search is put back so the new search can
            // page again.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
            if (c != null) {
                c.close();
            }
            c = Cache.openDatabase().rawQuery(SQL_STATEMENT, words);
            if(c!=null){
                // Puts the cursor on the first row, where processResults starts reading; the count
                // shown is the full number of matches, not the rows loaded so far.
                c.moveToFirst();
                resultcount.setText(getString(R.string.results) + " "+c.getCount());

                columnsOrdered = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                TableInfo tableInfo = Cache.getTableInfo(Paragraf.class);
                idName = tableInfo.getIdName();
                processResults(c);
            }
            else{
                resultcount.setText(getString(R.string.results) + " 0");
                updateListView(new ArrayList<Paragraf>());
            }
        }
    }

    /**
     * Because moveToNext runs before the i < 50 check, the loop leaves the cursor on the first
     * unread row. With 120 matches, the calls read rows 0–49, 50–99 and 100–119. Only after the
     * third call is the cursor past the last row, so loadMore turns false and the footer is
     * removed.
     */
    private void processResults(Cursor c) {
        if(c!=null){
            final ArrayList results = new ArrayList<Paragraf>();
            final Class<? extends Model> type = Paragraf.class;
            try {
                final Constructor<?> entityConstructor = type.getConstructor();
                // Load at most 50 rows starting at the cursor's current row
                Model entity = Cache.getEntity(Paragraf.class, c.getLong(columnsOrdered.indexOf(idName)));
                if (entity == null) {
                    entity = (Model) entityConstructor.newInstance();
                }
                entity.loadFromCursor(c);
                results.add(entity);
                int i = 1;
                while(c.moveToNext() && i < 50) {
                    entity = Cache.getEntity(Paragraf.class, c.getLong(columnsOrdered.indexOf(idName)));
                    if (entity == null) {
                        entity = (Model) entityConstructor.newInstance();
                    }
                    entity.loadFromCursor(c);
                    results.add(entity);
                    i++;
                }

                if(!c.isAfterLast()){
                    loadMore=true;
                }
                else {
                    loadMore=false;
                    listView.removeFooterView(footerView);
                }
                adapter.addAll(results);

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                listView.removeFooterView(footerView);
            } catch (Exception e) {
                // With zero matches the cursor has no current row, so reading the id throws and
                // lands here, which removes the footer and leaves the list empty.
                Log.e("Failed to process cursor.", e);
                listView.removeFooterView(footerView);
            }
        }
        else{
            adapter.clear();
            listView.removeFooterView(footerView);
        }
    }

    /**
     * Used when no cursor could be opened: it replaces the rows with the given list and drops the
     * footer when that list is empty.
     */
    private void updateListView(List<Paragraf> results) {
        adapter.clear();
        adapter.addAll(results);
        if(results.size()==0){
            listView.removeFooterView(footerView);
        }
    }
}
