/*
 * Runs the browser's bottom toolbar and, while text is selected in the page, a copy bar that
 * slides over it. Toolbar buttons close the menu or window list as needed, then pass the action to
 * the hosting MainActivityZDLLQ or its showing window. The selection callbacks drive the copy bar:
 * startSelection inflates it and animates it in, and selectionChanged enables its go button only
 * for URL-like text. endSelection animates the bar out and removes it. The public setters update
 * button state and the window count, and they do nothing before onCreateView has created the
 * views.
 */
package com.pridalin.zdllq.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.window.ZDWebCoreHelper;
import com.pridalin.zdllq.window.ZDWebView;

public class BottomBarFragment extends Fragment implements View.OnClickListener,TextSelectionSupport.SelectionListener{

	/**
	 * These stay null until onCreateView runs, which is why the public setters below check them.
	 */
	View backBtn, forwardBtn,  menuBtn, mutiwindowsBtn,homeBtn,stopBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bottombar, container, false);
		
		
		backBtn = view.findViewById(R.id.bottombar_back);
		backBtn.setOnClickListener(this);
		forwardBtn = view.findViewById(R.id.bottombar_forward);
		forwardBtn.setOnClickListener(this);
		stopBtn = view.findViewById(R.id.bottombar_stop);
		stopBtn.setOnClickListener(this);
		menuBtn = view.findViewById(R.id.bottombar_menu);
		menuBtn.setOnClickListener(this);
		mutiwindowsBtn = view.findViewById(R.id.bottombar_mutiwindows);
		mutiwindowsBtn.setOnClickListener(this);
		homeBtn = view.findViewById(R.id.bottombar_home);
		homeBtn.setOnClickListener(this);
		
		mutiwindowsTv = (TextView) view.findViewById(R.id.bottombar_mutiwindows_tv);
		// Seeds the counter with the activity's current window count.
		mutiwindowsTv.setText(""+getMyActivity().getAllWindowsCount());
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Most cases dismiss both the menu and the window list first. The menu and window buttons
		// dismiss only the other popup, then toggle their own.
		switch (v.getId()) {
		case R.id.bottombar_back:
			getMyActivity().dismissMenu();
			getMyActivity().dismissWindowsList();
			getMyActivity().getShowingWindow().clickGoBack(true);
			break;
		case R.id.bottombar_forward:
			getMyActivity().dismissMenu();
			getMyActivity().dismissWindowsList();
			getMyActivity().getShowingWindow().clickGoForward(true);
			break;
		case R.id.bottombar_stop:
			getMyActivity().dismissMenu();
			getMyActivity().dismissWindowsList();
			// Stop acts only when the showing window allows clicks; on success the stop button is
			// swapped back for forward.
			if(getMyActivity().getShowingWindow().checkCanClick()){
				getMyActivity().stopLoading();
				dismissStopBtn();
			}
			break;
		case R.id.bottombar_menu:
			getMyActivity().dismissWindowsList();
			getMyActivity().showOrDismissMenu();
			break;
		case R.id.bottombar_mutiwindows:
			getMyActivity().dismissMenu();
			getMyActivity().showOrDismissWindowsList();
			break;
		case R.id.bottombar_home:
			getMyActivity().dismissMenu();
			getMyActivity().dismissWindowsList();
			getMyActivity().getShowingWindow().clickGoHome();
			break;
		}
	}
	
	
	View copyLayout;// 复制 的fragment_bottombar_copylayout
	View copyLayoutGoto;// 去 按钮
	/**
	 * Returns early when the fragment has no view yet or its root is not a ViewGroup, because the
	 * copy bar is added as a child of that root.
	 */
	public void showCopyLayout() {
		View v = getView();
		if(v ==null || !(v instanceof ViewGroup) ){
			return;
		}
		ViewGroup content = (ViewGroup) v;
		
		// The copy bar is inflated only once. Its listeners keep the web view returned at that
		// moment and reuse it for later selections.
		if(copyLayout ==null){
			final ZDWebView webView = MainActivityZDLLQ.getInstance().getWebView();
			copyLayout = View.inflate(getActivity(), R.layout.fragment_bottombar_copylayout, null);
			copyLayout.findViewById(R.id.bottombar_copylayout_copy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUtils.copyTextToClipboard(getActivity(), webView.getSelectedText(), null);
					webView.endSelectAndCopyText();
				}
			});
			
			copyLayout.findViewById(R.id.bottombar_copylayout_copyall).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copy all takes the plain body text of the currently showing page, not the
					// selection.
					MyUtils.copyTextToClipboard(getActivity(), MainActivityZDLLQ.getInstance().getShowingWindow().getNowPage().getBodyPlainText(), null);
					webView.endSelectAndCopyText();
				}
			});
			
			copyLayoutGoto = copyLayout.findViewById(R.id.bottombar_copylayout_goto);
			copyLayoutGoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = webView.getSelectedText();
					// Go opens the selection in a new window only when it passes isRightUrlStart;
					// otherwise the tap does nothing and the selection stays.
					if(ZDWebCoreHelper.isRightUrlStart(text)){
						getMyActivity().newWindow(text, true);
						webView.endSelectAndCopyText();
					}
				}
			});
			copyLayout.findViewById(R.id.bottombar_copylayout_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webView.endSelectAndCopyText();
				}
			});
			
		}
		// The bar is removed at the end of each dismiss animation, so it has to be re-added here.
		// The index check prevents adding it while it is still attached, which would throw
		// IllegalStateException.
		if(content.indexOfChild(copyLayout) <0){
			content.addView(copyLayout);
		}
		
		// The regular toolbar slides up out of view while the copy bar slides in.
		View old = content.findViewById(R.id.bottombar_content);
		if(old != null){
			old.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.dismiss_totop));
		}
		copyLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_totop));
		
	}
	public void dismissCopyLayout() {
		if(copyLayout !=null){
			View content;
			// Catches a null fragment view or a missing toolbar content view, so the copy bar is
			// still animated out and removed.
			try {
				content = getView().findViewById(R.id.bottombar_content);
				content.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_tobottom));
			} catch (Exception e) {
			}
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.dismiss_tobottom);
			copyLayout.startAnimation(animation);
			// Removal waits for the animation to end so the bar stays visible while it slides
			// down.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					((ViewGroup)copyLayout.getParent()).removeView(copyLayout);
				}
			});
		}
	}
	
	
	
	/**
	 * Stop and forward share one slot: showing one hides the other, here and in showStopBtn.
	 */
	public void dismissStopBtn(){
		if(stopBtn !=null){
			stopBtn.setVisibility(View.GONE);
		}
		if(forwardBtn !=null){
			forwardBtn.setVisibility(View.VISIBLE);
		}
	}
	public void showStopBtn(){
		if(stopBtn !=null){
			stopBtn.setVisibility(View.VISIBLE);
		}
		if(forwardBtn !=null){
			forwardBtn.setVisibility(View.GONE);
		}
	}
	
	public void changeBackBtnEnable(boolean enable){
		if(backBtn !=null){
			backBtn.setEnabled(enable);
		}
	}
	public void changeForwardBtnEnable(boolean enable){
		if(forwardBtn !=null){
			forwardBtn.setEnabled(enable);
		}
	}
	public void changeHomeBtnEnable(boolean enable){
		if(homeBtn !=null){
			homeBtn.setEnabled(enable);
		}
	}
	TextView mutiwindowsTv;
	/**
	 * Starts at 1 so that opening a second window triggers the pulse.
	 */
	private int lastWindowCount = 1;
	public void changeMutiWindowTv(int num) {
		if(mutiwindowsTv !=null){
			mutiwindowsTv.setText(""+num);
			// Pulses the button's container only when the count grows. Going from 2 to 3 windows
			// animates, but going from 3 to 2 does not.
			if( num >lastWindowCount){
				((ViewGroup)mutiwindowsBtn.getParent()).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.change_to_big));
			}
			
		}
		// Updated even when the text view is missing, so the next comparison uses the latest
		// count.
		lastWindowCount = num;
	}
	
	/**
	 * The cast requires the fragment to be attached to a MainActivityZDLLQ.
	 */
	private MainActivityZDLLQ getMyActivity(){
		return (MainActivityZDLLQ) getActivity();
	}
	
	@Override
	public void startSelection() {
		showCopyLayout();
	}
	@Override
	public void selectionChanged(String text) {
		if(copyLayoutGoto !=null){
			// The go button stays enabled only while the selected text looks like a URL; its click
			// handler applies the same check.
			if(ZDWebCoreHelper.isRightUrlStart(text)){
				copyLayoutGoto.setEnabled(true);
			}else{
				copyLayoutGoto.setEnabled(false);
			}
		}
	}
	@Override
	public void endSelection() {
		dismissCopyLayout();
	}
}
