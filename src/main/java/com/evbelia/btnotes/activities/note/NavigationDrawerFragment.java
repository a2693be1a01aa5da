/*
 * Builds the note screen's side drawer. onCreateView fills a list of NavDrawerItem entries keyed
 * by string resource ids, and a click either opens a popup (language, theme or font) or passes the
 * id to the host activity through NavigationDrawerCallbacks and closes the drawer. The host must
 * implement that interface, which onAttach checks, and must call setUp after the view is created,
 * because setUp supplies the DrawerLayout and container view that every open and close call uses.
 * updateTitle lets the host swap titles and icons of the toggle entries when its state changes.
 */
package com.evbelia.btnotes.activities.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.FontDefinition;
import com.evbelia.btnotes.common.views.IconizedMenu;
import com.evbelia.btnotes.common.views.NavDrawerItem;
import com.evbelia.nwtutils.NwtUtils;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Taken from the inflater in onCreateView, so setUp and the popups only work after the view
     * has been created.
     */
    private Context context;
    /**
     * Set in onAttach; the font dialog writes the chosen font path here under "FONT_PATH".
     */
    private SharedPreferences settings;
    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Each entry's id is the string resource of its initial title, which stays fixed while the
     * title text changes; clicks and updateTitle find entries by this id.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;

    private NavDrawerListAdapter adapter;
    private DrawerLayout mDrawerLayout;

    private View mFragmentContainerView;
    /**
     * Kept in a field so each font row's click listener can dismiss the dialog that contains it.
     */
    private AlertDialog dialog;

    public NavigationDrawerFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The drawer adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        context = inflater.getContext();
        ListView mDrawerList = (ListView) root.findViewById(R.id.list_slidermenu);
        navDrawerItems = new ArrayList<>();

        navDrawerItems.add(new NavDrawerItem(R.string.exit_to_list, context.getString(R.string.exit_to_list), R.drawable.ic_arrow_back_white_48dp));
        // The language entry is left out for flavors starting with "TALKSNNOTES"; NoteActivity's
        // "PRO" flavor keeps it. The print entry below is also optional, so list positions shift
        // and must not be used to identify actions.
        if (!NoteActivity.flavor.startsWith("TALKSNNOTES"))
            navDrawerItems.add(new NavDrawerItem(R.string.settings_lang_title, context.getString(R.string.settings_lang_title), R.drawable.ic_translate_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.chrono_on, context.getString(R.string.chrono_on), R.drawable.ic_timer_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.settings_text_size, context.getString(R.string.settings_text_size), R.drawable.ic_format_size_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.settings_font, context.getString(R.string.settings_font), R.drawable.ic_format_italic_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.action_presentation_on, context.getString(R.string.action_presentation_on), R.drawable.ic_visibility_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.action_fullscreen_on, context.getString(R.string.action_fullscreen_on), R.drawable.ic_fullscreen_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.action_open_as_map, context.getString(R.string.action_open_as_map), R.drawable.ic_map_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.action_theme, context.getString(R.string.action_theme), R.drawable.ic_filter_b_and_w_white_48dp));
        // Print is only offered on API 19 (KitKat) and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            navDrawerItems.add(new NavDrawerItem(R.string.action_print, context.getString(R.string.action_print), R.drawable.ic_print_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.action_import, context.getString(R.string.action_import), R.drawable.ic_assignment_returned_white_48dp));
        navDrawerItems.add(new NavDrawerItem(R.string.action_share, context.getString(R.string.action_share), R.drawable.ic_share_white_48dp));


        adapter = new NavDrawerListAdapter(context, navDrawerItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Dispatch compares ids rather than positions because the optional entries change
                // positions. The three popup entries keep the drawer open until a popup choice is
                // made.
                if (navDrawerItems.get(position).getId() == R.string.settings_lang_title) {
                    showLanguagePopup(view);
                } else if (navDrawerItems.get(position).getId() == R.string.action_theme) {
                    showThemePopup(view);
                } else if (navDrawerItems.get(position).getId() == R.string.settings_font) {
                    showFontPopup(view);
                } else {
                    // Any other entry, such as share or import, is passed to the host unchanged
                    // and the drawer is closed.
                    mCallbacks.onNavigationDrawerItemSelected(navDrawerItems.get(position).getId());
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
            }
        });
        return root;
    }

    public void showLanguagePopup(View v) {
        IconizedMenu popup = new IconizedMenu(v.getContext(), v);

        popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                mCallbacks.onNavigationDrawerItemSelected(item.getItemId());
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                return true;
            }
        });

        // Each available language gets the id returned by NwtUtils.getLangIdFromString, and the
        // host receives that id through the same callback as the drawer items.
        for(String lang: NwtUtils.filterAvailableLanguages(context)){
            popup.getMenu().add(0, NwtUtils.getLangIdFromString(context, lang), 0, lang);
        }
        // The fixed ids 998 and 999 let the host tell these two actions apart from the language
        // ids.
        popup.getMenu().add(0, 998, 0, R.string.disable_recognition);
        popup.getMenu().add(0, 999, 0, R.string.add_lang);
        popup.show();
    }
    public void showFontPopup(View v) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the layout is only used as the dialog's content view.
        LinearLayout dialogContent = (LinearLayout) inflater.inflate(R.layout.font_dialog, null,false);
        for (final FontDefinition font : FontDefinition.FontDictionary) {
            TextView tv = new TextView(v.getContext());
            tv.setPadding(10, 10, 10, 10);
            tv.setTextSize(20);
            tv.setGravity(Gravity.CENTER);
            // A font with a null path keeps the default typeface, and that null path is also what
            // gets stored when the font is chosen.
            if(font.getPath() != null)
                tv.setTypeface(Typeface.createFromAsset(context.getAssets(), font.getPath()));
            tv.setText(font.getName());
            dialogContent.addView(tv);
            ((LinearLayout.LayoutParams)tv.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the selection asynchronously, then closes the dialog and the drawer
                    // and asks the host to redraw with the new font.
                    settings.edit().putString("FONT_PATH", font.getPath()).apply();
                    dialog.dismiss();
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                    mCallbacks.refreshAdapter();
                }
            });

        }
        // Listeners read the dialog field when clicked, so it is fine that they are attached
        // before the dialog is built.
        dialog = new AlertDialog.Builder(context)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setTitle(R.string.select_font)
                .setView(dialogContent)
                .create();
        dialog.show();

    }


    /**
     * Requires onCreateView to have run, since it uses navDrawerItems, context and adapter. For
     * example, passing chronoEnable true changes the chrono entry's title to the "off" string
     * while its id stays R.string.chrono_on, so later calls still find it.
     */
    public void updateTitle(boolean chronoEnable, boolean presentationMode, boolean fullscreenMode) {
        for (int i = 0; i < navDrawerItems.size(); i++) {
            if (navDrawerItems.get(i).getId() == R.string.chrono_on)
                navDrawerItems.get(i).setTitle(chronoEnable ? context.getString(R.string.chrono_off) : context.getString(R.string.chrono_on));
            if (navDrawerItems.get(i).getId() == R.string.action_presentation_on) {
                navDrawerItems.get(i).setTitle(presentationMode ? context.getString(R.string.action_presentation_off) : context.getString(R.string.action_presentation_on));
                navDrawerItems.get(i).setIcon(presentationMode ? R.drawable.ic_visibility_off_white_48dp : R.drawable.ic_visibility_white_48dp);
            }
            if (navDrawerItems.get(i).getId() == R.string.action_fullscreen_on) {
                navDrawerItems.get(i).setTitle(fullscreenMode ? context.getString(R.string.action_fullscreen_off) : context.getString(R.string.action_fullscreen_on));
                navDrawerItems.get(i).setIcon(fullscreenMode ? R.drawable.ic_fullscreen_exit_white_48dp : R.drawable.ic_fullscreen_white_48dp);
            }
        }
        // Makes the list redraw with the changed titles and icons.
        adapter.notifyDataSetChanged();
    }

    public void showThemePopup(View v) {
        IconizedMenu popup = new IconizedMenu(v.getContext(), v);

        popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                mCallbacks.onNavigationDrawerItemSelected(item.getItemId());
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                return true;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        // Theme choices come from the menu_themes resource, and their menu ids go straight to the
        // host.
        inflater.inflate(R.menu.menu_themes, popup.getMenu());
        popup.show();
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // This local variable hides the field, but both read the same "BTNOTES" preferences file.
        SharedPreferences settings = context.getSharedPreferences("BTNOTES", Context.MODE_PRIVATE);
        // Counts setUp calls across launches and opens the drawer automatically only for the first
        // three. For example, a stored 0 is saved as 1 and 1 < 4 opens the drawer; a stored 3 is
        // saved as 4 and 4 < 4 does not.
        int shownDrawerCount = settings.getInt("SHOWN_DRAWER_COUNT", 0);
        settings.edit().putInt("SHOWN_DRAWER_COUNT", shownDrawerCount + 1).apply();
        if (shownDrawerCount + 1 < 4) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int id);

        /**
         * Called after a new font has been saved so the host can redraw its content.
         */
        void refreshAdapter();
    }

    public void toggleDrawer() {
        // Only valid after setUp, which sets both the layout and the container view.
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
            settings = activity.getSharedPreferences("BTNOTES", Context.MODE_PRIVATE);
        } catch (ClassCastException e) {
            // Replaces the cast failure with a message naming the required interface.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
