/*
 * Shared helpers that tap the app's menus, dialogs and pop-up lists the way a user would, and let
 * tests see what those taps start. started takes the next intent the activity queued and builds
 * that activity, so each launch has to be taken in the order it happened. click and longClick lay
 * the list out before they fetch a row view, and most steps idle the main looper so posted work
 * has run before the test asserts. newDb clears the database singleton and is run in each test
 * class's setUp.
 */
package com.pridalin.zdllq.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** User steps on the app's own menus, dialogs and pop-up lists. */
class Steps {

    /** Opens the main menu and taps the item with this label; returns the activity it starts. */
    static <T extends Activity> T menu(MainActivityZDLLQ ma, int labelRes, Class<T> cls) {
        // Opening the menu is posted work, so the looper is idled before the grid is read.
        ma.showOrDismissMenu();
        MainScreen.idle();
        AdapterView<?> grid = (AdapterView<?>) ma.findViewById(R.id.fragment_menu_gridview);
        String label = ma.getString(labelRes);
        for (int i = 0; i < grid.getCount(); i++) {
            // Grid items are compared with the label using String.equals, so the adapter must hold
            // the label strings. If none matches, nothing is clicked and started then fails.
            if (label.equals(grid.getItemAtPosition(i))) {
                grid.performItemClick(null, i, i);
                break;
            }
        }
        return started(ma, cls);
    }

    /** Starts the activity the given one asked for last. */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the
        // launch after it.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + cls.getName() + " got " + intent);
        }
        // setup takes the new activity through create, start and resume with the same intent the
        // app sent.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        MainScreen.idle();
        return a;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps row i of the latest dialog's list. */
    static void dialogItem(int i) {
        // A dialog's list is found by its "list" tag inside the dialog's content container.
        ListView list = (ListView) dialog().findViewById(R.id.Dialog_ContextContain).findViewWithTag("list");
        click(list, i);
    }

    /** Taps one of the dialog's buttons (R.id.Dialog_BtnOk / BtnMid / BtnCancel). */
    static void dialogButton(int id) {
        dialog().findViewById(id).performClick();
        MainScreen.idle();
    }

    /** Taps row i of the latest pop-up list (MySpinnerButton / MySpinnerImageButton). */
    static void popupItem(int i) {
        // The latest pop-up is taken from the application's shadow, so it must be the one the
        // previous tap opened.
        PopupWindow pw = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(find(pw.getContentView(), ListView.class), i);
    }

    static void click(AdapterView<?> list, int i) {
        // A list has no child views until it is measured and laid out. The fixed 480 by 4000 size
        // makes enough rows for getChildAt to find row i; with the first visible position at 0,
        // child index equals i.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        // The real row view and its id are passed, so listeners that read either one behave as
        // they would on a tap.
        list.performItemClick(row, i, list.getItemIdAtPosition(i));
        MainScreen.idle();
    }

    static boolean longClick(ListView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        // The long-press listener is called directly, so a list without one throws here. Its
        // return value is passed back to the caller.
        boolean r = list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i));
        MainScreen.idle();
        return r;
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V find(View v, Class<V> cls) {
        // Depth-first search: the view itself first, then its children in order. Returns the first
        // match, or null if none is found.
        if (cls.isInstance(v)) return (V) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V f = find(g.getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The DbAdapter singleton outlives a test (with its first Context and open database): drop it. */
    static void newDb() {
        try {
            // Reflection depends on this exact static field name in DbAdapter; if the field is
            // renamed, the lookup fails with a RuntimeException.
            java.lang.reflect.Field f = com.pridalin.zdllq.DbAdapter.class.getDeclaredField("bookmarkHistoryDbAdapter");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
