/*
 * Helpers that act on MainActivityZDLLQ as a user or a page's script would, and read back what is
 * shown. The shadow WebView records the html it is handed, so shown and shownUrl read the last
 * loadDataWithBaseURL. open and waitTitle build on these to wait until a page is really displayed.
 * The dialog helpers act on the latest dialog, menu and spinner choose items by label or index,
 * and bridge with fromPage lets tests call the page's JavaScript interface off the main thread.
 */
package com.pridalin.zdllq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pridalin.zdllq.window.InJavaScriptLocalObj;

import org.robolectric.shadows.ShadowDialog;

/** What the browser tests do on the main screen as a user would: dialogs, menus, the page shown. */
public class Ui {

    /** The text of the html that the WebView was last given. */
    public static String shown(MainActivityZDLLQ ma) {
        // Throws NullPointerException before anything is loaded; waitFor treats that as not yet.
        return shadowOf(ma.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    /** The address the WebView was last given the page for, or null. */
    public static String shownUrl(MainActivityZDLLQ ma) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL d = shadowOf(ma.getWebView()).getLastLoadDataWithBaseURL();
        // historyUrl is the address passed along with the html.
        return d == null ? null : d.historyUrl;
    }

    /** Opens url in the showing window and waits until the page shows with the given title. */
    public static void open(final MainActivityZDLLQ ma, String url, final String title) {
        // clickEnterSite starts loading url as if the user had entered it.
        ma.getShowingWindow().clickEnterSite(url);
        waitTitle(ma, title);
    }

    public static void waitTitle(final MainActivityZDLLQ ma, final String title) {
        // Both the title and the URL must match what the WebView was last given. A window whose
        // state changed before its html reached the WebView does not count.
        if (!MainScreen.waitFor(() -> title.equals(ma.getShowingWindow().getTitle())
                && ma.getShowingWindow().getUrl().equals(shownUrl(ma)))) {
            // The message shows the title the window actually held.
            throw new AssertionError("page '" + title + "' not shown; title " + ma.getShowingWindow().getTitle());
        }
    }

    public static Dialog dialog() {
        // Always the most recently shown dialog; an older one still open is not reached.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (R.id.Dialog_BtnOk/BtnCancel/BtnMid) of the latest dialog. */
    public static void press(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        // Idling after the click lets the dialog's action take effect.
        MainScreen.idle();
    }

    public static String dialogText() {
        StringBuilder sb = new StringBuilder();
        collect(dialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each TextView's text is followed by '|', so a title "T" then a button "OK" give "T|OK|".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** Opens the menu from the bottom bar and clicks the item with the given label. */
    public static void menu(MainActivityZDLLQ ma, int labelRes) {
        ma.getBottomBarFragment().getView().findViewById(R.id.bottombar_menu).performClick();
        MainScreen.idle();
        // Adapter items are compared with the label by equals, so they must be the label strings
        // themselves.
        GridView grid = ma.getSupportFragmentManager().findFragmentByTag("menu").getView()
                .findViewById(R.id.fragment_menu_gridview);
        String label = ma.getString(labelRes);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (label.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(grid, i, i);
                MainScreen.idle();
                return;
            }
        }
        // Reached only when no item matches the label.
        throw new AssertionError("no menu item " + label);
    }

    /** Picks item which of a MySpinnerImageButton/MySpinnerButton's list, as its drop-down does. */
    public static void spinner(View button, int which) {
        try {
            // The button keeps its listener in a field named listener, read by reflection and
            // called with which as the click. A missing field ends in a RuntimeException.
            java.lang.reflect.Field f = button.getClass().getDeclaredField("listener");
            f.setAccessible(true);
            ((DialogInterface.OnClickListener) f.get(button)).onClick(null, which);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        MainScreen.idle();
    }

    /** The page's JS bridge, as the page's scripts call it. */
    public static InJavaScriptLocalObj bridge(MainActivityZDLLQ ma) {
        // The object the WebView registered as its JavaScript interface under "local_obj".
        return (InJavaScriptLocalObj) shadowOf(ma.getWebView()).getJavascriptInterface("local_obj");
    }

    /** Runs r as the page's scripts call local_obj: on the JavaBridge thread, then runs the main looper. */
    public static void fromPage(Runnable r) throws InterruptedException {
        // A plain thread stands for the JavaBridge thread; join waits for it, then idle runs what
        // it posted. An exception inside r reaches the thread's uncaught handler and does not fail
        // the test by itself.
        Thread t = new Thread(r);
        t.start();
        t.join();
        MainScreen.idle();
    }

    /** The clipboard's text. */
    public static String clip() {
        android.content.ClipboardManager cm = (android.content.ClipboardManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The first clip item's text; throws if the clipboard holds no clip.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
