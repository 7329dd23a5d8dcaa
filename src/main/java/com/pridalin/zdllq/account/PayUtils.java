/*
 * Starts a recharge for the logged-in user. It builds an order id and a description, then keeps
 * only the caller's payment types whose codes match a known PayType. If exactly one remains it
 * runs that one at once; if several remain the user picks one from a list. The choice goes either
 * to PayConnect.pay or to PasspayActivity.startMe, and the results come back through the caller's
 * PayOption.
 */
package com.pridalin.zdllq.account;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrevan.com.passpaylib.PasspayActivity;

public class PayUtils {

    /**
     * Supplies what startPay needs from its caller: the notify URL for the wapspay route, the map
     * from payment code to display name, and the two result callbacks.
     */
    public interface PayOption {
        String wapsPayNotifyUrl();
        HashMap<String, String> supportPayTypes();
        void onPaySuccess();
        void onPayFail(int resultCode, String desc);
    }

    private enum PayType {

        Passpay("passpay"), WapsPay("wapspay");

        String code;
        PayType(String code){
            this.code = code;
        }

        /**
         * Matching is exact and case-sensitive; a null or unknown code gives null, which startPay
         * uses to drop that entry.
         */
        public static PayType valuesOfCode(String code) {
            if(code!=null){
                for(int i=0;i<values().length;i++) {
                    PayType payType = values()[i];
                    if (code.equals(payType.code)) {
                        return payType;
                    }
                }
            }
            return null;
        }

    }


    public static void startPay(final Context context, int money, int rate, final PayOption payOption){
        // A missing login or an amount that is not positive returns silently, with no message and
        // no callback.
        if(!AccountHelp.isLoged() || money<=0) return;

        final String userId = AccountHelp.getLogedUserId();
        // The order id has the form <millis>_<userId>, so two orders by the same user differ
        // unless they start in the same millisecond.
        final String orderId = System.currentTimeMillis()+"_"+userId;
        final String goodsDesc = "用户id:"+userId+",订单id:"+orderId+",金额:"+money+"元";

        HashMap<String, String> payTypeMap = payOption.supportPayTypes();
        final List<PayType> payTypes = new ArrayList<>();
        List<String> payTypeNames = new ArrayList<>();
        // payTypes and payTypeNames are filled in step, so position i in the shown list maps to
        // the PayType at position i, and an unknown code is skipped in both lists. The order
        // follows the map's iteration order, which is insertion order for a LinkedHashMap.
        for(Map.Entry<String, String> map : payTypeMap.entrySet()){
            PayType payType = PayType.valuesOfCode(map.getKey());
            if(payType!=null){
                payTypes.add(payType);
                payTypeNames.add(map.getValue());
            }
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position chosen in the list, or 0 when only one type exists and the
                // chooser is skipped.
                PayType payType = payTypes.get(which);
                if(payType == PayType.WapsPay){
                    String notifyUrl = payOption.wapsPayNotifyUrl();
                    PayConnect.getInstance(context).pay(context, orderId, userId, money,
                            "自动浏览器积分购买", goodsDesc, notifyUrl, new PayResultListener() {
                                @Override
                                public void onPayFinish(Context context, String order_id, int resultCode, String resultString, int payType, float money, String goods_name) {
                                    if(resultCode==0){//当交易成功时，resultCode返回为0
                                        payOption.onPaySuccess();
                                    }else{
                                        payOption.onPayFail(resultCode, resultString);
                                    }
                                    // The pay view is closed after both success and failure, once
                                    // the PayOption callback has run.
                                    PayConnect.getInstance(context).closePayView(context);
                                }
                            });
                }else if(payType == PayType.Passpay){
                    // On this route only success is reported, through the Runnable; no failure
                    // reaches the PayOption.
                    PasspayActivity.startMe(context, orderId, money,
                            "自动浏览器积分购买", goodsDesc, new Runnable() {
                                @Override
                                public void run() {
                                    payOption.onPaySuccess();
                                }
                            });
                }
            }
        };

        // With no usable type a toast reports it; with exactly one, the listener is called
        // directly with a null dialog and index 0, which its body never reads as a dialog.
        if(payTypeNames.size()==0){
            Toast.makeText(context, "支付系统异常, 无可用支付方式", Toast.LENGTH_SHORT).show();
        }else if(payTypeNames.size()==1){
            clickListener.onClick(null, 0);
        } else {
            new BasicDialogBuilder(context)
                    .setTitle("选择支付方式")
                    .setItems(payTypeNames.toArray(new String[payTypeNames.size()]), clickListener)
                    .show();
        }
    }

}
