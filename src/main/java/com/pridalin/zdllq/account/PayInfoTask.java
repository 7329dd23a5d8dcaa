/*
 * Handles the reply of a REST request for recharge settings: it reads a notify URL, a description,
 * a points-per-yuan rate and a list of payment types. It then shows a dialog where the user types
 * an amount and sees the points it buys as they type. Confirming passes the amount, the rate and a
 * PayOption built from this reply to PayUtils.startPay. The option's callbacks show the result in
 * a toast, and on success AccountHelp.initPoint() is called.
 */
package com.pridalin.zdllq.account;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.frontia.RestTask;
import com.pridalin.zdllq.utils.BasicDialogBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class PayInfoTask extends RestTask<JSONObject> {

    PayInfoTask(Context context, String url){
        super(context, url);
    }

    @Override
    protected JSONObject convertFromObject(Object object) throws Exception {
        // The reply must already be a JSONObject; any other type makes this cast throw
        // ClassCastException.
        return (JSONObject)object;
    }

    @Override
    protected void onPostExecuteSuc(JSONObject result) {
        // Missing keys give an empty string for notifyUrl and desc and 0 for rate; with rate 0 the
        // dialog shows 1元=0积分 and every amount converts to 0 points.
        final String notifyUrl = result.optString("notifyUrl");

        final String desc = result.optString("desc");

        final int rate = result.optInt("rate");

        JSONArray types = result.optJSONArray("types");

        // Each element of types is an object whose first key is a payment code and whose value is
        // its display name, so {"wapspay":"A"} becomes the entry wapspay→A. LinkedHashMap keeps
        // the reply's order, which later sets the order of the choice list. A repeated code
        // replaces the earlier name but keeps its first position.
        final LinkedHashMap<String, String> typesMap = new LinkedHashMap<>();
        if(types!=null) {
            for(int i=0;i<types.length();i++){
                JSONObject jbo = types.optJSONObject(i);
                String name = jbo.names().optString(0);
                String value = jbo.optString(name);
                typesMap.put(name, value);
            }
        }

        View view = View.inflate(context, R.layout.user_payinfo, null);
        final TextView pointTv = view.findViewById(R.id.user_pay_point);
        final EditText moneyEt = view.findViewById(R.id.user_pay_money);
        TextView rateTv = view.findViewById(R.id.user_pay_rate_info);

        rateTv.setText("1元="+rate+"积分");
        // With an empty description the layout's own text for that view is left as it is.
        if(!TextUtils.isEmpty(desc)){
            TextView descTv = view.findViewById(R.id.user_pay_desc_info);
            descTv.setText(desc);
        }
        moneyEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The amount is parsed as a float and truncated to whole yuan: with rate 10,
                // typing 12.9 gives 12*10 = 120 points, while empty or non-numeric text throws and
                // shows 0.
                try{
                    int money = (int)Float.parseFloat(s.toString());
                    pointTv.setText(""+money*rate);
                }catch (Exception e){
                    pointTv.setText("0");
                }
            }
        });

        new BasicDialogBuilder(context)
                .setTitle("请输入充值金额")
                .setView(view)
                .setNegativeButton(null)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int money;
                        // Uses the same truncation as the preview; text that does not parse, or an
                        // amount that truncates to 0 or less such as 0.5, starts no payment.
                        try{
                            money = (int)Float.parseFloat(moneyEt.getText().toString());
                        }catch (Exception e){
                            return;
                        }
                        if(money<=0){
                            return;//money should > 0
                        }

                        try{
                            // The PayOption closes over this reply's values, so startPay gets
                            // exactly the notify URL and type map this dialog was built from.
                            PayUtils.startPay(context, money, rate, new PayUtils.PayOption() {
                                @Override
                                public String wapsPayNotifyUrl() {
                                    return notifyUrl;
                                }

                                @Override
                                public HashMap<String, String> supportPayTypes() {
                                    return typesMap;
                                }

                                @Override
                                public void onPaySuccess() {
                                    // The points in the toast use the truncated amount times rate,
                                    // so they match the preview shown before confirming.
                                    Toast.makeText(context, "充值成功，获得"+money*rate+"积分, 10分钟内到账", Toast.LENGTH_SHORT).show();
                                    AccountHelp.initPoint();
                                }

                                @Override
                                public void onPayFail(int resultCode, String desc) {
                                    Toast.makeText(context, "充值失败("+resultCode+")："+desc, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }catch (Exception e){
                            // failures while starting the payment are ignored
                        }
                    }
                }).create().show();

    }
}
