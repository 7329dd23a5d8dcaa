/*
 * Launch activity that either forwards at once to MainActivityZDLLQ when an instance of it already
 * exists, or shows a splash layout with the version name and then forwards. The forward happens
 * after a fixed delay or through a splash ad. Preparation runs once, in a global-layout callback
 * on the ad container: it unpacks asset files, writes two JavaScript helper files into the app
 * data directory and clears temp directories. All of this happens before the delay or the ad
 * request begins. Each forward goes through start(), which passes on the launching intent and
 * finishes this activity.
 */
package com.pridalin.zdllq;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.MyUtils;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

import java.io.File;
import java.io.FileOutputStream;

public class StartScreen extends ParentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a live main activity no layout is set and none of the preparation below runs;
		// start() hands this intent straight to the running app.
		if(MainActivityZDLLQ.getInstance()!=null){//already running
			start();
			finish();
		}else {
			setContentView(R.layout.splash_screen);

			final ViewGroup adContainer = findViewById(R.id.splash_ad_container);
			TextView versionTv = findViewById(R.id.splash_app_version);
			// For example, a version name of 1.2 is shown as v1.2.
			versionTv.setText("v"+MyApp.getVersionName());
			// The preparation and the ad are deferred until the container's first layout pass, so
			// they begin only once the splash layout has been laid out.
			adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {//预先准备

				@Override
				public void onGlobalLayout() {
					ViewTreeObserver observer = adContainer.getViewTreeObserver();
					// Removing the listener on its first call makes the block run once; if it
					// stayed attached, each later layout pass would redo the file work and request
					// another splash ad or delayed start.
					observer.removeGlobalOnLayoutListener(this);

					// All the file steps share one try, so an exception in any of them skips the
					// steps after it, while the splash flow below still runs.
					try {
						// After unpacking, getanchor.js is written with dealanchor(anchor), which
						// finds the anchor's index among all anchor elements and resolves its go
						// child's href to an absolute URL through a temporary a element. It also
						// collects the postfield name and value pairs, replacing a value that
						// starts with $ by the current value of the named input, select or
						// textarea, with surrounding parentheses stripped. The result goes as JSON
						// to window.local_obj.anchorForm.
						MyApp.unzipAssetHomeFileToData();

						//a标签链接解析为链接的js
						MyUtils.writeOutputStream("function dealanchor(anchor) {\n    function getInputValue(inputName) {\n        while (inputName.substr(0, 1) == '(') {\n            inputName = inputName.substring(1, inputName.length - 1);\n        }\n        var element = document.querySelector('input[name=' + inputName + '],select[name=' + inputName + '],textarea[name=' + inputName + ']');\n        return element && element.value || '';\n    }\n    try {\n        var forminfo = {};\n        var anchors = document.querySelectorAll('anchor');\n        for (var i = 0; i < anchors.length; i++) {\n            if (anchors[i] == anchor) {\n                forminfo.index = i;\n                break;\n            }\n        }\n        forminfo.btnStr = anchor.innerText;\n        forminfo.baseUrl = document.URL;\n        var go = anchor.querySelector('go');\n        var convertA = document.createElement('a');\n        convertA.href = go.getAttribute('href');\n        forminfo.url = convertA.href;\n        forminfo.method = go.getAttribute('method');\n        forminfo.inputs = [];\n        var postfields = anchor.querySelectorAll('postfield');\n        for (var i = 0; i < postfields.length; i++) {\n            var postf = postfields[i];\n            var name = postf.getAttribute('name');\n            if (name == '' || name == null) continue;\n            var value = postf.getAttribute('value');\n            var isHidden = true;\n            if (value.substr(0, 1) == '$') {\n                isHidden = false;\n                value = getInputValue(value.substr(1));\n            }\n            forminfo.inputs.push({'name': name, 'value': value, 'isHidden': isHidden});\n        }\n        window.local_obj.anchorForm(JSON.stringify(forminfo));\n    } catch (e) {\n        window.local_obj.alert('error', '' + e);\n    }\n}", new FileOutputStream(new File(MyApp.getAppDateDir(), "getanchor.js")));
						// getform.js defines dealform(submitBtn), which walks up to the enclosing
						// form and records its index, action (the attribute when the property is
						// not a string) and method. It collects named fields, marking only hidden
						// ones and named submits as hidden, and sends fixed x and y values for an
						// image input. It returns window.local_obj.form's result, or true if
						// anything throws.
						MyUtils.writeOutputStream("function dealform(submitBtn) {\n    try {\n        var form = submitBtn.parentNode;\n        while (form.tagName !== 'FORM') {\n            form = form.parentNode;\n        }\n        var forminfo = {};\n        var allForms = document.querySelectorAll('form');\n        for (var i = 0; i < allForms.length; i++) {\n            if (form === allForms[i]) {\n                forminfo.index = i;\n                break;\n            }\n        }\n        var btnStr = submitBtn.value;\n        forminfo.btnStr = btnStr;\n        forminfo.baseUrl = document.URL;\n        forminfo.url = form.action;\n        if (typeof forminfo.url !== 'string') forminfo.url = form.getAttribute('action');\n        forminfo.method = form.getAttribute('method');\n        forminfo.inputs = [];\n        var inputs = form.querySelectorAll('input,select,textarea');\n        for (var i = 0; i < inputs.length; i++) {\n            var input = inputs[i];\n            var type = input.getAttribute('type');\n            var name = input.getAttribute('name');\n            var values = input.value;\n            if (type == 'submit' && name) {\n                forminfo.inputs.push({'name': name, 'value': values, 'isHidden': true});\n            } else if(type == 'image') {\n                forminfo.inputs.push({'name': 'x', 'value': '11', 'isHidden': true});\n                forminfo.inputs.push({'name': 'y', 'value': '6', 'isHidden': true});\n            } else if (name) {\n                forminfo.inputs.push({'name': name, 'value': values, 'isHidden': type == 'hidden'});\n            }\n        }\n        return window.local_obj.form(JSON.stringify(forminfo));\n    } catch (e) {\n        return true;\n    }\n}", new FileOutputStream(new File(MyApp.getAppDateDir(), "getform.js")));

						// The SD temp directory is deleted as a whole, but the data temp directory
						// only has its entries deleted, so the directory itself remains; a null
						// from listFiles() throws here and is absorbed by the catch.
						MyUtils.delectFile(MyApp.getSDTempDir());
						for(File f : MyApp.getDataTempDir().listFiles()){
							MyUtils.delectFile(f);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// When both checks return true no ad is requested: the splash stays up for a
					// fixed 2500 ms, and the posted Runnable then forwards on the main thread.
					if(AccountHelp.isLostLoginVip() && SettingActivity.isDisableSplashAD()){
						adContainer.postDelayed(new Runnable() {
							@Override
							public void run() {
								start();
							}
						}, 2500);
					}else {
						// Both onADDismissed and onNoAD forward to the main activity, and start()
						// finishes this activity.
						new SplashAD(StartScreen.this, adContainer, "YOUR_APP_ID", "YOUR_PLACEMENT_ID", new SplashADListener() {
							@Override
							public void onADDismissed() {
								Log.e("splash", "onADDismissed");
								start();
							}

							@Override
							public void onNoAD(int i) {
								Log.e("splash", "onNoAD:" + i);
								start();
							}

							@Override
							public void onADPresent() {

							}

							@Override
							public void onADClicked() {

							}

							@Override
							public void onADTick(long l) {

							}
						});
					}
				}
			});
		}
	}

	private void start() {
		// The launching intent's data URI and extras are copied onto the main activity's intent,
		// so links and parameters survive the splash. The splash leaves the back stack.
		startActivity(new Intent(this, MainActivityZDLLQ.class).setData(getIntent().getData()).putExtras(getIntent()));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while the splash is showing, so the user cannot leave it before start()
		// forwards; all other keys keep the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
