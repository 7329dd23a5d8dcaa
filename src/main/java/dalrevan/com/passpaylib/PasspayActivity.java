/*
 * Shows a web payment page for one order inside a WebView and reports success through a callback.
 * startMe stores the callback in a static field and passes the order fields as Intent extras;
 * onCreate reads them, builds the payment query URL and loads it. Every navigation is intercepted:
 * the fixed success URL runs the callback and closes the screen, other schemes are offered to
 * external apps, and web URLs are loaded back into the same WebView. Because the callback is
 * static, each startMe replaces the previous one, and it stays set after the activity finishes.
 */
package dalrevan.com.passpaylib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasspayActivity extends Activity{
	private static final String Extra_OrderNo = "Extra_OrderNo";
	private static final String Extra_Price = "Extra_Price";
	private static final String Extra_GoodsName = "Extra_GoodsName";
	private static final String Extra_GoodsDesc = "Extra_GoodsDesc";
	/**
	 * Shared by every instance; set only by startMe, so an activity started any other way sees
	 * whatever callback was stored last, or null.
	 */
	private static Runnable OnPaySuccessRun;
	
	public static void startMe(Context context, String orderNo, float price, String goodsName, String goodsDesc, Runnable initPointRun){
		OnPaySuccessRun = initPointRun;
		context.startActivity(new Intent(context, PasspayActivity.class)
				.putExtra(Extra_OrderNo, orderNo)
				.putExtra(Extra_Price, price)
				.putExtra(Extra_GoodsName, goodsName)
				.putExtra(Extra_GoodsDesc, goodsDesc));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passpay_activity);
		
		String orderNo = getIntent().getStringExtra(Extra_OrderNo);
		float price = getIntent().getFloatExtra(Extra_Price, 0);
		String goodsName = getIntent().getStringExtra(Extra_GoodsName);
		String goodsDesc = getIntent().getStringExtra(Extra_GoodsDesc);
		// A missing price extra reads as 0, so a missing, zero or negative price closes the screen
		// before any page is loaded.
		if(price<=0){
			finish();
			return;
		}
		
		findViewById(R.id.title_back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);

		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Exact string match; the callback runs before finish, so it executes while this
				// activity is still alive.
				if(url.equals("zdllq://passpay/success")) {
					if(OnPaySuccessRun!=null) OnPaySuccessRun.run();
					finish();
				} else {
					if(!startOtherActivityByParseUrl(url)){
						webView.loadUrl(url);
					}
				}
				// Always true, so the WebView never follows a link by itself; web URLs are
				// reloaded explicitly through loadUrl above.
				return true;
			}
		});
		
		// Text fields are URL-encoded with the platform default charset; the price is appended as
		// Java prints a float, for example 9.9 becomes "9.9".
		String url = "http://pay-server.example/shanpay.do?"
				+ "WIDout_trade_no=" + URLEncoder.encode(orderNo)//订单号
				+ "&WIDsubject=" + URLEncoder.encode(goodsName)//商品名
				+ "&WIDtotal_fee=" + price //价格
				+ "&WIDbody=" + URLEncoder.encode(goodsDesc);//商品描述
		webView.loadUrl(com.pridalin.zdllq.MyApp.serverUrl(url));
	}

	WebView webView;
	@Override
	protected void onPause() {
		super.onPause();
		//标识跳转到支付宝界面
		try {
			// Any failure here, such as no current URL or no host, is only printed, so pausing
			// never throws.
			if(Uri.parse(webView.getUrl()).getHost().contains("alipay.com")){
				//离开界面时若停留在支付宝页面，则回退一步
				webView.goBack();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns true only when an external activity was actually started; false tells the caller to
	 * load the URL in the WebView.
	 */
	boolean startOtherActivityByParseUrl(String url){
		Intent intent;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException ex) {
			Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
			return false;
		}
		// Clearing the component and selector and adding the browsable category means the URL can
		// only reach activities that accept browsable links, not a component named inside the URL.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			intent.setSelector(null);
		}
		intent.putExtra("com.android.browser.application_id", getApplicationInfo().packageName + "-" + hashCode());
		

		Matcher m = ACCEPTED_URI_SCHEMA.matcher(url);
		if(!m.matches()){
			try {
				return startActivityIfNeeded(intent, -1);
			} catch (ActivityNotFoundException ex) {
				// ignore the error. If no application can handle the URL,
				// eg about:blank, assume the browser can handle it.

			}
		}
		return false;
	}

	// Schemes the WebView loads itself; other URLs are handed to external activities
	static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
	
}
