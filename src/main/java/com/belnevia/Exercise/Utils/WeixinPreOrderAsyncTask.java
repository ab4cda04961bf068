/*
 * Runs one WeChat payment off the main thread. doInBackground posts the order to the pre-order
 * endpoint with HttpManager.post, takes data.prepay_id from the JSON reply and passes it to
 * WXPay.pay, whose code becomes the result. onPostExecute then toasts the outcome and, only on 0,
 * broadcasts FirstMenuActivity.PAY_SUCCESS. Any exception along the way is mapped to -1.
 */
package com.belnevia.Exercise.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.belnevia.Exercise.nohttp.HttpManager;
import com.belnevia.Exercise.ui.FirstMenuActivity;
import com.tencent.mm.opensdk.WXPay;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 微信支付：向服务器下预支付订单，再调起微信支付，提示支付结果
 */
public class WeixinPreOrderAsyncTask extends AsyncTask<Void, Void, Integer> {
    private Context context;
    private String outTradeNo, subject, body;
    private float price;

    public WeixinPreOrderAsyncTask(Context context, String outTradeNo, String subject, float price, String body) {
        this.context = context;
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.price = price;
        this.body = body;
    }

    /**
     * @return 微信支付的 errCode：0 成功，-1 错误，-2 用户取消
     */
    @Override
    protected Integer doInBackground(Void... params) {
        try {
            //微信金额单位为分
            HashMap<String, String> form = new HashMap<>();
            form.put("out_trade_no", outTradeNo);
            form.put("subject", subject);
            // The price is in yuan and total_fee in fen, so the price is scaled by 100 and rounded
            // rather than truncated. For example, 9.9f times 100 is 989.99994 in float, which
            // rounds to 990; truncating would give 989.
            form.put("total_fee", "" + Math.round(price * 100));
            form.put("body", body);
            // send passes this URL through HttpManager.resolve, so the exercise.server property
            // can redirect it. A reply other than 200 throws and ends as -1.
            String response = HttpManager.getInstance().post("http://www.app-server.example/pay/weixin/preOrder", form);
            String prepayId = new JSONObject(response).getJSONObject("data").getString("prepay_id");
            return WXPay.pay(prepayId);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer errCode) {
        // Runs on the main thread after doInBackground, so the toast and the broadcast need no
        // posting.
        if (errCode == 0) {
            Toast.show(context, "支付成功");
            context.sendBroadcast(new Intent(FirstMenuActivity.PAY_SUCCESS));
        } else {
            Toast.show(context, "支付失败");
        }
    }
}
