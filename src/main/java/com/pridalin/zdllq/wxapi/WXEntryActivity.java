/*
 * Passes the launching intent, and any later one, to the offers SDK's OffersManager, then closes
 * itself about one second after each resume.
 */
package com.pridalin.zdllq.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import net.youmi.android.offers.OffersManager;

//微信积分墙回调页
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the creating intent is handled here; later deliveries arrive through onNewIntent.
        OffersManager.getInstance(this).handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        //延迟一秒退出
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        OffersManager.getInstance(this).handleIntent(intent);
    }
}
