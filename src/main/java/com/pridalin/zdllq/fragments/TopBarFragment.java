/*
 * Builds the browser's top bar: an address button showing the page title, a reload button, a
 * bookmark star, an overflow menu and an optional window-name line, all read from the showing
 * window of MainActivityZDLLQ. Besides its own view it can build one extra copy through
 * getCopyedTopView for use alongside a WebView, and the setters for title, window name and
 * favourite state update both the fragment's view and that copy when it exists. Progress goes to
 * the bar in the fragment's view and, during full screen, also to a progress bar borrowed from the
 * activity. Many updates swallow exceptions, so calls made while the view is missing are ignored.
 */
package com.pridalin.zdllq.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.bookmarkhistory.BookmarkHistoryActivity;
import com.pridalin.zdllq.inputsite.InputSiteActivity;
import com.pridalin.zdllq.utils.ShotScreen;
import com.pridalin.zdllq.views.MySpinnerImageButton;
import com.pridalin.zdllq.window.ZDWindow;

public class TopBarFragment extends Fragment implements View.OnClickListener {
    /**
     * Second top bar built once by getCopyedTopView and reused afterwards; null until first
     * requested.
     */
    private View copyedView;
    /**
     * Set only between setFullScreen(true) and setFullScreen(false); while set, progress updates
     * are mirrored into it.
     */
    private ProgressBar fullscreenProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topbar, container, false);
        Button siteBut = (Button) view.findViewById(R.id.topbar_address_but);
        siteBut.setOnClickListener(this);
        view.findViewById(R.id.topbar_address_reload).setOnClickListener(this);

        MySpinnerImageButton topMoreBtn = (MySpinnerImageButton) view.findViewById(R.id.topbar_icon_more);
        // Overflow choices are handled by their index in Top_More: 0 opens page info, 1 takes a
        // screenshot, and any other index does nothing.
        topMoreBtn.setItems(R.array.Top_More, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    MainActivityZDLLQ.getInstance().openPageInfo();
                    break;
                case 1:
                    ShotScreen.shoot(getMyActivity());
                    break;
                }
            }

        });

        CheckBox star_cb = (CheckBox) view.findViewById(R.id.topbar_icon_star);
        star_cb.setOnClickListener(this);
        // Filled in on a best-effort basis; if no showing window is available yet, the exception
        // is swallowed and the layout's defaults stay.
        try {
            siteBut.setText(getMyActivity().getShowingWindow().getTitle());
        } catch (Exception e) {
        }

        try {
            TextView windowNameTv = (TextView) view.findViewById(R.id.topbar_window_name_tv);
            String windowName = MainActivityZDLLQ.getInstance().getShowingWindow().getWindowName();
            // Unlike refreshWindowName, this only toggles visibility and leaves the parent's
            // padding as the layout sets it.
            if (TextUtils.isEmpty(windowName)) {
                windowNameTv.setVisibility(View.GONE);
            } else {
                windowNameTv.setVisibility(View.VISIBLE);
                windowNameTv.setText(windowName);
            }
        } catch (Exception e) {
        }
        return view;
    }

    public View getCopyedTopView(WebView webview) {
        if (copyedView == null) {
            // Reuses onCreateView with no container to inflate an independent copy wired to this
            // fragment's click handlers; the WebView only supplies the context, and later calls
            // return the cached copy whatever WebView is passed.
            copyedView = onCreateView(LayoutInflater.from(webview.getContext()), null, null);
            MySpinnerImageButton spinner = (MySpinnerImageButton) copyedView.findViewById(R.id.topbar_icon_more);
            // The copy's overflow button forwards its click to the button in the fragment's own
            // view, so the menu opens from there; if the fragment has no view, the click does
            // nothing.
            spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getView() != null)
                        getView().findViewById(R.id.topbar_icon_more).performClick();
                }
            });
        }
        return copyedView;
    }

    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            // Borrows the activity's full-screen bar so setProgress and setProgressVisibility also
            // reach it, and hides the copied bar while full screen lasts.
            fullscreenProgressBar = getMyActivity().getFullScreenProgressBar();
            if (copyedView != null) {
                copyedView.setVisibility(View.GONE);
            }
        } else {
            if (fullscreenProgressBar != null) {
                // Hides the borrowed bar before dropping the reference, since later progress calls
                // will no longer reach it.
                fullscreenProgressBar.setVisibility(View.INVISIBLE);
            }
            fullscreenProgressBar = null;
            if (copyedView != null) {
                copyedView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setProgressVisibility(int visiable) {
        // When getView() is null the first line throws and the whole update is skipped, the
        // full-screen bar included, because both sit in the same try.
        try {
            ((ProgressBar) getView().findViewById(android.R.id.progress)).setVisibility(visiable);
            if (fullscreenProgressBar != null)
                fullscreenProgressBar.setVisibility(visiable);
        } catch (Exception e) {
        }
    }

    public void setProgress(int progress) {
        try {
            ((ProgressBar) getView().findViewById(android.R.id.progress)).setProgress(progress);
            if (fullscreenProgressBar != null)
                fullscreenProgressBar.setProgress(progress);
        } catch (Exception e) {
        }
    }

    public void setTitle(String title) {
        // A null title is ignored, keeping the previous text.
        if (title != null)
            try {
                ((Button) getView().findViewById(R.id.topbar_address_but)).setText(title);
                if (copyedView != null)
                    ((Button) copyedView.findViewById(R.id.topbar_address_but)).setText(title);
            } catch (Exception e) {
            }
    }

    public void refreshWindowName() {
        if (getView() != null) {
            String windowName = MainActivityZDLLQ.getInstance().getShowingWindow().getWindowName();
            TextView windowNameTv = (TextView) getView().findViewById(R.id.topbar_window_name_tv);
            // The parent's bottom padding serves as the padding size: with bottom padding 8, no
            // window name gives 8,8,8,8, while a name gives 8,0,8,8 with the top padding removed.
            int padding = ((ViewGroup) windowNameTv.getParent()).getPaddingBottom();
            TextView copyedWindowNameTv = null;
            if (copyedView != null)
                copyedWindowNameTv = (TextView) copyedView.findViewById(R.id.topbar_window_name_tv);
            if (TextUtils.isEmpty(windowName)) {
                windowNameTv.setVisibility(View.GONE);
                ((ViewGroup) windowNameTv.getParent()).setPadding(padding, padding, padding, padding);
                if (copyedWindowNameTv != null) {
                    copyedWindowNameTv.setVisibility(View.GONE);
                    ((ViewGroup) copyedWindowNameTv.getParent()).setPadding(padding, padding, padding, padding);
                }
            } else {
                windowNameTv.setVisibility(View.VISIBLE);
                windowNameTv.setText(windowName);
                ((ViewGroup) windowNameTv.getParent()).setPadding(padding, 0, padding, padding);
                if (copyedWindowNameTv != null) {
                    copyedWindowNameTv.setVisibility(View.VISIBLE);
                    copyedWindowNameTv.setText(windowName);
                    ((ViewGroup) copyedWindowNameTv.getParent()).setPadding(padding, 0, padding, padding);
                }
            }
        }
    }

    private MainActivityZDLLQ getMyActivity() {
        return (MainActivityZDLLQ) getActivity();
    }

    @Override
    public void onClick(View v) {
        // The star case treats a null URL, an empty URL and the home URL alike as having no page.
        final String url = getMyActivity().getShowingWindow().getUrl();
        switch (v.getId()) {
        case R.id.topbar_icon_star:
            CheckBox cb = (CheckBox) v;
            // With no real page there is nothing to bookmark, so the star opens the
            // bookmark/history screen and is unchecked again.
            if (url == null || url.length() == 0 || url.equals(ZDWindow.HomeUrl)) {
                getActivity().startActivityForResult(new Intent(getActivity(), BookmarkHistoryActivity.class), MainActivityZDLLQ.Requst_LoadBookmarkHistory);
                cb.setChecked(false);
            } else {
                // The CheckBox has already toggled when the click arrives, so checked means adding
                // a bookmark and unchecked means removing one; after removal the star is reset
                // from the window's actual state.
                if (cb.isChecked()) {
                    getMyActivity().showAddBookmarkDialog();
                } else {
                    getMyActivity().removeNowPageBookmark();
                    refreshNowPageFavState();
                }
            }
            break;
        case R.id.topbar_address_but:
            String toShowUrl = url;
            // The home URL is shown as an empty input field.
            if (url.equals(ZDWindow.HomeUrl)) {
                toShowUrl = "";
            }
            getActivity().startActivityForResult(
                    new Intent(getActivity(), InputSiteActivity.class).putExtra(InputSiteActivity.Extra_Url, toShowUrl), MainActivityZDLLQ.Requst_InputSite);
            // Passing 0 for both animations makes the input screen appear without a transition.
            getActivity().overridePendingTransition(0, 0);
            break;
        case R.id.topbar_address_reload:
            getMyActivity().getShowingWindow().clickReload();
            break;
        }
    }

    /**
     * Sets the star in the fragment's view and in the copy separately, so either can be updated
     * while the other is missing.
     */
    public void refreshNowPageFavState() {
        View view = getView();
        if (view != null)
            ((CheckBox) view.findViewById(R.id.topbar_icon_star)).setChecked(getMyActivity().getShowingWindow()
                    .isNowPageFaved());
        if (copyedView != null)
            ((CheckBox) copyedView.findViewById(R.id.topbar_icon_star)).setChecked(getMyActivity().getShowingWindow()
                    .isNowPageFaved());
    }
}
