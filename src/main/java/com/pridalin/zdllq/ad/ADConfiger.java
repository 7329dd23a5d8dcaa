/*
 * Decides when to show an interstitial ad and which network shows it, using timing and weights
 * loaded from a remote app-config record, and also plays a rewarded video ad. initADInfo
 * overwrites the static defaults asynchronously when the query succeeds. checkSpot is meant to be
 * called repeatedly; once the interval has passed it picks a network, preloads it on the UI
 * thread, shows a toast at five seconds and shows the ad at ten seconds. showVideoAD requests a
 * video, shows it three seconds later and runs the caller's callback only when playback completes.
 */
package com.pridalin.zdllq.ad;

import android.app.ProgressDialog;
import android.content.Context;

import cn.waps.AppConnect;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.utils.MyUtils;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;

import java.util.List;
import java.util.Random;

import net.youmi.android.normal.spot.SpotListener;
import net.youmi.android.normal.spot.SpotManager;
import net.youmi.android.normal.video.VideoAdListener;
import net.youmi.android.normal.video.VideoAdManager;
import net.youmi.android.normal.video.VideoAdSettings;

public class ADConfiger {

	
	public static final String GDT_APP_ID	= "YOUR_GDT_APP_ID";
	public static final String GDT_SPOT_AD_ID	= "YOUR_GDT_SPOT_AD_ID";
	public static final String GDT_SPLASH_AD_ID	= "YOUR_GDT_SPLASH_AD_ID";
	
	/**
	 * Null until the first checkSpot call, which only records the time; the interval is then
	 * counted from that moment and from each later spot attempt.
	 */
	private static Long lastShowSpotTime;
	/**
	 * initADInfo replaces this value with the remote minute count converted to milliseconds.
	 */
	private static int showSpotInterval		= 1000 * 60 * 10; // 定时显示插屏的时间间隔，单位为毫秒，默认值为10分钟
	/**
	 * The three weights are read cumulatively in the order Youmi, Waps, GDT: with weights 2, 1 and
	 * 1 the draw falls in [0, 4), giving Youmi for r ≤ 2, Waps for 2 < r ≤ 3 and GDT above 3.
	 */
	private static float showYoumiSpotWeigt	= 0; // 显示有米插屏的权重，权重为0则不显示，权重越高，显示的几率越大
	private static float showWapsSpotWeigt	= 0; // 显示万普插屏的权重，权重为0则不显示，权重越高，显示的几率越大
	private static float showGDTSpotWeigt	= 1; // 显示广点通插屏的权重，权重为0则不显示，权重越高，显示的几率越大
	public static boolean wapsOffersEnable	= true; // 是否显示万普植入积分墙
	public static boolean youmiOffersEnable	= true; // 是否显示有米积分墙
	public static boolean wapsShareEnable	= true; // 是否显示万普的分享功能
	public static boolean youmiShareEnable	= true; // 是否显示有米的分享功能
	/**
	 * Not read in this class; initADInfo replaces the default 8 with the config field
	 * ad_more_window_total_limit.
	 */
	public static int showADForMoreWindowTotalLimit	= 8;
	
	private static Random random = new Random();
	
	/**
	 * 初始化广告显示相关的信息
	 */
	public static void initADInfo(Context context) {
		FrontiaStorageHelper.findData(new FrontiaQuery()
		.equals("FType", "appcfg")
		.equals("type", "ADInfo"),
		new FrontiaStorageListener.DataInfoListener() {
			
			@Override
			public void onSuccess(List<FrontiaData> datas) {
				// Only the first matching record is used; no record leaves every default in place.
				if (datas == null || datas.size() == 0)
					return;
				FrontiaData adInfo = datas.get(0);
				// Fields are assigned in order and the exception is swallowed, so if one parse
				// throws, the fields before it keep their new values and the ones after it keep
				// their old values.
				try {
					int intervalMin = MyUtils.parseInt( adInfo.get("spot_interval_min") );
					// For example, a config value of 5 gives 5 × 60 × 1000 = 300000 ms.
					showSpotInterval = intervalMin * 60 * 1000;
					showYoumiSpotWeigt = MyUtils.parseFloat( adInfo.get("spot_youmi_weight") );
					showWapsSpotWeigt = MyUtils.parseFloat( adInfo.get("spot_waps_weight") );
					showGDTSpotWeigt = MyUtils.parseFloat( adInfo.get("spot_gdt_weight") );
					showADForMoreWindowTotalLimit = MyUtils.parseInt( adInfo.get("ad_more_window_total_limit") );
					wapsOffersEnable = MyUtils.parseBoolean( adInfo.get("waps_offers_enable"), true );
					youmiOffersEnable = MyUtils.parseBoolean( adInfo.get("youmi_offers_enable"), true );
					wapsShareEnable = MyUtils.parseBoolean( adInfo.get("waps_share_enable"), true );
					youmiShareEnable = MyUtils.parseBoolean( adInfo.get("youmi_share_enable"), true );
				} catch (Exception e) {}
			}
			
			@Override
			public void onFailure(int code, String msg) {}
		});
	}
	
