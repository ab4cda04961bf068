/*
 * AsyncTask that, off the main thread, builds an order for one book, posts it to the server to be
 * signed, and passes the signed order to the Alipay SDK's PayTask. It returns the SDK's raw result
 * string, which PayResult parses. The result is null when the request, the JSON parsing or the
 * payment call throws.
 */
package com.belnevia.Exercise.Utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.nohttp.HttpManager;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * 支付宝支付：向服务器取签名后的订单信息，再调起支付宝，返回支付结果字符串（交给 PayResult）
 */
public class ALiPayAsyncTask extends AsyncTask<Void, Void, String> {
    private String account, bookId, bookName, body, price;
    private boolean isUserLogin;
    private Activity activity;

    public ALiPayAsyncTask(String account, boolean isUserLogin, String bookId, String bookName,
                           String body, String price, Activity activity) {
        this.account = account;
        this.isUserLogin = isUserLogin;
        this.bookId = bookId;
        this.bookName = bookName;
        this.body = body;
        this.price = price;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        //订单号  D:没有登录，使用设备号 U:已登录用户
        String outTradeNo = (isUserLogin ? "U" : "D") + "-" + account + "-" + bookId + "-" + new Random().nextInt(1000);
        String subject = activity.getString(R.string.app_name) + "_" + bookName;
        try {
            HashMap<String, String> form = new HashMap<>();
            form.put("out_trade_no", outTradeNo);
            form.put("subject", subject);
            form.put("total_fee", price);
            form.put("body", body);
            // This is a blocking POST, which is allowed here because doInBackground runs off the
            // main thread; the signed order is the data field of the JSON reply.
            String response = HttpManager.getInstance().post("http://www.app-server.example/pay/alipay/sign", form);
            String orderInfo = new JSONObject(response).getString("data");
            // pay blocks until the payment flow returns, so it also has to run in the background.
            return new PayTask().pay(orderInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
