/*
 * Shows one folder level of talks and folders in a grid and lets the user move through the folder
 * tree. The field currentFolder (null means the root) selects what refreshContent loads: folders
 * sorted by name come first, then talks sorted by title. It refills the same items list the
 * adapter was built with and rebuilds the breadcrumb from the folder's parent chain. Tapping a
 * folder, a breadcrumb entry or the home icon changes currentFolder and refreshes, with a password
 * prompt for protected folders. Tapping a talk goes to the host activity, and the FAB menu creates
 * a talk or a subfolder in the current folder.
 */
package com.evbelia.btnotes.activities.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Folder;
import com.evbelia.btnotes.model.Talk;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TalkFolderListFragment extends Fragment implements BaseTalksActivity.OnRefreshListener, TalkFolderAdapter.Listener {
    /**
     * Bundle key under which newInstance stores the ordering string and onCreate reads it back.
     */
    private static final String ARG_ORDERBY = "orderBy";
    private RecyclerView mRecyclerView;
    private TalkFolderAdapter mAdapter;
    private DisplayMetrics dm;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private String orderBy;

    private OnFragmentInteractionListener mListener;
    private List<Talk> talksList;
    private List<Folder> folderList;
    private ArrayList<Item> items;
    private LinearLayout breadcrumb;

    /**
     * Id of the folder being shown, or null for the root level; each navigation path sets it and
     * then calls refreshContent.
     */
    Long currentFolder = null;

    public TalkFolderListFragment() {
        // Required empty public constructor
    }


    public static TalkFolderListFragment newInstance(String orderBy) {
        TalkFolderListFragment fragment = new TalkFolderListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ORDERBY, orderBy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderBy = getArguments().getString(ARG_ORDERBY);
        }
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_talk_grid, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        breadcrumb = (LinearLayout) view.findViewById(R.id.breadcrumb);
        breadcrumb.setVisibility(View.VISIBLE);
        mRecyclerView.setHasFixedSize(true);
        dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Column count is the screen width in dp divided by 150 with integer division, e.g. 1080
        // px at density 3 is 360 dp, giving 2 columns.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(),  Math.round(dm.widthPixels/dm.density)/150);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The first load matches refreshContent's root branch, because currentFolder is still null
        // when the view is created.
        folderList = new Select().from(Folder.class).where("parent is null").orderBy("name").execute();
        talksList = new Select().from(Talk.class).where("folder is null").orderBy("title").execute();
        items = new ArrayList<>();
        for(Folder folder : folderList){
            items.add(new Item(folder.getId(), Item.ItemType.FOLDER,folder.name, null, null,false, null));
        }
        for(Talk talk : talksList){
            // The lock flag is true only for a talk whose folder has a non-empty password; at root
            // level talks have no folder, so it is false here.
            items.add(new Item(talk.getId(), Item.ItemType.TALK,talk.title, talk.date, talk.speaker, (talk.folder!=null) && (talk.folder.password!=null) && (talk.folder.password.length()!=0), talk.paragrafs()));

        }

        mAdapter = new TalkFolderAdapter(items);
        mAdapter.setListener(this);

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.SetOnItemClickListener(new TalkFolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final Item item) {
                // Talks are handed to the activity by id; any other item is treated as a folder to
                // enter.
                if(item.type.equals(Item.ItemType.TALK)){
                    mListener.onTalkClicked(item.id);
                } else{
                    final Folder intentFolder = Folder.load(Folder.class, item.id);
                    // The prompt appears only for a folder with a non-empty password; a folder
                    // that no longer loads, or has no password, is entered directly.
                    if((intentFolder!=null)&&(intentFolder.password!=null)&&(intentFolder.password.length()>0)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        final EditText curpassword= new EditText(getContext());
                        curpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        curpassword.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                        builder.setTitle(R.string.enter_current_password)
                                .setView(curpassword);
                        builder
                                .setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The typed text must match the stored password exactly;
                                        // only then does the view move into the folder, otherwise
                                        // an error dialog appears and the level stays the same.
                                        if(curpassword.getText().toString().equals(intentFolder.password)){
                                            currentFolder = item.id;
                                            refreshContent();
                                        } else {
                                            new AlertDialog.Builder(getContext())
                                                    .setTitle(R.string.wrong_password)
                                                    .setMessage(R.string.wrong_password_msg)
                                                    .create()
                                                    .show();
                                        }
                                        // Closes the prompt after both outcomes, so the error
                                        // dialog is left showing on its own.
                                        dialog.dismiss();

                                    }
                                })
                                .create()
                                .show();

                        } else {
                        currentFolder = item.id;
                        refreshContent();
                    }
                }
            }
        });

        // Draws at least the home icon; no folder crumbs appear until currentFolder is set.
        restoreBreadCrumb();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        view.findViewById(R.id.fab).setVisibility(View.GONE);
        view.findViewById(R.id.fabMenu).setVisibility(View.VISIBLE);
        FloatingActionButton fabNote = (FloatingActionButton) view.findViewById(R.id.fabNote);
        fabNote.setOnClickListener(new View.OnClickListener() {
            // The root level is passed to the activity as -1, since currentFolder is null there.
            @Override
            public void onClick(View view) {
                 ((BaseTalksActivity)getActivity()).onNewTalkPressed((currentFolder == null) ? -1 : currentFolder);
            }
        });
        FloatingActionButton fabFolder = (FloatingActionButton) view.findViewById(R.id.fabFolder);
        fabFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.enter_folder_name));
                final EditText folderName = new EditText(context);
                folderName.setTextColor(context.getResources().getColor(R.color.primary_text));
                builder.setView(folderName);
                builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a current folder the new folder has no parent, which makes it
                        // appear in the root-level query.
                        Folder parent = null;
                        if(currentFolder != null){
                            parent = Folder.load(Folder.class, currentFolder);
                        }
                        Folder folder = new Folder(folderName.getText().toString(), parent);
                        // Each folder gets a random UUID before saving, in addition to its
                        // database id.
                        folder.uuid = UUID.randomUUID().toString();
                        folder.save();
                        // Reloads so the new folder shows up at the current level.
                        refreshContent();
                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        return view;
    }

    /**
     * Reloads the current level from the database into the shared items list, rebuilds the
     * breadcrumb and updates the adapter.
     */
    private void refreshContent(){
        // Clearing first means the list holds only the newly queried rows, with no entries left
        // from the previous level.
        items.clear();
        restoreBreadCrumb();
        if(currentFolder == null){
            folderList = new Select().from(Folder.class).where("parent is null").orderBy("name").execute();
            talksList = new Select().from(Talk.class).where("folder is null").orderBy("title").execute();
        } else {
            folderList = new Select().from(Folder.class).where("parent = ?", currentFolder).orderBy("name").execute();
            talksList = new Select().from(Talk.class).where("folder = ?", currentFolder).orderBy("title").execute();
        }
        for(Folder folder : folderList){
            items.add(new Item(folder.getId(), Item.ItemType.FOLDER,folder.name,null, null, false, null));
        }
        for(Talk talk : talksList){
            items.add(new Item(talk.getId(), Item.ItemType.TALK,talk.title, talk.date, talk.speaker, (talk.folder!=null) && (talk.folder.password!=null) && (talk.folder.password.length()!=0), talk.paragrafs()));
        }
        mAdapter.notifyDataSetChanged();
        // Stops the swipe spinner, which matters when a pull-to-refresh started this reload; it is
        // also called on every other path.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void restoreBreadCrumb() {
        // The breadcrumb is null until onCreateView has run, so any earlier call draws nothing.
        if(breadcrumb != null) {
            breadcrumb.removeAllViews();
            ImageView root = new ImageView(getContext());
            root.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_home_black_48dp));
            // The home icon is 30 dp square, e.g. 90 px at density 3.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(30 * dm.density), Math.round(30 * dm.density));
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            root.setLayoutParams(layoutParams);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentFolder = null;
                    refreshContent();
                }
            });

            breadcrumb.addView(root);
            ArrayList<Folder> path = new ArrayList<Folder>();

            // Walks from the current folder up through its parents and then reverses the list, so
            // a chain A > B > C is shown root first, e.g. [C, B, A] becomes [A, B, C].
            if (currentFolder != null) {
                Folder f = Folder.load(Folder.class, currentFolder);
                path.add(f);
                while (f.parent != null) {
                    f = f.parent;
                    path.add(f);
                }
                Collections.reverse(path);
                for (Folder fl : path) {
                    addSeparator();
                    addFolderToBreadcumb(fl);
                }
            }
        }
    }

    private void addSeparator() {
        TextView sep = new TextView(getContext());
        sep.setText(">");
        sep.setTextSize(20);
        sep.setTypeface(null, Typeface.BOLD);
        sep.setTextColor(getResources().getColor(R.color.accent));
        // The margins are set after addView because the view has no LinearLayout.LayoutParams to
        // cast until the LinearLayout adds it.
        breadcrumb.addView(sep);
        ((LinearLayout.LayoutParams) sep.getLayoutParams()).leftMargin = 20;
        ((LinearLayout.LayoutParams) sep.getLayoutParams()).rightMargin = 20;
    }

    private void addFolderToBreadcumb(final Folder fl) {
        TextView f = new TextView(getContext());
        f.setText(fl.name);
        f.setTextSize(20);
        f.setTextColor(getResources().getColor(R.color.accent));
        f.setTypeface(null, Typeface.BOLD);
        f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping any crumb jumps straight to that folder, with no password prompt.
                currentFolder = fl.getId();
                refreshContent();
            }
        });
        breadcrumb.addView(f);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes the host activity's contract fail at attach time instead of at the
            // first talk tap.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so changes made in other screens appear when the user returns.
        refreshContent();
    }

    @Override
    public void onRefresh() {
        // talksList is first set in onCreateView, so this guard skips refreshes that arrive before
        // the adapter and views exist.
        if(talksList!=null) {
            refreshContent();
        }
    }

    @Override
    public void needRefresh() {
    // Reloads the current folder level when another component asks for it.
    refreshContent();

    }

}
