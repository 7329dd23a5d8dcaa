/*
 * Shows the browser's main menu as a grid of labelled icons and acts on whichever entry is tapped,
 * by comparing the entry's text with string resources. MenuAdapter supplies the labels from a
 * string array and the icons from a parallel array, and rewrites slot 5 to match whether the
 * showing window is recording a script. Each tap is handed to the hosting MainActivityZDLLQ, which
 * must be the host because getMyActivity casts to it, and the menu is then dismissed. The
 * auto-reload entry opens a settings dialog, saves its values in the default shared preferences
 * and queues a ReloadScript on the showing window's script manager, first clearing any existing
 * scripts if the user agrees.
 */
package com.pridalin.zdllq.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.bookmarkhistory.BookmarkHistoryActivity;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.script.BaseParam;
import com.pridalin.zdllq.script.ReloadScript;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.views.MySpinnerButton;

public class MenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Null until onCreateView runs; refreshItems checks for this so it can be called before the
     * view exists.
     */
    MenuAdapter menuAdapter;

    /**
     * Asks the grid to redraw and rewrites the record entry from the window's current recording
     * state; does nothing before the adapter is created.
     */
    public void refreshItems() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
            menuAdapter.fixItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        view.findViewById(R.id.fragment_dismiss_but).setOnClickListener(this);

        GridView gridView = (GridView) view.findViewById(R.id.fragment_menu_gridview);
        // The adapter constructor calls fixItem, which reads MainActivityZDLLQ.getInstance(), so
        // the activity instance and a showing window must already exist when this view is created.
        menuAdapter = new MenuAdapter(inflater.getContext());
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the fragment is hidden, so a menu that is not on screen neither
        // acts nor dismisses itself.
        if (isHidden())
            return;
        getMyActivity().dismissMenu();
    }

    private MainActivityZDLLQ getMyActivity() {
        return (MainActivityZDLLQ) getActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (isHidden())
            return;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Entries are matched by their displayed text, so each label in the Menu_Page1 array must
        // equal its string resource exactly; an entry matching no branch only dismisses the menu.
        String item = ((MenuAdapter) adapterView.getAdapter()).getItem(position);
        if (item.equals(getActivity().getString(R.string.Menu_AddBookmark))) {
            getMyActivity().showAddBookmarkDialog();
        } else if (item.equals(getActivity().getString(R.string.Menu_BookmarkHistory))) {
            getActivity().startActivityForResult(new Intent(getActivity(), BookmarkHistoryActivity.class), MainActivityZDLLQ.Requst_LoadBookmarkHistory);
        } else if (item.equals(getActivity().getString(R.string.Menu_Reload))) {
            getMyActivity().getShowingWindow().clickReload();
        } else if (item.equals(getActivity().getString(R.string.Menu_AutoReload))) {
            View contentView = View.inflate(getActivity(), R.layout.script_autorefresh, null);
            final EditText reloadTimeEt = (EditText) contentView.findViewWithTag(MyApp.getContext()
                    .getString(R.string.Script_ReloadTime));
            // Prefills the dialog from saved preferences, falling back to 0 for the reload time, 1
            // for the delay and position 1 for the unit spinner.
            reloadTimeEt.setText("" + sp.getInt("autoreload_time", 0));
            final EditText timeDelayEt = (EditText) contentView.findViewWithTag(MyApp.getContext()
                    .getString(R.string.time_delay));
            timeDelayEt.setText("" + sp.getInt("autoreload_delay", 1));
            final MySpinnerButton timeUnitBtn = (MySpinnerButton) contentView.findViewWithTag(MyApp.getContext().getString(
                    R.string.time_unit));
            timeUnitBtn.setSelection(sp.getInt("autoreload_unit", 1));

            new BasicDialogBuilder(getActivity()).setTitle(R.string.Menu_AutoReload).setView(contentView)
                    .setNegativeButton(R.string.Commons_Cancel, null)
                    .setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Empty or non-numeric input leaves the reload time at 0 instead of
                            // failing the dialog.
                            int reloadTime = 0;
                            try {
                                reloadTime = Integer.valueOf(reloadTimeEt.getText().toString());
                            } catch (Exception e) {
                            }
                            int timeDelay = 1;
                            int timeUnit = 1;
                            // Delay and unit share one try block, so if the delay text does not
                            // parse, the unit line is skipped: timeUnit stays 1 and the delay is
                            // reset to 1, whatever spinner position was chosen.
                            try {
                                timeDelay = Integer.valueOf(timeDelayEt.getText().toString());
                                timeUnit = timeUnitBtn.getSelectedItemPosition();
                            } catch (Exception e) {
                                timeDelay = 1;
                            }
                            try {
                                // Values are saved before the script is queued, so the dialog
                                // prefills with them next time even if queuing fails or the user
                                // later cancels the clear prompt.
                                sp.edit().putInt("autoreload_time", reloadTime).putInt("autoreload_delay", timeDelay)
                                        .putInt("autoreload_unit", timeUnit).commit();
                                final BaseParam baseParam = new BaseParam(timeDelay, timeUnit, reloadTime);
                                // Deferred so it can run either at once or only after the user
                                // agrees to clear the existing scripts; it sets the shared
                                // parameters, appends one ReloadScript, shows the script list and
                                // then asks whether to start running now.
                                final Runnable runnable = new Runnable() {
                                    public void run() {
                                        ZDScriptManager scriptList = MainActivityZDLLQ.getInstance().getShowingWindow()
                                                .getScriptManager();
                                        scriptList.setBaseParam(baseParam);
                                        scriptList.add(new ReloadScript());
                                        MainActivityZDLLQ.getInstance().showScriptListFragment();
                                        new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
                                                .setTitle(R.string.Commons_Prompt)
                                                .setMessage(MainActivityZDLLQ.getInstance().getString(R.string.run_now) + "?")
                                                .setNegativeButton(null)
                                                .setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager()
                                                                .startRunScript();
                                                    }
                                                }).create().show();
                                    }
                                };

                                // If the showing window already holds scripts, the user must
                                // confirm clearing them; choosing cancel keeps them and queues
                                // nothing.
                                if (MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager().size() > 0) {
                                    new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
                                            .setTitle(R.string.Commons_Prompt)
                                            .setMessage(R.string.Script_ReloadSetAlert)
                                            .setNegativeButton(R.string.Commons_Cancel, null)
                                            .setPositiveButton(R.string.Commons_Clear, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager().clearInUi();
                                                    runnable.run();
                                                }
                                            }).create().show();
                                } else {
                                    runnable.run();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivityZDLLQ.getInstance(), R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).create().show();
        } else if (item.equals(getActivity().getString(R.string.Menu_Account))) {
            AccountHelp.openAccountActivity(getActivity());
        } else if (item.equals(getActivity().getString(R.string.Menu_Setting))) {
            getActivity().startActivity(new Intent(getActivity(), SettingActivity.class));
        } else if (item.equals(getActivity().getString(R.string.Menu_RecordScript))
                || item.equals(getActivity().getString(R.string.Script_Recording))) {
            MainActivityZDLLQ.getInstance().getShowingWindow()
                    .setRecording(!MainActivityZDLLQ.getInstance().getShowingWindow().isRecording());
            // The label and icon are rewritten straight after flipping the state, so the grid
            // shows the new state the next time the menu is displayed.
            menuAdapter.fixItem();
            menuAdapter.notifyDataSetChanged();
        } else if (item.equals(getActivity().getString(R.string.Menu_Exit))) {
            getMyActivity().askExitApp();
        }
        // Runs after every branch, including those that opened a dialog or an activity, so the
        // menu closes whichever entry was chosen.
        getMyActivity().dismissMenu();

    }

    /**
     * Serves the grid from two arrays indexed by position; the icon array has eight entries, so
     * Menu_Page1 must hold no more than eight strings for getView to find an icon for each.
     */
    class MenuAdapter extends BaseAdapter {
        Context context;
        /**
         * Order must follow Menu_Page1: index 5 is the record toggle, whose icon fixItem swaps.
         */
        int[] menus_imgsRes = new int[] { R.drawable.menu_addbookmark, R.drawable.menu_bookmarkhistory,
                R.drawable.menu_reload, R.drawable.menu_autoreload, R.drawable.menu_account, R.drawable.menu_record,
                R.drawable.menu_setting, R.drawable.menu_exit };
        String[] menus;

        public MenuAdapter(Context context) {
            this.context = context;
            menus = context.getResources().getStringArray(R.array.Menu_Page1);
            fixItem();
        }

        /**
         * Overwrites index 5 of both arrays in place: while recording it holds the
         * Script_Recording text with the recording icon, otherwise the Menu_RecordScript text with
         * the plain record icon.
         */
        private void fixItem() {
            if (MainActivityZDLLQ.getInstance().getShowingWindow().isRecording()) {
                menus[5] = MainActivityZDLLQ.getInstance().getString(R.string.Script_Recording);
                menus_imgsRes[5] = R.drawable.menu_recording;
            } else {
                menus[5] = MainActivityZDLLQ.getInstance().getString(R.string.Menu_RecordScript);
                menus_imgsRes[5] = R.drawable.menu_record;
            }
        }

        @Override
        public int getCount() {
            return menus.length;
        }

        @Override
        public String getItem(int position) {
            return menus[position];
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; onItemClick works from the position and the label, never the id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates only when no recycled view is given; text and icon are set on every call so
            // a reused view never keeps another entry's content.
            if (view == null) {
                view = View.inflate(context, R.layout.fragment_menu_item, null);
            }
            ((TextView) view.findViewById(R.id.menu_item_text)).setText(menus[position]);
            ((ImageView) view.findViewById(R.id.menu_item_img)).setImageResource(menus_imgsRes[position]);
            return view;
        }
    }
}
