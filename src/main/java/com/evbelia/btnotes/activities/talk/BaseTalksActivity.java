package com.evbelia.btnotes.activities.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.activities.note.NoteActivity;
import com.evbelia.btnotes.activities.search.SearchResultActivity;
import com.evbelia.btnotes.common.XmlExporter;
import com.evbelia.btnotes.model.Folder;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.nwtutils.NwtUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The talks screen: a folders page and a tags page, new talks, and the options menu (search,
 * import of a .btnotes file, backup and restore of the whole database).
 */
public abstract class BaseTalksActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    /** A page that reloads what it shows. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    abstract boolean onOptionsItemSelectedSpecific(MenuItem item);

    public abstract void onTalkClicked(long id, long paragraf_id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talks);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        NwtUtils.upgradeLangeList(this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? TalkFolderListFragment.newInstance("name") : TagsFragment.newInstance("title");
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_folders : R.string.tab_tags);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public void onTalkClicked(long id) {
        Intent intent = new Intent(this, NoteActivity.class);
        intent.putExtra("TALK_ID", id);
        startActivity(intent);
    }

    /**
     * Asks title and speaker, then creates the talk with one empty paragraph in the folder
     * (-1 = top level) and opens it. An empty speaker is stored as unknown.
     */
    public void onNewTalkPressed(final long folderId) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(this);
        title.setHint(R.string.talk_title);
        final EditText speaker = new EditText(this);
        speaker.setHint(R.string.talk_speaker);
        layout.addView(title);
        layout.addView(speaker);
        new AlertDialog.Builder(this).setTitle(R.string.new_talk).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Talk talk = new Talk();
                        talk.title = title.getText().toString();
                        talk.speaker = speaker.getText().length() == 0 ? getString(R.string.unknown) : speaker.getText().toString();
                        if (folderId != -1) {
                            talk.folder = Folder.load(Folder.class, folderId);
                        }
                        talk.save();
                        Paragraf p = new Paragraf(0, 0, "", talk);
                        p.created = new Date();
                        p.save();
                        onTalkClicked(talk.getId());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_talks, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(BaseTalksActivity.this, SearchResultActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_import:
            case R.id.action_backup:
            case R.id.action_restore:
                chooseFile(item.getItemId());
                return true;
            default:
                return onOptionsItemSelectedSpecific(item) || super.onOptionsItemSelected(item);
        }
    }

    /**
     * Backup writes the database to a new file in the chosen folder; import and restore read the
     * chosen file. The pages refresh afterwards.
     */
    private void chooseFile(final int action) {
        FileChooserDialog dialog = new FileChooserDialog(this);
        dialog.setFolderMode(action == R.id.action_backup);
        dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
            @Override
            public void onFileSelected(Dialog source, File file) {
                source.hide();
                try {
                    if (action == R.id.action_backup) {
                        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                        FileWriter writer = new FileWriter(new File(file, "Backup_" + stamp + ".btnotes"));
                        XmlExporter.exportDB(writer, 0);
                        writer.close();
                        Toast.makeText(BaseTalksActivity.this, R.string.export_ok, Toast.LENGTH_LONG).show();
                    } else {
                        InputStream in = new FileInputStream(file);
                        if (action == R.id.action_import) {
                            XmlExporter.importFile(in);
                        } else {
                            XmlExporter.importDB(in);
                        }
                        in.close();
                        Toast.makeText(BaseTalksActivity.this, R.string.import_ok, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    int error = action == R.id.action_backup ? R.string.export_error : R.string.import_error;
                    Toast.makeText(BaseTalksActivity.this, getString(error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                refreshPages();
            }

            @Override
            public void onFileSelected(Dialog source, File folder, String name) {
                source.hide();
            }
        });
        dialog.show();
    }

    private void refreshPages() {
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof OnRefreshListener) {
                ((OnRefreshListener) page).onRefresh();
            }
        }
    }
}
