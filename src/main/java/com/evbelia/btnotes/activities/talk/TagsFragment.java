/*
 * Shows a row of tag toggles above a grid of talk cards, and lists only the talks linked to every
 * toggled tag. Each toggle, swipe, resume or activity refresh runs refreshContent, which rebuilds
 * the result as an intersection of per-tag talk lists and copies it into talkList. talkList is the
 * same list instance the TalkAdapter was built with, so it is changed in place and the adapter is
 * then notified. Card taps go to the host activity, which onAttach requires to implement
 * OnFragmentInteractionListener.
 */
package com.evbelia.btnotes.activities.talk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.views.FlowLayout;
import com.evbelia.btnotes.common.views.TagView;
import com.evbelia.btnotes.model.Tag;
import com.evbelia.btnotes.model.TagParagraf;
import com.evbelia.btnotes.model.Talk;

import java.util.ArrayList;
import java.util.List;

public class TagsFragment extends Fragment implements BaseTalksActivity.OnRefreshListener, TagView.OnActiveChangeListener {

    private OnFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private TalkAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The adapter holds this exact list, so it must be cleared and refilled rather than
     * reassigned, or the grid keeps showing the old list.
     */
    private List<Talk> talkList;
    private FlowLayout mFlowlayout;
    private TextView mNoTag;

    /**
     * Tags currently toggled on, kept in toggle order; an empty list means no talks are shown.
     */
    private List<Tag> activeTags = new ArrayList<>();

    @SuppressWarnings("unused")
    public static TagsFragment newInstance(String orderBy) {
        TagsFragment fragment = new TagsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list and adapter are created once per fragment instance, and onCreateView attaches this
     * same adapter to each new RecyclerView.
     */
    public TagsFragment() {
        talkList = new ArrayList<>();
        mAdapter = new TalkAdapter(talkList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talk_tags, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in dp, e.g. 1080 px at density 3.0 gives 360 dp.
        int dpWidth = Math.round(dm.widthPixels / dm.density);

        // One column per 150 dp of width, so 360 dp gives 360 / 150 = 2 columns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), dpWidth / 150);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.SetOnItemClickListener(new TalkAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes talkList directly, which matches the adapter rows because
                // both use the same list.
                mListener.onTalkClicked(talkList.get(position).getId());
            }

        });
        mFlowlayout = (FlowLayout) view.findViewById(R.id.flow_layout);
        mNoTag = (TextView) view.findViewById(R.id.not_tags);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        // Every stored tag becomes a toggle view, and this fragment receives its active/inactive
        // changes through onActiveChang.
        List<Tag> tags = new Select().from(Tag.class).execute();
        for (Tag tag : tags) {
            TagView tv = new TagView(view.getContext(), tag);
            tv.setOnActiveChangeListener(this);
            mFlowlayout.addView(tv);
        }
        // Runs once after the toggles are added, swapping the "no tags" text for the flow layout
        // when at least one tag exists.
        redrawFlow();

        return view;
    }

    private void redrawFlow() {
        if (mFlowlayout.getChildCount() > 0) {
            mFlowlayout.setVisibility(View.VISIBLE);
            mNoTag.setVisibility(View.GONE);
        }
    }

    private void refreshContent() {
        List<Talk> talks = new ArrayList<>();
        // With no active tags, talks stays empty and the grid is cleared.
        if (activeTags != null && activeTags.size() > 0) {
            boolean first = true;
            for (Tag t : activeTags) {
                // Each TagParagraf row links this tag to a paragraph of some talk, so a talk can
                // appear once per tagged paragraph.
                List<TagParagraf> res = new Select().from(TagParagraf.class).where("tag = ?", t.getId()).execute();
                List<Talk> newList = new ArrayList<>();
                for (TagParagraf tp : res) {
                    // Drops repeats so each talk appears at most once per tag.
                    if (!newList.contains(tp.talk)) {
                        newList.add(tp.talk);
                    }
                }
                // The first tag seeds the result and each later tag keeps only the talks it shares
                // with it. For example, tag A gives {T1, T2, T3}, tag B gives {T2, T3, T4}, and
                // the result is {T2, T3}.
                if (first) {
                    talks.addAll(newList);
                } else
                    talks.retainAll(newList);
                first = false;
            }
        }
        talkList.clear();
        talkList.addAll(talks);
        mAdapter.notifyDataSetChanged();
        // mSwipeRefreshLayout is assigned only in onCreateView, so a refresh that arrives before
        // the view exists skips stopping the spinner.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a readable message when the host activity does not implement the
            // callback.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped after detach so that the fragment no longer refers to the old
        // activity.
        mListener = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshContent();
    }

    @Override
    public void onRefresh() {
        refreshContent();
    }

    @Override
    public void onActiveChang(TagView v, boolean active) {
        // Toggling adds or removes the view's tag, and then the list is rebuilt at once with the
        // new filter.
        if (!active)
            activeTags.remove(v.getTagObject());
        else
            activeTags.add(v.getTagObject());
        refreshContent();
    }

}