	/**
	 * 检查在半功能的过程中是否已经过了预设的一段时间，是的话就尝试显示插屏
	 */
	public static void checkSpot() {
		
		// The first call only starts the clock, so no spot can appear before one full interval has
		// passed.
		if (lastShowSpotTime == null) {
			lastShowSpotTime = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - lastShowSpotTime > showSpotInterval && !AccountHelp.isVip() && !MainActivityZDLLQ.getInstance().isPause()
				&& showYoumiSpotWeigt + showWapsSpotWeigt + showGDTSpotWeigt > 0) {// 权重全为0则都不显示
			// The timestamp is reset before the ad is attempted, so a failed load still waits a
			// full interval before the next try.
			lastShowSpotTime = System.currentTimeMillis();
			
			// Weighted pick over [0, sum). For weights 1,0,1 the sum is 2: r≤1 picks Youmi, r in
			// (1,1] (empty) picks Waps, otherwise GDT. All weights 0 never get here.
			final double rWeight = random.nextDouble() * (showYoumiSpotWeigt + showWapsSpotWeigt + showGDTSpotWeigt);
			
			
			// A one-element array lets the GDT listener set a flag that the delayed show runnable
			// reads later, because captured locals must be final.
			final boolean[] gdtADReceived = new boolean[1];
			
			MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if ( rWeight <= showYoumiSpotWeigt) {
						// 有米插屏不预加载，延迟后直接显示
					} else if (showYoumiSpotWeigt < rWeight && rWeight <= showYoumiSpotWeigt + showWapsSpotWeigt) {
						// The Waps pop ad is initialized at most once per process through the
						// static flag.
						if (!wapsSpotInited) {
							wapsSpotInited = true;
							AppConnect.getInstance(MainActivityZDLLQ.getInstance()).initPopAd(MainActivityZDLLQ.getInstance());
						}
					} else {
						// The GDT object is created once and reused; each attempt replaces its
						// listener and loads again.
						if (iAD == null)
							iAD = new InterstitialAD(MainActivityZDLLQ.getInstance(), GDT_APP_ID, GDT_SPOT_AD_ID);
						
						iAD.setADListener(new InterstitialADListener() {
							
							@Override
							public void onNoAD(int errorCode) {
							}
							
							@Override
							public void onADReceive() {
								gdtADReceived[0] = true;
							}
							
							@Override
							public void onADOpened() {
							}
							
							@Override
							public void onADExposure() {
							}
							
							@Override
							public void onADClosed() {
							}
							
							@Override
							public void onADClicked() {
							}
							
							@Override
							public void onADLeftApplication() {
							}
						});
						
						iAD.loadAD();
					}
					
					// The toast appears five seconds before the ad is shown at the ten-second
					// mark.
					MainActivityZDLLQ.getInstance().getUiHandler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							AccountHelp.toastRestoreSOnUi("\u5335\u5c52\u5183\u73c0\u5e1a\u540c|/95\u65a6\u5e2b\u5433Y");
						}
					}, 5000);
					
		            MainActivityZDLLQ.getInstance().getUiHandler().postDelayed(new Runnable() {
		    			
		    			@Override
		    			public void run() {
		    				if (rWeight <= showYoumiSpotWeigt) {
			    				SpotManager.getInstance(MainActivityZDLLQ.getInstance()).showSpot(MainActivityZDLLQ.getInstance(), new SpotListener() {
									
									
									@Override
									public void onSpotClosed() {}
									
									@Override
									public void onShowSuccess() {}
									
									@Override
									public void onShowFailed(int errorCode) {}
									
									@Override
									public void onSpotClicked(boolean clicked) {}
								});
			    			} else if (showYoumiSpotWeigt < rWeight && rWeight <= showYoumiSpotWeigt + showWapsSpotWeigt) {
			    				AppConnect.getInstance(MainActivityZDLLQ.getInstance()).showPopAd(MainActivityZDLLQ.getInstance());
				                AppConnect.getInstance(MainActivityZDLLQ.getInstance()).setPopAdBack(true);
			    			} else {
			    				// GDT is shown only if its load reported a received ad within the
			    				// ten seconds; otherwise nothing is shown this round.
			    				if (gdtADReceived[0])
			    					iAD.show();
			    			}
		    			}
		    		}, 10000);
				}
			});
		}
	}
	
	/**
	 * 万普插屏是否已经初始化过了
	 */
	private static boolean wapsSpotInited = false;
	
	/**
	 * 广点通的插屏对象
	 */
	private static InterstitialAD iAD;
	
	/**
	 * 显示有米视频广告
	 */
	public static void showVideoAD(Context context, final Runnable onSuc) {
		
		// The dialog covers the fixed three-second wait between the request and the show.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.Commons_PleaseWait));
		pd.show();
		
        // The user id is set before the request, so the video is tied to the logged-in account.
        VideoAdManager.getInstance(MainActivityZDLLQ.getInstance()).setUserId(AccountHelp.getLogedUserId());
        VideoAdManager.getInstance(MainActivityZDLLQ.getInstance()).requestVideoAd(MainActivityZDLLQ.getInstance());
				
  		MainActivityZDLLQ.getInstance().getUiHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The dialog is dismissed whether or not the request has finished loading.
				pd.dismiss();
                VideoAdManager.getInstance(MainActivityZDLLQ.getInstance()).showVideoAd(MainActivityZDLLQ.getInstance(), new VideoAdSettings(), new VideoAdListener() {
                    @Override
                    public void onPlayStarted() {
                        //视频开始播放回调
                    }
         
                    @Override
                    public void onPlayInterrupted() {
                      //视频播放中断回调
                    }
         
                    @Override
                    public void onPlayFailed(int errorCode) {
                      //视频播放失败回调
                    }
         
                    // The callback runs only on completion; interrupted or failed playback never
                    // calls onSuc.
                    @Override
                    public void onPlayCompleted() {
                      //视频播放完成回调
                    	onSuc.run();
                    }
                });
			}
		}, 3000);
	}
}
